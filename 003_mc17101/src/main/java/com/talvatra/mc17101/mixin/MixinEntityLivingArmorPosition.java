/*
 * Cancels getArmorPosition early with helmet position 4 for the lit pumpkin item, and for stacks
 * that EndermanDisguise reports as an enderman head or carved melon. Every other stack, and null,
 * goes through the normal lookup.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.EndermanDisguise;

import net.minecraft.entity.EntityLiving;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Maps lit pumpkins, enderman heads and carved melons to the helmet armor position (4) in
 * {@code EntityLiving#getArmorPosition}.
 */
@Mixin(EntityLiving.class)
public abstract class MixinEntityLivingArmorPosition {

    private static final int ARMOR_SLOT_HELMET = 4;

    /**
     * Resolved once during static initialization from the block's item, so each call is a plain
     * identity comparison.
     */
    private static final Item LIT_PUMPKIN_ITEM = Item.func_150898_a(Blocks.field_150428_aP);

    @Inject(method = "getArmorPosition", at = @At("HEAD"), cancellable = true)
    private static void btb$allowExtraHelmets(ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        // Returning on null before any item is read leaves the normal method's handling of null
        // unchanged.
        if (stack == null) return;
        if (stack.func_77973_b() == LIT_PUMPKIN_ITEM
                || EndermanDisguise.isEndermanHead(stack)
                || EndermanDisguise.isCarvedMelon(stack))
            cir.setReturnValue(ARMOR_SLOT_HELMET);
    }
}
