/*
 * Per-world saved state for fog weather: a flag for whether fog is active and a fog time counter,
 * written under the keys Fogging and FogTime. Loading clamps a negative stored time to 0.
 */
package com.talvatra.mc17101.handler.gameplay;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldSavedData;

public final class FogWeatherData extends WorldSavedData {

    static final String DATA_NAME = "btb_fog_weather";

    boolean fogging;
    int fogTime;

    public FogWeatherData(String name) { super(name); }

    @Override
    public void func_76184_a(NBTTagCompound tag) {
        fogging = tag.func_74767_n("Fogging");
        fogTime = Math.max(0, tag.func_74762_e("FogTime"));
    }

    @Override
    public void func_76187_b(NBTTagCompound tag) {
        tag.func_74757_a("Fogging", fogging);
        tag.func_74768_a("FogTime", fogTime);
    }

}
