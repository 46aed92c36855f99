package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.history.HistoryRecorder;

import net.minecraft.block.BlockTNT;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Records who ignited a TNT block in the history store. */
@Mixin(BlockTNT.class)
public abstract class MixinBlockTNTHistory {

    @Inject(method = "func_150114_a", at = @At("HEAD"))
    private void btb$recordIgnite(World world, int x, int y, int z, int meta, EntityLivingBase igniter,
            CallbackInfo ci) {
        boolean primed = (meta & 1) == 1; // bit 0 of the meta marks an actual ignition
        // Only server-side ignitions with a known igniter and bit 0 set are recorded; a null
        // igniter records nothing.
        if (!world.field_72995_K && igniter != null && primed) {
            HistoryRecorder.ignited(world, x, y, z, igniter);
        }
    }
}
