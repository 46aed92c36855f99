/*
 * Wraps the first ArrayList.size() call in ArmorProperties.ApplyArmor so that an extra armor entry
 * from PumpkinArmorBonus can be appended before the list size is read. The entry is added only for
 * a player whose own worn armor array is being processed, and only when the damage source's
 * func_76363_c check is false. The wrapped size call then counts the enlarged list.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.PumpkinArmorBonus;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.ArrayList;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraftforge.common.ISpecialArmor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adds the pumpkin armor bonus as an extra helmet-slot armor piece when a player's armor absorbs damage.
 */
@Mixin(value = ISpecialArmor.ArmorProperties.class, remap = false)
public abstract class MixinArmorPropertiesPumpkin {

    private static final int HELMET_SLOT = 3;

    @WrapOperation(
            method = "ApplyArmor",
            at = @At(value = "INVOKE", target = "Ljava/util/ArrayList;size()I", ordinal = 0)
    )
    private static int btb$pumpkinProtects(
            ArrayList<ISpecialArmor.ArmorProperties> armorList,
            Operation<Integer> original,
            @Local(argsOnly = true) EntityLivingBase entity,
            @Local(argsOnly = true) ItemStack[] inventory,
            @Local(argsOnly = true) DamageSource source) {
        // The identity comparison with field_70460_b limits the bonus to the player's own armor
        // array rather than any other array passed in.
        if (entity instanceof EntityPlayer player
                && !source.func_76363_c()
                && inventory == player.field_71071_by.field_70460_b) {
            int bonus = PumpkinArmorBonus.getBonus(player);
            if (bonus > 0) {
                ISpecialArmor.ArmorProperties pumpkin =
                        new ISpecialArmor.ArmorProperties(0, bonus / 25.0D, Integer.MAX_VALUE);
                pumpkin.Slot = HELMET_SLOT;
                armorList.add(pumpkin);
            }
        }
        // The original size call always runs, whether or not an entry was added.
        return original.call(armorList);
    }
}
