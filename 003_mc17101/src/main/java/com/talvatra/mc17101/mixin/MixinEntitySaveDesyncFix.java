package com.talvatra.mc17101.mixin;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityCreature;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps a creature's saved X/Z in line with its bounding box.
 *
 * After {@code Entity.writeToNBT} has run on the server, if the live X/Z differ from the
 * bounding box centre by less than one block, the saved X/Z are rewritten to the box centre.
 */
@Mixin(Entity.class)
public abstract class MixinEntitySaveDesyncFix {

    /**
     * Runs at RETURN, so the Pos list has already been written and can be patched.
     */
    @Inject(method = "writeToNBT", at = @At("RETURN"))
    private void btb$healPosBoxDesync(NBTTagCompound tag, CallbackInfo ci) {
        Entity self = (Entity)(Object)this;
        // Server side only, and only for creatures with a bounding box.
        if (self.field_70170_p == null || self.field_70170_p.field_72995_K) return;
        if (!(self instanceof EntityCreature)) return;
        if (self.field_70121_D == null) return;

        double aabbX = (self.field_70121_D.field_72340_a + self.field_70121_D.field_72336_d) / 2.0D;
        double aabbZ = (self.field_70121_D.field_72339_c + self.field_70121_D.field_72334_f) / 2.0D;
        // Only heal when the live X/Z has drifted less than one block from the box centre.
        boolean drifted = (aabbX != self.field_70165_t || aabbZ != self.field_70161_v);
        if (!drifted) return;
        // Drift of one block or more is left as saved. Example: box X 10.2 to 10.8 gives centre
        // 10.5; a live X of 10.45 is rewritten to 10.5, while 12.0 stays.
        if (Math.abs(aabbX - self.field_70165_t) >= 1.0D || Math.abs(aabbZ - self.field_70161_v) >= 1.0D) return;

        // Rewrite the X and Z slots of the already written Pos list in place.
        NBTTagList pos = tag.func_150295_c("Pos", 6); // 6 = NBTTagDouble component type
        // Y, at index 1, is never touched. A list that is not exactly three long is left alone.
        if (pos.func_74745_c() == 3) {
            pos.func_150304_a(0, new NBTTagDouble(aabbX));
            pos.func_150304_a(2, new NBTTagDouble(aabbZ));
        }
    }
}
