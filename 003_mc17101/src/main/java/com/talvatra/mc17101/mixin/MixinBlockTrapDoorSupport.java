package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.TrapDoorFaces;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.Block;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Torches may stand on a trapdoor whose metadata TrapDoorFaces reports as a closed top.
 */
@Mixin(BlockTrapDoor.class)
public abstract class MixinBlockTrapDoorSupport {

    /**
     * Reads only the metadata at the position, so the block there is taken to be this trapdoor.
     */
    public boolean canPlaceTorchOnTop(World world, int x, int y, int z) {
        return TrapDoorFaces.closedTop(world.func_72805_g(x, y, z));
    }

    /**
     * After the trapdoor's metadata changes, the blocks above and below are told, so anything that
     * lost its support can drop.
     */
    @WrapOperation(method = {"onBlockActivated", "func_150120_a"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/World;setBlockMetadataWithNotify(IIIII)Z"))
    private boolean btb$dropWhatItHeld(World world, int x, int y, int z, int newMeta, int flags,
                                       Operation<Boolean> original) {
        // The change is applied first, so neighbours are notified about the new metadata.
        boolean changed = original.call(world, x, y, z, newMeta, flags);
        // Neighbour notifications are sent only on the server.
        if (!world.field_72995_K) {
            Block trapdoor = (Block) (Object) this;
            // Both the block above and the block below are notified.
            world.func_147460_e(x, y + 1, z, trapdoor);
            world.func_147460_e(x, y - 1, z, trapdoor);
        }
        // The original result is returned unchanged.
        return changed;
    }
}
