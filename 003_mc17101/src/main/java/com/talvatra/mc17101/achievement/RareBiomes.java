package com.talvatra.mc17101.achievement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

/**
 * The set of rare biomes for {@link ModAchievements#RARE_BIOMES}; the visited
 * set is stored in the player's persisted entity data.
 */
public final class RareBiomes {

    /** Canonical name list. */
    public static final List<String> NAMES = Collections.unmodifiableList(Arrays.asList(
            "Birch Forest Hills M",
            "Birch Forest M",
            "Cold Taiga M",
            "Desert M",
            "Extreme Hills M",
            "Extreme Hills+ M",
            "Flower Forest",
            "Ice Plains Spikes",
            "Jungle M",
            "Mega Spruce Taiga",
            "Mesa (Bryce)",
            "Mesa Plateau F M",
            "Mesa Plateau M",
            "Roofed Forest M",
            "Savanna M",
            "Savanna Plateau M",
            "Sunflower Plains",
            "Swampland M",
            "Taiga M"
    ));

    /**
     * NBT key inside PlayerPersisted; renaming it drops every player's stored progress.
     */
    static final String KEY = "BTBRareBiomes";

    private RareBiomes() {}

    /** The rare biomes this player has already visited, as a fresh list without duplicates. */
    public static List<String> visited(EntityPlayer player) {
        // Type 8 selects string tags; a missing key yields an empty list.
        NBTTagList stored = persisted(player).func_150295_c(KEY, 8);
        List<String> visited = new ArrayList<>(stored.func_74745_c());
        for (int i = 0; i < stored.func_74745_c(); i++) {
            String name = stored.func_150307_f(i);
            // Unknown names and repeats are dropped, so the size never exceeds NAMES.size().
            if (NAMES.contains(name) && !visited.contains(name)) visited.add(name);
        }
        return visited;
    }

    /** Records the biome; true only when it is a rare biome not seen before. */
    public static boolean note(EntityPlayer player, String biomeName) {
        // Null or non-rare names are never written.
        if (biomeName == null || !NAMES.contains(biomeName)) return false;
        NBTTagCompound persisted = persisted(player);
        NBTTagList stored = persisted.func_150295_c(KEY, 8);
        for (int i = 0; i < stored.func_74745_c(); i++) {
            if (biomeName.equals(stored.func_150307_f(i))) return false;
        }
        stored.func_74742_a(new NBTTagString(biomeName));
        // Written back because a list fetched for an absent key is not yet attached to the
        // compound.
        persisted.func_74782_a(KEY, stored);
        return true;
    }

    /** True once every rare biome has been visited. */
    public static boolean complete(EntityPlayer player) {
        // Since visited keeps only distinct NAMES entries, this is true only when all 19 are
        // present.
        return visited(player).size() >= NAMES.size();
    }

    private static NBTTagCompound persisted(EntityPlayer player) {
        NBTTagCompound data = player.getEntityData();
        // Type 10 is compound; it is created on first use so that reads and writes share the same
        // compound.
        if (!data.func_150297_b("PlayerPersisted", 10)) {
            data.func_74782_a("PlayerPersisted", new NBTTagCompound());
        }
        return data.func_74775_l("PlayerPersisted");
    }
}
