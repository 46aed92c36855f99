package com.talvatra.mc17101.mixin;

import net.minecraft.client.particle.EntityFireworkStarterFX;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Swap the firework-rocket burst sound for mc17101:fireworks.trail (or
 * mc17101:fireworks.trail_far for distant bursts) when any burst entry
 * carries a {@code Trail} flag.
 */
@Mixin(EntityFireworkStarterFX.class)
public abstract class MixinFireworkTrailSound {

    @Shadow
    private NBTTagList field_92039_az;

    /**
     * Index 3 is the String sound name of playSound. Names that start with neither prefix pass
     * through unchanged.
     */
    @ModifyArg(method = "onUpdate",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/World;playSound(DDDLjava/lang/String;FFZ)V"),
        index = 3)
    private String btb$trailBurstSound(String vanillaSound) {
        if (!vanillaSound.startsWith("fireworks.blast") && !vanillaSound.startsWith("fireworks.largeBlast")) {
            return vanillaSound;
        }
        if (!btb$hasTrail()) return vanillaSound;
        // The distant variant is kept: fireworks.blast_far becomes mc17101:fireworks.trail_far.
        return vanillaSound.endsWith("_far") ? "mc17101:fireworks.trail_far" : "mc17101:fireworks.trail";
    }

    /** True when any stored burst entry sets the {@code Trail} flag. */
    private boolean btb$hasTrail() {
        // A null list counts as no trail.
        if (field_92039_az == null) return false;
        for (int i = 0; i < field_92039_az.func_74745_c(); i++) {
            NBTTagCompound sub = field_92039_az.func_150305_b(i);
            if (sub.func_74767_n("Trail")) return true;
        }
        return false;
    }
}
