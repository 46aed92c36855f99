// Stand-in for Minecraft 1.7.10: net.minecraft.world.storage.WorldInfo (no registry serves it); only what this mod uses.
package net.minecraft.world.storage;

import net.minecraft.world.GameRules;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

public class WorldInfo {
    private long seed;
    private WorldType terrainType = WorldType.field_77137_b;
    private String generatorOptions = "";
    private boolean hardcore;
    private int spawnX;
    private int spawnY = 64;
    private int spawnZ;
    private long totalTime;
    private long worldTime;
    private boolean raining;
    private int rainTime;
    private boolean thundering;
    private final GameRules theGameRules = new GameRules();

    /**
     * Ignores the world name and reads only the seed, hardcore flag, terrain type and generator
     * options; Minecraft also keeps the name, game type and map features.
     */
    public WorldInfo(WorldSettings settings, String worldName) {
        if (settings != null) {
            this.seed = settings.func_77160_d();
            this.hardcore = settings.func_77164_g();
            this.terrainType = settings.func_77165_h();
            this.generatorOptions = settings.func_82749_j();
        }
    }

    public long func_76063_b() {
        return seed;
    }

    public int func_76079_c() {
        return spawnX;
    }

    public int func_76075_d() {
        return spawnY;
    }

    public int func_76074_e() {
        return spawnZ;
    }

    public void func_76081_a(int x, int y, int z) {
        this.spawnX = x;
        this.spawnY = y;
        this.spawnZ = z;
    }

    public long func_82573_f() {
        return totalTime;
    }

    public void func_82572_b(long time) {
        this.totalTime = time;
    }

    public long func_76073_f() {
        return worldTime;
    }

    public void func_76068_b(long time) {
        this.worldTime = time;
    }

    public boolean func_76061_m() {
        return thundering;
    }

    public void func_76069_a(boolean thundering) {
        this.thundering = thundering;
    }

    /**
     * Drops the time; Minecraft stores it as the thunder time.
     */
    public void func_76090_f(int time) {
    }

    public boolean func_76059_o() {
        return raining;
    }

    public void func_76084_b(boolean raining) {
        this.raining = raining;
    }

    public int func_76083_p() {
        return rainTime;
    }

    public void func_76080_g(int time) {
        this.rainTime = time;
    }

    public boolean func_76093_s() {
        return hardcore;
    }

    public WorldType func_76067_t() {
        return terrainType;
    }

    public String func_82571_y() {
        return generatorOptions;
    }

    public GameRules func_82574_x() {
        return theGameRules;
    }
}
