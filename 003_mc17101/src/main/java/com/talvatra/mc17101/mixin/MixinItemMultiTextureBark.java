/*
 * Overrides the unlocalized name of ItemMultiTexture stacks whose block is Blocks.field_150364_r
 * or Blocks.field_150363_s and whose func_77960_j value has both bits of BTB$BARK_AXIS set. The
 * name is the item's func_77658_a name, then the field_150942_c entry picked by the low two bits,
 * then ".bark". All other stacks fall through to the original method.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemMultiTexture;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemMultiTexture.class)
public abstract class MixinItemMultiTextureBark {

    private static final int BTB$BARK_AXIS = 12;

    @Shadow @Final protected Block field_150941_b;
    @Shadow @Final protected String[] field_150942_c;

    @Inject(method = "getUnlocalizedName(Lnet/minecraft/item/ItemStack;)Ljava/lang/String;",
            at = @At("HEAD"), cancellable = true)
    private void btb$barkName(ItemStack stack, CallbackInfoReturnable<String> cir) {
        if (field_150941_b != Blocks.field_150364_r && field_150941_b != Blocks.field_150363_s) return;
        int damage = stack.func_77960_j();
        // 12 is binary 1100, so bits 4 and 8 must both be set. Damage 13 passes with type 1;
        // damage 5 does not.
        if ((damage & BTB$BARK_AXIS) != BTB$BARK_AXIS) return;
        int type = damage & 3;
        // An index past the end of field_150942_c falls back to entry 0, e.g. type 3 with a
        // two-entry array.
        if (type >= field_150942_c.length) type = 0;
        cir.setReturnValue(((Item)(Object)this).func_77658_a()
                + "." + field_150942_c[type] + ".bark");
    }
}
