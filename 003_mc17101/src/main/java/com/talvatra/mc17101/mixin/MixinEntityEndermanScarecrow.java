package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.gameplay.Scarecrows;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.Block;
import net.minecraft.entity.monster.EntityEnderman;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scarecrow protection against enderman griefing: while a scarecrow protects
 * the enderman's position, every block lookup in its living update reads as
 * air. require=0: a missed injection leaves blocks unprotected instead of
 * failing to load.
 */
@Mixin(EntityEnderman.class)
public abstract class MixinEntityEndermanScarecrow {

    /**
     * This radius goes to Scarecrows.protects around a point 1.5 above the enderman's position.
     */
    private static final double REACH = 2.0D;

    @WrapOperation(
        method = "onLivingUpdate",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/World;getBlock(III)Lnet/minecraft/block/Block;"),
        require = 0
    )
    private Block btb$scarecrowKeepsBlocks(World world, int x, int y, int z,
                                           Operation<Block> original) {
        EntityEnderman self = (EntityEnderman)(Object)this;
        // The query repeats for every getBlock call in onLivingUpdate, never on a client world.
        if (!world.field_72995_K
            && Scarecrows.protects(world, self.field_70165_t, self.field_70163_u + 1.5D,
                                   self.field_70161_v, REACH)) {
            // Every lookup reads as field_150350_a, so no block there is seen.
            return Blocks.field_150350_a;
        }
        return original.call(world, x, y, z);
    }
}
