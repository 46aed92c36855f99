package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PistonDoors;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.init.Blocks;
import net.minecraft.world.IBlockAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets {@code renderBlockDoor} see a door half that is being moved by a piston.
 *
 * <p>Where a block read in {@code renderBlockDoor} finds a moving piston block, {@link PistonDoors#movingDoor}
 * is asked for the door it carries; if there is none, the original block is used.</p>
 */
@Mixin(value = RenderBlocks.class, priority = 1500)
public abstract class MixinRenderBlocksMovingDoor {

    /**
     * Wraps every getBlock call in renderBlockDoor, not just the first one.
     */
    @WrapOperation(method = "renderBlockDoor", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/IBlockAccess;getBlock(III)Lnet/minecraft/block/Block;"))
    private Block btb$seeMovingHalf(IBlockAccess world, int x, int y, int z, Operation<Block> original) {
        final Block block = original.call(world, x, y, z);
        // Identity check, so any other block is returned without asking PistonDoors.
        if (block != Blocks.field_150326_M) return block;               // not a moving piston block
        final Block pending = PistonDoors.movingDoor(world, x, y, z);
        // With no door carried, the moving piston block itself is returned, as vanilla would see
        // it.
        return pending != null ? pending : block;                       // no door carried -> original block
    }
}
