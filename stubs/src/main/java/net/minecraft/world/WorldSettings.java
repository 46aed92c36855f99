// Stand-in for Minecraft 1.7.10: net.minecraft.world.WorldSettings (no registry serves it); only what this mod uses.
package net.minecraft.world;

public class WorldSettings {
    public static enum GameType {
        NOT_SET(""), SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure");

        private final String name;

        GameType(String name) {
            this.name = name;
        }

        public String func_77149_b() {
            return name;
        }
    }

    private final long seed;
    private final boolean hardcore;
    private final WorldType terrainType;
    private String generatorOptions = "";

    /**
     * Drops gameType and mapFeatures, which Minecraft keeps.
     */
    public WorldSettings(long seed, GameType gameType, boolean mapFeatures, boolean hardcore, WorldType terrainType) {
        this.seed = seed;
        this.hardcore = hardcore;
        this.terrainType = terrainType;
    }

    /**
     * Leaves commands off here, unlike Minecraft, which enables them.
     */
    public WorldSettings func_77166_b() {
        return this;
    }

    public WorldSettings func_82750_a(String options) {
        this.generatorOptions = options;
        return this;
    }

    public long func_77160_d() {
        return seed;
    }

    public boolean func_77164_g() {
        return hardcore;
    }

    public WorldType func_77165_h() {
        return terrainType;
    }

    public String func_82749_j() {
        return generatorOptions;
    }
}
