package com.talvatra.mc17101.client;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.tileentity.TileEntityPiston;
import net.minecraft.world.World;

/**
 * Client half of piston replay, kept in its own client-only class: applies a decoded
 * batch of block, metadata and moving-piston tile ops to the client world.
 */
@SideOnly(Side.CLIENT)
public final class PistonReplayClient {

    private PistonReplayClient() {
    }

    /**
     * @param dimension the one dimension this batch is for; nothing is applied when the
     *        client's current world is another one
     * @param ops the decoded ops: {kind, x, y, z, ...}, kind 0 = block, 1 = metadata,
     *        2 = moving-piston tile
     */
    public static void play(int dimension, int[][] ops) {
        World world = Minecraft.func_71410_x().field_71441_e;
        if (world == null || world.field_73011_w.field_76574_g != dimension) {
            // no world, or the batch belongs to another dimension
            return;
        }
        // Kind 0 needs 6 entries, kind 1 needs 5, kind 2 needs 8; other kinds are ignored.
        for (int[] op : ops) {
            int x = op[1];
            int y = op[2];
            int z = op[3];
            if (op[0] == 0) {
                // An unknown block id yields null and the op is skipped.
                Block block = Block.func_149729_e(op[4]);
                if (block != null) {
                    // Flag 2 without flag 1, so no neighbour block updates are triggered; likewise
                    // for the metadata change below.
                    world.func_147465_d(x, y, z, block, op[5], 2);
                }
            } else if (op[0] == 1) {
                world.func_72921_c(x, y, z, op[4], 2);
            } else if (op[0] == 2) {
                // stored block, metadata, facing, extending flag (bit 0), renderHead flag (bit 1)
                Block block = Block.func_149729_e(op[4]);
                if (block != null) {
                    world.func_147455_a(x, y, z, new TileEntityPiston(
                            block, op[5], op[6] % 6, (op[7] & 1) != 0, (op[7] & 2) != 0));
                }
            }
        }
    }
}
