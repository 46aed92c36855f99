/*
 * Gives LootChests the server player and the container at the start of the two methods that open a
 * chest-style inventory or a dispenser screen. The call happens before any of the vanilla body
 * runs.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.world.loot.LootChests;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.IInventory;
import net.minecraft.tileentity.TileEntityDispenser;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityPlayerMP.class)
public abstract class MixinEntityPlayerMPLootOpen {

    @Inject(method = "displayGUIChest", at = @At("HEAD"))
    private void btb$openingChest(IInventory inventory, CallbackInfo ci) {
        LootChests.opening((EntityPlayerMP)(Object)this, inventory);
    }

    @Inject(method = "func_146102_a", at = @At("HEAD"))
    private void btb$openingDispenser(TileEntityDispenser dispenser, CallbackInfo ci) {
        LootChests.opening((EntityPlayerMP)(Object)this, dispenser);
    }
}
