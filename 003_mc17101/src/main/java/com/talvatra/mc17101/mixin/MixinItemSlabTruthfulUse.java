/*
 * Wraps slab placement so it reports true only when the original returned true and the stack got
 * smaller; a call that returns true but consumes nothing now reports false.
 */
package com.talvatra.mc17101.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemSlab;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemSlab.class)
public abstract class MixinItemSlabTruthfulUse {

    @WrapMethod(method = "onItemUse")
    private boolean btb$returnActualPlacementResult(
            ItemStack stack, EntityPlayer player, World world,
            int x, int y, int z, int side,
            float hitX, float hitY, float hitZ,
            Operation<Boolean> original) {
        // Read before the call, since the original may lower it; 8 before and 8 after with true
        // returned yields false.
        int oldSize = stack.field_77994_a;
        boolean result = original.call(stack, player, world, x, y, z, side, hitX, hitY, hitZ);
        return result && stack.field_77994_a < oldSize;
    }
}
