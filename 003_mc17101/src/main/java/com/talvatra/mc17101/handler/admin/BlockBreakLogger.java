package com.talvatra.mc17101.handler.admin;

import com.talvatra.mc17101.core.ContainerPositionResolver;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.event.world.BlockEvent;

/**
 * Logs, under "BREAK", a player breaking a container that still holds items, with what was in
 * it. Empty containers are not logged.
 */
public final class BlockBreakLogger {

    public static final BlockBreakLogger INSTANCE = new BlockBreakLogger();

    private BlockBreakLogger() {
    }

    /**
     * Lowest priority, so a break another handler cancels never reaches this one. The event fires
     * before the block goes, so the contents are still in place.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        EntityPlayer player = event.getPlayer();
        if (player == null || event.world.field_72995_K) return;
        TileEntity tile = event.world.func_147438_o(event.x, event.y, event.z);
        if (!(tile instanceof IInventory)) return;
        String contents = describeContents((IInventory) tile);
        if (contents.isEmpty()) return;
        String what = ContainerPositionResolver.describe((IInventory) tile);
        AdminLog.log("BREAK", player.func_70005_c_() + " broke " + (what == null ? "a container" : what)
                + " at " + event.x + ", " + event.y + ", " + event.z
                + " (" + AdminLog.dimName(player.field_71093_bK) + ") containing " + contents);
    }

    /** "5x Diamond, 3x Cobblestone", in slot order with equal names summed; empty when empty. */
    private static String describeContents(IInventory inventory) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
            ItemStack stack = inventory.func_70301_a(slot);
            if (stack == null || stack.func_77973_b() == null) continue;
            counts.merge(DiamondLogger.itemName(stack), stack.field_77994_a, Integer::sum);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(entry.getValue()).append("x ").append(entry.getKey());
        }
        return sb.toString();
    }
}
