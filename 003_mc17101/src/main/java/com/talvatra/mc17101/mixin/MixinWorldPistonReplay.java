/*
 * Each hook runs when its World method returns, turns this into the World it extends and asks
 * PistonReplay first whether that world is recording. Only then are the coordinates and the new
 * value passed on, so worlds that are not recording cost one check per write.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PistonReplay;

import net.minecraft.block.Block;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// While PistonReplay is recording a world, every successful block and metadata
// change and every tile entity set there is passed on to it.
@Mixin(World.class)
public abstract class MixinWorldPistonReplay {

    @Inject(method = "setBlock(IIILnet/minecraft/block/Block;II)Z",
            at = @At("RETURN"))
    private void btb$recordBlock(int x, int y, int z, Block block, int metadata, int flags,
            CallbackInfoReturnable<Boolean> cir) {
        World self = (World) (Object) this;
        // setBlock has already returned here, so a refused change (false) is never recorded. Only
        // the block and metadata are passed on; the update flags are dropped.
        if (PistonReplay.recording(self) && cir.getReturnValueZ()) {
            PistonReplay.setBlock(self, x, y, z, block, metadata);
        }
    }

    @Inject(method = "setBlockMetadataWithNotify",
            at = @At("RETURN"))
    private void btb$recordMeta(int x, int y, int z, int metadata, int flags,
            CallbackInfoReturnable<Boolean> cir) {
        World self = (World) (Object) this;
        // Same rule as above: a false return means nothing changed, so nothing is recorded.
        if (PistonReplay.recording(self) && cir.getReturnValueZ()) {
            PistonReplay.setMeta(self, x, y, z, metadata);
        }
    }

    // Recorded after the tile entity has been set.
    @Inject(method = "setTileEntity",
            at = @At("RETURN"))
    private void btb$recordTile(int x, int y, int z, TileEntity tile, CallbackInfo ci) {
        World self = (World) (Object) this;
        // setTileEntity returns nothing, so there is no success test. Every call made while
        // recording is passed on.
        if (PistonReplay.recording(self)) {
            PistonReplay.setTile(self, x, y, z, tile);
        }
    }
}
