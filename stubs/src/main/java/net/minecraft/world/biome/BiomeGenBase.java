// Stand-in for Minecraft 1.7.10: net.minecraft.world.biome.BiomeGenBase (no registry serves it); only what this mod uses.
package net.minecraft.world.biome;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.entity.EnumCreatureType;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraft.world.gen.NoiseGeneratorPerlin;
import net.minecraft.world.gen.feature.WorldGenAbstractTree;
import net.minecraft.world.gen.feature.WorldGenTrees;
import net.minecraft.world.gen.feature.WorldGenerator;

public class BiomeGenBase {
    public static class Height {
        /**
         * Ignores both values; Minecraft stores them as the biome's root height and height
         * variation.
         */
        public Height(float rootHeight, float variation) {
        }
    }

    public static class SpawnListEntry {
        public Class field_76300_b;

        /**
         * Keeps only the class; Minecraft also stores the spawn weight and group sizes.
         */
        public SpawnListEntry(Class entityClass, int weight, int minGroup, int maxGroup) {
            this.field_76300_b = entityClass;
        }
    }

    private static final BiomeGenBase[] field_76773_a = new BiomeGenBase[256];
    public static final Set<BiomeGenBase> field_150597_n = new HashSet<BiomeGenBase>();
    protected static final NoiseGeneratorPerlin field_150606_ad = new NoiseGeneratorPerlin(new Random(2345L), 1);

    public static final BiomeGenBase field_76771_b = new BiomeGenBase(0).func_76735_a("Ocean");
    public static final BiomeGenBase field_76772_c = new BiomeGenBase(1).func_76735_a("Plains");
    public static final BiomeGenBase field_76769_d = new BiomeGenBase(2).func_76735_a("Desert").func_76745_m();
    public static final BiomeGenBase field_76770_e = new BiomeGenBase(3).func_76735_a("Extreme Hills");
    public static final BiomeGenBase field_76767_f = new BiomeGenBase(4).func_76735_a("Forest");
    public static final BiomeGenBase field_76768_g = new BiomeGenBase(5).func_76735_a("Taiga");
    public static final BiomeGenBase field_76780_h = new BiomeGenSwamp(6).func_76735_a("Swampland");
    public static final BiomeGenBase field_76781_i = new BiomeGenBase(7).func_76735_a("River");
    public static final BiomeGenBase field_76778_j = new BiomeGenBase(8).func_76735_a("Hell").func_76745_m();
    public static final BiomeGenBase field_76779_k = new BiomeGenBase(9).func_76735_a("Sky").func_76745_m();
    public static final BiomeGenBase field_76776_l = new BiomeGenBase(10).func_76735_a("FrozenOcean").func_76742_b();
    public static final BiomeGenBase field_76777_m = new BiomeGenBase(11).func_76735_a("FrozenRiver").func_76742_b();
    public static final BiomeGenBase field_76774_n = new BiomeGenBase(12).func_76735_a("Ice Plains").func_76742_b();
    public static final BiomeGenBase field_76789_p = new BiomeGenBase(14).func_76735_a("MushroomIsland");
    public static final BiomeGenBase field_76788_q = new BiomeGenBase(15).func_76735_a("MushroomIslandShore");
    public static final BiomeGenBase field_76787_r = new BiomeGenBase(16).func_76735_a("Beach");
    public static final BiomeGenBase field_76786_s = new BiomeGenBase(17).func_76735_a("DesertHills").func_76745_m();
    public static final BiomeGenBase field_76785_t = new BiomeGenBase(18).func_76735_a("ForestHills");
    public static final BiomeGenBase field_150575_M = new BiomeGenBase(24).func_76735_a("Deep Ocean");
    public static final BiomeGenBase field_150576_N = new BiomeGenBase(25).func_76735_a("Stone Beach");
    public static final BiomeGenBase field_150577_O = new BiomeGenBase(26).func_76735_a("Cold Beach").func_76742_b();
    public static final BiomeGenBase field_150583_P = new BiomeGenBase(27).func_76735_a("Birch Forest");
    public static final BiomeGenBase field_150582_Q = new BiomeGenBase(28).func_76735_a("Birch Forest Hills");
    public static final BiomeGenBase field_150585_R = new BiomeGenBase(29).func_76735_a("Roofed Forest");

