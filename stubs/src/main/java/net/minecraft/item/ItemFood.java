// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemFood (no registry serves it); only what this mod uses.
package net.minecraft.item;

public class ItemFood extends Item {
    private final int field_77853_b;
    private final float field_77854_c;
    private final boolean field_77856_bY;

    public ItemFood(int healAmount, float saturation, boolean wolfFood) {
        this.field_77853_b = healAmount;
        this.field_77854_c = saturation;
        this.field_77856_bY = wolfFood;
    }

    @Override
    public int func_77626_a(ItemStack stack) {
        return 32;
    }

    @Override
    public EnumAction func_77661_b(ItemStack stack) {
        return EnumAction.eat;
    }
}
