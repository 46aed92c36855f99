// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemFood (no registry serves it); only what this mod uses.
package net.minecraft.item;

public class ItemFood extends Item {
    public ItemFood(int healAmount, float saturation, boolean wolfFood) {
    }

    @Override
    public int func_77626_a(ItemStack stack) {
        return 32;
    }
}
