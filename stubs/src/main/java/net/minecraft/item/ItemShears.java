// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemShears (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.entity.player.EntityPlayer;

public class ItemShears extends Item {
    public ItemShears() {
        this.field_77777_bU = 1;
        func_77656_e(238);
    }

    /** Shearing a shearable block; the stand-in world has none, so the break goes on as usual. */
    @Override
    public boolean onBlockStartBreak(ItemStack stack, int x, int y, int z, EntityPlayer player) {
        return false;
    }
}
