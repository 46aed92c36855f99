package com.talvatra.mc17101.world;

import com.talvatra.mc17101.world.beta.BetaBiome;
import com.talvatra.mc17101.world.beta.BetaWorldGen;

import cpw.mods.fml.common.IWorldGenerator;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.IChunkProvider;

/**
 * Worldgen for "The Antikens Hus": a small hollow hut that spawns at most
 * once per grid region ({@link #REGION_CHUNKS} chunks per side, or
 * {@link #BETA_REGION_CHUNKS} inside Beta regions).
 *
 * <p>The hut is a hollow 7x7x6 box of {@link Blocks#field_150341_Y} with a
 * one-wide, two-tall entrance carved through one wall, two torches on
 * opposite inner walls, a double chest and a single chest on the walls
 * flanking the entrance, and a sign one block below the floor.</p>
 *
 * <p>Each region deterministically resolves to a single candidate chunk by
 * seeding a {@link Random} from the world seed plus the region coordinates.
 * During chunk population we only check whether the chunk is its region's
 * pre-chosen candidate. If that candidate fails the biome, liquid or
 * flatness checks, the region spawns nothing rather than retrying
 * elsewhere.</p>
 */
public final class AntikensHusGenerator implements IWorldGenerator {

    private static final int REGION_CHUNKS = 350;   // one candidate chunk per 350x350-chunk region
    private static final int BETA_REGION_CHUNKS = 175; // about 4x denser inside Beta regions
    private static final long SPAWN_SALT = 4714833856023777107L;
    private static final long BETA_SALT = 4784358140327326497L;

    // Multipliers for mixing the region coordinates into the region seed.
    private static final long PRIME_X = 341873128712L;
    private static final long PRIME_Z = 132897987541L;

    // Outer footprint is 7x7, spanning local -3..+3 around the center in X
    // and Z; the interior is 5x5.
    private static final int HALF = 3;
    // Shell is 6 blocks tall: floor at relative Y 0, ceiling at relative
    // Y 5, leaving a four-block-tall interior.
    private static final int TOTAL_HEIGHT = 6;
    // Interior half-width; torches and chests sit against the inner walls.
    private static final int INNER_HALF = HALF - 1;

    // Flag 2 = send block update to clients, but don't re-trigger neighbor
    // updates.
    private static final int BLOCK_FLAG = 2;

    private static final int SIGN_FACING_META = 8;

    // Maximum spread between the highest and the lowest sampled surface
    // columns of the footprint.
    private static final int MAX_TERRAIN_DELTA = 5;

    @Override
    public void generate(Random random, int chunkX, int chunkZ, World world,
            IChunkProvider chunkGenerator, IChunkProvider chunkProvider) {
        // Only worlds whose provider field_76574_g is 0 get huts. The check runs before any seed,
        // biome or terrain work.
        if (world.field_73011_w.field_76574_g != 0) {
            return;
        }

        // Only the region's pre-chosen candidate chunk can spawn a hut.
        int blockX = chunkX * 16;
        int blockZ = chunkZ * 16;
        // The grid is chosen from the chunk's centre block. A Beta-grid candidate that lands in a
        // chunk whose centre is outside the Beta region is tested against the normal grid there
        // instead, so it does not spawn as the Beta candidate.
        boolean inBeta = BetaWorldGen.insideRegion(world, blockX + 8, blockZ + 8);
        // isCandidate repeats this exact test. Keep the two in step, or isCandidate will disagree
        // with where huts actually spawn.
        if (inBeta
                ? !isRegionCenter(world.func_72905_C(), chunkX, chunkZ, BETA_REGION_CHUNKS, BETA_SALT)
                : !isRegionCenter(world.func_72905_C(), chunkX, chunkZ, REGION_CHUNKS, SPAWN_SALT)) {
            return;
        }

        // The resolved candidate only counts if it sits on an actually
        // allowed biome — otherwise this region just spawns nothing.
        BiomeGenBase biome = world.func_72807_a(blockX + 8, blockZ + 8);
        if (!isAllowedBiome(biome)) {
            return;
        }

        // nextInt(10) gives 0..9, so cx is blockX+3..blockX+12 and the 7-wide footprint cx-3..cx+3
        // always stays inside this chunk's 16 columns. For example, 9 gives cx = blockX+12 and a
        // footprint of blockX+9..blockX+15.
        int cx = blockX + HALF + random.nextInt(16 - 2 * HALF);
        int cz = blockZ + HALF + random.nextInt(16 - 2 * HALF);

        // Footprint flatness: sample the surface under the four corners plus
        // the center column; bail (do not retry elsewhere) if any column is
        // submerged or on water/ice, or the spread is too wide.
        int[] terrain = summarizeFootprintTerrain(world, cx, cz);
        if (terrain == null) {
            return;
        }
        int minTopY = terrain[0];
        int maxTopY = terrain[1];
        // For example, columns at 64 and 70 give a spread of 6 and are rejected, while 64 and 69
        // pass.
        if (maxTopY - minTopY > MAX_TERRAIN_DELTA) {
            return;
        }

        // The sign goes at cy - 1 = minTopY - 2, so minTopY 3 puts it at y 1. The ceiling is cy +
        // 5 = minTopY + 4, so with maxTopY at most 239 it reaches at most 243.
        if (minTopY <= 2 || maxTopY >= 240) {
            return;
        }

        // Floor sits one block below the lowest sampled surface column.
        int cy = minTopY - 1;

        // The shell rewrites every cell of the 7x7x6 box, so the entrance, torches and chests must
        // come after it or they would be filled in or cleared again.
        buildShell(world, cx, cy, cz);
        // This is drawn after the two position draws. Reordering any of these nextInt calls
        // changes which hut a given population Random produces.
        int entranceDir = random.nextInt(4);
        carveEntrance(world, cx, cy, cz, entranceDir);
        placeTorches(world, cx, cy, cz, entranceDir);
        placeChests(world, cx, cy, cz, entranceDir);
        // The sign is below the box, so it is the one fixture the shell step never touches.
        placeSign(world, cx, cy, cz);
    }

