/*
 * Cancels a dropped item's searchForOtherItemsNearby before it starts when the item's stack
 * already holds its maximum size.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityItem.class)
public abstract class MixinEntityItemFullStackSkip extends Entity {

    public MixinEntityItemFullStackSkip(World world) { super(world); }

    /** A full stack cannot take more items, so the search for nearby items to merge is skipped. */
    @Inject(method = "searchForOtherItemsNearby", at = @At("HEAD"), cancellable = true)
    private void btb$skipWhenFull(CallbackInfo ci) {
        // The stack is read with func_82710_f at index 10 of func_70096_w(); a null result lets
        // the search run.
        ItemStack stack = this.func_70096_w().func_82710_f(10);
        if (stack == null) return;
        // A count at or above func_77976_d counts as full; for example, 64 of 64 skips the search.
        if (stack.field_77994_a >= stack.func_77976_d()) ci.cancel();
    }
}
