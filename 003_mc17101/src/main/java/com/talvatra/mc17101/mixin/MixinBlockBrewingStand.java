/*
 * On the client, before a brewing stand's random display tick runs, the tile entity at that
 * position is fetched. If it exposes a smoke deadline through the access interface, the whole
 * particle tick is cancelled once world time is at or past that deadline.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.BrewingStandSmokeAccess;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Random;

import net.minecraft.block.BlockBrewingStand;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses the brewing stand's display particles once the world time has reached the tile
 * entity's smoke deadline (see {@link BrewingStandSmokeAccess}).
 */
@Mixin(BlockBrewingStand.class)
public abstract class MixinBlockBrewingStand {

    /**
     * Injected at HEAD and cancellable, so cancelling skips all of the tick's particle code
     * instead of filtering single particles.
     */
    @SideOnly(Side.CLIENT)
    @Inject(method = "randomDisplayTick", at = @At("HEAD"), cancellable = true)
    private void btb$hideIdleParticles(final World worldIn, final int x, final int y, final int z,
                                       final Random random, final CallbackInfo ci) {
        final TileEntity tileEntity = worldIn.func_147438_o(x, y, z);
        // Example: with a deadline of 1000, particles still show at time 999 and are cancelled
        // from 1000 on. A missing or other tile entity cancels nothing.
        if (tileEntity instanceof BrewingStandSmokeAccess
                && worldIn.func_82737_E() >= ((BrewingStandSmokeAccess) tileEntity).btb$getSmokeUntil()) {
            ci.cancel();
        }
    }
}
