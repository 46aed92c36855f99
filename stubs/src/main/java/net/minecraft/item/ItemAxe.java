// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemAxe (no registry serves it); only what this mod uses.
package net.minecraft.item;

public class ItemAxe extends ItemTool {
    public ItemAxe(Item.ToolMaterial material) {
        super(material);
    }
}
