/*
 * Lets Items.field_151159_an show the name from CanvasItem.signedName instead of its normal
 * display name; when signedName gives null, the usual name is computed.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.canvas.CanvasItem;

import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Item.class)
public abstract class MixinItemCanvasName
{
    @Inject(method = "getItemStackDisplayName", at = @At("HEAD"), cancellable = true)
    private void btb$signedCanvasName(ItemStack stack, CallbackInfoReturnable<String> cir)
    {
        // The injection lands in Item itself, so every item passes through here, and this identity
        // check limits the override to that one item instance.
        if (this != (Object) Items.field_151159_an)
            return;

        String name = CanvasItem.signedName(stack);
        if (name != null)
            cir.setReturnValue(name);
    }
}
