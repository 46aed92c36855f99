// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemBow (no registry serves it); only what this mod uses.
package net.minecraft.item;

public class ItemBow extends Item {
    public ItemBow() {
        func_77656_e(384);
    }
}
