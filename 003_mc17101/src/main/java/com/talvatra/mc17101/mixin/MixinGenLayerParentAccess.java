/*
 * Exposes GenLayer's protected field_75909_a through BetaWorldGenAccess.LayerParent, so callers
 * can read it by casting any GenLayer to that interface.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.BetaWorldGenAccess;

import net.minecraft.world.gen.layer.GenLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(GenLayer.class)
public abstract class MixinGenLayerParentAccess implements BetaWorldGenAccess.LayerParent {

    @Shadow protected GenLayer field_75909_a;

    @Override
    public GenLayer btb$parent() {
        return this.field_75909_a;
    }
}
