/*
 * Wraps reed item use so it reports success only when the wrapped call returned true and also
 * shrank the stack; a true result with no item consumed becomes false.
 */
package com.talvatra.mc17101.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemReed;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemReed.class)
public abstract class MixinItemReedTruthfulUse {

    @WrapMethod(method = "onItemUse")
    private boolean btb$returnActualPlacementResult(
            ItemStack stack, EntityPlayer player, World world,
            int x, int y, int z, int side,
            float hitX, float hitY, float hitZ,
            Operation<Boolean> original) {
        int oldSize = stack.field_77994_a;
        boolean result = original.call(stack, player, world, x, y, z, side, hitX, hitY, hitZ);
        // Example: size 3 before, true returned and size 2 after gives true; still 3 after gives
        // false.
        return result && stack.field_77994_a < oldSize;
    }
}
