/*
 * Runs at the start of every slot pickup and never cancels it. Filters are checked in order:
 * server side only, then inventory type, then the named basic inventories, then the slot type.
 * Pickups that pass all filters go to DiamondLogger with the stack size and with the position and
 * description that ContainerPositionResolver gives for the inventory.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.ContainerPositionResolver;
import com.talvatra.mc17101.handler.admin.DiamondLogger;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.inventory.InventoryCraftResult;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.inventory.InventoryMerchant;
import net.minecraft.inventory.Slot;
import net.minecraft.inventory.SlotCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntityBeacon;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands server-side pickups from container slots to {@link DiamondLogger},
 * skipping the player's own inventory, crafting, trading, beacon, anvil and
 * enchanting slots.
 */
@Mixin(Slot.class)
public abstract class MixinSlot {

    /**
     * Shadow of Slot's own inventory field, the inventory behind this slot; every filter below
     * tests its type or name.
     */
    @Shadow @Final
    public IInventory field_75224_c;

    @Inject(method = "onPickupFromSlot",
            at = @At("HEAD"))
    private void btb$logDiamondWithdraw(EntityPlayer player, ItemStack stack,
                                        CallbackInfo ci) {
        // Client-side pickups return here, so each withdrawal is logged once, by the server.
        if (player == null || stack == null || player.field_70170_p == null
                || player.field_70170_p.field_72995_K) {
            return;
        }
        // These inventories belong to the player or only serve crafting, trading or beacon
        // payment, not storage, so taking items from them is not logged.
        if (field_75224_c instanceof InventoryPlayer
                || field_75224_c instanceof InventoryCrafting
                || field_75224_c instanceof InventoryCraftResult
                || field_75224_c instanceof InventoryMerchant
                || field_75224_c instanceof TileEntityBeacon) {
            return;
        }
        // Anvil and enchanting table inputs are basic inventories named
        // "Repair"/"Enchant"; taking items from them is not a container withdrawal.
        if (field_75224_c instanceof InventoryBasic) {
            String inventoryName = field_75224_c.func_145825_b();
            if ("Repair".equals(inventoryName) || "Enchant".equals(inventoryName)) {
                return;
            }
        }
        // Crafting output slots are not container withdrawals.
        if ((Object) this instanceof SlotCrafting) {
            return;
        }
        // The full stack size is passed as the count, read before the pickup logic runs.
        DiamondLogger
                .logContainerWithdraw(player, stack, stack.field_77994_a,
                        ContainerPositionResolver.resolve(field_75224_c), ContainerPositionResolver.describe(field_75224_c));
    }
}
