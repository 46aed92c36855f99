/*
 * Persists beta region state as NBT: func_76184_a rebuilds the fields and both maps from a tag,
 * and func_76187_b writes them back. Each decisions entry becomes one Cells compound holding X, Z
 * and Active, plus Shape when shapes has a value for that key.
 */
package com.talvatra.mc17101.world.beta;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.WorldSavedData;
import net.minecraftforge.common.util.Constants;

/**
 * Per-world store for beta regions: the spacing/radius pair, the first biome
 * id, and every decided cell with its active flag and optional shape.
 */
public final class BetaRegionData extends WorldSavedData {

	static final String NAME = "btb_beta_regions";

	/**
	 * biomeIdStart stays -1 until set; a negative value is never saved.
	 */
	int spacing, radius, biomeIdStart = -1;
	/**
	 * Insertion order is kept, so cells are written in the order they were decided.
	 */
	final Map<Long, Boolean> decisions = new LinkedHashMap<Long, Boolean>();
	// placed shape per cell, where one was recorded
	final Map<Long, Integer> shapes = new HashMap<Long, Integer>();

	public BetaRegionData(String name) {
		super(name);
	}

	@Override
	public void func_76184_a(NBTTagCompound tag) {
		spacing = tag.func_74762_e("Spacing");
		radius = tag.func_74762_e("Radius");
		// A missing tag restores -1, matching the write side, which omits negative values.
		biomeIdStart = tag.func_74764_b("BiomeIdStart") ? tag.func_74762_e("BiomeIdStart") : -1;
		// Both maps are cleared first so loading replaces earlier entries instead of merging with
		// them.
		decisions.clear();
		shapes.clear();
		NBTTagList list = tag.func_150295_c("Cells", Constants.NBT.TAG_COMPOUND);
		for (int i = 0; i < list.func_74745_c(); i++) {
			NBTTagCompound cell = list.func_150305_b(i);
			// The write side splits the key back as key >> 32 for X and its low 32 bits for Z, so
			// saved cells round-trip only while cellKey packs X high and Z low.
			long key = BetaRegions.cellKey(cell.func_74762_e("X"), cell.func_74762_e("Z"));
			decisions.put(key, cell.func_74767_n("Active"));
			// the shape is optional per cell
			if (cell.func_74764_b("Shape")) {
				shapes.put(key, cell.func_74762_e("Shape"));
			}
		}
	}

	@Override
	public void func_76187_b(NBTTagCompound tag) {
		tag.func_74768_a("Spacing", spacing);
		tag.func_74768_a("Radius", radius);
		if (biomeIdStart >= 0) {
			tag.func_74768_a("BiomeIdStart", biomeIdStart);
		}
		NBTTagList list = new NBTTagList();
		for (Map.Entry<Long, Boolean> decision : decisions.entrySet()) {
			NBTTagCompound cell = new NBTTagCompound();
			long key = decision.getKey();
			cell.func_74768_a("X", (int) (key >> 32));
			cell.func_74768_a("Z", (int) key);
			cell.func_74757_a("Active", decision.getValue());
			// Only shapes whose key also appears in decisions are saved.
			Integer shape = shapes.get(key);
			if (shape != null) {
				cell.func_74768_a("Shape", shape);
			}
			list.func_74742_a(cell);
		}
		tag.func_74782_a("Cells", list);
	}
}
