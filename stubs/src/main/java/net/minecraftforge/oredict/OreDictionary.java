// Stand-in for Minecraft Forge: net.minecraftforge.oredict.OreDictionary (no registry serves it); only what this mod uses.
package net.minecraftforge.oredict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * Ore names and the item stacks registered under them. Ids are given in the order names are first
 * seen, so they stay stable for one run. The vanilla names this mod uses are registered on first use.
 */
public class OreDictionary {
    /** A damage value that matches every damage. */
    public static final int WILDCARD_VALUE = Short.MAX_VALUE;

    private static final List<String> NAMES = new ArrayList<>();
    private static final Map<String, Integer> IDS = new HashMap<>();
    private static final List<ArrayList<ItemStack>> ORES = new ArrayList<>();
    private static final String[] DYES = {"Black", "Red", "Green", "Brown", "Blue", "Purple", "Cyan", "LightGray",
        "Gray", "Pink", "Lime", "Yellow", "LightBlue", "Magenta", "Orange", "White"};
    private static boolean vanillaDone;

    private static synchronized void initVanillaEntries() {
        if (vanillaDone) {
            return;
        }
        vanillaDone = true;
        registerOre("plankWood", new ItemStack(Blocks.field_150344_f, 1, WILDCARD_VALUE));
        registerOre("stickWood", new ItemStack(Items.field_151055_y));
        registerOre("slimeball", new ItemStack(Items.field_151123_aH));
        for (int meta = 0; meta < DYES.length; meta++) {
            registerOre("dye" + DYES[meta], new ItemStack(Items.field_151100_aR, 1, meta));
        }
    }

    public static synchronized int getOreID(String name) {
        initVanillaEntries();
        return idOf(name);
    }

    private static int idOf(String name) {
        Integer id = IDS.get(name);
        if (id == null) {
            id = NAMES.size();
            NAMES.add(name);
            IDS.put(name, id);
            ORES.add(new ArrayList<>());
        }
        return id;
    }

    public static synchronized String getOreName(int id) {
        initVanillaEntries();
        return id >= 0 && id < NAMES.size() ? NAMES.get(id) : "Unknown";
    }

    public static synchronized void registerOre(String name, ItemStack ore) {
        ORES.get(idOf(name)).add(ore);
    }

    /** The stacks under a name (a new, empty entry is created for an unknown name). */
    public static ArrayList<ItemStack> getOres(String name) {
        return getOres(name, true);
    }

    /** The stacks under a name; an unknown name gives an empty list, and an entry only if asked. */
    public static synchronized ArrayList<ItemStack> getOres(String name, boolean alwaysCreateEntry) {
        initVanillaEntries();
        Integer id = IDS.get(name);
        if (id == null) {
            if (!alwaysCreateEntry) {
                return new ArrayList<>();
            }
            id = idOf(name);
        }
        return ORES.get(id);
    }

    /** The ids of every name the stack is registered under (wildcard damage matches any). */
    public static synchronized int[] getOreIDs(ItemStack stack) {
        initVanillaEntries();
        if (stack == null || stack.func_77973_b() == null) {
            return new int[0];
        }
        List<Integer> found = new ArrayList<>();
        for (int id = 0; id < ORES.size(); id++) {
            for (ItemStack ore : ORES.get(id)) {
                if (ore.func_77973_b() == stack.func_77973_b()
                        && (ore.func_77960_j() == WILDCARD_VALUE || ore.func_77960_j() == stack.func_77960_j())) {
                    found.add(id);
                    break;
                }
            }
        }
        int[] out = new int[found.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = found.get(i);
        }
        return out;
    }
}
