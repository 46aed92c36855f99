// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemPickaxe (no registry serves it); only what this mod uses.
package net.minecraft.item;

public class ItemPickaxe extends ItemTool {
    public ItemPickaxe(Item.ToolMaterial material) {
        super(material);
    }
}
