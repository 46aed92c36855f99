/*
 * Replaces the picked item for horse entities: when func_110265_bP returns 1 the result is the
 * donkey egg and when it returns 2 the mule egg, while other types and all other entities keep the
 * default result.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.item.ModItems;

import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MovingObjectPosition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mouse pick returns the donkey egg for a donkey and the mule egg for a mule.
 */
@Mixin(Entity.class)
public abstract class MixinEntityHorse
{
    @Inject(method = "getPickedResult", at = @At("HEAD"), cancellable = true, remap = false)
    private void btb$donkeyMulePickedResult(MovingObjectPosition target, CallbackInfoReturnable<ItemStack> cir)
    {
        // The mixin targets Entity, so the type is tested through an Object cast, and any other
        // entity returns untouched.
        if (!((Object) this instanceof EntityHorse)) return;
        EntityHorse horse = (EntityHorse) (Object) this;
        int type = horse.func_110265_bP();
        // Any other type leaves cir unset, so the original method runs.
        if (type == 1)
        {
            cir.setReturnValue(new ItemStack(ModItems.DONKEY_EGG));
        }
        else if (type == 2)
        {
            cir.setReturnValue(new ItemStack(ModItems.MULE_EGG));
        }
    }
}
