/*
 * Counts milk bucket fills by wrapping the whole cow interaction. The conditions are checked
 * before vanilla runs, and the stats are bumped afterwards only if the held bucket stack actually
 * shrank.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.entity.passive.EntityCow;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(EntityCow.class)
public abstract class MixinEntityCowBucketStats {

    @WrapMethod(method = "interact")
    private boolean btb$recordMilkBucketFill(EntityPlayer player,
                                             Operation<Boolean> original) {
        EntityCow cow = (EntityCow) (Object) this;
        ItemStack held = player.field_71071_by.func_70448_g();
        boolean milkBucketAttempt = !cow.func_70631_g_()
            && !player.field_71075_bZ.field_75098_d
            && held != null && held.func_77973_b() == Items.field_151133_ar;
        // The size is saved before the call because vanilla consumes from this same stack object.
        // With three buckets the stack ends at two, and 2 < 3 counts one fill. In creative mode,
        // with a baby cow or with an unchanged stack, nothing is counted.
        int previousStackSize = milkBucketAttempt ? held.field_77994_a : 0;

        boolean interacted = original.call(player);
        if (interacted && milkBucketAttempt && held.field_77994_a < previousStackSize) {
            PlayerActionStats.increment(player, PlayerActionStats.bucketsFilled, 1);
            VanillaUseStatHelper.increment(player, Items.field_151133_ar);
        }
        return interacted;
    }
}
