/*
 * Wraps two piston methods so that, on the server with piston logging on and the history store
 * active, vanilla block moves reach HistoryRecorder. Extension snapshots the pushed line before
 * the original runs and reports it only if the original returns true; retraction compares the
 * block two steps out before and after the original call. Client calls, and pushes or pulls that
 * SlimePistons plans or handles, go straight to the original with nothing recorded.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.SlimePistons;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.history.HistoryRecorder;
import com.talvatra.mc17101.history.HistoryStore;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockPistonBase;
import net.minecraft.block.material.Material;
import net.minecraft.init.Blocks;
import net.minecraft.util.Facing;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Records blocks moved or destroyed by vanilla piston extension and sticky
 * piston retraction in the history log.
 */
@Mixin(BlockPistonBase.class)
public abstract class MixinBlockPistonBaseHistory {

    /**
     * Retraction is recorded only while this shadowed flag is true.
     */
    @Shadow
    @Final
    private boolean field_150082_a;

    /**
     * Captures the line of blocks in front of the piston before it extends and
     * records them as moved one step (or destroyed) once the extension succeeded.
     * Extensions not handled the vanilla way are passed through unrecorded.
     */
    @WrapMethod(method = "tryExtend")
    private boolean btb$recordExtension(World world, int x, int y, int z,
                                        int side, Operation<Boolean> original) {
        if (world.field_72995_K || !ModConfig.historyLogPistons
                || !HistoryStore.isActive()
                || SlimePistons.extensionPlan(world, x, y, z, side)
                != SlimePistons.Plan.VANILLA) {
            return original.call(world, x, y, z, side);
        }

        // Facing tables turn the side index into a unit step; for a side giving dx=0, dy=1, dz=0
        // the scan walks straight up from y+1.
        int dx = Facing.field_71586_b[side];
        int dy = Facing.field_71587_c[side];
        int dz = Facing.field_71585_d[side];

        List<int[]> moved = new ArrayList<>();
        int[] destroyed = null;
        int bx = x + dx;
        int by = y + dy;
        int bz = z + dz;
        // The scan must run before the original call, because afterwards the blocks have moved. It
        // stops at the first air block, after 13 blocks, or at a block whose func_149656_h is 1,
        // which is kept as destroyed with nothing beyond it collected.
        for (int step = 0; step < 13; step++) {
            Block block = world.func_147439_a(bx, by, bz);
            if (block.isAir(world, bx, by, bz)) {
                break;
            }
            int meta = world.func_72805_g(bx, by, bz);
            if (block.func_149656_h() == 1) {
                destroyed = new int[]{bx, by, bz,
                        Block.func_149682_b(block), meta};
                break;
            }
            // Each entry holds x, y, z, block id and meta, so the block can be rebuilt from its id
            // after the world has changed.
            moved.add(new int[]{bx, by, bz,
                    Block.func_149682_b(block), meta});
            bx += dx;
            by += dy;
            bz += dz;
        }

        // A refused extension moved nothing, so nothing is recorded.
        boolean extended = original.call(world, x, y, z, side);
        if (!extended) {
            return false;
        }

        // Each block is logged from its old position to one step along the push; a block at (5,
        // 64, 5) pushed with dx=1 is logged as moving to (6, 64, 5).
        for (int[] entry : moved) {
            Block block = Block.func_149729_e(entry[3]);
            HistoryRecorder.pistonMoved(world,
                    entry[0], entry[1], entry[2],
                    entry[0] + dx, entry[1] + dy, entry[2] + dz,
                    block, entry[4]);
        }
        if (destroyed != null) {
            HistoryRecorder.pistonDestroyed(world,
                    destroyed[0], destroyed[1], destroyed[2],
                    Block.func_149729_e(destroyed[3]), destroyed[4]);
        }
        return true;
    }

    /**
     * For a sticky piston retracting, records the block two steps away as moved
     * next to the piston if it was pulled back.
     */
    @WrapMethod(method = "onBlockEventReceived")
    private boolean btb$recordRetraction(World world, int x, int y, int z,
                                         int eventId, int eventData,
                                         Operation<Boolean> original) {
        // Only event id 1 with a side from 0 to 5 is considered; that range check also keeps the
        // Facing lookups in bounds.
        if (world.field_72995_K || eventId != 1 || !this.field_150082_a
                || !ModConfig.historyLogPistons || !HistoryStore.isActive()
                || eventData < 0 || eventData > 5
                || SlimePistons.handlesRetraction(world, x, y, z, eventData)) {
            return original.call(world, x, y, z, eventId, eventData);
        }

        int dx = Facing.field_71586_b[eventData];
        int dy = Facing.field_71587_c[eventData];
        int dz = Facing.field_71585_d[eventData];
        int fx = x + 2 * dx;
        int fy = y + 2 * dy;
        int fz = z + 2 * dz;

        // The far block and its meta are read before the original call, since a successful pull
        // removes them from that spot.
        Block before = world.func_147439_a(fx, fy, fz);
        int meta = world.func_72805_g(fx, fy, fz);
        boolean result = original.call(world, x, y, z, eventId, eventData);

        // A pull is recognised only when the far block had a non-air material and was not
        // field_150326_M before, is air afterwards, and field_150326_M now stands one step out; a
        // retraction that leaves the far block in place logs nothing.
        if (before.func_149688_o() != Material.field_151579_a
                && before != Blocks.field_150326_M
                && world.func_147439_a(fx, fy, fz)
                .func_149688_o() == Material.field_151579_a
                && world.func_147439_a(x + dx, y + dy, z + dz)
                == Blocks.field_150326_M) {
            HistoryRecorder.pistonMoved(world, fx, fy, fz,
                    x + dx, y + dy, z + dz, before, meta);
        }
        return result;
    }
}
