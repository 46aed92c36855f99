/*
 * After the book-cloning recipe builds its result, the returned stack is passed to
 * BookPhotos.strip. A null result is left alone. Only the returned stack is handled; the grid's
 * books are not passed anywhere.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.BookPhotos;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.RecipeBookCloning;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RecipeBookCloning.class)
public abstract class MixinRecipeBookCloningPhotos {

    // Book copies made by cloning don't carry the original's photos.
    @Inject(method = "getCraftingResult", at = @At("RETURN"))
    private void btb$stripPhotosFromCopies(InventoryCrafting grid, CallbackInfoReturnable<ItemStack> cir) {
        ItemStack result = cir.getReturnValue();
        if (result != null) BookPhotos.strip(result);
    }
}
