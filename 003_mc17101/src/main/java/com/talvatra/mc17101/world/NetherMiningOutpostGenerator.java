/*
 * Builds camps in a world whose provider reports field_76574_g of -1. generate asks isRegionCenter
 * whether the chunk is one of the seed-chosen chunks of its 12x12 region. resolveCampFloor then
 * checks that the ground around the chunk centre is flat and open, and buildFlagpole puts the
 * central pole there. Up to three extra structures, drawn from a shuffled pool of the four Element
 * kinds, go to shuffled slots five blocks from the centre, each only if its own floor lies near
 * the camp floor. Every block write passes through helpers that drop positions outside the chunk
 * being generated, and buildCampForTest reuses the same builders with fixed choices.
 */
package com.talvatra.mc17101.world;

import com.talvatra.mc17101.block.ModBlocks;

import cpw.mods.fml.common.IWorldGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityFurnace;
import net.minecraft.world.World;
import net.minecraft.world.chunk.IChunkProvider;

/**
 * Places Nether mining camps: a flagpole plus a few rigs and tents around it.
 *
 * <p>Each 12x12 chunk region has up to two candidate chunks, chosen deterministically from the
 * world seed.</p>
 */
public final class NetherMiningOutpostGenerator implements IWorldGenerator {

    /**
     * Regions are 12x12 chunks, and isRegionCenter picks its candidate chunks only inside a
     * region.
     */
    private static final int REGION_CHUNKS = 12;
    /**
     * Mixed with the seed and the two scaled region indices into the hash that seeds each region's
     * own Random.
     */
    private static final long SPAWN_SALT = 0x44616e6953684f50L;
    /**
     * The int region index is promoted to long before it is multiplied, so the product does not
     * wrap at int range.
     */
    private static final long PRIME_X = 341873128712L;
    private static final long PRIME_Z = 132897987541L;
    /**
     * Flag value passed to every block write the placement helpers make.
     */
    private static final int BLOCK_FLAG = 2;

    /**
     * resolveLocalFloor scans from 105 down to 32 and reports failure as 31, one below this range,
     * so callers reject it with a plain range check.
     */
    private static final int MIN_FLOOR_Y = 32;
    private static final int MAX_FLOOR_Y = 105;
    /**
     * resolveCampFloor samples the centre and four corners 3 blocks out, and rejects the site if
     * those floors differ by more than 4.
     */
    private static final int TERRAIN_SAMPLE_RADIUS = 3;
    private static final int MAX_TERRAIN_DELTA = 4;
    /**
     * Number of cells above a surface that must all be field_150350_a before resolveLocalFloor
     * accepts that surface.
     */
    private static final int MIN_CLEARANCE = 12;

    private static final int MIN_EXTRA_ELEMENTS = 2;
    private static final int MAX_EXTRA_ELEMENTS = 4;
    /**
     * Three slots, so a camp can never get more than three extra elements, whatever the roll asks
     * for.
     */
    private static final int[][] SLOT_OFFSETS = {{0, -5}, {5, 0}, {-5, 0}};
    /**
     * An element is skipped when its own floor differs from the camp floor by more than 2.
     */
    private static final int MAX_ELEMENT_FLOOR_DELTA = 2;

    // Block metadata values.
    private static final int WOOL_WHITE = 0;
    private static final int WOOL_RED = 14;
    private static final int WOOL_ORANGE = 1;
    private static final int SLAB_COBBLE = 3;
    private static final int SLAB_SANDSTONE = 1;
    private static final int SLAB_NETHER_BRICK = 6;
    private static final int SLAB_STONE_BRICK = 5;
    /**
     * Bit ORed into a slab metadata value to put the slab in the upper half; for example, 8 | 1
     * gives 9.
     */
    private static final int SLAB_TOP_HALF = 8;
    private static final int FENCE_GATE_OPEN_NS = 4;
    private static final int FENCE_GATE_OPEN_NS_180 = 6;
    private static final int TORCH_EAST = 1;
    private static final int TORCH_WEST = 2;
    private static final int DISPENSER_FACING_DOWN = 0;
    private static final int FURNACE_FACING_SOUTH = 3;
    private static final int CARPET_GRAY = 7;
    private static final int STAIR_ASC_EAST = 0;
    private static final int STAIR_ASC_WEST = 1;
    private static final int STAIR_ASC_SOUTH = 2;
    private static final int STAIR_ASC_NORTH = 3;

