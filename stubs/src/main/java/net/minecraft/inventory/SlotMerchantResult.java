// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.SlotMerchantResult (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.entity.IMerchant;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.village.MerchantRecipe;

public class SlotMerchantResult extends Slot {
    private EntityPlayer field_75232_b;

    public SlotMerchantResult(EntityPlayer player, IMerchant merchant, InventoryMerchant inventory, int index, int x, int y) {
        super(inventory, index, x, y);
        this.field_75232_b = player;
    }

    /**
     * Always false here; Minecraft deducts the recipe's payment and reports whether it did.
     */
    private boolean func_75230_a(MerchantRecipe recipe, ItemStack first, ItemStack second) {
        return false;
    }
}
