/*
 * Targets Item, so both injections run for every item and first check that it is an ItemBlock
 * whose block is a BlockHugeMushroom; anything else falls through to vanilla.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.block.BlockHugeMushroom;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Huge mushroom block items keep their damage as placed metadata and report subtypes.
 */
@Mixin(Item.class)
public abstract class MixinItemBlock {
    @Inject(method = "getMetadata", at = @At("HEAD"), cancellable = true)
    private void btb$preserveMushroomMetadata(int damage, CallbackInfoReturnable<Integer> cir) {
        if (!((Object) this instanceof ItemBlock)) return;
        ItemBlock self = (ItemBlock) (Object) this;
        // Returning damage unchanged means a stack with damage 14 yields metadata 14.
        if (self.field_150939_a instanceof BlockHugeMushroom) cir.setReturnValue(damage);
    }

    @Inject(method = "getHasSubtypes", at = @At("HEAD"), cancellable = true)
    private void btb$mushroomBlocksHaveSubtypes(CallbackInfoReturnable<Boolean> cir) {
        if (!((Object) this instanceof ItemBlock)) return;
        // Reporting subtypes keeps stacks with different damage values apart.
        if (((ItemBlock) (Object) this).field_150939_a instanceof BlockHugeMushroom) cir.setReturnValue(true);
    }
}
