/*
 * Three HEAD injections on BlockDirt step in only for metadata 1 and otherwise let vanilla run.
 * For metadata 1 they make the drop damage 1 and build the stacked item with damage 1. They also
 * return 1 for the damage value read from the world.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.block.BlockDirt;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Coarse Dirt (metadata 1) keeps its metadata when dropped, when harvested as a stacked
 * block and when picked.
 */
@Mixin(BlockDirt.class)
public abstract class MixinBlockDirt {

    @Inject(method = "damageDropped", at = @At("HEAD"), cancellable = true)
    private void btb$dropCoarseAsCoarse(int meta, CallbackInfoReturnable<Integer> cir) {
        if (meta == 1) {
            cir.setReturnValue(1);
        }
    }

    @Inject(method = "createStackedBlock", at = @At("HEAD"), cancellable = true)
    private void btb$keepCoarseWhenStacked(int meta, CallbackInfoReturnable<ItemStack> cir) {
        if (meta != 1) {
            return;
        }
        // func_150898_a maps this block to its item. If it yields null, the vanilla result is left
        // in place rather than building a stack from null.
        Item item = Item.func_150898_a((BlockDirt) (Object) this);
        if (item != null) {
            cir.setReturnValue(new ItemStack(item, 1, 1));
        }
    }

    @Inject(method = "getDamageValue", at = @At("HEAD"), cancellable = true)
    private void btb$pickCoarseAsCoarse(World world, int x, int y, int z, CallbackInfoReturnable<Integer> cir) {
        // This hook reads the metadata from the world position instead of receiving it, so it
        // checks the placed block directly.
        if (world.func_72805_g(x, y, z) == 1) {
            cir.setReturnValue(1);
        }
    }
}
