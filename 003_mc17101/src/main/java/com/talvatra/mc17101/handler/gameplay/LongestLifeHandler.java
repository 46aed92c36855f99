/*
 * Measures a player's current survival streak as the gap between a stat value counted in ticks and
 * a start mark kept in the player's persisted NBT. It passes that gap, in seconds, to
 * PlayerActionStats.recordLifeHighWater. Login, logout, a once-a-minute tick check and death all
 * call update. A death also moves the start mark to the current count. Fake players and
 * client-side players are skipped.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.core.PlayerActionStats;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.stats.StatList;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * Tracks the longest uninterrupted survival streak in played ticks.
 *
 * The streak's start is persisted inside the player data. Updates run every minute,
 * on login and on logout; a death resets the next streak's start.
 */
public final class LongestLifeHandler {

	static final String LIFE_START_KEY = "BTBLifeStartTicks";
	private static final int CHECK_INTERVAL_TICKS = 20 * 60;

	@SubscribeEvent
	public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		this.update(event.player);
	}

	@SubscribeEvent
	public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		this.update(event.player);
	}

	@SubscribeEvent
	public void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (!event.side.isServer() || event.phase != TickEvent.Phase.END) {
			return;
		}
		// Runs only when the player's tick counter is a multiple of 1200, such as 1200 or 2400.
		if (event.player.field_70173_aa % CHECK_INTERVAL_TICKS != 0) {
			return;
		}
		this.update(event.player);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void onDeath(LivingDeathEvent event) {
		if (!(event.entityLiving instanceof EntityPlayerMP)) {
			return;
		}

		EntityPlayerMP player = (EntityPlayerMP) event.entityLiving;
		if (!isRealServerPlayer(player)) {
			return;
		}

		// Updates before moving the mark, so the streak that just ended is recorded at full
		// length.
		this.update(player);
		persisted(player).func_74768_a(LIFE_START_KEY, playedTicks(player));
	}

	public static void update(EntityPlayer player) {
		if (!isRealServerPlayer(player)) {
			return;
		}

		EntityPlayerMP serverPlayer = (EntityPlayerMP) player;
		int played = playedTicks(serverPlayer);
		NBTTagCompound persisted = persisted(serverPlayer);
		// Type 3 is an int tag. A missing mark, or one above the current count, starts a new
		// streak here and records nothing this time.
		if (!persisted.func_150297_b(LIFE_START_KEY, 3) || persisted.func_74762_e(LIFE_START_KEY) > played) {
			persisted.func_74768_a(LIFE_START_KEY, played);
			return;
		}

		int lifeStart = persisted.func_74762_e(LIFE_START_KEY);
		// Played 5000 with a start of 1000 gives 4000 ticks, recorded as 200.
		PlayerActionStats.recordLifeHighWater(serverPlayer, (played - lifeStart) / 20);
	}

	private static int playedTicks(EntityPlayerMP player) {
		return Math.max(0, player.func_147099_x().func_77444_a(StatList.field_75948_k));
	}

	private static NBTTagCompound persisted(EntityPlayer player) {
		NBTTagCompound data = player.getEntityData();
		// Type 10 is a compound tag; it is created when absent so callers can always write into
		// it.
		if (!data.func_150297_b(EntityPlayer.PERSISTED_NBT_TAG, 10)) {
			data.func_74782_a(EntityPlayer.PERSISTED_NBT_TAG, new NBTTagCompound());
		}
		return data.func_74775_l(EntityPlayer.PERSISTED_NBT_TAG);
	}

	private static boolean isRealServerPlayer(EntityPlayer player) {
		return player instanceof EntityPlayerMP
				&& !(player instanceof FakePlayer)
				&& player.field_70170_p != null
				&& !player.field_70170_p.field_72995_K;
	}
}
