/*
 * Moves blocks for pistons when slime blocks are involved. extensionPlan and handlesRetraction
 * decide whether a push or pull is handled here. canExtend, extend and retract build a Structure;
 * its resolve collects up to LIMIT blocks to move and the blocks to break, by walking the push
 * line and branching sideways from every slime block. move then turns each block into a
 * moving-block tile entity, front-most first, and neighbours are notified only after every block
 * is placed. A read in an unloaded chunk makes a structure fail, and a static depth counter raised
 * by beginNoLoad/endNoLoad lets skipUpdate report positions in unloaded chunks.
 */
package com.talvatra.mc17101.core;

import com.talvatra.mc17101.access.PistonPushAccess;
import com.talvatra.mc17101.block.BlockSlimeBlock;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.history.HistoryRecorder;
import com.talvatra.mc17101.history.HistoryStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockPistonBase;
import net.minecraft.block.BlockPistonMoving;
import net.minecraft.block.BlockSnow;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityPiston;
import net.minecraft.util.Facing;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

public final class SlimePistons {

    /**
     * Most blocks one structure may move; it also bounds the extensionPlan scan (walked 0 to 12,
     * so 13 positions) and the column landSupportFirst collects.
     */
    public static final int LIMIT = 12;

    private SlimePistons() {}

    /**
     * Result of extensionPlan: SLIME when a slime block is found in the push line, BLOCKED when
     * the line reaches an unloaded chunk first, VANILLA otherwise.
     */
    public enum Plan {
        VANILLA,
        SLIME,
        BLOCKED
    }

    /**
     * Walks the line in front of the piston one block at a time and classifies it by the first
     * block that stops the walk. Air, the world's height edge, an unpushable block or one whose
     * func_149656_h() is 1 (which this class breaks instead of moving) all give VANILLA, as does
     * walking past 13 positions.
     */
    public static Plan extensionPlan(World world, int x, int y, int z, int side) {
        int dx = Facing.field_71586_b[side], dy = Facing.field_71587_c[side], dz = Facing.field_71585_d[side];
        int tx = x + dx, ty = y + dy, tz = z + dz;

        for (int walked = 0; walked <= LIMIT; walked++) {
            if (ty <= 0 || ty >= world.func_72800_K()) {
                return Plan.VANILLA;
            }
            // Checked before the block is read, so the scan never reads an unloaded chunk;
            // reaching one gives BLOCKED rather than VANILLA.
            if (!loaded(world, tx, tz)) {
                return Plan.BLOCKED;
            }
            Block block = world.func_147439_a(tx, ty, tz);
            if (block.isAir(world, tx, ty, tz)) {
                return Plan.VANILLA;
            }
            if (BlockSlimeBlock.isSlime(block)) {
                return Plan.SLIME;
            }
            if (!canPush(world, block, tx, ty, tz, true) || block.func_149656_h() == 1) {
                return Plan.VANILLA;
            }
            tx += dx;
            ty += dy;
            tz += dz;
        }
        return Plan.VANILLA;
    }

    /**
     * Checks the block two steps along the facing, just past the head, which is the block a pull
     * would grab. An unloaded chunk there counts as handled, and retract then skips the pull.
     * Example: a piston at y=64 facing up (side 1) checks y=66.
     */
    public static boolean handlesRetraction(World world, int x, int y, int z, int side) {
        int hx = x + 2 * Facing.field_71586_b[side];
        int hy = y + 2 * Facing.field_71587_c[side];
        int hz = z + 2 * Facing.field_71585_d[side];
        if (hy < 0 || hy >= world.func_72800_K()) {
            return false;
        }
        if (!loaded(world, hx, hz)) {
            return true;
        }
        return BlockSlimeBlock.isSlime(world.func_147439_a(hx, hy, hz));
    }

    /**
     * Runs only the structure resolution that extend starts with, and reports whether it succeeds.
     */
    public static boolean canExtend(World world, int x, int y, int z, int side) {
        return new Structure(world, x, y, z, side, true).resolve();
    }