    /**
     * Builds this exact hut layout at an arbitrary (cx, cy, cz) floor-center
     * anchor without going through {@code generate()}'s region, biome and
     * terrain checks. {@code cy} is the room's floor level (same meaning
     * {@code buildShell} uses inside {@code generate()}). {@code entranceDir}
     * uses the same 0..3 (north/east/south/west) encoding {@code generate()}
     * picks internally via {@code random.nextInt(4)}.
     */
    public static void buildForTest(World world, int cx, int cy, int cz, int entranceDir) {
        // An entranceDir outside 0..3 acts as west (3) in all three helpers, because each falls
        // through to its default or else branch.
        buildShell(world, cx, cy, cz);
        carveEntrance(world, cx, cy, cz, entranceDir);
        placeTorches(world, cx, cy, cz, entranceDir);
        placeChests(world, cx, cy, cz, entranceDir);
        placeSign(world, cx, cy, cz);
    }

    // ---------------------------------------------------------------------
    // region + candidate selection
    // ---------------------------------------------------------------------

    /**
     * True only if (chunkX, chunkZ) is the one pre-chosen candidate chunk
     * for its grid region. Deterministic per (world seed, region) and fully
     * decided up-front — no iteration, no per-chunk dice roll. Every other
     * chunk in the region returns false.
     */
    private static boolean isRegionCenter(long worldSeed, int chunkX, int chunkZ, int regionChunks, long salt) {
        // floorDiv keeps negative chunks in the right region. Chunk -1 lands in region -1 (chunks
        // -350..-1), where plain division would put it in region 0.
        int regionX = Math.floorDiv(chunkX, regionChunks);
        int regionZ = Math.floorDiv(chunkZ, regionChunks);
        // The int region index is widened to long before multiplying by the long prime, so the
        // product does not wrap at int range.
        long h = worldSeed ^ (regionX * PRIME_X) ^ (regionZ * PRIME_Z) ^ salt;
        Random det = new Random(h);
        // Offsets are 0..regionChunks-1, so the candidate always lies inside its region. X is
        // drawn before Z from the same Random, and swapping them moves every candidate.
        int offsetX = det.nextInt(regionChunks);
        int offsetZ = det.nextInt(regionChunks);
        return chunkX == regionX * regionChunks + offsetX
                && chunkZ == regionZ * regionChunks + offsetZ;
    }

    /** True if the chunk is its region's hut candidate; Beta regions use the denser grid. */
    public static boolean isCandidate(World world, int chunkX, int chunkZ) {
        boolean inBeta = BetaWorldGen.insideRegion(world, chunkX * 16 + 8, chunkZ * 16 + 8);
        return inBeta
                ? isRegionCenter(world.func_72905_C(), chunkX, chunkZ, BETA_REGION_CHUNKS, BETA_SALT)
                : isRegionCenter(world.func_72905_C(), chunkX, chunkZ, REGION_CHUNKS, SPAWN_SALT);
    }

