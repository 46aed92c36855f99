// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.ContainerEnchantment (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class ContainerEnchantment extends Container {
    public IInventory field_75168_e = new InventoryBasic("Enchant", true, 1);
    private World field_75172_h;
    private int field_75173_i;
    private int field_75170_j;
    private int field_75171_k;

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return true;
    }
}
