/*
 * Wraps the whole liquid flow method so that a history entry is written when the flow replaces a
 * block. On the client, with fire and liquid logging off, or with HistoryStore inactive, the
 * original simply runs. Otherwise the block and metadata at the target are read before the
 * original call and checked after it.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.history.HistoryRecorder;
import com.talvatra.mc17101.history.HistoryStore;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDynamicLiquid;
import net.minecraft.block.material.Material;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Records blocks replaced by flowing water or lava as "washed away".
 */
@Mixin(BlockDynamicLiquid.class)
public abstract class MixinBlockDynamicLiquidHistory {

    @WrapMethod(method = "func_149813_h")
    private void btb$recordWashedAway(World world, int x, int y, int z, int level,
            Operation<Void> original) {
        if (world.field_72995_K || !ModConfig.historyLogFireAndLiquids
                || !HistoryStore.isActive()) {
            original.call(world, x, y, z, level);
            return;
        }
        // These values are read before the original call because afterwards the position may
        // already hold the liquid.
        Block before = world.func_147439_a(x, y, z);
        int meta = world.func_72805_g(x, y, z);
        original.call(world, x, y, z, level);
        // Air and liquid materials are never recorded, so flowing into empty space or into
        // existing fluid logs nothing.
        if (before.func_149688_o() == Material.field_151579_a
                || before.func_149688_o().func_76224_d()) {
            return;
        }
        Block self = (Block) (Object) this;
        // Logging requires that the position now holds this exact liquid block. If the flow did
        // not place it, nothing is recorded.
        if (world.func_147439_a(x, y, z) == self) {
            HistoryRecorder.washedAway(world, x, y, z, before, meta,
                    self.func_149688_o() == Material.field_151587_i);
        }
    }
}
