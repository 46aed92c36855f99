// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemArmor (no registry serves it); only what this mod uses.
package net.minecraft.item;

public class ItemArmor extends Item {
    public static enum ArmorMaterial {
        CLOTH, GOLD;
    }

}
