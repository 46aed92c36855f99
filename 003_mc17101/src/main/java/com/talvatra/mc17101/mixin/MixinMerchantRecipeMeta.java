/*
 * Overwrites MerchantRecipe's func_77393_a so that it compares another trade by item and damage
 * metadata of field_77403_a and field_77402_c, and of field_77401_b when present. Stack sizes are
 * not compared, so two trades that differ only in counts still compare equal.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.item.ItemStack;
import net.minecraft.village.MerchantRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(MerchantRecipe.class)
public abstract class MixinMerchantRecipeMeta {
    @Shadow private ItemStack field_77403_a;
    @Shadow private ItemStack field_77401_b;
    @Shadow private ItemStack field_77402_c;

    /**
     * @reason Compare damage metadata as well as items.
     */
    @Overwrite
    public boolean func_77393_a(MerchantRecipe trade) {
        // The cast through Object lets this mixin read the other recipe's shadowed private fields
        // directly.
        MixinMerchantRecipeMeta other = (MixinMerchantRecipeMeta) (Object) trade;
        if (this.field_77403_a.func_77973_b() != other.field_77403_a.func_77973_b() ||
            this.field_77403_a.func_77960_j() != other.field_77403_a.func_77960_j() ||
            this.field_77402_c.func_77973_b() != other.field_77402_c.func_77973_b() ||
            this.field_77402_c.func_77960_j() != other.field_77402_c.func_77960_j()) {
            return false;
        }
        // field_77401_b must be null on both sides, or non-null on both with the same item and
        // meta; if only one side is null the result is false.
        if (this.field_77401_b == null && other.field_77401_b == null) return true;
        return this.field_77401_b != null && other.field_77401_b != null &&
               this.field_77401_b.func_77973_b() == other.field_77401_b.func_77973_b() &&
               this.field_77401_b.func_77960_j() == other.field_77401_b.func_77960_j();
    }
}
