package com.talvatra.mc17101.handler.admin;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * Logs each player's current position every 15 minutes of online time
 * (per-player counter). Diagnostic function: the last known position comes
 * in useful for incidents and support cases.
 *
 * <p>Online time is accumulated in server ticks, checked every
 * {@link #CHECK_INTERVAL} ticks.</p>
 */
public final class PositionLogger {

	public static final PositionLogger INSTANCE = new PositionLogger();

	/**
	 * 15 minutes of online time per log entry.
	 */
	private static final int INTERVAL_TICKS = 18000;

	/**
	 * A check every 100 ticks (5 s at 20 tps); 18000 / 100 = 180 checks per entry.
	 */
	private static final int CHECK_INTERVAL = 100;

	/**
	 * Accumulated online ticks per player since their last log entry.
	 */
	private final Map<UUID, Integer> onlineTicks = new HashMap<UUID, Integer>();

	private int tickCounter = 0;

	private PositionLogger() {

	}

	@SubscribeEvent
	public void onServerTick(TickEvent.ServerTickEvent event) {
		// Only the END phase, so each server tick counts once.
		if (event.phase != TickEvent.Phase.END) return;
		if (++tickCounter < CHECK_INTERVAL) return;
		tickCounter = 0;
		MinecraftServer server = MinecraftServer.func_71276_C();
		if (server == null) return;
		for (Object obj : server.func_71203_ab().field_72404_b) {
			if (!(obj instanceof EntityPlayerMP)) continue;
			EntityPlayerMP player = (EntityPlayerMP) obj;
			UUID id = player.func_110124_au();
			Integer ticks = onlineTicks.get(id);
			// Each check credits a full CHECK_INTERVAL, even to a player who joined since the
			// previous check.
			int next = (ticks == null ? 0 : ticks) + CHECK_INTERVAL;
			// 17900 + 100 = 18000 reaches the interval and logs.
			if (next < INTERVAL_TICKS) {
				onlineTicks.put(id, next);
				continue;
			}
			// Reset to 0 rather than reduced; no remainder is lost, because 18000 is a multiple of
			// 100.
			onlineTicks.put(id, 0);
			AdminLog.log("POS", player.func_70005_c_() + " at " //$NON-NLS-1$ //$NON-NLS-2$
					+ (int) Math.floor(player.field_70165_t) + ", " //$NON-NLS-1$
					+ (int) Math.floor(player.field_70163_u) + ", " //$NON-NLS-1$
					+ (int) Math.floor(player.field_70161_v) + " (" //$NON-NLS-1$
					+ AdminLog.dimName(player.field_71093_bK) + ")"); //$NON-NLS-1$
		}
	}

	/**
	 * Discards the accumulated online time when a player logs out -&gt; on the
	 * next login, the next interval starts cleanly.
	 */
	@SubscribeEvent
	public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Guards against an event without a player.
		if (event.player != null) onlineTicks.remove(event.player.func_110124_au());
	}

	/**
	 * Discards any accumulated online time and the tick counter, so a new
	 * session starts from zero.
	 */
	public void resetSession() {
		onlineTicks.clear();
		tickCounter = 0;
	}
}
