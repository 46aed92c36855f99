// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemTool (no registry serves it); only what this mod uses.
package net.minecraft.item;

import java.util.HashMap;
import java.util.Map;

public class ItemTool extends Item {
    protected Item.ToolMaterial field_77862_b;
    private final Map<String, Integer> harvestLevels = new HashMap<>();

    /**
     * Unlike the game's ItemTool, this stub sets no durability, speed or damage from the material.
     */
    protected ItemTool(Item.ToolMaterial material) {
        this.field_77862_b = material;
        this.field_77777_bU = 1;
    }

    public String func_77861_e() {
        return field_77862_b.toString();
    }

    @Override
    public int getHarvestLevel(ItemStack stack, String toolClass) {
        Integer level = harvestLevels.get(toolClass);
        return level == null ? -1 : level;
    }

    public void setHarvestLevel(String toolClass, int level) {
        harvestLevels.put(toolClass, level);
    }
}