    /**
     * isRegionCenter makes two (dx, dz) draws per region, and both may land on the same chunk, so
     * a region has one or two candidates.
     */
    private static final int CANDIDATES_PER_REGION = 2;

    /**
     * buildCampForTest addresses these by ordinal, so reordering them changes what its int codes
     * mean.
     */
    private enum Element { OIL_RIG, GOLD_RIG, ORANGE_TENT, WHITE_TENT }

    @Override
    public void generate(Random random, int chunkX, int chunkZ, World world,
                         IChunkProvider chunkGenerator, IChunkProvider chunkProvider) {

        // Returns unless the provider's field_76574_g is -1, so camps are built only in that
        // dimension.
        if (world.field_73011_w.field_76574_g != -1) return;
        // The seed-only check runs before any world reads.
        if (!isRegionCenter(world.func_72905_C(), chunkX, chunkZ)) return;

        // The camp centre is 8 blocks in on each axis, so offsets from -8 to +7 stay inside this
        // chunk.
        int blockX = chunkX << 4;
        int blockZ = chunkZ << 4;
        int cx = blockX + 8;
        int cz = blockZ + 8;

        // A negative result means the site is too uneven or its floor lies outside 32..105, and
        // nothing is built.
        int cy = resolveCampFloor(world, cx, cz);
        if (cy < 0) return;

        buildFlagpole(world, chunkX, chunkZ, cx, cy, cz);

        // Both lists are shuffled with the generation Random, and pool.get(i) is paired with
        // slots.get(i), so a camp gets distinct element kinds in a random layout.
        List<Element> pool = new ArrayList<Element>(Arrays.asList(Element.values()));
        Collections.shuffle(pool, random);
        // A roll of 0 asks for 2 extras, 1 or 2 ask for 3, and 3 to 9 ask for 4. For example, a
        // roll of 5 gives 4, then min(4, min(4, 3)) = 3, so a camp tries 2 extras one time in ten
        // and 3 otherwise.
        int roll = random.nextInt(10);
        int extraCount = roll == 0 ? 2 : (roll <= 2 ? 3 : 4);
        extraCount = Math.min(extraCount, Math.min(pool.size(), SLOT_OFFSETS.length));

        List<int[]> slots = new ArrayList<int[]>(Arrays.asList(SLOT_OFFSETS));
        Collections.shuffle(slots, random);

        for (int i = 0; i < extraCount; i++) {
            int[] slot = slots.get(i);
            int ex = cx + slot[0];
            int ez = cz + slot[1];
            // Each element uses the floor at its own slot rather than cy.
            int ey = resolveLocalFloor(world, ex, ez);
            // A failed floor comes back as 31, which this check rejects. A skipped slot's element
            // kind is not moved to another slot.
            if (ey < MIN_FLOOR_Y || ey > MAX_FLOOR_Y) continue;
            // For example, with a camp floor of 60, a slot floor of 63 differs by 3, so that
            // element is skipped.
            if (Math.abs(ey - cy) > MAX_ELEMENT_FLOOR_DELTA) continue;
            switch (pool.get(i)) {
                case OIL_RIG:     buildOilRig(world, chunkX, chunkZ, ex, ey, ez); break;
                case GOLD_RIG:    buildGoldRig(world, chunkX, chunkZ, ex, ey, ez); break;
                case ORANGE_TENT: buildOrangeTent(world, chunkX, chunkZ, ex, ey, ez); break;
                case WHITE_TENT:  buildWhiteTent(world, chunkX, chunkZ, ex, ey, ez); break;
            }
        }
    }

    /**
     * Deterministic test fixture for structure checks. slotElements is aligned with
     * SLOT_OFFSETS and holds Element ordinals; a negative value leaves the slot empty.
     */
    public static void buildCampForTest(World world, int chunkX, int chunkZ, int cy, int[] slotElements) {
        // The centre is the same as in generate, but there is no dimension, region or floor check,
        // every element is built at cy, and no Random is used.
        int cx = (chunkX << 4) + 8;
        int cz = (chunkZ << 4) + 8;
        buildFlagpole(world, chunkX, chunkZ, cx, cy, cz);
        // Entries past the three slots are ignored, and a shorter array leaves the remaining slots
        // empty.
        for (int i = 0; i < SLOT_OFFSETS.length && i < slotElements.length; i++) {
            if (slotElements[i] < 0) continue;
            int ex = cx + SLOT_OFFSETS[i][0];
            int ez = cz + SLOT_OFFSETS[i][1];
            // Each non-negative code must be 0..3, or the values() lookup throws
            // ArrayIndexOutOfBoundsException.
            switch (Element.values()[slotElements[i]]) {
                case OIL_RIG:     buildOilRig(world, chunkX, chunkZ, ex, cy, ez); break;
                case GOLD_RIG:    buildGoldRig(world, chunkX, chunkZ, ex, cy, ez); break;
                case ORANGE_TENT: buildOrangeTent(world, chunkX, chunkZ, ex, cy, ez); break;
                case WHITE_TENT:  buildWhiteTent(world, chunkX, chunkZ, ex, cy, ez); break;
            }
        }
    }

