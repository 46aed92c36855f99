/*
 * Holds the client's copy of visited and rare biome names in concurrent sets that each setter
 * replaces wholesale and clear() empties. rareSynced turns true only after setRareBiomes gets a
 * non-null array, and turns false again on clear().
 */
package com.talvatra.mc17101.handler.achievement;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side state mirrored from the server by
 * {@link com.talvatra.mc17101.network.MessageSyncBiomes}.
 */
@SideOnly(Side.CLIENT)
public final class ClientBiomeCache {

	public static final Set<String> visitedBiomes = ConcurrentHashMap.newKeySet();
	public static final Set<String> rareBiomes    = ConcurrentHashMap.newKeySet();

	/**
	 * True once the rare biome list has arrived from the server.
	 */
	public static volatile boolean rareSynced = false;

	private ClientBiomeCache() {}

	public static void setRareBiomes(String[] biomes) {
		// A null array leaves the previous rare set and rareSynced untouched.
		if (biomes == null) return;
		rareBiomes.clear();
		for (String biome : biomes) {
			if (biome != null) rareBiomes.add(biome);
		}
		rareSynced = true;
	}

	public static void setVisitedBiomes(String[] biomes) {
		// Clearing runs before the null check, so a null array still empties the visited set.
		visitedBiomes.clear();
		if (biomes == null) return;
		for (String biome : biomes) {
			if (biome != null) visitedBiomes.add(biome);
		}
	}

	public static void clear() {
		visitedBiomes.clear();
		rareBiomes.clear();
		rareSynced = false;
	}
}
