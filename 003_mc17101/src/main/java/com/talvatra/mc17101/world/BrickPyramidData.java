package com.talvatra.mc17101.world;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;
import net.minecraft.world.WorldSavedData;

/**
 * The centres that buildPyramids placed, kept with the world so that after a restart they, and not
 * the computed ones, are its pyramids.
 */
public final class BrickPyramidData extends WorldSavedData {

    /**
     * The save key; renaming it leaves built centres unread.
     */
    static final String DATA_NAME = "btb_brick_pyramids";

    /** Packed (chunkX, chunkZ) centres, as BrickPyramidGenerator keeps them. */
    long[] centers = new long[0];

    public BrickPyramidData(String name) { super(name); }

    /** The saved centres, or null while no build has been saved. */
    static long[] load(World world) {
        BrickPyramidData data = (BrickPyramidData) world.field_72988_C.func_75742_a(BrickPyramidData.class, DATA_NAME);
        return data == null ? null : data.centers;
    }

    static void save(World world, long[] centers) {
        BrickPyramidData data = new BrickPyramidData(DATA_NAME);
        data.centers = centers;
        data.func_76185_a();
        world.field_72988_C.func_75745_a(DATA_NAME, data);
    }

    @Override
    public void func_76184_a(NBTTagCompound tag) {
        centers = new long[tag.func_74762_e("Count")];
        for (int i = 0; i < centers.length; i++) {
            centers[i] = tag.func_74763_f("Center" + i);
        }
    }

    @Override
    public void func_76187_b(NBTTagCompound tag) {
        tag.func_74768_a("Count", centers.length);
        for (int i = 0; i < centers.length; i++) {
            tag.func_74772_a("Center" + i, centers[i]);
        }
    }
}
