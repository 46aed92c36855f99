// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.ContainerMerchant (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.entity.IMerchant;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.world.World;

/** The two payment slots and the result slot, then the player's inventory. */
public class ContainerMerchant extends Container {
    private final InventoryMerchant field_75176_f;

    public ContainerMerchant(InventoryPlayer playerInventory, IMerchant merchant, World world) {
        this.field_75176_f = new InventoryMerchant(null, merchant);
        func_75146_a(new Slot(field_75176_f, 0, 0, 0));
        func_75146_a(new Slot(field_75176_f, 1, 0, 0));
        func_75146_a(new Slot(field_75176_f, 2, 0, 0));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) func_75146_a(new Slot(playerInventory, col + row * 9 + 9, 0, 0));
        }
        for (int col = 0; col < 9; col++) func_75146_a(new Slot(playerInventory, col, 0, 0));
    }
}
