/*
 * Raises gold tool and armor stats at runtime when applyBuffs runs with
 * ModConfig.goldGearBuffEnabled set. applyBuffs first writes new values into the GOLD material
 * enum constants through setPrivateField, which looks up a declared field under several candidate
 * names. It then walks the item registry and pushes durability and harvest levels onto each gold
 * item found there.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.registry.GameData;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;

import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemAxe;
import net.minecraft.item.ItemHoe;
import net.minecraft.item.ItemPickaxe;
import net.minecraft.item.ItemSpade;
import net.minecraft.item.ItemSword;
import net.minecraft.item.ItemTool;

/**
 * Buffs gold gear:
 *  - Gold tools get 150 uses and harvest level 2.
 *  - Gold armor gets a damage factor of 12.
 *
 * The shared {@code Item.ToolMaterial} / {@code ItemArmor.ArmorMaterial}
 * GOLD objects are changed, and every registered gold tool and armor piece
 * is updated to the new durability.
 */
public final class GoldBuffHandler {

    private static final int GOLD_TOOL_DURABILITY = 150;
    private static final int GOLD_ARMOR_FACTOR = 12;
    private static final int GOLD_PICKAXE_HARVEST_LEVEL = 2;

    private GoldBuffHandler() {}

    /**
     * Everything after the config check runs in one try block: any failure, such as no field
     * found, is logged and stops the rest, leaving whatever was already written in place.
     */
    public static void applyBuffs() {
        if (!ModConfig.goldGearBuffEnabled) {
            OnePointSevenMod.LOG.info("Gold gear buff disabled by config; leaving vanilla stats.");
            return;
        }

        OnePointSevenMod.LOG.info("Application of Gold Durability Buffs Starting...");

        try {
            // Update the shared materials
            // Gold tool harvest level and durability.
            setPrivateField(Item.ToolMaterial.class, Item.ToolMaterial.GOLD,
                GOLD_PICKAXE_HARVEST_LEVEL,
                    "harvestLevel", "field_78001_f", "e");
            setPrivateField(Item.ToolMaterial.class, Item.ToolMaterial.GOLD,
                GOLD_TOOL_DURABILITY,
                    "maxUses", "field_78002_g", "f");
            OnePointSevenMod.LOG.info("Buffed Item.ToolMaterial.GOLD maxUses to {}",
                GOLD_TOOL_DURABILITY);
            
            // Gold armor damage factor.
            setPrivateField(ItemArmor.ArmorMaterial.class, ItemArmor.ArmorMaterial.GOLD,
                GOLD_ARMOR_FACTOR,
                    "maxDamageFactor", "field_78048_f", "f");
            OnePointSevenMod.LOG.info("Buffed ItemArmor.ArmorMaterial.GOLD maxDamageFactor to {}",
                GOLD_ARMOR_FACTOR);

            // Apply the new values to every registered gold item.
            int toolsUpdated = 0;
            int armorUpdated = 0;

            // Tools, swords and hoes are matched by comparing the material name string each
            // returns with "GOLD"; armor is matched by identity with the GOLD constant. In the
            // else-if chain an item is tested only under the first class it matches.
            Iterator<Item> iterator = GameData.getItemRegistry().iterator();
            while (iterator.hasNext()) {
                Item item = iterator.next();
                if (item instanceof ItemTool) {
                    ItemTool tool = (ItemTool) item;
                    if ("GOLD".equals(tool.func_77861_e())) {
                        tool.func_77656_e(GOLD_TOOL_DURABILITY);
                        // Pickaxes, shovels and axes each get the same harvest level 2 under their
                        // own tool class; other gold ItemTool subclasses get only the durability.
                        if (tool instanceof ItemPickaxe) {
                            tool.setHarvestLevel("pickaxe", GOLD_PICKAXE_HARVEST_LEVEL);
                        } else if (tool instanceof ItemSpade) {
                            tool.setHarvestLevel("shovel", GOLD_PICKAXE_HARVEST_LEVEL);
                        } else if (tool instanceof ItemAxe) {
                            tool.setHarvestLevel("axe", GOLD_PICKAXE_HARVEST_LEVEL);
                        }
                        toolsUpdated++;
                    }
                } else if (item instanceof ItemSword) {
                    ItemSword sword = (ItemSword) item;
                    if ("GOLD".equals(sword.func_150932_j())) {
                        sword.func_77656_e(GOLD_TOOL_DURABILITY);
                        toolsUpdated++;
                    }
                } else if (item instanceof ItemHoe) {
                    ItemHoe hoe = (ItemHoe) item;
                    if ("GOLD".equals(hoe.func_77842_f())) {
                        hoe.func_77656_e(GOLD_TOOL_DURABILITY);
                        toolsUpdated++;
                    }
                } else if (item instanceof ItemArmor) {
                    ItemArmor armor = (ItemArmor) item;
                    if (armor.func_82812_d() == ItemArmor.ArmorMaterial.GOLD) {
                        // Calculate durability based on armor type (matches vanilla logic)
                        int factor = GOLD_ARMOR_FACTOR;
                        int baseUses = 0;
                        switch (armor.field_77881_a) { // armor type: 0=Helm, 1=Chest, 2=Legs, 3=Boots
                            case 0: baseUses = 11 * factor; break;
                            case 1: baseUses = 16 * factor; break;
                            case 2: baseUses = 15 * factor; break;
                            case 3: baseUses = 13 * factor; break;
                        }
                        if (baseUses > 0) {
                            armor.func_77656_e(baseUses);
                            armorUpdated++;
                        }
                    }
                }
            }
            
            // The counts include only items that were actually changed.
            OnePointSevenMod.LOG.info("Updated " + toolsUpdated + " Gold Tools and " +
                armorUpdated + " Gold Armor pieces in the Registry.");

        } catch (Exception e) {
            OnePointSevenMod.LOG.error("Failed to apply Gold Durability Buffs!", e);
        }
    }

    /**
     * Internal helper to modify private/final fields.
     * Tries multiple names (deobfuscated, SRG and obfuscated).
     */
    private static void setPrivateField(Class<?> clazz, Object instance, Object value,
                                        String... potentialNames) throws Exception {
        // Stops at the first name that clazz itself declares, as getDeclaredField does not search
        // superclasses. If none matches, a NoSuchFieldException listing every candidate reaches
        // the catch in applyBuffs. Field.set unboxes the Integer when the target field is an int.
        Field field = null;
        for (String name : potentialNames) {
            try {
                field = clazz.getDeclaredField(name);
                break;
            } catch (NoSuchFieldException ignored) {}
        }
        
        if (field == null) {
            throw new NoSuchFieldException("Could not find field matching any of: " +
                Arrays.toString(potentialNames));
        }

        field.setAccessible(true);
        field.set(instance, value);
    }
}
