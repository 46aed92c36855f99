package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.history.HistoryRecorder;
import com.talvatra.mc17101.history.HistoryStore;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.IHopper;
import net.minecraft.tileentity.TileEntityHopper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records what hoppers move, through {@code TileEntityHopper.func_145883_k} (push) and
 * {@code func_145891_a} (pull). Only moves between the hopper and another inventory are recorded,
 * not the hopper's own slot changes.
 */
@Mixin(TileEntityHopper.class)
public abstract class MixinTileEntityHopperHistory {

    /** The inventory {@code func_145891_a} pulled from, held across the call for RETURN to read. */
    @Unique private static IInventory btb$pullSource;
    /** Its contents before the pull, as parallel arrays. Reused between pulls. */
    @Unique private static Item[] btb$pullItems = new Item[0];
    @Unique private static int[] btb$pullMetas = new int[0];
    @Unique private static int[] btb$pullSizes = new int[0];

    /** {@code func_145883_k} pushes into another inventory via {@code func_145889_a}: leaving us. */
    @WrapOperation(
            method = "func_145883_k",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/tileentity/TileEntityHopper;"
                            + "func_145889_a(Lnet/minecraft/inventory/IInventory;"
                            + "Lnet/minecraft/item/ItemStack;I)Lnet/minecraft/item/ItemStack;"))
    private ItemStack btb$recordPush(IInventory target, ItemStack stack, int side,
            Operation<ItemStack> original) {
        // Count, item and meta are read before the wrapped call, because the call returns what is
        // left and may change stack.
        int before = stack == null ? 0 : stack.field_77994_a;
        Item item = stack == null ? null : stack.func_77973_b();
        int meta = stack == null ? 0 : stack.func_77960_j();

        ItemStack left = original.call(target, stack, side);

        // For example, 64 offered and 60 left gives 4 moved. A null left counts as everything
        // moved.
        int moved = before - (left == null ? 0 : left.field_77994_a);
        if (moved > 0 && ModConfig.historyLogHoppers) {
            HistoryRecorder.hopperMoved(target, item, meta, moved);
        }
        return left;
    }

    /**
     * {@code func_145891_a} takes from whatever sits above. {@code func_145884_b} finds it, so wrap that to learn the
     * inventory, then diff what it holds before and after.
     */
    @WrapOperation(
            method = "func_145891_a",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/tileentity/TileEntityHopper;"
                            + "func_145884_b(Lnet/minecraft/tileentity/IHopper;)Lnet/minecraft/inventory/IInventory;"))
    private static IInventory btb$noteSource(IHopper hopper, Operation<IInventory> original) {
        IInventory above = original.call(hopper);

        // This is cleared first, so a pull that skips the snapshot never reuses an inventory left
        // over from an earlier pull.
        btb$pullSource = null;
        if (above == null || !ModConfig.historyLogHoppers || !HistoryStore.isActive()) {
            return above;
        }

        int size = above.func_70302_i_();
        // The arrays only grow. Entries past size may be stale from a larger inventory.
        if (btb$pullSizes.length < size) {
            btb$pullItems = new Item[size];
            btb$pullMetas = new int[size];
            btb$pullSizes = new int[size];
        }
        for (int i = 0; i < size; ++i) {
            ItemStack stack = above.func_70301_a(i);
            btb$pullItems[i] = stack == null ? null : stack.func_77973_b();
            btb$pullMetas[i] = stack == null ? 0 : stack.func_77960_j();
            btb$pullSizes[i] = stack == null ? 0 : stack.field_77994_a;
        }
        // This is set only once the snapshot is complete. recordPull treats a null source as
        // "nothing to diff".
        btb$pullSource = above;
        return above;
    }

    /** After the pull: what left {@link #btb$pullSource} has arrived in this hopper. */
    @Inject(method = "func_145891_a", at = @At("RETURN"))
    private static void btb$recordPull(IHopper hopper, CallbackInfoReturnable<Boolean> cir) {
        IInventory source = btb$pullSource;
        if (source == null) {
            return;
        }
        // This is cleared before the return check, so a pull that returns false leaves nothing
        // behind for the next call.
        btb$pullSource = null;
        if (!cir.getReturnValueZ()) {
            return;
        }

        // The min keeps the loop inside the snapshot if the source now reports more slots than the
        // arrays hold.
        int size = Math.min(source.func_70302_i_(), btb$pullSizes.length);
        for (int i = 0; i < size; ++i) {
            Item item = btb$pullItems[i];
            if (item == null) {
                continue;
            }
            ItemStack now = source.func_70301_a(i);
            // A slot that now holds a different item or meta counts as fully emptied. Its whole
            // snapshot count is recorded as moved.
            int left = now != null && now.func_77973_b() == item
                    && now.func_77960_j() == btb$pullMetas[i] ? now.field_77994_a : 0;
            int moved = btb$pullSizes[i] - left;
            if (moved > 0) {
                // A pull is recorded as a negative count against source. A push is recorded as a
                // positive count against the receiving inventory.
                HistoryRecorder.hopperMoved(source, item, btb$pullMetas[i], -moved);
            }
        }
    }
}
