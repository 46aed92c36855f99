package com.talvatra.mc17101.handler.achievement;

import com.talvatra.mc17101.achievement.ModAchievements;
import com.talvatra.mc17101.achievement.RareBiomes;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageSyncBiomes;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.stats.AchievementList;
import net.minecraft.util.IJsonSerializable;
import net.minecraft.util.JsonSerializableSet;
import net.minecraft.util.MathHelper;
import net.minecraft.world.biome.BiomeGenBase;

/**
 * Detects the player's current biome and tracks the rare biomes award.
 */
public final class RareBiomesHandler {

	/** The visited-count we last sent each tracked player. */
	private static final Map<EntityPlayerMP, Integer> SENT =
			Collections.synchronizedMap(new WeakHashMap<>());

	@SubscribeEvent
	public void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the server side and only the END phase run, so each player is handled once per
		// tick.
		if (!event.side.isServer()) return;
		if (event.phase != TickEvent.Phase.END) return;
		// Only multiples of 100 go on to the biome lookup and the sync check.
		if (event.player.field_70173_aa % 100 != 0) return;
		if (!(event.player instanceof EntityPlayerMP)) return;

		EntityPlayerMP player = (EntityPlayerMP) event.player;
		// Floors the coordinates to block x/z. For example, -0.5 becomes -1, where an int cast
		// would give 0.
		BiomeGenBase biome = player.field_70170_p.func_72807_a(
				MathHelper.func_76128_c(player.field_70165_t), MathHelper.func_76128_c(player.field_70161_v));
		if (biome != null) RareBiomes.note(player, biome.field_76791_y);
		settle(player);
	}

	/**
	 * Sends the player's visited rare biomes when their count changed since the
	 * last send, and grants the award once all of them have been visited.
	 */
	public static void settle(EntityPlayerMP player) {
		List<String> rare = RareBiomes.visited(player);

		// The first call for a player always sends, because there is no entry yet. Only the count
		// is compared, so a same-sized change is not resent. Weak keys drop players once they are
		// collected.
		Integer sent = SENT.get(player);
		if (sent == null || sent != rare.size()) {
			SENT.put(player, rare.size());
			NetworkHandler.sendTo(
					new MessageSyncBiomes(adventuringTime(player), rare.toArray(new String[0])),
					player);
		}

		// Checked on every call, but the award is granted only if the player does not already hold
		// it.
		if (rare.size() >= RareBiomes.NAMES.size()
				&& !player.func_147099_x().func_77443_a(ModAchievements.RARE_BIOMES)) {
			player.func_71029_a(ModAchievements.RARE_BIOMES);
		}
	}

	/**
	 * Biome names recorded for the player under the Adventuring Time stat.
	 */
	private static String[] adventuringTime(EntityPlayerMP player) {
		IJsonSerializable stored = player.func_147099_x().func_150870_b(AchievementList.field_150961_L);
		// A missing stat, or a stat of another type, yields an empty array rather than null.
		if (!(stored instanceof JsonSerializableSet)) return new String[0];

		JsonSerializableSet set = (JsonSerializableSet) stored;
		String[] names = new String[set.size()];
		int i = 0;
		for (Object name : set) {
			// Limits the copy to the array length taken before the loop.
			if (i >= names.length) break;
			names[i++] = String.valueOf(name);
		}
		return names;
	}
}
