// Stand-in for Minecraft Forge: net.minecraftforge.common.ChestGenHooks (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import net.minecraft.item.ItemStack;
import net.minecraft.util.WeightedRandomChestContent;
import net.minecraftforge.oredict.OreDictionary;

/**
 * Loot tables by category: weighted entries and how many draws a chest gets. Categories start empty
 * here (the vanilla entries are not filled in).
 */
public class ChestGenHooks {
    public static final String MINESHAFT_CORRIDOR = "mineshaftCorridor";
    public static final String PYRAMID_DESERT_CHEST = "pyramidDesertyChest";
    public static final String PYRAMID_JUNGLE_CHEST = "pyramidJungleChest";
    public static final String PYRAMID_JUNGLE_DISPENSER = "pyramidJungleDispenser";
    public static final String STRONGHOLD_CORRIDOR = "strongholdCorridor";
    public static final String STRONGHOLD_LIBRARY = "strongholdLibrary";
    public static final String STRONGHOLD_CROSSING = "strongholdCrossing";
    public static final String VILLAGE_BLACKSMITH = "villageBlacksmith";
    public static final String DUNGEON_CHEST = "dungeonChest";

    private static final HashMap<String, ChestGenHooks> chestInfo = new HashMap<>();

    private final String category;
    private int countMin;
    private int countMax;
    private final ArrayList<WeightedRandomChestContent> contents = new ArrayList<>();

    public ChestGenHooks(String category) {
        this.category = category;
    }

    public static synchronized ChestGenHooks getInfo(String category) {
        return chestInfo.computeIfAbsent(category, ChestGenHooks::new);
    }

    public static WeightedRandomChestContent[] getItems(String category, Random rnd) {
        return getInfo(category).getItems(rnd);
    }

    public static int getCount(String category, Random rand) {
        return getInfo(category).getCount(rand);
    }

    public static void addItem(String category, WeightedRandomChestContent item) {
        getInfo(category).contents.add(item);
    }

    /** Removes every entry of the category whose stack is the given item (wildcard damage matches any). */
    public static void removeItem(String category, ItemStack item) {
        getInfo(category).contents.removeIf(c -> c.field_76297_b != null
                && c.field_76297_b.func_77973_b() == item.func_77973_b()
                && (item.func_77960_j() == OreDictionary.WILDCARD_VALUE
                        || c.field_76297_b.func_77960_j() == item.func_77960_j()));
    }

    public WeightedRandomChestContent[] getItems(Random rnd) {
        return contents.toArray(new WeightedRandomChestContent[0]);
    }

    /** A draw count between min and max (inclusive). */
    public int getCount(Random rand) {
        return countMin < countMax ? countMin + rand.nextInt(countMax - countMin + 1) : countMin;
    }

    public int getMin() {
        return countMin;
    }

    public int getMax() {
        return countMax;
    }

    public void setMin(int value) {
        countMin = value;
    }

    public void setMax(int value) {
        countMax = value;
    }
}
