// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntitySign (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class TileEntitySign extends TileEntity {
    public String[] field_145915_a = new String[] {"", "", "", ""};
    private boolean field_145916_j = true;
    private EntityPlayer field_145917_k;

    public boolean func_145914_a() {
        return field_145916_j;
    }

    /**
     * Minecraft also clears the stored player when editing is turned off; this stub keeps it.
     */
    public void func_145913_a(boolean editable) {
        this.field_145916_j = editable;
    }

    public void func_145912_a(EntityPlayer player) {
        this.field_145917_k = player;
    }

    public EntityPlayer func_145911_b() {
        return field_145917_k;
    }
}
