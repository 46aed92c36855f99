// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.ContainerRepair (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.world.World;

/** The two input slots and the result slot of an anvil, then the player's inventory. */
public class ContainerRepair extends Container {
    private IInventory field_82852_f = new InventoryCraftResult();
    private IInventory field_82853_g = new InventoryBasic("Repair", true, 2);
    public int field_82854_e;
    public int field_82856_l;
    private String field_82857_m;
    private final EntityPlayer field_82855_n;

    public ContainerRepair(InventoryPlayer playerInventory, World world, int x, int y, int z, EntityPlayer player) {
        this.field_82855_n = player;
        func_75146_a(new Slot(field_82853_g, 0, 0, 0));
        func_75146_a(new Slot(field_82853_g, 1, 0, 0));
        func_75146_a(new Slot(field_82852_f, 2, 0, 0));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) func_75146_a(new Slot(playerInventory, col + row * 9 + 9, 0, 0));
        }
        for (int col = 0; col < 9; col++) func_75146_a(new Slot(playerInventory, col, 0, 0));
    }

    public void func_82850_a(String name) {
        this.field_82857_m = name;
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return true;
    }
}