    /**
     * True for any Beta biome, the vanilla {@code field_76772_c} and
     * {@code field_76767_f} biomes (matched by identity), or a biome named
     * "Sunflower Plains" (matched by name).
     */
    private static boolean isAllowedBiome(BiomeGenBase biome) {
        // A null biome is never allowed.
        if (biome == null) {
            return false;
        }
        if (biome instanceof BetaBiome) {
            return true;
        }
        if (biome == BiomeGenBase.field_76772_c) {
            return true;
        }
        if (biome == BiomeGenBase.field_76767_f) {
            return true;
        }
        // A null name becomes empty and never matches. The match is exact and case-sensitive.
        String name = biome.field_76791_y == null ? "" : biome.field_76791_y;
        return name.equals("Sunflower Plains");
    }

    // ---------------------------------------------------------------------
    // shell geometry
    // ---------------------------------------------------------------------

    private static void buildShell(World world, int cx, int cy, int cz) {
        // This is 7*7*6 = 294 writes. The 5*5*4 = 100 interior cells are forced to air, clearing
        // any terrain inside.
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                for (int dy = 0; dy < TOTAL_HEIGHT; dy++) {
                    int x = cx + dx;
                    int y = cy + dy;
                    int z = cz + dz;
                    // Hollow: only the outer shell (floor row, ceiling
                    // row, and the outermost X/Z ring of every interior
                    // row) is solid; everything strictly inside the shell
                    // stays air so the player can walk around.
                    boolean isShell = dy == 0 || dy == TOTAL_HEIGHT - 1
                            || dx == -HALF || dx == HALF
                            || dz == -HALF || dz == HALF;
                    if (isShell) {
                        world.func_147465_d(x, y, z, Blocks.field_150341_Y, 0, BLOCK_FLAG);
                    } else {
                        world.func_147465_d(x, y, z, Blocks.field_150350_a, 0, BLOCK_FLAG);
                    }
                }
            }
        }
    }

    private static void carveEntrance(World world, int cx, int cy, int cz, int dir) {
        int x;
        int z;
        switch (dir) {
            case 0: x = cx; z = cz - HALF; break;   // -Z (north)
            case 1: x = cx + HALF; z = cz; break;   // +X (east)
            case 2: x = cx; z = cz + HALF; break;   // +Z (south)
            default: x = cx - HALF; z = cz; break;  // -X (west)
        }
        // The entrance opens the wall centre at the first two interior rows. Any dir other than
        // 0..2 is treated as west.
        world.func_147465_d(x, cy + 1, z, Blocks.field_150350_a, 0, BLOCK_FLAG);
        world.func_147465_d(x, cy + 2, z, Blocks.field_150350_a, 0, BLOCK_FLAG);
    }

    // ---------------------------------------------------------------------
    // fixtures
    // ---------------------------------------------------------------------

    private static void placeTorches(World world, int cx, int cy, int cz, int entranceDir) {
        // Each torch lands directly above a chest, which sits at cy+1 in the same x, z. Lowering
        // this row to cy+1 would put a torch in a chest's cell.
        int y = cy + 2; // second row above the floor
        if (entranceDir == 0 || entranceDir == 2) {
            // Entrance on north/south wall: torches on the east and west inner walls.
            world.func_147465_d(cx + INNER_HALF, y, cz, Blocks.field_150478_aa, 2, BLOCK_FLAG);
            world.func_147465_d(cx - INNER_HALF, y, cz, Blocks.field_150478_aa, 1, BLOCK_FLAG);
        } else {
            // Entrance on east/west wall: torches on the north and south inner walls.
            world.func_147465_d(cx, y, cz - INNER_HALF, Blocks.field_150478_aa, 3, BLOCK_FLAG);
            world.func_147465_d(cx, y, cz + INNER_HALF, Blocks.field_150478_aa, 4, BLOCK_FLAG);
        }
    }

    private static void placeSign(World world, int cx, int cy, int cz) {
        int y = cy - 1; // one block below the floor
        world.func_147465_d(cx, y, cz, Blocks.field_150472_an, SIGN_FACING_META, BLOCK_FLAG);
        TileEntity te = world.func_147438_o(cx, y, cz);
        if (te instanceof TileEntitySign) {
            TileEntitySign sign = (TileEntitySign) te;
            sign.field_145915_a[0] = "The Antiques";
            sign.field_145915_a[1] = "House";
            sign.field_145915_a[2] = "";
            sign.field_145915_a[3] = "";
        }
    }

    private static void placeChests(World world, int cx, int cy, int cz, int entranceDir) {
        int y = cy + 1; // chest occupies the bottom interior row (floor is cy)
        // Entrance wall stays clear; chests line the two walls flanking it
        // (one wall takes a double chest, the opposite flank takes a single
        // chest).
        int dxA, dzA, dxB, dzB, dblMeta;
        // The two halves sit next to each other along one wall (cz-1 and cz, or cx-1 and cx). The
        // single chest is 4 blocks away across the room, so it never joins the pair.
        int sx, sz, sMeta;
        switch (entranceDir) {
            case 0: {
                // Entrance on -Z (north). Double chest on +X flank facing -X,
                // single chest on -X flank facing +X.
                dxA = cx + INNER_HALF; dzA = cz - 1;
                dxB = cx + INNER_HALF; dzB = cz;
                dblMeta = 4; // both halves face -X (west)
                sx = cx - INNER_HALF; sz = cz;
                sMeta = 5;   // chest faces +X (east)
                break;
            }
            case 1: {
                // Entrance on +X (east). Double chest on +Z flank facing -Z,
                // single chest on -Z flank facing +Z.
                dxA = cx - 1; dzA = cz + INNER_HALF;
                dxB = cx;     dzB = cz + INNER_HALF;
                dblMeta = 2; // both halves face -Z (north)
                sx = cx; sz = cz - INNER_HALF;
                sMeta = 3;   // chest faces +Z (south)
                break;
            }
            case 2: {
                // Entrance on +Z (south). Double chest on -X flank facing +X,
                // single chest on +X flank facing -X.
                dxA = cx - INNER_HALF; dzA = cz - 1;
                dxB = cx - INNER_HALF; dzB = cz;
                dblMeta = 5; // both halves face +X (east)
                sx = cx + INNER_HALF; sz = cz;
                sMeta = 4;   // chest faces -X (west)
                break;
            }
            default: {
                // Entrance on -X (west). Double chest on -Z flank facing +Z,
                // single chest on +Z flank facing -Z.
                dxA = cx - 1; dzA = cz - INNER_HALF;
                dxB = cx;     dzB = cz - INNER_HALF;
                dblMeta = 3; // both halves face +Z (south)
                sx = cx; sz = cz + INNER_HALF;
                sMeta = 2;   // chest faces -Z (north)
                break;
            }
        }
        // Both halves take the same meta, so the pair faces one way, into the room.
        world.func_147465_d(dxA, y, dzA, Blocks.field_150486_ae, dblMeta, BLOCK_FLAG);
        world.func_147465_d(dxB, y, dzB, Blocks.field_150486_ae, dblMeta, BLOCK_FLAG);
        world.func_147465_d(sx, y, sz, Blocks.field_150486_ae, sMeta, BLOCK_FLAG);

        // Resolve each chest's pairing partner now that both halves of the
        // double chest exist.
        TileEntity teA = world.func_147438_o(dxA, y, dzA);
        TileEntity teB = world.func_147438_o(dxB, y, dzB);
        // Only the double chest's halves are resolved here, because the single chest has no chest
        // beside it.
        if (teA instanceof TileEntityChest) {
            ((TileEntityChest) teA).func_145979_i();
        }
        if (teB instanceof TileEntityChest) {
            ((TileEntityChest) teB).func_145979_i();
        }
    }

    /**
     * Samples the surface under the four building corners and the center
     * column. If any column is too low, submerged, or sits on water or ice,
     * returns {@code null} so the whole region spawns nothing instead of
     * retrying elsewhere.
     *
     * @return {@code [minTopY, maxTopY]} over the sampled columns, or {@code null}
     */
    private static int[] summarizeFootprintTerrain(World world, int cx, int cz) {
        // Only the four outer corners and the centre are sampled. The wall lines between corners
        // are not checked.
        int[][] offsets = {
                {-HALF, -HALF},
                {HALF, -HALF},
                {-HALF, HALF},
                {HALF, HALF},
                {0, 0}
        };
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int[] o : offsets) {
            int x = cx + o[0];
            int z = cz + o[1];
            int y = world.func_72825_h(x, z);
            // With y of at least 2, the y - 1 read below stays at y 1 or higher.
            if (y <= 1) {
                return null;
            }
            // Reject columns whose surface is covered by liquid.
            if (world.func_147439_a(x, y, z).func_149688_o().func_76224_d()) {
                return null;
            }
            Block surface = world.func_147439_a(x, y - 1, z);
            if (surface == Blocks.field_150355_j || surface == Blocks.field_150358_i
                    || surface == Blocks.field_150432_aD) {
                return null;
            }
            // Both bounds start at the int extremes, so the first of the five columns sets both of
            // them.
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
        }
        return new int[] {minY, maxY};
    }
}
