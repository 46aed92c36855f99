/*
 * Both HEAD injections ask GlassSurfaces.isGlassLike about the block instance itself. When it
 * matches, they cancel the original with a fixed answer. For any other block they leave the
 * callback untouched, so the original logic runs.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.GlassSurfaces;

import net.minecraft.block.Block;
import net.minecraft.entity.EnumCreatureType;
import net.minecraft.world.IBlockAccess;
import net.minecraftforge.common.util.ForgeDirection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Treats glass-like blocks as solid on every side, so blocks can be placed against them, while keeping creatures
 * from spawning on them. */
@Mixin(Block.class)
public abstract class MixinBlockPlacementOnGlass {

    @Inject(method = "isSideSolid", at = @At("HEAD"), cancellable = true, remap = false)
    private void btb$allowPlacementOnGlass(IBlockAccess world, int x, int y, int z, ForgeDirection side,
            CallbackInfoReturnable<Boolean> cir) {
        // The cast goes through Object because the mixin class is not a Block at compile time; at
        // runtime this is the target block.
        if (GlassSurfaces.isGlassLike((Block) (Object) this)) {
            // Setting the return value cancels the method, so the world, position and side
            // arguments are never consulted.
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "canCreatureSpawn", at = @At("HEAD"), cancellable = true, remap = false)
    private void btb$noSpawningOnGlass(EnumCreatureType type, IBlockAccess world, int x, int y, int z,
            CallbackInfoReturnable<Boolean> cir) {
        if (GlassSurfaces.isGlassLike((Block) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
