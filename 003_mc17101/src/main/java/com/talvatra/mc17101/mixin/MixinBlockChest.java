/*
 * Inside the chest method func_149951_m, every isSideSolid query is wrapped. When the block at the
 * queried position is glass-like according to GlassSurfaces, the answer is false, so that block
 * never counts as solid there. For any other block the original call decides.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.GlassSurfaces;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.BlockChest;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockChest.class)
public abstract class MixinBlockChest {

    @WrapOperation(
            method = "func_149951_m",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/World;isSideSolid(IIILnet/minecraftforge/common/util/ForgeDirection;)Z",
                    remap = false))
    private boolean btb$glassDoesNotCoverChest(
            final World world, final int x, final int y, final int z, final ForgeDirection side,
            final Operation<Boolean> original) {
        // The block is read at the queried coordinates, so the rule follows whichever position the
        // method asks about.
        if (GlassSurfaces.isGlassLike(world.func_147439_a(x, y, z))) {
            return false;
        }
        return original.call(world, x, y, z, side);
    }
}
