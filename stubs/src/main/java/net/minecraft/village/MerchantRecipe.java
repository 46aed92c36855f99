// Stand-in for Minecraft 1.7.10: net.minecraft.village.MerchantRecipe (no registry serves it); only what this mod uses.
package net.minecraft.village;

import net.minecraft.item.ItemStack;

public class MerchantRecipe {
    private ItemStack field_77403_a;
    private ItemStack field_77401_b;
    private ItemStack field_77402_c;

    public MerchantRecipe(ItemStack buy, ItemStack buySecond, ItemStack sell) {
        this.field_77403_a = buy;
        this.field_77401_b = buySecond;
        this.field_77402_c = sell;
    }

    public MerchantRecipe(ItemStack buy, ItemStack sell) {
        this(buy, null, sell);
    }

    public ItemStack func_77394_a() {
        return field_77403_a;
    }

    public ItemStack func_77396_b() {
        return field_77401_b;
    }

    public boolean func_77398_c() {
        return field_77401_b != null;
    }

    public boolean func_77393_a(MerchantRecipe other) {
        // Always false here; vanilla compares the items to buy and to sell of both recipes.
        return false;
    }
}
