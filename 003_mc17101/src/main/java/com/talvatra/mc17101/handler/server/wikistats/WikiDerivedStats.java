/*
 * Computes derived wiki statistics by summing existing per-item, per-block and travel stat values.
 * capture scans the item and block registries for entries named under minecraft: and collects the
 * stat keys those entries map to in StatList arrays. It also collects achievement keys from public
 * static AchievementList fields or from ModAchievements, then freezes everything into a Capture.
 * Capture.deriveAdditiveValues adds up the matching values from a caller's stat map, and
 * isCountedAchievement tests a key against the collected achievement set. label and
 * addWikiRegistryNames give display text and a minecraft: registry name for each derived key.
 */
package com.talvatra.mc17101.handler.server.wikistats;

import com.talvatra.mc17101.achievement.ModAchievements;

import cpw.mods.fml.common.registry.GameData;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemRecord;
import net.minecraft.stats.Achievement;
import net.minecraft.stats.AchievementList;
import net.minecraft.stats.StatBase;
import net.minecraft.stats.StatList;

final class WikiDerivedStats {
    static final String VANILLA_RECORDS_PLAYED_KEY = "stat.mc17101.wikiDerived.vanillaRecordsPlayed";
    static final String VANILLA_ITEMS_DEPLETED_KEY = "stat.mc17101.wikiDerived.vanillaItemsDepleted";
    static final String ACHIEVEMENTS_COMPLETED_KEY = "stat.mc17101.wikiDerived.achievementsCompleted";
    static final String VANILLA_ITEM_BLOCK_PLACEMENTS_KEY = "stat.mc17101.wikiDerived.vanillaItemBlockPlacementActions";
    static final String VANILLA_BLOCKS_MINED_KEY = "stat.mc17101.wikiDerived.vanillaBlocksMined";
    static final String VANILLA_ITEMS_CRAFTED_KEY = "stat.mc17101.wikiDerived.vanillaItemsCrafted";
    static final String VANILLA_DISTANCE_TRAVELED_KEY = "stat.mc17101.wikiDerived.vanillaTravelOneCm";

