package com.talvatra.mc17101.world.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;
import net.minecraft.world.WorldSavedData;
import net.minecraft.world.storage.MapStorage;

/**
 * Per-category version numbers for the loot tables, kept as world saved data.
 * A container marked with an older version than its category is stale; an op
 * bumps a version through {@code /btb loot reroll ... apply}, and untouched
 * containers of that category are rerolled when next opened (see
 * {@link LootChests#refresh}).
 */
public final class LootTableVersions extends WorldSavedData {

    /**
     * This names the saved-data entry; renaming it resets every category to version 0.
     */
    public static final String NAME = "btb_loot_tables";

    private final Map<String, Integer> versions = new HashMap<>();

    public LootTableVersions(String name) {
        super(name);
    }

    public static LootTableVersions get(World world) {
        MapStorage storage = world.field_72988_C;
        // A fresh instance is registered in storage, so later calls share it and it gets saved.
        LootTableVersions data = (LootTableVersions) storage.func_75742_a(LootTableVersions.class, NAME);
        if (data == null) {
            data = new LootTableVersions(NAME);
            storage.func_75745_a(NAME, data);
        }
        return data;
    }

    public int version(String category) {
        Integer version = versions.get(category);
        // Categories that were never bumped report 0, matching marks made before any bump.
        return version == null ? 0 : version;
    }

    /** @return the new version */
    public int bump(String category) {
        // For example, the first bump of an unseen category gives 1, which makes every version-0
        // mark of that category stale.
        int next = version(category) + 1;
        versions.put(category, next);
        // Flagged dirty so the new version is written on the next save.
        func_76185_a();
        return next;
    }

    @Override
    public void func_76184_a(NBTTagCompound tag) {
        // The map is cleared first so a reload keeps no entries from before.
        versions.clear();
        NBTTagCompound saved = tag.func_74775_l("Versions");
        for (Object key : saved.func_150296_c()) {
            String category = (String) key;
            versions.put(category, saved.func_74762_e(category));
        }
    }

    @Override
    public void func_76187_b(NBTTagCompound tag) {
        NBTTagCompound saved = new NBTTagCompound();
        for (Map.Entry<String, Integer> entry : versions.entrySet()) {
            saved.func_74768_a(entry.getKey(), entry.getValue());
        }
        tag.func_74782_a("Versions", saved);
    }
}
