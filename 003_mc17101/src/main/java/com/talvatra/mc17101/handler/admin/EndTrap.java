package com.talvatra.mc17101.handler.admin;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.world.WorldServer;

/**
 * The End portal as a tripwire.
 *
 * <p>A player who steps into an End portal is sent to spawn, taken off the whitelist and kicked
 * at the end of the server tick. Operators can be exempted in the config; their steps are still
 * reported.</p>
 */
public final class EndTrap {

    public static final EndTrap INSTANCE = new EndTrap();

    /** Players caught by the trap, kicked at the end of the server tick. */
    private static final Set<UUID> PENDING = new LinkedHashSet<>();

    private EndTrap() {
    }

    /**
     * Whether {@code player} is allowed to walk in: operators (permission level 2), when the
     * config exempts them.
     */
    public static boolean exempt(EntityPlayerMP player) {
        // The empty command name leaves permission level 2 as the only test.
        return ModConfig.endTrapExemptOps
                && player.func_70003_b(2, "");
    }

    /**
     * Spring the trap on {@code player}, if it is enabled and they are not exempt.
     *
     * @return {@code true} when the trap was sprung, now or already earlier this tick
     */
    public static boolean spring(EntityPlayerMP player) {
        if (!ModConfig.endTrapEnabled) {
            return false;
        }
        String where = (int) Math.floor(player.field_70165_t) + " "
                + (int) Math.floor(player.field_70163_u) + " "
                + (int) Math.floor(player.field_70161_v);
        if (exempt(player)) {
            // The report is kept either way; only the sanction is skipped.
            SecurityLog.endPortal(player, where, false);
            return false;
        }
        synchronized (PENDING) {
            // A player who touches the portal again before the kick is neither reported nor
            // sanctioned twice.
            if (!PENDING.add(player.func_110124_au())) {
                return true; // already being dealt with
            }
        }
        SecurityLog.endPortal(player, where, true);
        toSpawn(player);

        MinecraftServer server = MinecraftServer.func_71276_C();
        server.func_71203_ab().func_152597_c(player.func_146103_bH()); // off the whitelist
        AdminLog.log("ENDTRAP", player.func_70005_c_()
                + " stepped into an End portal at " + where
                + ": sent to spawn, off the whitelist, kicked");

        // Tell the operators online.
        for (Object o : server.func_71203_ab().field_72404_b) {
            EntityPlayerMP op = (EntityPlayerMP) o;
            // The caught player is never told.
            if (op != player && op.func_70003_b(2, "btb")) {
                op.func_145747_a(new ChatComponentTranslation("commands.btb.endtrap.sprung",
                        player.func_70005_c_(), where));
            }
        }
        return true;
    }

    /**
     * Back to the overworld bed, or else to the world spawn.
     */
    private static void toSpawn(EntityPlayerMP player) {
        if (player.field_71093_bK != 0) {
            return; // only moved while still in the overworld
        }
        WorldServer overworld = MinecraftServer.func_71276_C().func_71218_a(0);
        ChunkCoordinates bed = player.getBedLocation(0);
        ChunkCoordinates spot = bed == null ? null
                : EntityPlayer.func_71056_a(overworld, bed, player.isSpawnForced(0));
        if (spot == null) {
            // The world spawn column is the fallback when there is no bed, or the bed spot returns
            // null.
            ChunkCoordinates spawn = overworld.func_72861_E();
            spot = new ChunkCoordinates(spawn.field_71574_a,
                    overworld.func_72825_h(spawn.field_71574_a, spawn.field_71573_c), spawn.field_71573_c);
        }
        player.func_70078_a(null);
        // +0.5 centres the player on the block and +0.1 lifts them off its surface: spot 100, 64,
        // -20 gives 100.5, 64.1, -19.5.
        player.func_70634_a(spot.field_71574_a + 0.5D, spot.field_71572_b + 0.1D, spot.field_71573_c + 0.5D);
        player.field_70143_R = 0.0F;
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Kicks wait until the tick's end, after the tick's work has run.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        synchronized (PENDING) {
            if (PENDING.isEmpty()) {
                return;
            }
            MinecraftServer server = MinecraftServer.func_71276_C();
            Iterator<UUID> it = PENDING.iterator();
            while (it.hasNext()) {
                UUID id = it.next();
                // Removed before the search, so a player already offline is simply forgotten.
                it.remove();
                for (Object o : server.func_71203_ab().field_72404_b) {
                    EntityPlayerMP player = (EntityPlayerMP) o;
                    if (id.equals(player.func_110124_au())) {
                        player.field_71135_a.func_147360_c(
                                ModConfig.endTrapMessage);
                        break;
                    }
                }
            }
        }
    }

    /** Forget everybody pending. */
    public static void resetSession() {
        synchronized (PENDING) {
            PENDING.clear();
        }
    }
}
