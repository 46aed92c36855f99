// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemSword (no registry serves it); only what this mod uses.
package net.minecraft.item;

public class ItemSword extends Item {
    private final Item.ToolMaterial field_150933_b;

    public ItemSword(Item.ToolMaterial material) {
        this.field_150933_b = material;
        this.field_77777_bU = 1;
    }

    public String func_150932_j() {
        return field_150933_b.toString();
    }
}
