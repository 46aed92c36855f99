/*
 * Hooks Item.isValidArmor at its head and can only force a true result for the helmet slot; when
 * none of its checks match, the method runs as it otherwise would.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.EndermanDisguise;

import net.minecraft.entity.Entity;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a few non-armor items, including the enderman head, be worn in the helmet slot
 * by hooking {@code Item.isValidArmor}.
 */
@Mixin(Item.class)
public abstract class MixinItemExtraHelmets
{
    /**
     * This is the armorType value the hook treats as the helmet slot; any other slot is left
     * alone.
     */
    private static final int ARMOR_TYPE_HELMET = 0;

    /**
     * With require = 0, loading continues if isValidArmor is not found, and the hook is simply not
     * applied.
     */
    @Inject(method = "isValidArmor", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void btb$allowExtraHelmets(ItemStack stack, int armorType, Entity entity,
                                       CallbackInfoReturnable<Boolean> cir)
    {
        if (armorType != ARMOR_TYPE_HELMET)
            return;

        // Matches the item form of Blocks.field_150428_aP by identity, or any stack that
        // EndermanDisguise.isEndermanHead accepts.
        if ((Object) this == Item.func_150898_a(Blocks.field_150428_aP)
                || EndermanDisguise.isEndermanHead(stack))
            cir.setReturnValue(true);

        // Items.field_151143_au is also allowed; if both checks match, setting true twice has the
        // same effect as setting it once.
        if ((Object) this == Items.field_151143_au)
            cir.setReturnValue(true);
    }
}
