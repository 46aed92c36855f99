/*
 * Runs at the start of Item's armor-slot check and returns true when the item is the Jack
 * o'Lantern block's item and the slot is the helmet slot. In every other case the original method
 * runs unchanged.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.entity.Entity;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a Jack o'Lantern be worn in the helmet slot by making
 * Item.isValidArmor accept it for that slot.
 */
@Mixin(Item.class)
public abstract class MixinItemJackOLanternArmor {

    private static final int ARMOR_TYPE_HELMET = 0;

    /**
     * require = 0 lets loading go on if the target method is not found, and remap = false keeps
     * the method name as written.
     */
    @Inject(method = "isValidArmor",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void btb$allowJackOLanternHelmet(ItemStack stack, int armorType,
                                             Entity entity,
                                             CallbackInfoReturnable<Boolean> cir) {
        // The cast to Object lets the mixin compare itself with the Item instance it is merged
        // into.
        if (armorType == ARMOR_TYPE_HELMET
                && (Object) this == Item.func_150898_a(Blocks.field_150428_aP)) {
            cir.setReturnValue(true);
        }
    }
}
