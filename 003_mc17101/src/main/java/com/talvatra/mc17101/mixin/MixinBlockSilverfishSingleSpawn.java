package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.BlockBreakMarker;

import net.minecraft.block.BlockSilverfish;
import net.minecraft.entity.monster.EntitySilverfish;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Spawns at most one silverfish per broken monster egg block: a player break is marked first, and the drop
 * routine skips its spawn when it consumes that mark. */
@Mixin(BlockSilverfish.class)
public abstract class MixinBlockSilverfishSingleSpawn {

    @Inject(
        method = "onBlockDestroyedByPlayer",
        at = @At("HEAD"))
    private void btb$markPlayerBreak(World world, int x, int y, int z, int meta, CallbackInfo ci) {
        // The mark is set at HEAD, before the drop routine can run, so that routine can find it.
        if (!world.field_72995_K) BlockBreakMarker.SILVERFISH.mark(world, x, y, z);
    }

    /**
     * Replaces the whole drop routine: it never drops items, and spawns one silverfish only on the
     * server when no player-break mark is consumed here.
     */
    @Overwrite
    public void func_149690_a(World world, int x, int y, int z, int meta, float chance, int fortune) {
        if (!world.field_72995_K && !BlockBreakMarker.SILVERFISH.consume(world, x, y, z)) {
            EntitySilverfish silverfish = new EntitySilverfish(world);
            // Centred on the block in x and z, at the block's own y.
            silverfish.func_70012_b(x + 0.5, (double) y, z + 0.5, 0.0F, 0.0F);
            world.func_72838_d(silverfish);
            silverfish.func_70656_aK();
        }
    }
}
