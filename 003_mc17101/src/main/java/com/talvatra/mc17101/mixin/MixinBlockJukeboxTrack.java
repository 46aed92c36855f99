/*
 * Reports each disc placed in a jukebox to AcousticReferences, with the world, position and disc.
 * The report runs after func_149926_b has finished, and only on the server side.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.diag.AcousticReferences;

import net.minecraft.block.BlockJukebox;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports to {@link AcousticReferences} on the server when a disc is
 * inserted into a jukebox.
 */
@Mixin(BlockJukebox.class)
public abstract class MixinBlockJukeboxTrack {

    @Inject(
            method = "func_149926_b",
            at = @At("TAIL"))
    private void btb$trackStarted(World world, int x, int y, int z, ItemStack disc,
                                   CallbackInfo ci) {
        // field_72995_K is true on a client world, so only the server-side call reports.
        if (!world.field_72995_K) {
            AcousticReferences.started(world, x, y, z, disc);
        }
    }
}
