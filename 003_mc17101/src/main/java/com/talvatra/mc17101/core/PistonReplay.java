package com.talvatra.mc17101.core;

import com.talvatra.mc17101.access.PistonTileAccess;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessagePistonReplay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityPiston;
import net.minecraft.world.World;

/**
 * Recording side of the server to client replay of a piston transaction.
 *
 * <p>While a transaction is open, block, metadata and piston tile entity changes in the recording
 * world are collected and, on success, sent to nearby clients so they can apply them locally.
 *
 * <p>Entries start with their kind: {@code SET} (block id and meta), {@code META} (meta only) or
 * {@code TILE} (stored block id, meta, facing and a flag pair: bit 0 {@code isExtending}, bit 1
 * head rendered).
 */
public final class PistonReplay {

    /**
     * Entry lengths follow the kind: SET has 6 ints, META 5 and TILE 8.
     */
    public static final int SET = 0, META = 1, TILE = 2;

    /** Upper bound on recorded entries per transaction; further changes are not recorded. */
    public static final int MAX_OPS = 512;

    private static World recordingWorld;
    private static final List<int[]> OPS = new ArrayList<int[]>();

    private PistonReplay() {
    }

    /** Start recording around a piston move/retract. Returns true iff THIS call opened the transaction,
     *  so the matching {@link #end} closes exactly the outermost one. */
    public static boolean begin(World world) {
        // A nested begin returns false, so only the outermost caller closes and broadcasts; worlds
        // with field_72995_K set never record.
        if (world == null || world.field_72995_K || recordingWorld != null) {
            return false;
        }
        recordingWorld = world;
        OPS.clear();
        return true;
    }

    /** Close the transaction opened by a {@link #begin} that returned true, and broadcast the batch.
     *  A no-op when {@code began} is false. */
    public static void end(boolean began, World world, int originX, int originY, int originZ, boolean success) {
        if (!began) {
            return;
        }
        // Recording stops before the checks below, so a failed or empty transaction closes as
        // well.
        recordingWorld = null;
        if (!success || OPS.isEmpty()) {
            OPS.clear();
            return;
        }
        // The batch is copied out because OPS is cleared and reused by the next transaction.
        int[][] ops = OPS.toArray(new int[OPS.size()][]);
        OPS.clear();
        MessagePistonReplay msg = new MessagePistonReplay(world.field_73011_w.field_76574_g, ops);
        // sent to players within 64 blocks of the piston
        NetworkHandler.sendToAllAround(msg, world.field_73011_w.field_76574_g,
                originX + 0.5D, originY + 0.5D, originZ + 0.5D, 64.0D);
    }

    public static boolean recording(World world) {
        // Compared by identity, so only the exact world passed to begin records.
        return recordingWorld != null && recordingWorld == world;
    }

    public static void setBlock(World world, int x, int y, int z, Block block, int meta) {
        add(world, new int[]{SET, x, y, z, Block.func_149682_b(block), meta});
    }

    public static void setMeta(World world, int x, int y, int z, int meta) {
        add(world, new int[]{META, x, y, z, meta});
    }

    /** Capture the state of a piston tile entity for replication; other tile entities are ignored. */
    public static void setTile(World world, int x, int y, int z, TileEntity te) {
        if (!(te instanceof TileEntityPiston)) {
            return;
        }
        TileEntityPiston piston = (TileEntityPiston) te;
        // Example: extending with the head rendered gives 1 | 2 = 3, retracting without it gives
        // 0.
        int flags = (piston.func_145868_b() ? 1 : 0) | (((PistonTileAccess) piston).btb$headRendered() ? 2 : 0);
        add(world, new int[]{TILE, x, y, z, Block.func_149682_b(piston.func_145861_a()), piston.func_145832_p(),
            piston.func_145864_c(), flags});
    }

    private static void add(World world, int[] op) {
        if (!recording(world)) { // only changes in the recording world are captured
            return;
        }
        // Past MAX_OPS, changes are dropped silently and the shortened batch is still sent on
        // success.
        if (OPS.size() >= MAX_OPS) {
            return;
        }
        OPS.add(op);
    }
}
