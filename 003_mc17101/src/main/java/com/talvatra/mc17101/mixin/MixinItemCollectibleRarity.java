/*
 * Gives Item.getRarity a first look: when Collectibles.isSteveHead accepts the stack,
 * Collectibles.RARITY is returned and vanilla does not run; other stacks keep vanilla's rarity.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.item.Collectibles;

import net.minecraft.item.EnumRarity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives Steve-head collectibles the collectible rarity.
 */
@Mixin(Item.class)
public abstract class MixinItemCollectibleRarity {

    @Inject(method = "getRarity", at = @At("HEAD"), cancellable = true)
    private void btb$collectibleRarity(ItemStack itemstack, CallbackInfoReturnable<EnumRarity> cir) {
        // Every item passes through here since the target is Item, so isSteveHead alone decides.
        if (Collectibles.isSteveHead(itemstack)) {
            cir.setReturnValue(Collectibles.RARITY);
        }
    }
}
