/*
 * Passes onCrafting calls on an ItemStack to DiamondLogger.logCrafted, along with a verb chosen
 * from the kind of container the player has open. The hook runs at HEAD and never cancels, so
 * vanilla onCrafting still runs afterwards.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.admin.DiamondLogger;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.ContainerFurnace;
import net.minecraft.inventory.ContainerMerchant;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStack.class)
public abstract class MixinItemStackCraftLog {

    @Inject(method = "onCrafting", at = @At("HEAD"))
    private void btb$logDiamondCraft(World world, EntityPlayer player, int amount, CallbackInfo ci) {
        // Skips a null world or player, an amount of zero or less, and any call where
        // world.field_72995_K is true.
        if (world == null || world.field_72995_K || player == null || amount <= 0) {
            return;
        }
        DiamondLogger.logCrafted(player, (ItemStack) (Object) this, amount, btb$sourceVerb(player));
    }

    @Unique
    private static String btb$sourceVerb(EntityPlayer player) {
        if ((Object) player.field_71070_bA instanceof ContainerMerchant) {
            return "traded for";
        }
        if (player.field_71070_bA instanceof ContainerFurnace) {
            return "smelted";
        }
        return "crafted";
    }
}
