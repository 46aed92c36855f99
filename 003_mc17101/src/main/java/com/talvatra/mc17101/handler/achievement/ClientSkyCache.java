/*
 * Keeps seven client-side sets of string keys. Each setter replaces one set's whole contents with
 * the given array, and clear() empties all seven at once.
 */
package com.talvatra.mc17101.handler.achievement;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side state mirrored from the server.
 */
@SideOnly(Side.CLIENT)
public final class ClientSkyCache {

	/**
	 * Concurrent key sets let another thread iterate while a setter runs without a
	 * ConcurrentModificationException. That reader may still see a half-refilled set between clear
	 * and the adds.
	 */
	public static final Set<String> discovered = ConcurrentHashMap.newKeySet();
	public static final Set<String> experienced = ConcurrentHashMap.newKeySet();
	public static final Set<String> cartographed = ConcurrentHashMap.newKeySet();
	public static final Set<String> cartographedPartTwo = ConcurrentHashMap.newKeySet();
	public static final Set<String> cartographedPartThree = ConcurrentHashMap.newKeySet();
	public static final Set<String> cartographedPartFour = ConcurrentHashMap.newKeySet();
	public static final Set<String> cartographedPartFive = ConcurrentHashMap.newKeySet();

	private ClientSkyCache() {
	}

	/**
	 * The array and its elements must be non-null. A null array throws from the for-each after the
	 * set is already cleared, and ConcurrentHashMap rejects null keys, so a null element also
	 * throws part-way. Duplicate keys collapse into one entry.
	 */
	public static void setDiscovered(String[] keys) {
		discovered.clear();
		for (String k : keys) discovered.add(k);
	}

	public static void setExperienced(String[] keys) {
		experienced.clear();
		for (String k : keys) experienced.add(k);
	}

	public static void setCartographed(String[] keys) {
		cartographed.clear();
		for (String k : keys) cartographed.add(k);
	}

	public static void setCartographedPartTwo(String[] keys) {
		cartographedPartTwo.clear();
		for (String k : keys) cartographedPartTwo.add(k);
	}

	public static void setCartographedPartThree(String[] keys) {
		cartographedPartThree.clear();
		for (String k : keys) cartographedPartThree.add(k);
	}

	public static void setCartographedPartFour(String[] keys) {
		cartographedPartFour.clear();
		for (String k : keys) cartographedPartFour.add(k);
	}

	public static void setCartographedPartFive(String[] keys) {
		cartographedPartFive.clear();
		for (String k : keys) cartographedPartFive.add(k);
	}

	/**
	 * There is no sync flag to reset here, so after clear() empty sets are the only sign that
	 * nothing has arrived.
	 */
	public static void clear() {
		discovered.clear();
		experienced.clear();
		cartographed.clear();
		cartographedPartTwo.clear();
		cartographedPartThree.clear();
		cartographedPartFour.clear();
		cartographedPartFive.clear();
	}
}