    /**
     * Travel stat keys summed into the distance stat. They are fixed names, not gathered by
     * capture.
     */
    private static final Set<String> TRAVEL_KEYS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "stat.walkOneCm", "stat.swimOneCm", "stat.diveOneCm", "stat.climbOneCm",
            "stat.flyOneCm", "stat.minecartOneCm", "stat.boatOneCm", "stat.pigOneCm",
            "stat.horseOneCm")));
    /**
     * All seven derived keys in insertion order. ACHIEVEMENTS_COMPLETED_KEY is listed here, but
     * deriveAdditiveValues never fills it.
     */
    private static final Set<String> STAT_KEYS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            VANILLA_RECORDS_PLAYED_KEY, VANILLA_ITEMS_DEPLETED_KEY, ACHIEVEMENTS_COMPLETED_KEY,
            VANILLA_ITEM_BLOCK_PLACEMENTS_KEY, VANILLA_BLOCKS_MINED_KEY, VANILLA_ITEMS_CRAFTED_KEY,
            VANILLA_DISTANCE_TRAVELED_KEY)));

    private WikiDerivedStats() {
    }

    static Set<String> statKeys() {
        return STAT_KEYS;
    }

    /**
     * Returns null for any key outside statKeys.
     */
    static String label(String key) {
        if (VANILLA_RECORDS_PLAYED_KEY.equals(key)) return "Vanilla Records Played";
        if (VANILLA_ITEMS_DEPLETED_KEY.equals(key)) return "Vanilla Items Depleted";
        if (ACHIEVEMENTS_COMPLETED_KEY.equals(key)) return "Achievements Completed";
        if (VANILLA_ITEM_BLOCK_PLACEMENTS_KEY.equals(key)) return "Vanilla ItemBlock Placement Actions";
        if (VANILLA_BLOCKS_MINED_KEY.equals(key)) return "Vanilla Blocks Mined";
        if (VANILLA_ITEMS_CRAFTED_KEY.equals(key)) return "Vanilla Items Crafted";
        if (VANILLA_DISTANCE_TRAVELED_KEY.equals(key)) return "Vanilla Distance Traveled";
        return null;
    }

    /**
     * Writes into the caller's map, replacing any names already stored under these seven keys.
     */
    static void addWikiRegistryNames(Map<String, String> registryNamesByStatKey) {
        registryNamesByStatKey.put(VANILLA_RECORDS_PLAYED_KEY, "minecraft:record_13");
        registryNamesByStatKey.put(VANILLA_ITEMS_DEPLETED_KEY, "minecraft:diamond_pickaxe");
        registryNamesByStatKey.put(ACHIEVEMENTS_COMPLETED_KEY, "minecraft:diamond");
        registryNamesByStatKey.put(VANILLA_ITEM_BLOCK_PLACEMENTS_KEY, "minecraft:stone");
        registryNamesByStatKey.put(VANILLA_BLOCKS_MINED_KEY, "minecraft:iron_pickaxe");
        registryNamesByStatKey.put(VANILLA_ITEMS_CRAFTED_KEY, "minecraft:crafting_table");
        registryNamesByStatKey.put(VANILLA_DISTANCE_TRAVELED_KEY, "minecraft:compass");
    }

    /**
     * Reads the registries and StatList as they stand at the call, so stats registered later are
     * not included. The only IOException comes from the achievement reflection step.
     */
    static Capture capture() throws IOException {
        Set<String> recordUseKeys = new LinkedHashSet<>();
        Set<String> vanillaBreakKeys = new LinkedHashSet<>();
        Set<String> itemBlockUseKeys = new LinkedHashSet<>();
        Set<String> vanillaCraftKeys = new LinkedHashSet<>();
        Set<String> vanillaMineKeys = new LinkedHashSet<>();
        for (Object object : GameData.getItemRegistry()) {
            if (!(object instanceof Item)) continue;
            Item item = (Item) object;
            if (!isVanillaRegistryItem(item)) continue;
            int id = Item.func_150891_b(item);
            // Record and ItemBlock keys are drawn from the same stat array by item id, so the two
            // sets differ only by the item type test.
            if (item instanceof ItemRecord) addRegisteredKey(recordUseKeys, StatList.field_75929_E, id);
            if (item instanceof ItemBlock) addRegisteredKey(itemBlockUseKeys, StatList.field_75929_E, id);
            // Every vanilla item feeds the break and craft sets, as long as its id has a stat
            // entry there.
            addRegisteredKey(vanillaBreakKeys, StatList.field_75930_F, id);
            addRegisteredKey(vanillaCraftKeys, StatList.field_75928_D, id);
        }
        for (Object object : GameData.getBlockRegistry()) {
            if (!(object instanceof Block)) continue;
            Block block = (Block) object;
            if (!isVanillaRegistryBlock(block)) continue;
            addRegisteredKey(vanillaMineKeys, StatList.field_75934_C, Block.func_149682_b(block));
        }
        Set<Achievement> vanillaAchievements = vanillaAchievementInstances();
        Set<String> countedAchievementKeys = new LinkedHashSet<>();
        for (Object object : StatList.field_75940_b) {
            if (!(object instanceof Achievement)) continue;
            Achievement achievement = (Achievement) object;
            // An achievement counts when it is one of AchievementList's own instances, compared by
            // identity, or when ModAchievements claims it, and it also has a non-empty key.
            if ((vanillaAchievements.contains(achievement) || ModAchievements.isOurs(achievement))
                    && achievement.field_75975_e != null
                    && !achievement.field_75975_e.isEmpty())
                countedAchievementKeys.add(achievement.field_75975_e);
        }
        return new Capture(recordUseKeys, vanillaBreakKeys, itemBlockUseKeys,
                vanillaCraftKeys, vanillaMineKeys, countedAchievementKeys);
    }

    private static boolean isVanillaRegistryItem(Item item) {
        return isVanillaName(GameData.getItemRegistry().func_148750_c(item));
    }

    private static boolean isVanillaRegistryBlock(Block block) {
        return isVanillaName(GameData.getBlockRegistry().func_148750_c(block));
    }

    private static boolean isVanillaName(Object rawName) {
        if (rawName == null) return false;
        // The name is trimmed and lower-cased before the prefix test, so " Minecraft:stone" still
        // counts as vanilla.
        String name = rawName.toString().trim().toLowerCase(Locale.ROOT);
        return name.startsWith("minecraft:");
    }

    private static void addRegisteredKey(Set<String> keys, StatBase[] statistics, int id) {
        // Ids outside the array, and slots with no stat or an empty key, add nothing.
        if (id < 0 || id >= statistics.length) return;
        StatBase statistic = statistics[id];
        if (statistic != null && statistic.field_75975_e != null && !statistic.field_75975_e.isEmpty())
            keys.add(statistic.field_75975_e);
    }

    private static Set<Achievement> vanillaAchievementInstances() throws IOException {
        // An identity set, so membership means the exact object held by an AchievementList field,
        // whatever Achievement's equals does.
        Set<Achievement> achievements = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            // getFields returns only public fields, inherited ones included. Only static fields
            // whose declared type is Achievement or a subtype are read, and null values fail the
            // instanceof test.
            for (Field field : AchievementList.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())
                        || !Achievement.class.isAssignableFrom(field.getType())) continue;
                Object value = field.get(null);
                if (value instanceof Achievement) achievements.add((Achievement) value);
            }
            return achievements;
        } catch (IllegalAccessException | LinkageError | SecurityException exception) {
            throw new IOException("Could not capture vanilla's registered achievement catalogue", exception);
        }
    }

    /**
     * Snapshot of the key sets gathered by capture. The constructor copies each set into an
     * unmodifiable one, so later changes to the passed sets cannot reach it.
     */
    static final class Capture {
        private final Set<String> recordUseKeys;
        private final Set<String> vanillaBreakKeys;
        private final Set<String> itemBlockUseKeys;
        private final Set<String> vanillaCraftKeys;
        private final Set<String> vanillaMineKeys;
        private final Set<String> countedAchievementKeys;

        private Capture(Set<String> recordUseKeys, Set<String> vanillaBreakKeys,
                Set<String> itemBlockUseKeys, Set<String> vanillaCraftKeys,
                Set<String> vanillaMineKeys, Set<String> countedAchievementKeys) {
            this.recordUseKeys = immutableCopy(recordUseKeys);
            this.vanillaBreakKeys = immutableCopy(vanillaBreakKeys);
            this.itemBlockUseKeys = immutableCopy(itemBlockUseKeys);
            this.vanillaCraftKeys = immutableCopy(vanillaCraftKeys);
            this.vanillaMineKeys = immutableCopy(vanillaMineKeys);
            this.countedAchievementKeys = immutableCopy(countedAchievementKeys);
        }

        /**
         * Each derived value is the saturated sum of positive canonical values over its key set.
         * For example, stat.walkOneCm at 500 and stat.flyOneCm at -3 give a distance of 500. Keys
         * whose sum is zero are left out, so an empty result means nothing counted.
         */
        Map<String, Integer> deriveAdditiveValues(Map<String, Integer> canonicalValues) {
            Map<String, Integer> derived = new LinkedHashMap<>();
            putPositive(derived, VANILLA_RECORDS_PLAYED_KEY,
                    saturatedPositiveSum(canonicalValues, recordUseKeys));
            putPositive(derived, VANILLA_ITEMS_DEPLETED_KEY,
                    saturatedPositiveSum(canonicalValues, vanillaBreakKeys));
            putPositive(derived, VANILLA_ITEM_BLOCK_PLACEMENTS_KEY,
                    saturatedPositiveSum(canonicalValues, itemBlockUseKeys));
            putPositive(derived, VANILLA_BLOCKS_MINED_KEY,
                    saturatedPositiveSum(canonicalValues, vanillaMineKeys));
            putPositive(derived, VANILLA_ITEMS_CRAFTED_KEY,
                    saturatedPositiveSum(canonicalValues, vanillaCraftKeys));
            putPositive(derived, VANILLA_DISTANCE_TRAVELED_KEY,
                    saturatedPositiveSum(canonicalValues, TRAVEL_KEYS));
            return derived;
        }

        boolean isCountedAchievement(String key) {
            return countedAchievementKeys.contains(key);
        }

        private static Set<String> immutableCopy(Set<String> values) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(values));
        }

        /**
         * Missing, zero and negative values are skipped. The sum is kept in a long and capped at
         * Integer.MAX_VALUE: values 2,000,000,000 and 500,000,000 reach 2,500,000,000 after the
         * second add, so MAX_VALUE is returned. Since each add is at most MAX_VALUE and the check
         * runs after every add, the long cannot overflow.
         */
        private static int saturatedPositiveSum(Map<String, Integer> values,
                Set<String> keys) {
            long sum = 0L;
            for (String key : keys) {
                Integer value = values.get(key);
                if (value == null || value.intValue() <= 0) continue;
                sum += value.intValue();
                if (sum >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
            }
            return (int) sum;
        }

        /**
         * Zero means no contribution, so it is never stored.
         */
        private static void putPositive(Map<String, Integer> values, String key, int value) {
            if (value > 0) values.put(key, value);
        }
    }
}
