// Stand-in for Minecraft 1.7.10: net.minecraft.world.WorldProvider (no registry serves it); only what this mod uses.
package net.minecraft.world;

import net.minecraft.world.biome.WorldChunkManager;

public abstract class WorldProvider {
    public WorldChunkManager field_76578_c = new WorldChunkManager();
    public boolean field_76576_e;
    public float[] field_76573_f = new float[16];
    public int field_76574_g;

    public static WorldProvider func_76570_a(int dimension) {
        WorldProvider provider = new WorldProvider() { };
        provider.field_76574_g = dimension;
        provider.field_76576_e = dimension == -1;
        return provider;
    }

    /**
     * Empty here; Minecraft binds the provider to the world.
     */
    public final void func_76558_a(World world) {
    }

    public String func_80007_l() {
        return field_76574_g == -1 ? "Nether" : field_76574_g == 1 ? "The End" : "Overworld";
    }

    public String getSaveFolder() {
        return field_76574_g == 0 ? null : "DIM" + field_76574_g;
    }

    public boolean func_76567_e() {
        return field_76574_g == 0;
    }

    public boolean func_76569_d() {
        return field_76574_g == 0;
    }

    /**
     * Always 0 here; Minecraft derives the sky angle from world time.
     */
    public float func_76563_a(long worldTime, float partialTicks) {
        return 0.0F;
    }

    public int func_76559_b(long worldTime) {
        return (int) (worldTime / 24000L % 8L + 8L) % 8;
    }

    public float getSunBrightnessFactor(float partialTicks) {
        return 1.0F;
    }

    public void resetRainAndThunder() {
    }
}
