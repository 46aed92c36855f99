/*
 * Lets an entity ridden by a player be written by writeToNBTOptional. When field_70128_L is false
 * and field_70153_n is an EntityPlayer, the entity id string goes under "id", then func_70109_d
 * writes the rest, and the method returns true without running its vanilla body. Every other case
 * falls through to vanilla.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class MixinEntityRiddenSave {

    @Shadow public boolean field_70128_L;
    @Shadow public Entity  field_70153_n;
    @Shadow protected abstract String func_70022_Q();
    @Shadow public abstract void func_70109_d(NBTTagCompound tag);

    @Inject(method = "writeToNBTOptional", at = @At("HEAD"), cancellable = true)
    private void btb$savePlayerRiddenMounts(NBTTagCompound tag, CallbackInfoReturnable<Boolean> cir) {
        if (field_70128_L) return;
        if (!(field_70153_n instanceof EntityPlayer)) return;

        String id = this.func_70022_Q();
        // With no id there is nothing to store under "id", so the decision is left to the vanilla
        // method.
        if (id == null) return;

        // The id and the entity's data go into the same tag, id first.
        tag.func_74778_a("id", id);
        this.func_70109_d(tag);
        // Setting the return value cancels the rest of the method, so none of the vanilla body
        // runs for this entity.
        cir.setReturnValue(Boolean.TRUE);
    }
}