    // The placement helpers only write inside the chunk being generated.
    private static void place(World world, int chunkX, int chunkZ, int x, int y, int z, Block block, int meta) {
        // x >> 4 rounds toward negative infinity, so the test also matches chunk coordinates for
        // negative positions; for example, x = -1 gives chunk -1.
        if ((x >> 4) != chunkX || (z >> 4) != chunkZ) return;
        world.func_147465_d(x, y, z, block, meta, BLOCK_FLAG);
    }

    // Writes the metadata again after placing so the block keeps the given facing.
    private static void placeFacing(World world, int chunkX, int chunkZ, int x, int y, int z, Block block, int meta) {
        if ((x >> 4) != chunkX || (z >> 4) != chunkZ) return;
        world.func_147465_d(x, y, z, block, meta, BLOCK_FLAG);
        world.func_72921_c(x, y, z, meta, BLOCK_FLAG);
    }

    private static void placeSupportIfAir(World world, int chunkX, int chunkZ, int x, int y, int z, Block block) {
        if ((x >> 4) != chunkX || (z >> 4) != chunkZ) return;
        // The cell is filled only when it holds field_150350_a, so existing terrain under the
        // structure is kept.
        if (world.func_147439_a(x, y, z) == Blocks.field_150350_a) world.func_147465_d(x, y, z, block, 0, BLOCK_FLAG);
    }

    private static void fillFurnace(World world, int chunkX, int chunkZ, int x, int y, int z, ItemStack input, ItemStack fuel) {
        if ((x >> 4) != chunkX || (z >> 4) != chunkZ) return;
        // Must run after the furnace block is placed; if the cell holds no TileEntityFurnace, the
        // stacks are not inserted.
        TileEntity te = world.func_147438_o(x, y, z);
        if (!(te instanceof TileEntityFurnace)) return;
        TileEntityFurnace furnace = (TileEntityFurnace) te;
        // Slot 0 takes the input stack and slot 1 the fuel stack.
        furnace.func_70299_a(0, input);
        furnace.func_70299_a(1, fuel);
    }

    private static boolean isRegionCenter(long seed, int chunkX, int chunkZ) {
        // floorDiv keeps negative chunks in the right region: chunk -1 falls in region -1, whose
        // base is chunk -12, whereas truncating division would give region 0.
        int rgx = Math.floorDiv(chunkX, REGION_CHUNKS);
        int rgz = Math.floorDiv(chunkZ, REGION_CHUNKS);
        long h = seed ^ (rgx * PRIME_X) ^ (rgz * PRIME_Z) ^ SPAWN_SALT;
        // A fresh Random seeded from the region hash yields the same candidates whichever chunk of
        // the region asks.
        Random det = new Random(h);
        int baseX = rgx * REGION_CHUNKS;
        int baseZ = rgz * REGION_CHUNKS;
        // For example, draws (3, 7) and (10, 0) in region (0, 0) make chunks (3, 7) and (10, 0)
        // the candidates, and any other chunk there returns false.
        for (int i = 0; i < CANDIDATES_PER_REGION; i++) {
            int dx = det.nextInt(REGION_CHUNKS);
            int dz = det.nextInt(REGION_CHUNKS);
            if (chunkX == baseX + dx && chunkZ == baseZ + dz) return true;
        }
        return false;
    }

