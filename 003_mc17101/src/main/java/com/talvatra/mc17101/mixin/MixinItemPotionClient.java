/*
 * Client-side ItemPotion hooks. The tint for a metadata comes from ModPotions.color when that is
 * zero or more. After vanilla fills the creative sub-item list, each metadata in
 * ModPotions.creativeOrder is appended as a one-item stack unless a stack of the same item and
 * metadata is already listed.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.potion.ModPotions;

import java.util.List;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemPotion;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemPotion.class)
public abstract class MixinItemPotionClient {

    /** Custom potions supply their RGB color directly; a negative value falls back to vanilla. */
    @Inject(method = "getColorFromDamage", at = @At("HEAD"), cancellable = true)
    private void btb$getCustomPotionColor(int meta, CallbackInfoReturnable<Integer> cir) {
        int color = ModPotions.color(meta);
        // Zero is a valid color here; only negative values, e.g. -1, fall back to vanilla.
        if (color >= 0) cir.setReturnValue(color);
    }

    /** Appends each custom potion not already listed to the creative sub-items. */
    @Inject(method = "getSubItems", at = @At("RETURN"))
    private void btb$addCustomPotions(Item item, CreativeTabs tab, List list, CallbackInfo ci) {
        // Runs at RETURN, so vanilla's entries are already in the list. Stacks added here are
        // checked on later iterations, so a metadata repeated in creativeOrder is added only once.
        for (int meta : ModPotions.creativeOrder()) {
            boolean present = false;
            for (Object obj : list) {
                // Entries that are not ItemStacks, and stacks of other items, never match.
                if (obj instanceof ItemStack
                        && ((ItemStack) obj).func_77973_b() == item
                        && ((ItemStack) obj).func_77960_j() == meta) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                list.add(new ItemStack(item, 1, meta));
            }
        }
    }
}
