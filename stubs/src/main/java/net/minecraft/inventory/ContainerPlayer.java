// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.ContainerPlayer (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;

public class ContainerPlayer extends Container {
    public InventoryCrafting field_75181_e = new InventoryCrafting(this, 2, 2);

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return true;
    }
}
