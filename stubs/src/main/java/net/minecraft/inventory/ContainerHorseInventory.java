// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.ContainerHorseInventory (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;

public class ContainerHorseInventory extends Container {
    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return true;
    }
}
