package com.talvatra.mc17101.history;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.IInventory;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.Facing;
import net.minecraft.util.MathHelper;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityInteractEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * Inspector mode: while it is on, clicking a block, a hanging entity or a container entity
 * shows the history at that position instead of interacting with it.
 *
 * The mode is per player (a simple Set<UUID>); nobody else is affected.
 */
public final class HistoryInspector {

    public static final HistoryInspector INSTANCE = new HistoryInspector();

    /** Who is inspecting right now. */
    private static final Set<UUID> INSPECTING = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private HistoryInspector() {}

    /** Switches the mode for the player; returns whether it was switched ON. */
    public static boolean toggle(EntityPlayerMP player) {
        UUID uuid = player.func_110124_au();
        // remove() returns true only if the player was already inspecting, so one call both checks
        // and turns the mode off.
        if (INSPECTING.remove(uuid)) return false;
        INSPECTING.add(uuid);
        return true;
    }

    public static boolean isInspecting(EntityPlayer player) {
        // A null player counts as not inspecting.
        return player != null && INSPECTING.contains(player.func_110124_au());
    }

    /** Clears the mode for one player. */
    static void forget(UUID uuid) {
        INSPECTING.remove(uuid);
    }

    public static void resetSession() {
        INSPECTING.clear();
    }

    /** HIGHEST so the inspection cancels the click before other handlers act on it. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        if (event.world.field_72995_K || !(event.entityPlayer instanceof EntityPlayerMP)) return;
        if (!isInspecting(event.entityPlayer)) return;
        EntityPlayerMP player = (EntityPlayerMP) event.entityPlayer;

        if (event.action == PlayerInteractEvent.Action.LEFT_CLICK_BLOCK) {
            // Cancelling the left click stops the block from being broken while it is inspected.
            event.setCanceled(true);
            HistoryCommand.showBlock(player, event.x, event.y, event.z);
        } else if (event.action == PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK) {
            // Cancelling and denying both block and item use keeps the right click from opening
            // the block or placing the held item.
            event.setCanceled(true);
            event.useBlock = Event.Result.DENY;
            event.useItem = Event.Result.DENY;
            // Containers and signs show their own history; for other blocks the space on the
            // clicked face is shown instead.
            TileEntity te = event.world.func_147438_o(event.x, event.y, event.z);
            // The face bounds check keeps the Facing lookups within their six entries; any other
            // face value falls back to the clicked block itself.
            if (te instanceof IInventory || te instanceof TileEntitySign
                    || event.face < 0 || event.face > 5) {
                HistoryCommand.showBlock(player, event.x, event.y, event.z);
            } else {
                HistoryCommand.showBlock(player,
                        event.x + Facing.field_71586_b[event.face],
                        event.y + Facing.field_71587_c[event.face],
                        event.z + Facing.field_71585_d[event.face]);
            }
        }
    }

    /** Inspect + hanging entity: the attack shows the history at its position instead of breaking it. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onAttack(AttackEntityEvent event) {
        // Only hanging entities are intercepted; attacks on anything else go ahead normally, even
        // in inspector mode.
        if (!(event.target instanceof EntityHanging) || !(event.entityPlayer instanceof EntityPlayerMP)) return;
        if (event.entityPlayer.field_70170_p.field_72995_K) return;
        if (!isInspecting(event.entityPlayer)) return;
        event.setCanceled(true);
        EntityHanging hanging = (EntityHanging) event.target;
        // Uses the hanging entity's stored block coordinates rather than its entity position.
        HistoryCommand.showBlock((EntityPlayerMP) event.entityPlayer,
                hanging.field_146063_b, hanging.field_146064_c, hanging.field_146062_d);
    }

    /** Inspect + container entity: the right-click shows the history at its position instead of interacting. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onEntityInteract(EntityInteractEvent event) {
        if (!(event.entityPlayer instanceof EntityPlayerMP)) return;
        if (event.entityPlayer.field_70170_p.field_72995_K) return;
        if (!isInspecting(event.entityPlayer)) return;
        Entity target = event.target;
        boolean container = target instanceof IInventory
                || target instanceof EntityHorse && ((EntityHorse) target).func_110261_ca();
        if (!container) return;
        event.setCanceled(true);
        // Flooring maps negative positions correctly, e.g. x = -0.5 gives block -1, where an int
        // cast would give 0.
        HistoryCommand.showBlock((EntityPlayerMP) event.entityPlayer,
                MathHelper.func_76128_c(target.field_70165_t),
                MathHelper.func_76128_c(target.field_70163_u),
                MathHelper.func_76128_c(target.field_70161_v));
    }
}
