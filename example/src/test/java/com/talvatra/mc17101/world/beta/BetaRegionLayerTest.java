/*
 * Builds a world whose saved region data places cell (0, 0) and injects the Beta layer over a
 * vanilla pair that gives plains everywhere. It binds the regions with a WorldEvent.Load and then
 * samples one block-scale row through the region's centre. The test expects a Beta biome id at the
 * centre and plains 2000 blocks to either side. Two fresh worlds with seed 0 must give identical
 * rows.
 */
package com.talvatra.mc17101.world.beta;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.example.BlockWorld;

import java.util.Arrays;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.gen.layer.GenLayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.terraingen.WorldTypeEvent;
import net.minecraftforge.event.world.WorldEvent;

import org.junit.jupiter.api.Test;

/** The Beta region layer the mod injects into the overworld's biome layers, over a world with a placed region. */
class BetaRegionLayerTest {

    private static final int PLAINS = BiomeGenBase.field_76772_c.field_76756_M;

    /** Test data: vanilla layers giving plains everywhere. */
    private static GenLayer[] plains() {
        // One layer instance serves as both the biome-scale and the block-scale layer.
        GenLayer plains = new GenLayer(1L) {
            @Override
            public int[] func_75904_a(int areaX, int areaZ, int width, int depth) {
                int[] ids = new int[width * depth];
                Arrays.fill(ids, PLAINS);
                return ids;
            }
        };
        return new GenLayer[] {plains, plains};
    }

    /** Test data: the world's saved regions, with cell (0, 0) placed. */
    private static void saveRegionCell(BlockWorld world) {
        NBTTagCompound cell = new NBTTagCompound();
        cell.func_74757_a("Active", true);
        // Cell (0, 0) is saved as active with a fixed shape code.
        cell.func_74768_a("Shape", 2);
        NBTTagList cells = new NBTTagList();
        cells.func_74742_a(cell);
        NBTTagCompound tag = new NBTTagCompound();
        // Spacing, radius and first biome id are taken from the current config, so the saved data
        // agrees with what the layer expects.
        tag.func_74768_a("Spacing", ModConfig.betaRegionSpacing);
        tag.func_74768_a("Radius", ModConfig.betaRegionRadius);
        tag.func_74768_a("BiomeIdStart", ModConfig.betaBiomeIdStart);
        tag.func_74782_a("Cells", cells);
        // The tag is read into a BetaRegionData carrying the same name as its storage key, then
        // registered in the world's saved-data storage.
        BetaRegionData data = new BetaRegionData("btb_beta_regions");
        data.func_76184_a(tag);
        world.field_72988_C.func_75745_a("btb_beta_regions", data);
    }

    /** The block-scale biome ids along the row through the region's centre, from 2000 west to 2000 east of it. */
    private static int[] rowThroughRegion(BlockWorld world) {
        // The data must be saved before the Load below, because the Load binds the regions from
        // it.
        saveRegionCell(world);
        WorldTypeEvent.InitBiomeGens event = new WorldTypeEvent.InitBiomeGens(WorldType.field_77137_b,
                world.func_72905_C(), plains());
        MinecraftForge.TERRAIN_GEN_BUS.post(event);
        // Slot 1 is the block-scale layer sampled below.
        GenLayer blocks = event.newBiomeGens[1];
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(world));
        try {
            BetaRegions.Region region = BetaWorldGen.overworldRegions().region(0, 0);
            // A row starting 2000 west of the centre and 4001 wide puts the centre at index 2000
            // and the 2000-block marks at 0 and 4000. It is cloned before the next query, which
            // may reuse the returned array.
            int[] row = blocks.func_75904_a(region.centerX - 2000, region.centerZ, 4001, 1).clone();
            assertEquals(PLAINS, blocks.func_75904_a(0, 0, 1, 1)[0], "the cell's corner lies outside its region");
            return row;
        } finally {
            // Unloading in finally keeps the binding from leaking into the second call or other
            // tests.
            MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(world));
        }
    }

    @Test
    void theLayerLaysBetaBiomesInsideThePlacedRegionAndTheSameForTheSameSeed() {
        int[] first = rowThroughRegion(new BlockWorld(0));
        int centre = first[2000];
        // The centre must be one of the ten ids starting at betaBiomeIdStart.
        assertTrue(centre >= ModConfig.betaBiomeIdStart && centre < ModConfig.betaBiomeIdStart + 10, "centre " + centre);
        assertEquals(PLAINS, first[0]);
        assertEquals(PLAINS, first[4000]);
        assertArrayEquals(first, rowThroughRegion(new BlockWorld(0)));
    }
}
