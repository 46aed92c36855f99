package com.talvatra.mc17101.world;

import cpw.mods.fml.common.IWorldGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.IChunkProvider;

/**
 * Lays rare trails of paired footprints across the overworld surface, running
 * along one of the four cardinal directions, with a chest buried beneath one
 * of the placed footprints.
 *
 * <p>Only footprints inside the chunk being populated are placed, so a trail
 * may be cut off at the chunk border.
 */
public final class GickFootstepGenerator implements IWorldGenerator {

    private static final int SPAWN_CHANCE_DENOMINATOR = 300;

    private static final int MIN_FOOTPRINTS = 6;
    /** Inclusive maximum for the randomized trail length. */
    private static final int MAX_FOOTPRINTS = 10;
    /** Blocks between consecutive footprints. */
    private static final int STRIDE = 4;

    /** The four cardinal directions, as {dx, dz} unit steps. */
    private static final int[][] CARDINALS = {
        { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 }
    };

    @Override
    public void generate(Random random, int chunkX, int chunkZ, World world,
                         IChunkProvider chunkGenerator, IChunkProvider chunkProvider) {
        // Returns before any draw from random, so other dimensions consume no random numbers.
        if (world.field_73011_w.field_76574_g != 0) return;

        int x0 = chunkX * 16;
        int z0 = chunkZ * 16;

        BiomeGenBase biome = world.func_72807_a(x0 + 8, z0 + 8);
        // The biome is checked before the 1-in-300 roll, so excluded biomes never consume that
        // draw.
        if (!isAllowedBiome(biome)) return;

        if (random.nextInt(SPAWN_CHANCE_DENOMINATOR) != 0) return;

        int startX = x0 + random.nextInt(16);
        int startZ = z0 + random.nextInt(16);

        int top = world.func_72825_h(startX, startZ);
        // When top is 0 or less, the liquid check is skipped and a trail is still attempted.
        if (top > 0 && world.func_147439_a(startX, top, startZ).func_149688_o().func_76224_d()) return;

        int[] dir = CARDINALS[random.nextInt(CARDINALS.length)];
        int dx = dir[0], dz = dir[1];
        // This rotates the step by 90 degrees. Heading (0, -1) gives a sideways step of (1, 0).
        int px = -dz, pz = dx;   // perpendicular to the direction of travel

        // nextInt(5) gives 0..4, so trails have 6 to 10 footprints.
        int count = MIN_FOOTPRINTS + random.nextInt(MAX_FOOTPRINTS - MIN_FOOTPRINTS + 1);
        List<int[]> placedColumns = new ArrayList<int[]>(count * 2);

        // Alternate left/right of the direction of travel; each footprint is two blocks long.
        for (int i = 0; i < count; i++) {
            // The sign alternates per footprint, putting footprints one block to either side of
            // the line of travel.
            int side = (i % 2 == 0) ? 1 : -1;
            // For heading (1, 0) and i = 3, this gives (startX + 12, startZ - 1). A 10-print trail
            // spans 37 blocks along its axis, more than two chunks, so most trails are cut short.
            int bx = startX + dx * STRIDE * i + px * side;
            int bz = startZ + dz * STRIDE * i + pz * side;

            // The second block of each footprint is one step further along the direction of
            // travel.
            for (int[] point : new int[][] { { bx, bz }, { bx + dx, bz + dz } }) {
                // Columns outside the chunk being populated are skipped rather than placed in
                // neighbouring chunks.
                if (!inChunk(point[0], point[1], x0, z0)) continue;
                int surfaceY = GickFootstepChest.placeFootprintColumnAndGetSurface(
                    world, point[0], point[1]);
                if (surfaceY >= 0) placedColumns.add(new int[] {
                    point[0], surfaceY, point[1]
                });
            }
        }

        if (!placedColumns.isEmpty()) {
            // The chest sits under a randomly chosen placed column. If no column was placed, there
            // is no chest.
            int[] chestColumn = placedColumns.get(random.nextInt(placedColumns.size()));
            GickFootstepChest.placeBuriedChest(
                world, chestColumn[0], chestColumn[1], chestColumn[2], random);
        }
    }

    private static boolean inChunk(int x, int z, int x0, int z0) {
        return x >= x0 && x < x0 + 16 && z >= z0 && z < z0 + 16;
    }

    /** Anywhere except oceans, rivers and mesa biomes. */
    private static boolean isAllowedBiome(BiomeGenBase biome) {
        if (biome == null) return false;
        if (biome == BiomeGenBase.field_76771_b || biome == BiomeGenBase.field_150575_M) return false;
        if (biome == BiomeGenBase.field_76776_l) return false;
        if (biome == BiomeGenBase.field_76781_i || biome == BiomeGenBase.field_76777_m) return false;

        // A null name becomes empty, which never contains "mesa". Locale.ROOT keeps the
        // lowercasing the same whatever the default locale.
        String name = biome.field_76791_y == null ? "" : biome.field_76791_y.toLowerCase(Locale.ROOT);
        return !name.contains("mesa");
    }
}
