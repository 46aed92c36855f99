package com.talvatra.mc17101.mixin;

import net.minecraft.block.Block;
import net.minecraft.block.BlockFence;
import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.EntityLeashKnot;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Leash knots stay valid on every {@link BlockFence}, not only on blocks with the fence render type.
 */
@Mixin(EntityLeashKnot.class)
public abstract class MixinEntityLeashKnotSurface extends EntityHanging {

    public MixinEntityLeashKnotSurface(World worldIn) { super(worldIn); }

    /**
     * @reason Also accept fence blocks that do not use render type 11.
     */
    @Override
    @Overwrite
    public boolean func_70518_d() {
        // Block at the knot's hanging coordinates.
        Block block = this.field_70170_p.func_147439_a(
            this.field_146063_b, this.field_146064_c, this.field_146062_d);
        // Render type 11 keeps the vanilla check. The instanceof test adds BlockFence blocks with
        // any other render type.
        return block.func_149645_b() == 11 || block instanceof BlockFence;
    }
}
