/*
 * Tracks, per canvas id, an owner UUID, an area and a placed flag in a map, saved as overworld
 * data. beginSession looks up or creates the instance and stores it in a static field that get
 * returns until endSession clears it. onPlaced, onRemoved and forget update the map and call
 * func_76185_a only when something changed. func_76184_a rebuilds the map from the tag's
 * "Canvases" list, and func_76187_b writes the whole map back into that list.
 */
package com.talvatra.mc17101.canvas;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldSavedData;
import net.minecraft.world.WorldServer;

/**
 * Server-side accounting for canvas ownership: who owns which canvas,
 * its area and whether it is currently placed. Stored as overworld
 * {@link WorldSavedData}.
 */
public final class CanvasRegistry extends WorldSavedData {

	private static final String DATA_NAME = "btb_canvases";

	/**
	 * Static and shared by all callers; null whenever no session is bound.
	 */
	private static CanvasRegistry active;

	private final Map<Long, Entry> entries = new HashMap<>();

	public CanvasRegistry(final String name) {
		super(name);
	}

	/** Binds the server's overworld registry, creating it if missing. */
	public static void beginSession(final MinecraftServer server) {
		// Cleared first, so a missing server or world leaves no registry bound rather than an
		// earlier one.
		active = null;
		final WorldServer overworld = server == null ? null : server.func_71218_a(0);
		if (overworld == null || overworld.field_72988_C == null)
			return;
		CanvasRegistry registry = (CanvasRegistry) overworld.field_72988_C
			.func_75742_a(CanvasRegistry.class, DATA_NAME);
		// A new registry is stored under the same name, so later lookups in this world return this
		// instance.
		if (registry == null) {
			registry = new CanvasRegistry(DATA_NAME);
			overworld.field_72988_C.func_75745_a(DATA_NAME, registry);
		}
		active = registry;
	}

	public static void endSession() {
		active = null;
	}

	/** The live registry, or {@code null} outside a session. */
	public static CanvasRegistry get() {
		return active;
	}

	/**
	 * A null owner keeps any owner already recorded; the area is always overwritten and the entry
	 * marked placed.
	 */
	public void onPlaced(final long id, final UUID owner, final int area) {
		Entry entry = entries.get(id);
		if (entry == null) {
			entry = new Entry();
			entries.put(id, entry);
		}
		if (owner != null)
			entry.owner = owner;
		entry.area = area;
		entry.placed = true;
		func_76185_a();
	}

	public void onRemoved(final long id) {
		final Entry entry = entries.get(id);
		// Unknown ids and already-removed canvases change nothing. The entry stays in the map, so
		// its owner and area remain known.
		if (entry != null && entry.placed) {
			entry.placed = false;
			func_76185_a();
		}
	}

	/** Drops the entry for {@code id}; no-op for unknown ids. */
	public void forget(final long id) {
		if (entries.remove(id) != null)
			func_76185_a();
	}

	public boolean isPlaced(final long id) {
		final Entry entry = entries.get(id);
		return entry != null && entry.placed;
	}

	public boolean isKnown(final long id) {
		return entries.containsKey(id);
	}

	public UUID ownerOf(final long id) {
		final Entry entry = entries.get(id);
		return entry == null ? null : entry.owner;
	}

	/** Sum of the areas of all canvases of {@code owner} that are
	 *  currently placed. */
	public int placedArea(final UUID owner) {
		// Removed canvases are skipped: with placed areas 2 and 4 and a removed area of 8, the sum
		// is 6.
		if (owner == null)
			return 0;
		int area = 0;
		for (final Entry entry : entries.values())
			if (entry.placed && owner.equals(entry.owner))
				area += entry.area;
		return area;
	}

	@Override
	public void func_76184_a(final NBTTagCompound tag) {
		// Cleared first, so loading replaces the map rather than merging into it.
		entries.clear();
		final NBTTagList list = tag.func_150295_c("Canvases", 10);
		for (int i = 0; i < list.func_74745_c(); i++) {
			final NBTTagCompound item = list.func_150305_b(i);
			final Entry entry = new Entry();
			// The owner is read only when "OwnerMost" exists, matching the write side, which omits
			// both owner keys for a null owner.
			if (item.func_74764_b("OwnerMost"))
				entry.owner = new UUID(item.func_74763_f("OwnerMost"),
					item.func_74763_f("OwnerLeast"));
			entry.area = Math.max(0, item.func_74762_e("Area"));
			entry.placed = item.func_74767_n("Placed");
			// If two items share an Id, the later one replaces the earlier.
			entries.put(item.func_74763_f("Id"), entry);
		}
	}

	@Override
	public void func_76187_b(final NBTTagCompound tag) {
		final NBTTagList list = new NBTTagList();
		// The list follows HashMap iteration order, so item order is unspecified.
		for (final Map.Entry<Long, Entry> e : entries.entrySet()) {
			final Entry entry = e.getValue();
			final NBTTagCompound item = new NBTTagCompound();
			item.func_74772_a("Id", e.getKey());
			if (entry.owner != null) {
				item.func_74772_a("OwnerMost", entry.owner.getMostSignificantBits());
				item.func_74772_a("OwnerLeast", entry.owner.getLeastSignificantBits());
			}
			item.func_74768_a("Area", entry.area);
			item.func_74757_a("Placed", entry.placed);
			list.func_74742_a(item);
		}
		tag.func_74782_a("Canvases", list);
	}

	private static final class Entry {

		UUID owner;
		int area;
		boolean placed;
	}
}
