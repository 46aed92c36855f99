// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemSpade (no registry serves it); only what this mod uses.
package net.minecraft.item;

public class ItemSpade extends ItemTool {
    public ItemSpade(Item.ToolMaterial material) {
        super(material);
    }
}
