package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.Observers;

import net.minecraft.block.Block;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Reports every successful block or metadata change in the world to Observers,
// whether or not a block update was sent to the changed cell.
@Mixin(World.class)
public abstract class MixinWorldObserver {

    // Only a change that setBlock reports as made counts.
    @Inject(method = "setBlock(IIILnet/minecraft/block/Block;II)Z",
            at = @At("RETURN"))
    private void btb$blockChanged(int x, int y, int z, Block block, int metadata, int flags,
            CallbackInfoReturnable<Boolean> cir) {
        // Injected at RETURN, so Observers sees the world after the change. Returns of false are
        // filtered out here.
        if (cir.getReturnValueZ()) {
            Observers.changed((World) (Object) this, x, y, z);
        }
    }

    // Metadata-only changes.
    @Inject(method = "setBlockMetadataWithNotify",
            at = @At("RETURN"))
    private void btb$metaChanged(int x, int y, int z, int metadata, int flags,
            CallbackInfoReturnable<Boolean> cir) {
        // flags is ignored, so a change counts whether or not neighbours were notified.
        if (cir.getReturnValueZ()) {
            Observers.changed((World) (Object) this, x, y, z);
        }
    }
}