    private static int resolveCampFloor(World world, int cx, int cz) {
        // Four corners and the centre.
        int[][] offsets = {{-TERRAIN_SAMPLE_RADIUS,-TERRAIN_SAMPLE_RADIUS}, {TERRAIN_SAMPLE_RADIUS,-TERRAIN_SAMPLE_RADIUS},
                {-TERRAIN_SAMPLE_RADIUS,TERRAIN_SAMPLE_RADIUS}, {TERRAIN_SAMPLE_RADIUS,TERRAIN_SAMPLE_RADIUS}, {0,0}};
        // A failed sample yields 31, which pulls minY below 32 and rejects the site.
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int[] o : offsets) {
            int y = resolveLocalFloor(world, cx + o[0], cz + o[1]);
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }
        if (minY < MIN_FLOOR_Y || maxY > MAX_FLOOR_Y) return -1;
        if ((maxY - minY) > MAX_TERRAIN_DELTA) return -1;
        // Returns the lowest sample. For example, floors 60, 62, 63, 61 and 64 span 4 and give 60,
        // while a 65 in place of the 64 would span 5 and give -1.
        return minY;
    }

    private static int resolveLocalFloor(World world, int x, int z) {
        // The scan runs downward, so the highest acceptable surface wins. The result is the first
        // empty cell above that surface, not the surface block itself.
        for (int y = MAX_FLOOR_Y; y >= MIN_FLOOR_Y; y--) {
            Block b = world.func_147439_a(x, y, z);
            // Blocks whose material fails func_76220_a are passed over as empty space.
            if (!b.func_149688_o().func_76220_a()) continue;
            // The first qualifying block that is field_150353_l or field_150356_k ends the search
            // in failure, without looking lower.
            if (b == Blocks.field_150353_l || b == Blocks.field_150356_k) return MIN_FLOOR_Y - 1;
            // A surface with anything but field_150350_a directly above it is covered, so the scan
            // keeps going down.
            if (world.func_147439_a(x, y + 1, z) != Blocks.field_150350_a) continue;
            boolean clear = true;
            // Checks cells y+1 to y+12, reaching y = 117 for the top surface. A surface with less
            // headroom is skipped and the scan continues below it.
            for (int dy = 1; dy <= MIN_CLEARANCE; dy++) {
                if (world.func_147439_a(x, y + dy, z) != Blocks.field_150350_a) { clear = false; break; }
            }
            if (clear) return y + 1;
        }
        return MIN_FLOOR_Y - 1;
    }

    // --- Basecamp core ---------------------------------------------------

    private static void buildFlagpole(World world, int chunkX, int chunkZ, int cx, int cy, int cz) {
        // Six field_150386_bk from cy to cy+5, a red-white-red stack from cy+6 to cy+8, then
        // field_150386_bk, field_150340_R and field_150411_aY from cy+9 to cy+11.
        for (int dy = 0; dy < 6; dy++) place(world, chunkX, chunkZ, cx, cy + dy, cz, Blocks.field_150386_bk, 0);
        int flagBase = cy + 6;
        place(world, chunkX, chunkZ, cx, flagBase, cz, Blocks.field_150325_L, WOOL_RED);
        place(world, chunkX, chunkZ, cx, flagBase + 1, cz, Blocks.field_150325_L, WOOL_WHITE);
        place(world, chunkX, chunkZ, cx, flagBase + 2, cz, Blocks.field_150325_L, WOOL_RED);
        place(world, chunkX, chunkZ, cx, cy + 9, cz, Blocks.field_150386_bk, 0);
        place(world, chunkX, chunkZ, cx, cy + 10, cz, Blocks.field_150340_R, 0);
        place(world, chunkX, chunkZ, cx, cy + 11, cz, Blocks.field_150411_aY, 0);
        // The four flag columns reach +2 in x and +4 in z, and the outer pair starts one block
        // higher than the inner pair.
        flagColumn(world, chunkX, chunkZ, cx + 1, flagBase, cz + 1, true);
        flagColumn(world, chunkX, chunkZ, cx + 1, flagBase, cz + 2, false);
        flagColumn(world, chunkX, chunkZ, cx + 2, flagBase + 1, cz + 3, false);
        flagColumn(world, chunkX, chunkZ, cx + 2, flagBase + 1, cz + 4, false);
    }

    /**
     * Writes three wool cells from yBase up: all white when allWhite is set, otherwise red, white,
     * red.
     */
    private static void flagColumn(World world, int chunkX, int chunkZ, int x, int yBase, int z, boolean allWhite) {
        place(world, chunkX, chunkZ, x, yBase, z, Blocks.field_150325_L, allWhite ? WOOL_WHITE : WOOL_RED);
        place(world, chunkX, chunkZ, x, yBase + 1, z, Blocks.field_150325_L, WOOL_WHITE);
        place(world, chunkX, chunkZ, x, yBase + 2, z, Blocks.field_150325_L, allWhite ? WOOL_WHITE : WOOL_RED);
    }

    // --- Element structures ---------------------------------------------

    private static void buildOilRig(World world, int chunkX, int chunkZ, int x, int y, int z) {
        // Moves the rig 2 blocks toward negative z. For example, the (0, -5) slot at blockZ+3 puts
        // the base at blockZ+1 and its z-1 parts on the chunk's edge row.
        z -= 2;

        place(world, chunkX, chunkZ, x, y, z, Blocks.field_150339_S, 0);
        placeSupportIfAir(world, chunkX, chunkZ, x, y - 1, z, Blocks.field_150424_aL);

        placeFacing(world, chunkX, chunkZ, x, y + 1, z, Blocks.field_150409_cd, 0);
        placeFacing(world, chunkX, chunkZ, x, y + 2, z, Blocks.field_150409_cd, 0);
        place(world, chunkX, chunkZ, x, y + 3, z, Blocks.field_150340_R, 0);
        placeFacing(world, chunkX, chunkZ, x, y + 3, z - 1, Blocks.field_150409_cd, 0);
        placeFacing(world, chunkX, chunkZ, x, y + 3, z + 1, Blocks.field_150409_cd, 0);

        // Two field_150411_aY uprights, four tall, flank the base column at x-1 and x+1.
        for (int dy = 0; dy <= 3; dy++) {
            place(world, chunkX, chunkZ, x - 1, y + dy, z, Blocks.field_150411_aY, 0);
            place(world, chunkX, chunkZ, x + 1, y + dy, z, Blocks.field_150411_aY, 0);
        }

        place(world, chunkX, chunkZ, x, y, z - 1, Blocks.field_150463_bK, 0);
        place(world, chunkX, chunkZ, x, y, z + 1, Blocks.field_150463_bK, 0);
        place(world, chunkX, chunkZ, x, y - 1, z + 1, Blocks.field_150463_bK, 0);
        place(world, chunkX, chunkZ, x, y + 1, z + 1, Blocks.field_150411_aY, 0);
        place(world, chunkX, chunkZ, x, y + 2, z + 1, Blocks.field_150463_bK, 0);
        place(world, chunkX, chunkZ, x, y + 1, z - 1, Blocks.field_150411_aY, 0);
        place(world, chunkX, chunkZ, x, y + 4, z - 1, Blocks.field_150404_cg, CARPET_GRAY);
        place(world, chunkX, chunkZ, x, y + 4, z, Blocks.field_150404_cg, CARPET_GRAY);
        place(world, chunkX, chunkZ, x, y + 4, z + 1, Blocks.field_150404_cg, CARPET_GRAY);
        place(world, chunkX, chunkZ, x, y + 3, z + 2, Blocks.field_150463_bK, 0);

        place(world, chunkX, chunkZ, x, y + 3, z + 3, Blocks.field_150463_bK, 0);
        place(world, chunkX, chunkZ, x, y + 2, z + 3, Blocks.field_150386_bk, 0);
        place(world, chunkX, chunkZ, x, y + 1, z + 3, Blocks.field_150386_bk, 0);
        // The furnace at z+3 over the pit is filled right after it is placed, with 12
        // field_150424_aL as input and 6 Items.field_151044_h as fuel.
        placeFacing(world, chunkX, chunkZ, x, y, z + 3, Blocks.field_150460_al, FURNACE_FACING_SOUTH);
        fillFurnace(world, chunkX, chunkZ, x, y, z + 3, new ItemStack(Blocks.field_150424_aL, 12), new ItemStack(Items.field_151044_h, 6));
        // This block is the centre of the y-1 ring. The next loop skips the centre, so it survives
        // while the eight cells around it are cleared.
        place(world, chunkX, chunkZ, x, y - 1, z + 3, Blocks.field_150463_bK, 0);

        // Hollow 3x3 pit around the furnace column, floored with lava.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                place(world, chunkX, chunkZ, x + dx, y - 1, z + 3 + dz, Blocks.field_150350_a, 0);
            }
        }
        // The whole 3x3 at y-2 is cleared, including the cell under that centre block, which
        // leaves it hanging over the field_150353_l floor at y-3.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                place(world, chunkX, chunkZ, x + dx, y - 2, z + 3 + dz, Blocks.field_150350_a, 0);
            }
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                place(world, chunkX, chunkZ, x + dx, y - 3, z + 3 + dz, Blocks.field_150353_l, 0);
            }
        }
    }

    private static void buildGoldRig(World world, int chunkX, int chunkZ, int x, int y, int z) {
        // bx is the pit's low-x edge. The pit spans bx..bx+4 in x and z-3..z+1 in z, a 5x5 square
        // whose four corners are left as they are.
        int bx = x - 2;

        // Dig out the pit, leaving the corners and the shaft column untouched.
        for (int px = bx; px <= bx + 4; px++) {
            for (int pz = z - 3; pz <= z + 1; pz++) {
                boolean corner = (px == bx || px == bx + 4) && (pz == z - 3 || pz == z + 1);
                // (bx, z-2) is also skipped, because a field_150424_aL column is built there
                // later.
                if (corner || (px == bx && pz == z - 2)) continue;
                place(world, chunkX, chunkZ, px, y, pz, Blocks.field_150350_a, 0);
                place(world, chunkX, chunkZ, px, y - 1, pz, Blocks.field_150350_a, 0);
                place(world, chunkX, chunkZ, px, y - 2, pz, Blocks.field_150350_a, 0);
            }
        }

        // Pit floor: gold ore in the middle, lava around it.
        for (int px = bx; px <= bx + 4; px++) {
            for (int pz = z - 3; pz <= z + 1; pz++) {
                boolean corner = (px == bx || px == bx + 4) && (pz == z - 3 || pz == z + 1);
                if (corner || (px == bx && pz == z - 2)) continue;
                // The inner 3x3, bx+1..bx+3 by z-2..z, becomes field_150352_o. The 11 other pit
                // cells (25 less 4 corners, 1 skipped cell and 9 inner cells) get field_150353_l.
                boolean inDeposit = px >= bx + 1 && px <= bx + 3 && pz >= z - 2 && pz <= z;
                place(world, chunkX, chunkZ, px, y - 3, pz, inDeposit ? Blocks.field_150352_o : Blocks.field_150353_l, 0);
            }
        }

        // Replaces one of those floor cells at (bx, z-1), then fills that cleared column from y-2
        // to y+2. These writes must follow the pit loops or the loops would erase them.
        place(world, chunkX, chunkZ, bx, y - 3, z - 1, Blocks.field_150424_aL, 0);
        for (int dy = -2; dy <= 2; dy++) place(world, chunkX, chunkZ, bx, y + dy, z - 1, Blocks.field_150385_bj, 0);

        // The pit loops skipped this column, so it is set here to field_150424_aL from y-3 up to
        // y.
        place(world, chunkX, chunkZ, bx, y - 3, z - 2, Blocks.field_150424_aL, 0);
        place(world, chunkX, chunkZ, bx, y - 2, z - 2, Blocks.field_150424_aL, 0);
        place(world, chunkX, chunkZ, bx, y - 1, z - 2, Blocks.field_150424_aL, 0);
        place(world, chunkX, chunkZ, bx, y, z - 2, Blocks.field_150424_aL, 0);
        place(world, chunkX, chunkZ, bx, y + 1, z - 2, Blocks.field_150387_bl, STAIR_ASC_SOUTH);
        place(world, chunkX, chunkZ, bx, y + 2, z - 2, ModBlocks.NETHER_FENCE_GATE, FENCE_GATE_OPEN_NS);
        place(world, chunkX, chunkZ, bx, y + 2, z, ModBlocks.NETHER_FENCE_GATE, FENCE_GATE_OPEN_NS_180);
        place(world, chunkX, chunkZ, bx - 1, y + 2, z, Blocks.field_150333_U, SLAB_TOP_HALF | SLAB_SANDSTONE);
        place(world, chunkX, chunkZ, bx - 1, y + 3, z, Blocks.field_150322_A, 0);
        place(world, chunkX, chunkZ, bx - 1, y + 2, z - 1, Blocks.field_150333_U, SLAB_TOP_HALF | SLAB_SANDSTONE);
        place(world, chunkX, chunkZ, bx - 1, y + 3, z - 1, Blocks.field_150322_A, 0);
        place(world, chunkX, chunkZ, bx, y + 3, z, Blocks.field_150322_A, 0);
        place(world, chunkX, chunkZ, bx, y + 3, z - 1, Blocks.field_150322_A, 0);
        place(world, chunkX, chunkZ, bx, y + 4, z, Blocks.field_150333_U, SLAB_SANDSTONE);
        place(world, chunkX, chunkZ, bx, y + 4, z - 1, Blocks.field_150333_U, SLAB_SANDSTONE);
        place(world, chunkX, chunkZ, bx + 1, y + 4, z, Blocks.field_150333_U, SLAB_SANDSTONE);
        place(world, chunkX, chunkZ, bx + 1, y + 4, z - 1, Blocks.field_150333_U, SLAB_SANDSTONE);
        place(world, chunkX, chunkZ, bx + 1, y + 4, z - 2, Blocks.field_150333_U, SLAB_SANDSTONE);
        // 8 | 5 = 13 places a top-half slab of the SLAB_STONE_BRICK kind.
        place(world, chunkX, chunkZ, bx + 1, y + 2, z - 1, Blocks.field_150333_U, SLAB_TOP_HALF | SLAB_STONE_BRICK);
        place(world, chunkX, chunkZ, bx + 1, y + 3, z - 1, Blocks.field_150353_l, 0);
        place(world, chunkX, chunkZ, bx + 1, y + 3, z, Blocks.field_150411_aY, 0);
        place(world, chunkX, chunkZ, bx + 2, y + 3, z, Blocks.field_150411_aY, 0);
        place(world, chunkX, chunkZ, bx + 1, y + 3, z - 2, Blocks.field_150411_aY, 0);
        place(world, chunkX, chunkZ, bx, y + 3, z - 2, Blocks.field_150411_aY, 0);
        place(world, chunkX, chunkZ, bx + 2, y + 3, z - 1, Blocks.field_150322_A, 0);
        place(world, chunkX, chunkZ, bx + 2, y + 3, z - 2, Blocks.field_150322_A, 0);
        place(world, chunkX, chunkZ, bx + 2, y + 4, z - 1, Blocks.field_150322_A, 0);
        place(world, chunkX, chunkZ, bx + 2, y + 4, z - 2, Blocks.field_150322_A, 0);
        place(world, chunkX, chunkZ, bx + 3, y + 4, z - 1, Blocks.field_150386_bk, 0);
        place(world, chunkX, chunkZ, bx + 3, y + 4, z - 2, Blocks.field_150386_bk, 0);
        place(world, chunkX, chunkZ, bx + 2, y + 2, z - 1, Blocks.field_150386_bk, 0);
        // Filled with 6 field_150352_o as input and 8 Items.field_151044_h as fuel. The
        // field_150463_bK and field_150411_aY below it hang down into the cleared pit.
        placeFacing(world, chunkX, chunkZ, bx + 2, y + 1, z - 1, Blocks.field_150460_al, FURNACE_FACING_SOUTH);
        fillFurnace(world, chunkX, chunkZ, bx + 2, y + 1, z - 1, new ItemStack(Blocks.field_150352_o, 6), new ItemStack(Items.field_151044_h, 8));
        place(world, chunkX, chunkZ, bx + 2, y, z - 1, Blocks.field_150463_bK, 0);
        place(world, chunkX, chunkZ, bx + 2, y - 1, z - 1, Blocks.field_150411_aY, 0);

        // These four field_150352_o at y-2 sit one level above the deposit, inside the cleared
        // space.
        place(world, chunkX, chunkZ, bx + 2, y - 2, z, Blocks.field_150352_o, 0);
        place(world, chunkX, chunkZ, bx + 1, y - 2, z - 1, Blocks.field_150352_o, 0);
        place(world, chunkX, chunkZ, bx + 3, y - 2, z - 1, Blocks.field_150352_o, 0);
        place(world, chunkX, chunkZ, bx + 1, y - 2, z - 2, Blocks.field_150352_o, 0);
    }

    private static void buildOrangeTent(World world, int chunkX, int chunkZ, int x, int y, int z) {
        // (px, pz) is the tent's corner, 2 blocks back on both axes from the slot point, and every
        // arc extends from it toward positive x and z.
        int px = x - 2, pz = z - 2;

        // Each array lists (dx, dz) cells of a quarter ring. Radii 4, 4, 3, 2 and 1 from y to y+4
        // narrow the walls toward the top.
        int[][] arcR4 = {{4,0},{4,1},{3,2},{3,3},{2,3},{1,4},{0,4}};
        int[][] arcR3 = {{3,0},{3,1},{2,2},{1,3},{0,3}};
        int[][] arcR2 = {{2,0},{2,1},{1,2},{0,2}};
        int[][] arcR1 = {{1,0},{0,1}};
        woolArc(world, chunkX, chunkZ, px, y, pz, arcR4);
        woolArc(world, chunkX, chunkZ, px, y + 1, pz, arcR4);
        woolArc(world, chunkX, chunkZ, px, y + 2, pz, arcR3);
        woolArc(world, chunkX, chunkZ, px, y + 3, pz, arcR2);
        woolArc(world, chunkX, chunkZ, px, y + 4, pz, arcR1);
        // Metadata 1 equals WOOL_ORANGE, and this cell fills the inside of the radius-2 layer at
        // y+3.
        place(world, chunkX, chunkZ, px + 1, y + 3, pz + 1, Blocks.field_150325_L, 1);

        // The corner cell (0, 0) is in no arc, so a post of field_150386_bk fills it from y to y+3
        // and wool caps it at y+4.
        for (int dy = 0; dy <= 3; dy++) place(world, chunkX, chunkZ, px, y + dy, pz, Blocks.field_150386_bk, 0);
        place(world, chunkX, chunkZ, px, y + 4, pz, Blocks.field_150325_L, 1);
    }

    /**
     * Every cell becomes WOOL_ORANGE at the single height y, offset from the given corner.
     */
    private static void woolArc(World world, int chunkX, int chunkZ, int cornerX, int y, int cornerZ, int[][] arc) {
        for (int[] cell : arc) {
            place(world, chunkX, chunkZ, cornerX + cell[0], y, cornerZ + cell[1], Blocks.field_150325_L, WOOL_ORANGE);
        }
    }

    private static void buildWhiteTent(World world, int chunkX, int chunkZ, int x, int y, int z) {
        // Ridge tent, 5 wide and 6 deep.
        for (int dz = -3; dz <= 2; dz++) {
            // dz runs from -3 to 2, six rows. Rows -2 and 1 are built of field_150385_bj and the
            // other four of white wool.
            int rz = z + dz;
            boolean netherBrickRow = dz == -2 || dz == 1;
            Block mat = netherBrickRow ? Blocks.field_150385_bj : Blocks.field_150325_L;
            int meta = netherBrickRow ? 0 : WOOL_WHITE;
            // Each row is a cross-section: side walls at x±2 two high, then x±1 at y+2, and the
            // ridge at x, y+3.
            for (int dy = 0; dy <= 1; dy++) {
                place(world, chunkX, chunkZ, x - 2, y + dy, rz, mat, meta);
                place(world, chunkX, chunkZ, x + 2, y + dy, rz, mat, meta);
            }
            place(world, chunkX, chunkZ, x - 1, y + 2, rz, mat, meta);
            place(world, chunkX, chunkZ, x + 1, y + 2, rz, mat, meta);
            place(world, chunkX, chunkZ, x, y + 3, rz, mat, meta);

            if (netherBrickRow) {
                // Both sides climb toward the ridge, which is capped by a slab at y + 4.
                place(world, chunkX, chunkZ, x - 2, y + 2, rz, Blocks.field_150387_bl, STAIR_ASC_EAST);
                place(world, chunkX, chunkZ, x + 2, y + 2, rz, Blocks.field_150387_bl, STAIR_ASC_WEST);
                place(world, chunkX, chunkZ, x - 1, y + 3, rz, Blocks.field_150387_bl, STAIR_ASC_EAST);
                place(world, chunkX, chunkZ, x + 1, y + 3, rz, Blocks.field_150387_bl, STAIR_ASC_WEST);
                place(world, chunkX, chunkZ, x, y + 4, rz, Blocks.field_150333_U, SLAB_NETHER_BRICK);
            }
        }

        // Open ends: a fence post with a torch on each side.
        int[] entranceRows = {z - 3, z + 2};
        // Rows z-3 and z+2 are the outermost wool rows. The post fills x from y to y+2, up to the
        // ridge block at y+3.
        for (int rz : entranceRows) {
            for (int dy = 0; dy <= 2; dy++) place(world, chunkX, chunkZ, x, y + dy, rz, Blocks.field_150386_bk, 0);
            // Torches go at x±1 and y+1, inside the end cross-section, with metadata TORCH_EAST
            // and TORCH_WEST.
            place(world, chunkX, chunkZ, x - 1, y + 1, rz, Blocks.field_150478_aa, TORCH_EAST);
            place(world, chunkX, chunkZ, x + 1, y + 1, rz, Blocks.field_150478_aa, TORCH_WEST);
        }
    }
}