    static {
        for (BiomeGenBase biome : field_76773_a) {
            if (biome != null && biome != field_76778_j && biome != field_76779_k) {
                field_150597_n.add(biome);
            }
        }
    }

    public String field_76791_y;
    public final int field_76756_M;
    public float field_76750_F = 0.5F;
    public Block field_76752_A = Blocks.field_150349_c;
    public int field_150604_aj;
    public Block field_76753_B = Blocks.field_150346_d;
    public BiomeDecorator field_76760_I;
    protected List field_76761_J = new ArrayList();
    protected List field_76762_K = new ArrayList();
    protected boolean field_76766_R;
    protected boolean field_76765_S = true;

    public BiomeGenBase(int id) {
        this.field_76756_M = id;
        field_76773_a[id] = this;
        this.field_76760_I = func_76729_a();
    }

    public static BiomeGenBase[] func_150565_n() {
        return field_76773_a;
    }

    public static BiomeGenBase func_150568_d(int id) {
        return id >= 0 && id < field_76773_a.length ? field_76773_a[id] : null;
    }

    public BiomeDecorator func_76729_a() {
        return getModdedBiomeDecorator(new BiomeDecorator());
    }

    public BiomeDecorator getModdedBiomeDecorator(BiomeDecorator original) {
        return original;
    }

    public BiomeGenBase func_76735_a(String name) {
        this.field_76791_y = name;
        return this;
    }

    /**
     * Ignores the color, which Minecraft stores on the biome.
     */
    public BiomeGenBase func_76739_b(int color) {
        return this;
    }

    /**
     * Rainfall is dropped here; Minecraft stores it too.
     */
    public BiomeGenBase func_76732_a(float temperature, float rainfall) {
        this.field_76750_F = temperature;
        return this;
    }

    public BiomeGenBase func_150570_a(Height height) {
        return this;
    }

    public BiomeGenBase func_76742_b() {
        this.field_76766_R = true;
        return this;
    }

    public BiomeGenBase func_76745_m() {
        this.field_76765_S = false;
        return this;
    }

    public boolean func_76746_c() {
        return field_76766_R;
    }

    public boolean func_76738_d() {
        return !field_76766_R && field_76765_S;
    }

    /**
     * Same at every height here; Minecraft lowers the temperature above sea level, using noise.
     */
    public float func_150564_a(int x, int y, int z) {
        return field_76750_F;
    }

    public List func_76747_a(EnumCreatureType type) {
        return type == EnumCreatureType.monster ? field_76761_J : field_76762_K;
    }

    /**
     * Always small trees here; Minecraft sometimes returns a big tree generator.
     */
    public WorldGenAbstractTree func_150567_a(Random random) {
        return new WorldGenTrees(false);
    }

    /**
     * Gives null here; Minecraft returns a tall grass generator.
     */
    public WorldGenerator func_76730_b(Random random) {
        return null;
    }

    public String func_150572_a(Random random, int x, int y, int z) {
        return null;
    }

    /**
     * Empty here; Minecraft runs the biome's decorator over the chunk.
     */
    public void func_76728_a(World world, Random random, int chunkX, int chunkZ) {
    }

    public void func_150573_a(World world, Random random, Block[] blocks, byte[] metas, int x, int z, double noise) {
    }

    /**
     * Fixed base color here; Minecraft derives it from temperature and rainfall.
     */
    public int func_150558_b(int x, int y, int z) {
        return getModdedBiomeGrassColor(0x79C05A);
    }

    public int func_150571_c(int x, int y, int z) {
        return getModdedBiomeFoliageColor(0x59AE30);
    }

    public int getModdedBiomeGrassColor(int original) {
        return original;
    }

    public int getModdedBiomeFoliageColor(int original) {
        return original;
    }
}
