/*
 * Wraps the fire spread method so that a block consumed by fire is logged. On the client, with
 * fire and liquid logging off, or with HistoryStore inactive, it just delegates. Otherwise it
 * samples the block and metadata at the target, runs the original, and calls
 * HistoryRecorder.burned if a different block stands there afterwards.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.history.HistoryRecorder;
import com.talvatra.mc17101.history.HistoryStore;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.BlockFire;
import net.minecraft.block.material.Material;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Records blocks destroyed by fire spreading into them.
 */
@Mixin(BlockFire.class)
public abstract class MixinBlockFireHistory {

    /**
     * The target is named by its full descriptor including ForgeDirection, and remap = false
     * leaves that name unmapped.
     */
    @WrapMethod(method = "tryCatchFire(Lnet/minecraft/world/World;IIIILjava/util/Random;ILnet/minecraftforge/common/util/ForgeDirection;)V",
            remap = false)
    private void btb$recordBurn(World world, int x, int y, int z, int chance, Random random,
            int age, ForgeDirection face, Operation<Void> original) {
        if (world.field_72995_K || !ModConfig.historyLogFireAndLiquids
                || !HistoryStore.isActive()) {
            original.call(world, x, y, z, chance, random, age, face);
            return;
        }
        // The block and metadata are sampled before the original call because fire may replace the
        // block during it.
        Block before = world.func_147439_a(x, y, z);
        int meta = world.func_72805_g(x, y, z);
        original.call(world, x, y, z, chance, random, age, face);
        // Air positions and existing field_150480_ab blocks are skipped, so only a real block that
        // was there before can be logged.
        if (before.func_149688_o() == Material.field_151579_a
                || before == Blocks.field_150480_ab) {
            return;
        }
        // Any change counts, whatever replaced the block. An unchanged block means the fire did
        // not take it.
        if (world.func_147439_a(x, y, z) != before) {
            HistoryRecorder.burned(world, x, y, z, before, meta);
        }
    }
}
