/*
 * Logs tracked items moving in and out of container inventories on the server. Each slotClick is
 * wrapped: tracked stacks in container slots are copied, the click runs, and the slots are
 * compared again. The net change per inventory and item is logged as a deposit or a withdrawal and
 * added to a running session total. On close, each item with two or more changes gets a net line
 * and the totals are cleared. The same wrapper records container history and counts saddling a
 * horse.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.ContainerPositionResolver;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.talvatra.mc17101.handler.admin.DiamondLogger;
import com.talvatra.mc17101.history.HistoryContainers;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerHorseInventory;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.inventory.InventoryCraftResult;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.inventory.InventoryMerchant;
import net.minecraft.inventory.Slot;
import net.minecraft.inventory.SlotFurnace;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntityBeacon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Container.class, priority = 1500)
public abstract class MixinContainer {

    /**
     * The container's slots; the index check and every snapshot walk this list.
     */
    @Shadow public List<Slot> field_75151_b;

    /** A click performed inside another click's handling is not tracked on its own. */
    @Unique private static int btb$slotClickDepth;

    /**
     * Net delta and number of changes per tracked item and inventory over the current container
     * session; logged and cleared when the container closes.
     */
    @Unique private Map<IInventory, Map<Item, int[]>> btb$sessionDeltas;
    /**
     * Per inventory and item, the first stack logged in the session, used as the item shown in the
     * net line; it is created together with btb$sessionDeltas.
     */
    @Unique private Map<IInventory, Map<Item, ItemStack>> btb$sessionRepresentatives;

    /**
     * Diffs the tracked items in the container's own slots around every server-side
     * {@code slotClick} and logs deposits and withdrawals per inventory; also records
     * container history and counts saddling a horse.
     */
    @WrapMethod(method = "slotClick")
    private ItemStack btb$logDiamondDeposits(int slotId, int mouseButton, int clickType, EntityPlayer player,
                                            Operation<ItemStack> original) {
        // Ids at or beyond the slot count return null without running the click. Negative ids,
        // such as a click outside the window, pass this check and go to the original.
        if (slotId >= this.field_75151_b.size()) {
            return null;
        }
        // Nested clicks, a missing player or world, and client worlds skip tracking and just run
        // the click. The depth counter is static, so it is shared by every container.
        if (this.btb$slotClickDepth > 0 || player == null || player.field_70170_p == null
                || player.field_70170_p.field_72995_K) {
            return original.call(slotId, mouseButton, clickType, player);
        }
        // Keyed by slot number. Only tracked items are copied, so a slot missing from the map
        // reads as empty before the click, and the copies are not changed when the live stacks
        // change.
        Map<Integer, ItemStack> snapshot = new HashMap<Integer, ItemStack>();
        boolean horseHadSaddle = btb$horseHasSaddle();
        for (Slot slot : this.field_75151_b) {
            if (!btb$isContainerSlot(slot, player)) {
                continue;
            }
            ItemStack here = slot.func_75211_c();
            if (here != null && DiamondLogger.isTrackedItem(here.func_77973_b())) {
                snapshot.put(Integer.valueOf(slot.field_75222_d), here.func_77946_l());
            }
        }
        // The history snapshot is taken before the click so that diff can compare against the
        // state the click changed.
        HistoryContainers.Snapshot historySnapshot = HistoryContainers.snapshot((Container) (Object) this, player);
        // Any slotClick reached from inside the original runs untracked, so its changes are
        // counted once by this outer diff. The finally block restores the depth even if the click
        // throws.
        this.btb$slotClickDepth++;
        ItemStack result;
        try {
            result = original.call(slotId, mouseButton, clickType, player);
        } finally {
            this.btb$slotClickDepth--;
        }
        HistoryContainers.diff(historySnapshot, (Container) (Object) this, player);
        btb$diffAndLog(snapshot, player);
        // No saddle before and a saddle after counts as one saddling, added both to the mod stat
        // and to the vanilla use stat for that item.
        if (!horseHadSaddle && btb$horseHasSaddle()) {
            PlayerActionStats.increment(player, PlayerActionStats.animalsSaddled, 1);
            VanillaUseStatHelper.increment(player, Items.field_151141_av);
        }
        return result;
    }

    /** Vanilla's horse saddle enters the first slot of the horse-inventory container. */
    @Unique
    private boolean btb$horseHasSaddle() {
        // An empty slot list or a null first slot reads as no saddle instead of throwing.
        return ((Object) this) instanceof ContainerHorseInventory
                && !this.field_75151_b.isEmpty()
                && this.field_75151_b.get(0) != null
                && this.field_75151_b.get(0).func_75216_d();
    }

    /**
     * Builds a net count per inventory: each tracked stack before the click subtracts its size and
     * each after adds it, so a move within one inventory cancels out. For example, 5 items moved
     * from chest slot 0 to slot 3 give −5 + 5 = 0 and nothing is logged; taking 3 of 5 leaves −5 +
     * 2 = −3, logged as a withdrawal of 3.
     */
    @Unique
    private void btb$diffAndLog(Map<Integer, ItemStack> snapshot, EntityPlayer player) {
        // Insertion order follows the slot walk, so log lines come out per inventory in the order
        // its first slot appears.
        Map<IInventory, Map<Item, Integer>> countsByInventory = new java.util.LinkedHashMap<IInventory, Map<Item, Integer>>();
        Map<IInventory, Map<Item, ItemStack>> representatives = new java.util.LinkedHashMap<IInventory, Map<Item, ItemStack>>();
        for (Slot slot : this.field_75151_b) {
            if (!btb$isContainerSlot(slot, player)) {
                continue;
            }
            // Looked up by slot number, matching the snapshot's keys.
            ItemStack before = snapshot.get(Integer.valueOf(slot.field_75222_d));
            ItemStack now = slot.func_75211_c();
            if (before != null && DiamondLogger.isTrackedItem(before.func_77973_b())) {
                btb$accumulate(countsByInventory, representatives, slot.field_75224_c, before, -before.field_77994_a);
            }
            if (now != null && DiamondLogger.isTrackedItem(now.func_77973_b())) {
                btb$accumulate(countsByInventory, representatives, slot.field_75224_c, now, now.field_77994_a);
            }
        }
        for (java.util.Map.Entry<IInventory, Map<Item, Integer>> inventoryEntry : countsByInventory.entrySet()) {
            IInventory inventory = inventoryEntry.getKey();
            // Position and type are resolved once per inventory and shared by all of its item
            // entries.
            int[] containerPos = ContainerPositionResolver.resolve(inventory);
            String containerType = ContainerPositionResolver.describe(inventory);
            Map<Item, ItemStack> inventoryRepresentatives = representatives.get(inventory);
            for (java.util.Map.Entry<Item, Integer> entry : inventoryEntry.getValue().entrySet()) {
                int delta = entry.getValue().intValue();
                if (delta == 0) {
                    continue;
                }
                // The first stack met for that item during the slot walk, taken from before or
                // after the click.
                ItemStack representative = inventoryRepresentatives.get(entry.getKey());
                if (delta > 0) {
                    DiamondLogger.logContainerDeposit(player, representative, delta, containerPos, containerType);
                } else {
                    DiamondLogger.logContainerWithdraw(player, representative, -delta, containerPos, containerType);
                }
                // Each nonzero delta adds one change to the session, even if later deltas cancel
                // it.
                btb$rememberSessionDelta(inventory, entry.getKey(), representative, delta);
            }
        }
    }

    @Unique
    private static void btb$accumulate(Map<IInventory, Map<Item, Integer>> countsByInventory,
                                       Map<IInventory, Map<Item, ItemStack>> representatives,
                                       IInventory inv, ItemStack stack, int amount) {
        // The count and representative maps for an inventory are created together, so
        // representatives.get(inv) is never null once counts exist.
        Map<Item, Integer> counts = countsByInventory.get(inv);
        if (counts == null) {
            counts = new HashMap<Item, Integer>();
            countsByInventory.put(inv, counts);
            representatives.put(inv, new HashMap<Item, ItemStack>());
        }
        Item item = stack.func_77973_b();
        Integer previous = counts.get(item);
        // A missing count starts at 0; for example, −4 from before plus 6 from after stores 2.
        counts.put(item, Integer.valueOf((previous == null ? 0 : previous.intValue()) + amount));
        Map<Item, ItemStack> inventoryRepresentatives = representatives.get(inv);
        // Only the first stack seen for an item is kept.
        if (!inventoryRepresentatives.containsKey(item)) {
            inventoryRepresentatives.put(item, stack.func_77946_l());
        }
    }

    @Unique
    private void btb$rememberSessionDelta(IInventory inventory, Item item, ItemStack representative, int delta) {
        // The session maps are created on the first logged change and dropped on close, so a
        // container with no tracked change keeps them null.
        if (this.btb$sessionDeltas == null) {
            this.btb$sessionDeltas = new java.util.LinkedHashMap<IInventory, Map<Item, int[]>>();
            this.btb$sessionRepresentatives = new java.util.LinkedHashMap<IInventory, Map<Item, ItemStack>>();
        }
        Map<Item, int[]> totals = this.btb$sessionDeltas.get(inventory);
        if (totals == null) {
            totals = new java.util.LinkedHashMap<Item, int[]>();
            this.btb$sessionDeltas.put(inventory, totals);
            this.btb$sessionRepresentatives.put(inventory, new HashMap<Item, ItemStack>());
        }
        int[] running = totals.get(item);
        if (running == null) {
            // running[0] is the net delta and running[1] the number of logged changes; depositing
            // 10 and then withdrawing 4 gives {6, 2}.
            running = new int[] { 0, 0 };
            totals.put(item, running);
        }
        running[0] += delta;
        running[1]++;
        Map<Item, ItemStack> reps = this.btb$sessionRepresentatives.get(inventory);
        if (!reps.containsKey(item)) {
            reps.put(item, representative);
        }
    }

    /**
     * Runs at HEAD, before the vanilla close logic.
     */
    @Inject(method = "onContainerClosed", at = @At("HEAD"))
    private void btb$logContainerSessionNet(EntityPlayer player, CallbackInfo ci) {
        // No logged change this session means there is nothing to report or clear.
        if (this.btb$sessionDeltas == null) {
            return;
        }
        if (player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K) {
            for (java.util.Map.Entry<IInventory, Map<Item, int[]>> inventoryEntry : this.btb$sessionDeltas.entrySet()) {
                int[] containerPos = ContainerPositionResolver.resolve(inventoryEntry.getKey());
                String containerType = ContainerPositionResolver.describe(inventoryEntry.getKey());
                Map<Item, ItemStack> reps = this.btb$sessionRepresentatives.get(inventoryEntry.getKey());
                for (java.util.Map.Entry<Item, int[]> entry : inventoryEntry.getValue().entrySet()) {
                    int[] running = entry.getValue();
                    // A single change was already logged on its own, so only items with two or
                    // more changes get a net line; a net of 0 over several changes is still
                    // logged.
                    if (running[1] < 2) {
                        continue;
                    }
                    DiamondLogger.logContainerNet(player, reps.get(entry.getKey()), running[0], containerPos, containerType);
                }
            }
        }
        // Cleared on every close, including closes on the client or with no player that log
        // nothing, so the next session starts empty.
        this.btb$sessionDeltas = null;
        this.btb$sessionRepresentatives = null;
    }

    /**
     * Transferring within the player's own inventory is not a container deposit. The result
     * slots are products of the work done here and are not tracked material.
     */
    @Unique
    private static boolean btb$isContainerSlot(Slot slot, EntityPlayer player) {
        // Null slots and slots with no inventory are never counted.
        if (slot == null) {
            return false;
        }
        IInventory inv = slot.field_75224_c;
        if (inv == null) {
            return false;
        }
        // The player's own inventory is excluded, so moves between it and the hotbar are not
        // counted as deposits.
        if (inv == player.field_71071_by) {
            return false;
        }
        // Crafting-grid inputs are working space, not storage.
        if (inv instanceof InventoryCrafting) {
            return false;
        }
        // The anvil and enchanting table inputs are pseudo-inventories named "Repair" and
        // "Enchant"; items placed there are not stored.
        if (inv instanceof InventoryBasic) {
            String name = inv.func_145825_b();
            if ("Repair".equals(name) || "Enchant".equals(name)) {
                return false;
            }
        }
        if (inv instanceof InventoryCraftResult) {
            return false;
        }
        // Villager trades are not container deposits.
        if (inv instanceof InventoryMerchant) {
            return false;
        }
        // The beacon's payment slot is machinery, not storage.
        if (inv instanceof TileEntityBeacon) {
            return false;
        }
        // The furnace output slot is produced by smelting, like a crafting result.
        if (slot instanceof SlotFurnace) {
            return false;
        }
        return true;
    }
}
