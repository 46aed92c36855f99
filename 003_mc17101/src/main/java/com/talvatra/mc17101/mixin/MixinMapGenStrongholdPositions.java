/*
 * Adds btb$forgetPositions to MapGenStronghold through BetaWorldGenAccess.StrongholdPositions; it
 * sets the shadowed field_75056_f flag back to false.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.BetaWorldGenAccess;

import net.minecraft.world.gen.structure.MapGenStronghold;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(MapGenStronghold.class)
public abstract class MixinMapGenStrongholdPositions implements BetaWorldGenAccess.StrongholdPositions {

    @Shadow private boolean field_75056_f;

    @Override
    public void btb$forgetPositions() {
        this.field_75056_f = false;
    }
}
