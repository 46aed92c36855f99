// Stand-in for Minecraft 1.7.10: net.minecraft.item.Item (no registry serves it); only what this mod uses.
package net.minecraft.item;

public class Item {
    public static enum ToolMaterial {
        GOLD;
    }

}
