// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemMap (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.world.World;
import net.minecraft.world.storage.MapData;

public class ItemMap extends Item {
    /** The map data of the stack; the stand-in keeps no map data. */
    public MapData func_77873_a(ItemStack stack, World world) {
        return null;
    }
}