    /**
     * Resolves the push and moves the blocks. It then places a moving head in front of the piston
     * only if that space is air after the move. Returns false when, for example, the front block
     * stayed put because its destination was blocked or unloaded.
     */
    public static boolean extend(World world, int x, int y, int z, int side, boolean sticky) {
        Structure structure = new Structure(world, x, y, z, side, true);
        if (!structure.resolve()) {
            return false;
        }
        List<Moved> moved = move(world, structure, side, true);

        int hx = x + Facing.field_71586_b[side];
        int hy = y + Facing.field_71587_c[side];
        int hz = z + Facing.field_71585_d[side];
        boolean headPlaced = false;
        if (world.func_147437_c(hx, hy, hz)) {
            // The low three bits hold the facing and bit 8 marks sticky. Example: side 3, sticky,
            // gives 3 | 8 = 11.
            int headMeta = side | (sticky ? 8 : 0);
            world.func_147465_d(hx, hy, hz, Blocks.field_150326_M, headMeta, quietFlag(world));
            world.func_147455_a(hx, hy, hz,
                    BlockPistonMoving.func_149962_a(Blocks.field_150332_K, headMeta, side, true, false));
            headPlaced = true;
        }

        // Neighbours are notified only after every block and the head are in place, so no update
        // sees a half-moved structure.
        notifyAfter(world, moved);
        if (headPlaced) {
            world.func_147459_d(hx, hy, hz, Blocks.field_150332_K);
        }
        world.func_147459_d(x, y, z, world.func_147439_a(x, y, z));
        return headPlaced;
    }

    /**
     * Finishes any movement still running at the head position and turns the piston base into a
     * retracting moving block. It then removes a leftover head block. If the chunk two blocks out
     * is loaded, it resolves and pulls the structure there toward the piston, then plays the
     * retract sound.
     */
    public static void retract(World world, int x, int y, int z, int side, Block piston) {
        int hx = x + Facing.field_71586_b[side];
        int hy = y + Facing.field_71587_c[side];
        int hz = z + Facing.field_71585_d[side];
        boolean headLoaded = loaded(world, hx, hz);
        TileEntity head = headLoaded ? world.func_147438_o(hx, hy, hz) : null;
        // Ends the head's running movement first, so the head position is settled before the base
        // is replaced.
        if (head instanceof TileEntityPiston) {
            ((TileEntityPiston) head).func_145866_f();
        }
        // Flag 3 notifies neighbours and sends the change to clients, unlike the quiet flag used
        // for moved blocks.
        world.func_147465_d(x, y, z, Blocks.field_150326_M, side, 3);
        world.func_147455_a(x, y, z, BlockPistonMoving.func_149962_a(piston, side, side, false, true));

        // Only a plain head block is cleared; anything else now in that spot is left alone.
        if (headLoaded && world.func_147439_a(hx, hy, hz) == Blocks.field_150332_K) {
            world.func_147468_f(hx, hy, hz);
        }

        int fx = x + 2 * Facing.field_71586_b[side];
        int fz = z + 2 * Facing.field_71585_d[side];
        if (loaded(world, fx, fz)) {
            Structure structure = new Structure(world, x, y, z, side, false);
            if (structure.resolve()) {
                notifyAfter(world, move(world, structure, side, false));
            }
        }
        world.func_72908_a(x + 0.5, y + 0.5, z + 0.5, "tile.piston.in", 0.5F,
                world.field_73012_v.nextFloat() * 0.15F + 0.6F);
    }

    /**
     * Original position and block of something that moved or broke, kept so notifyAfter can notify
     * neighbours with the old block once all changes are done.
     */
    private static final class Moved {

        final int x;
        final int y;
        final int z;
        final Block block;

