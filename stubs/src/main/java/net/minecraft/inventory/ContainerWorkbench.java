// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.ContainerWorkbench (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;

public class ContainerWorkbench extends Container {
    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return true;
    }
}
