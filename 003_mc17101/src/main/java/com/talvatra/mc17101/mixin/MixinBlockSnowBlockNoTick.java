package com.talvatra.mc17101.mixin;

import java.util.Random;

import net.minecraft.block.BlockSnowBlock;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/** Replaces the snow block's random tick with a no-op, so snow blocks never change on their own. */
@Mixin(BlockSnowBlock.class)
public abstract class MixinBlockSnowBlockNoTick {

    /**
     * The tick body is empty, so random ticks never change a snow block.
     */
    @Overwrite
    public void func_149674_a(World world, int x, int y, int z, Random random) {}
}