        Moved(int x, int y, int z, Block block) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.block = block;
        }
    }

    /**
     * Breaks the toDestroy entries first. It then moves the toMove entries front-most first, so
     * each destination is already vacated when a block arrives. A block that no longer qualifies
     * when reached (now air, unpushable or breakable, or with a blocked destination) is skipped
     * rather than failing the move. Returns every broken or moved position.
     */
    private static List<Moved> move(World world, Structure structure, int side, boolean extending) {
        int moveSide = extending ? side : Facing.field_71588_a[side];
        int mx = Facing.field_71586_b[moveSide];
        int my = Facing.field_71587_c[moveSide];
        int mz = Facing.field_71585_d[moveSide];
        // History is recorded only on the server, only when the config enables it and only when
        // the store is active.
        boolean history = !world.field_72995_K && ModConfig.historyLogPistons && HistoryStore.isActive();
        List<Moved> changed = new ArrayList<>();

        List<Pos> destroy = new ArrayList<>(structure.toDestroy);
        Collections.reverse(destroy);
        for (Pos p : destroy) {
            Block block = world.func_147439_a(p.x, p.y, p.z);
            if (block.isAir(world, p.x, p.y, p.z)) {
                continue;
            }
            int meta = world.func_72805_g(p.x, p.y, p.z);
            if (history) {
                HistoryRecorder.pistonDestroyed(world, p.x, p.y, p.z, block, meta);
            }
            block.func_149690_a(world, p.x, p.y, p.z, meta, (Object) block instanceof BlockSnow ? -1.0F : 1.0F, 0);
            world.func_147465_d(p.x, p.y, p.z, Blocks.field_150350_a, 0, 2);
            changed.add(new Moved(p.x, p.y, p.z, block));
        }

        // The LinkedHashSet drops duplicate positions but keeps their first order. Reversing
        // usually puts front blocks first, and the sort below handles lists where it does not.
        List<Pos> order = new ArrayList<>(new LinkedHashSet<>(structure.toMove));
        Collections.reverse(order);
        if (!frontFirst(order, mx, my, mz)) {
            // Orders by distance along the move direction, largest first. Example moving +x
            // (mx=1): positions at x=6 and x=5 get keys 6 and 5, and compare returns 1 for (x=5,
            // x=6), so x=6 sorts first.
            Collections.sort(order, new Comparator<Pos>() {

                @Override
                public int compare(Pos first, Pos second) {
                    int keyFirst = first.x * mx + first.y * my + first.z * mz;
                    int keySecond = second.x * mx + second.y * my + second.z * mz;
                    return keySecond < keyFirst ? -1 : keySecond == keyFirst ? 0 : 1;
                }
            });
        }

        Set<Pos> moving = new LinkedHashSet<>(order);
        List<Pos> leftUnsent = new ArrayList<>();
        int quiet = quietFlag(world);
        for (Pos p : order) {
            Block block = world.func_147439_a(p.x, p.y, p.z);
            if (block.isAir(world, p.x, p.y, p.z) || !canPush(world, block, p.x, p.y, p.z, true)
                    || block.func_149656_h() == 1) {
                continue;
            }
            // The destination must be inside the height range, in a loaded chunk and air;
            // otherwise this block stays where it is.
            int tx = p.x + mx, ty = p.y + my, tz = p.z + mz;
            if (ty <= 0 || ty >= world.func_72800_K() || !loaded(world, tx, tz) || !world.func_147437_c(tx, ty, tz)) {
                continue;
            }
            int meta = world.func_72805_g(p.x, p.y, p.z);
            // If the block behind is also moving, it fills this spot later in the loop. The
            // clearing is therefore done quietly and remembered in leftUnsent instead of being
            // sent with flag 2.
            boolean refilled = moving.contains(new Pos(p.x - mx, p.y - my, p.z - mz));
            world.func_147465_d(p.x, p.y, p.z, Blocks.field_150350_a, 0, refilled ? quiet : 2);
            if (refilled) {
                leftUnsent.add(p);
            }
            world.func_147465_d(tx, ty, tz, Blocks.field_150326_M, meta, quiet);
            world.func_147455_a(tx, ty, tz, BlockPistonMoving.func_149962_a(block, meta, side, extending, false));
            if (history) {
                HistoryRecorder.pistonMoved(world, p.x, p.y, p.z, tx, ty, tz, block, meta);
            }
            changed.add(new Moved(p.x, p.y, p.z, block));
        }

        // On the server, a quietly cleared spot that is still air (because the block behind was
        // skipped) is marked for update so clients see it emptied.
        if (!world.field_72995_K) {
            for (Pos p : leftUnsent) {
                if (world.func_147437_c(p.x, p.y, p.z)) {
                    world.func_147471_g(p.x, p.y, p.z);
                }
            }
        }
        return changed;
    }

    /**
     * True when no position's forward neighbour (one step along the move) appears later in the
     * list. Example moving +x: [x=6, x=5] passes, but [x=5, x=6] fails because x=6 sits at index
     * 1, after x=5 at index 0.
     */
    private static boolean frontFirst(List<Pos> order, int mx, int my, int mz) {
        for (int i = 0; i < order.size(); i++) {
            Pos p = order.get(i);
            int ahead = order.indexOf(new Pos(p.x + mx, p.y + my, p.z + mz));
            if (ahead > i) {
                return false;
            }
        }
        return true;
    }

    private static void notifyAfter(World world, List<Moved> changed) {
        for (Moved m : changed) {
            world.func_147459_d(m.x, m.y, m.z, m.block);
        }
    }

    /**
     * Client worlds use flag 2. The server uses 0, which neither notifies neighbours nor sends the
     * change to clients; move marks the cleared spots for update itself.
     */
    private static int quietFlag(World world) {
        return world.field_72995_K ? 2 : 0;
    }

    /**
     * For a block landing at x,y,z, finishes the column of moving blocks directly beneath it,
     * lowest first. Returns early for null input, for stored blocks where func_149721_r or
     * func_149744_f is true, for piston bases and for the head block.
     */
    public static void landSupportFirst(World world, int x, int y, int z, Block stored) {
        if (world == null || stored == null || stored.func_149721_r() || stored.func_149744_f()
                || (Object) stored instanceof BlockPistonBase || stored == Blocks.field_150332_K) {
            return;
        }
        List<TileEntityPiston> below = new ArrayList<>();
        int by = y - 1;
        // Collects downward, top first, up to LIMIT entries. It stops at the first position that
        // is not a moving block or whose tile's func_145860_a(1.0F) is below 1.0.
        while (by > 0 && below.size() < LIMIT && world.func_147439_a(x, by, z) == Blocks.field_150326_M) {
            TileEntity tile = world.func_147438_o(x, by, z);
            if (!(tile instanceof TileEntityPiston) || ((TileEntityPiston) tile).func_145860_a(1.0F) < 1.0F) {
                break;
            }
            below.add((TileEntityPiston) tile);
            by--;
        }
        // Runs the list backward, so the lowest tile finishes before the ones stacked on it.
        for (int i = below.size() - 1; i >= 0; i--) {
            below.get(i).func_145866_f();
        }
    }

    /**
     * Nesting depth of beginNoLoad calls, shared by all worlds; skipUpdate can be true only while
     * it is above zero.
     */
    private static int guardDepth;

    /**
     * Raises the guard only for non-null server worlds and returns whether it did. Passing that
     * result to endNoLoad undoes only a real raise, so nested calls balance.
     */
    public static boolean beginNoLoad(World world) {
        if (world == null || world.field_72995_K) {
            return false;
        }
        guardDepth++;
        return true;
    }

    public static void endNoLoad(boolean began) {
        if (began) {
            guardDepth--;
        }
    }

    public static boolean skipUpdate(World world, int x, int z) {
        return guardDepth > 0 && !world.field_72995_K && !loaded(world, x, z);
    }

    /**
     * Block coordinates shift right by 4 to become chunk coordinates: x=-1 gives -1 and x=17 gives
     * 1. The client counts a chunk only when it is non-null and func_76621_g is false; the server
     * asks its chunk provider.
     */
    public static boolean loaded(World world, int x, int z) {
        if (world.field_72995_K) {
            Chunk chunk = world.func_72964_e(x >> 4, z >> 4);
            return chunk != null && !chunk.func_76621_g();
        }
        return world.func_72863_F().func_73149_a(x >> 4, z >> 4);
    }

    /**
     * A position at or below y=0, or at the height limit, is never pushable. Otherwise the piston
     * block's own rule decides, through PistonPushAccess, with destroy saying whether breaking the
     * block counts as allowed.
     */
    private static boolean canPush(World world, Block block, int x, int y, int z, boolean destroy) {
        if (y <= 0 || y >= world.func_72800_K()) {
            return false;
        }
        return ((PistonPushAccess) Blocks.field_150331_J).btb$canPushBlock(block, world, x, y, z, destroy);
    }

    /**
     * Immutable block position with value equality, used for the indexOf, contains and set lookups
     * in this class.
     */
    static final class Pos {

        final int x;
        final int y;
        final int z;

        Pos(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Steps n blocks toward a Facing side; n = 0 gives an equal copy.
         */
        Pos offset(int side, int n) {
            return new Pos(x + Facing.field_71586_b[side] * n, y + Facing.field_71587_c[side] * n,
                    z + Facing.field_71585_d[side] * n);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Pos)) {
                return false;
            }
            Pos p = (Pos) o;
            return p.x == x && p.y == y && p.z == z;
        }

        @Override
        public int hashCode() {
            // Example: (1,2,3) hashes to ((1*31+2)*31)+3 = 1026.
            return ((x * 31 + y) * 31) + z;
        }

        @Override
        public String toString() {
            return x + "," + y + "," + z;
        }
    }

    /**
     * Works out which blocks a push or pull moves and which it breaks. resolve must run before
     * toMove and toDestroy are read, and it clears both on each call.
     */
    static final class Structure {

        final World world;
        final Pos piston;
        final int moveSide;
        final Pos start;
        final List<Pos> toMove = new ArrayList<>();
        final List<Pos> toDestroy = new ArrayList<>();
        private boolean unloaded;

        Structure(World world, int x, int y, int z, int side, boolean extending) {
            this.world = world;
            piston = new Pos(x, y, z);
            moveSide = extending ? side : Facing.field_71588_a[side];
            // Extending starts at the block in front of the piston. Retracting starts two blocks
            // out, past the head, and moves toward the piston.
            start = extending ? piston.offset(side, 1) : piston.offset(side, 2);
        }

        /**
         * Returns true when the structure can move. A start block that can't be pushed but can be
         * broken (func_149656_h() of 1) becomes the only toDestroy entry. Otherwise the start's
         * line is added, then each slime block in toMove, including ones appended during the loop,
         * branches sideways. A read in an unloaded chunk or a door left without its other half
         * fails the whole structure.
         */
        boolean resolve() {
            toMove.clear();
            toDestroy.clear();
            unloaded = false;
            if (outOfRange(start)) {
                return false;
            }
            Block block = block(start);
            if (block == null) {
                return false;
            }

            if (!push(block, start, false)) {
                if (block.func_149656_h() == 1 && push(block, start, true)) {
                    toDestroy.add(start);
                    return true;
                }
                return false;
            }
            if (!addBlockLine(start)) {
                return false;
            }

            // Uses an index loop rather than an iterator because addBranchingBlocks appends to
            // toMove while it runs.
            for (int i = 0; i < toMove.size(); i++) {
                Pos p = toMove.get(i);
                Block b = block(p);
                if (b == null) {
                    return false;
                }
                if (BlockSlimeBlock.isSlime(b) && !addBranchingBlocks(p)) {
                    return false;
                }
            }
            return !unloaded && doorsWhole();
        }

        /**
         * Adds origin, the blocks held behind it by slime, and the blocks ahead of it along
         * moveSide. True means nothing went wrong, including when origin is air, unpushable, the
         * piston or already listed; false means the structure cannot move.
         */
        private boolean addBlockLine(Pos origin) {
            if (outOfRange(origin)) {
                return true;
            }
            Block block = block(origin);
            if (block == null) {
                return false;
            }
            if (block.isAir(world, origin.x, origin.y, origin.z)) {
                return true;
            }
            if (!push(block, origin, false)) {
                return true;
            }
            if (origin.equals(piston)) {
                return true;
            }
            if (toMove.contains(origin)) {
                return true;
            }

            // Counts origin plus the blocks stuck behind it: while the current block is slime, the
            // next block back joins. Example: going back, slime, slime, stone gives behind = 3,
            // and the walk stops after the stone because it is not slime.
            int behind = 1;
            if (behind + toMove.size() > LIMIT) {
                return false;
            }
            int back = Facing.field_71588_a[moveSide];
            while (BlockSlimeBlock.isSlime(block)) {
                Pos p = origin.offset(back, behind);
                if (outOfRange(p)) {
                    break;
                }
                block = block(p);
                if (block == null) {
                    return false;
                }
                if (block.isAir(world, p.x, p.y, p.z) || !push(block, p, false) || p.equals(piston)) {
                    break;
                }
                behind++;
                if (behind + toMove.size() > LIMIT) {
                    return false;
                }
            }
            int added = 0;
            // Adds from the farthest back up to origin, so each line is listed back to front.
            for (int offset = behind - 1; offset >= 0; offset--) {
                toMove.add(origin.offset(back, offset));
                added++;
            }

            int ahead = 1;
            while (true) {
                Pos p = origin.offset(moveSide, ahead);
                int existing = toMove.indexOf(p);
                // The line ran into an entry already listed. The new entries move in front of it,
                // and the slime blocks among the first existing + added entries branch again.
                if (existing > -1) {
                    reorder(added, existing);
                    for (int n = 0; n <= existing + added; n++) {
                        Pos q = toMove.get(n);
                        Block b = block(q);
                        if (b == null) {
                            return false;
                        }
                        if (BlockSlimeBlock.isSlime(b) && !addBranchingBlocks(q)) {
                            return false;
                        }
                    }
                    return true;
                }
                if (outOfRange(p)) {
                    return false;
                }
                block = block(p);
                if (block == null) {
                    return false;
                }
                if (block.isAir(world, p.x, p.y, p.z)) {
                    return true;
                }
                // Something that can't be pushed even when breaking is allowed, or the piston
                // itself, blocks the whole push.
                if (!push(block, p, true) || p.equals(piston)) {
                    return false;
                }
                // A breakable block ends the line; it is broken rather than moved.
                if (block.func_149656_h() == 1) {
                    toDestroy.add(p);
                    return true;
                }
                if (toMove.size() >= LIMIT) {
                    return false;
                }
                toMove.add(p);
                added++;
                ahead++;
            }
        }

        /**
         * Moves the last `added` entries to sit just before index. Example: [A,B,C,D,E] with added
         * 2 and index 1 becomes [A,D,E,B,C].
         */
        private void reorder(int added, int index) {
            List<Pos> head = new ArrayList<>(toMove.subList(0, index));
            List<Pos> tail = new ArrayList<>(toMove.subList(toMove.size() - added, toMove.size()));
            List<Pos> middle = new ArrayList<>(toMove.subList(index, toMove.size() - added));
            toMove.clear();
            toMove.addAll(head);
            toMove.addAll(tail);
            toMove.addAll(middle);
        }

        /**
         * face >> 1 pairs the six faces (0-1, 2-3, 4-5). The pair holding moveSide is skipped, so
         * only the four sideways neighbours are tried. Example: moveSide 5 skips faces 4 and 5.
         */
        private boolean addBranchingBlocks(Pos p) {
            for (int face = 0; face < 6; face++) {
                if (face >> 1 != moveSide >> 1 && !addBlockLine(p.offset(face, 1))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Bit 8 of a door's metadata sets where its other half is: clear means y+1, set means y-1.
         * Fails when that spot holds the same door block but is not being moved.
         */
        private boolean doorsWhole() {
            for (Pos p : toMove) {
                Block block = block(p);
                if (!((Object) block instanceof BlockDoor)) {
                    continue;
                }
                int other = (world.func_72805_g(p.x, p.y, p.z) & 8) == 0 ? p.y + 1 : p.y - 1;
                Pos partner = new Pos(p.x, other, p.z);
                if (block(partner) == block && !toMove.contains(partner)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns null and flags the structure as unloaded instead of reading a block in an
         * unloaded chunk.
         */
        private Block block(Pos p) {
            if (!loaded(world, p.x, p.z)) {
                unloaded = true;
                return null;
            }
            return world.func_147439_a(p.x, p.y, p.z);
        }

        private boolean push(Block block, Pos p, boolean destroy) {
            return canPush(world, block, p.x, p.y, p.z, destroy);
        }

        /**
         * Out of range at or below y=0, at or above the world height, or outside ±30,000,000 on x
         * or z.
         */
        private boolean outOfRange(Pos p) {
            return p.y <= 0 || p.y >= world.func_72800_K() || p.x < -30000000 || p.z < -30000000 || p.x >= 30000000
                    || p.z >= 30000000;
        }
    }
}
