/*
 * Defines one Beta-style overworld biome per Kind. Each kind's table row supplies name, colour,
 * climate, height, a tree offset and two decorator values, and a 64 by 64 grid turns a temperature
 * and a humidity into a kind. Decoration runs per chunk: a tree count is computed from a
 * seed-cached grove noise, the base decoration runs, and then an extra flower attempt and water
 * and lava springs follow. Surface building, the snow-line temperature and the client grass and
 * foliage colours use the shared Beta regions or the client climate when one exists; otherwise
 * they fall back to vanilla behaviour or NaN.
 */
package com.talvatra.mc17101.world.beta;

import com.talvatra.mc17101.client.BetaEdgeClient;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.BlockFlower;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.init.Blocks;
import net.minecraft.world.ColorizerFoliage;
import net.minecraft.world.ColorizerGrass;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeDecorator;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.gen.NoiseGeneratorOctaves;
import net.minecraft.world.gen.feature.WorldGenAbstractTree;
import net.minecraft.world.gen.feature.WorldGenFlowers;
import net.minecraft.world.gen.feature.WorldGenLiquids;
import net.minecraft.world.gen.feature.WorldGenTaiga1;
import net.minecraft.world.gen.feature.WorldGenTaiga2;
import net.minecraft.world.gen.feature.WorldGenTallGrass;
import net.minecraft.world.gen.feature.WorldGenerator;
import net.minecraftforge.event.terraingen.DecorateBiomeEvent;
import net.minecraftforge.event.terraingen.TerrainGen;

/**
 * One Beta-style biome, with its own climate, trees, decoration and grass and foliage colours.
 */
public final class BetaBiome extends BiomeGenBase {

    /**
     * The Beta biome kinds, chosen from a temperature and a humidity.
     */
    public static enum Kind {
        //             name, map colour, temperature, rainfall, root height, height variation, tree offset, dandelions, grass
        RAINFOREST   ("Rainforest", 0x08FA36, 1.00F, 0.90F, 0.15F, 0.45F,  5,  0, 10),
        SWAMPLAND    ("Swampland",  0x07F9B2, 0.60F, 0.90F, 0.10F, 0.35F,  0,  0,  0),
        SEASONAL_FOREST("Seasonal Forest", 0x9BE023, 1.00F, 0.70F, 0.15F, 0.45F,  2,  4,  2),
        FOREST       ("Forest",     0x056621, 0.70F, 0.80F, 0.15F, 0.40F,  5,  2,  2),
        SAVANNA      ("Savanna",    0xD9E023, 1.20F, 0.10F, 0.125F, 0.30F, 0,  0,  0),
        SHRUBLAND    ("Shrubland",  0xA1AD20, 0.80F, 0.30F, 0.125F, 0.30F, 0,  0,  0),
        TAIGA        ("Taiga",      0x2EB153, 0.00F, 0.80F, 0.20F, 0.45F,  5,  2,  1),
        DESERT       ("Desert",     0xFA9418, 2.00F, 0.00F, 0.125F, 0.25F, -20, 0, 0),
        PLAINS       ("Plains",     0xFFD910, 1.00F, 0.40F, 0.125F, 0.25F, -20, 3, 10),
        TUNDRA       ("Tundra",     0x57EBF9, 0.00F, 0.50F, 0.125F, 0.25F, -20, 0, 0);

        final String betaName;
        final int mapColour;
        final float temperature;
        final float rainfall;
        final float rootHeight;
        final float heightVariation;
        /** Added to the grove count when positive; a zero or negative offset replaces it. */
        final int treeOffset;
        final int dandelions;
        final int grass;

        Kind(String betaName, int mapColour, float temperature, float rainfall, float rootHeight, float heightVariation, int treeOffset, int dandelions, int grass) {
            this.betaName = betaName;
            this.mapColour = mapColour;
            this.temperature = temperature;
            this.rainfall = rainfall;
            this.rootHeight = rootHeight;
            this.heightVariation = heightVariation;
            this.treeOffset = treeOffset;
            this.dandelions = dandelions;
            this.grass = grass;
        }

        /**
         * Appends a fixed suffix to betaName; the constructor hands the result to func_76735_a.
         */
        public String displayName() {
            return betaName + " (Beta)";
        }

        /**
         * The kind for a temperature and a humidity, each in the range 0 to 1.
         */
        public static Kind lookup(double temperature, double humidity) {
            // Truncation maps 0 to 1 onto steps 0 to 63. Temperature 0.5 and humidity 1.0 give t
            // 31 and h 63, so index 31 + 63 * 64 = 4063. Inputs outside the range can land outside
            // the table.
            int t = (int) (temperature * 63.0D);
            int h = (int) (humidity * 63.0D);
            return TABLE[t + h * 64];
        }

        /**
         * Tests run in a fixed order and the first match wins, with wet as humidity times
         * temperature. Temperature 0.8 and humidity 0.5 give wet 0.4, which passes the tundra,
         * dry, swamp and taiga tests and, below 0.97 with wet at least 0.35, ends at FOREST. Each
         * else binds to the nearest open if, so the dry branch's inner chain is closed before the
         * swamp test.
         */
        private static Kind choose(float temperature, float humidity) {
            float wet = humidity * temperature;
            if (temperature < 0.10F) return TUNDRA;
            else if (wet < 0.20F) if (temperature < 0.50F) return TUNDRA; else if (temperature < 0.95F) return SAVANNA; else return DESERT;
            else if (wet > 0.50F && temperature < 0.70F) return SWAMPLAND; else if (temperature < 0.50F) return TAIGA;
            else if (temperature < 0.97F) if (wet < 0.35F) return SHRUBLAND; else return FOREST;
            else if (wet < 0.45F) return PLAINS; else if (wet < 0.90F) return SEASONAL_FOREST; else return RAINFOREST;
        }

        /** Built once, a 64x64 grid of temperature and humidity steps. */
        private static final Kind[] TABLE = new Kind[64 * 64];

        static {
            // Filled once at class load in the layout `lookup` reads, with x as the temperature
            // step and z as the humidity step. Each step is divided by 63, so step 63 is exactly
            // 1.0, and every later lookup is a single array read.
            for (int z = 0; z < 64; ++z) {
                for (int x = 0; x < 64; ++x) {
                    TABLE[x + z * 64] = choose(x / 63.0F, z / 63.0F);
                }
            }
        }
    }

    /**
     * The grove noise for tree counts, kept for one world seed at a time.
     */
    private static final class TreeNoise {
        /**
         * The seed this noise was built from, so treeCount can tell when the world seed has
         * changed.
         */
        final long seed;
        final NoiseGeneratorOctaves noise;

        TreeNoise(long seed) {
            this.seed = seed;
            // Seeded from BetaClimate.climateSeedFor of the world seed, XORed with a constant, and
            // built with 8 octaves.
            this.noise = new NoiseGeneratorOctaves(new Random(BetaClimate.climateSeedFor(seed) ^ 0x7EE5L), 8);
        }
    }

    /**
     * Shared by every BetaBiome instance; treeCount replaces it whenever the world seed differs,
     * and volatile makes a newly assigned instance visible to other threads.
     */
    private static volatile TreeNoise treeNoise = null;

    private final WorldGenAbstractTree oak = new BetaTrees.Oak();
    private final WorldGenAbstractTree bigOak = new BetaTrees.BigOak();
    private final WorldGenAbstractTree birch = new BetaTrees.Birch();
    private final WorldGenAbstractTree pine = new WorldGenTaiga1();
    private final WorldGenAbstractTree spruce = new WorldGenTaiga2(false);

    public final Kind kind;

    BetaBiome(int id, Kind kind) {
        super(id);
        this.kind = kind;
        // Every kind gets its name, colour, climate and height from its table row; the kind checks
        // below then add the extra settings for particular kinds.
        this.func_76735_a(kind.displayName());
        this.func_76739_b(kind.mapColour);
        this.func_76732_a(kind.temperature, kind.rainfall);
        this.func_150570_a(new BiomeGenBase.Height(kind.rootHeight, kind.heightVariation));
        if (kind == Kind.TAIGA || kind == Kind.TUNDRA) {
            this.func_76742_b();
        }
        // The desert sets both field_76752_A and field_76753_B, the two blocks later passed to
        // buildSurface, to the same block and clears field_76762_K. Forest and taiga instead add a
        // wolf entry to that list.
        if (kind == Kind.DESERT) {
            this.func_76745_m();
            this.field_76752_A = Blocks.field_150354_m;
            this.field_76753_B = Blocks.field_150354_m;
            this.field_76762_K.clear();
            this.field_76760_I.field_76804_C = 2;
            this.field_76760_I.field_76800_F = 10;
        }
        if (kind == Kind.FOREST || kind == Kind.TAIGA) {
            this.field_76762_K.add(new BiomeGenBase.SpawnListEntry(EntityWolf.class, 2, 4, 4));
        }
        // The kind's dandelions and grass values go into two decorator fields. For every kind,
        // four further fields are zeroed and one flag is cleared; the desert's two fields set
        // above are not among them.
        this.field_76760_I.field_76802_A = this.kind.dandelions;
        this.field_76760_I.field_76803_B = this.kind.grass;
        this.field_76760_I.field_76799_E = 0;
        this.field_76760_I.field_76801_G = 0;
        this.field_76760_I.field_76808_K = false;
        this.field_76760_I.field_76805_H = 0;
        this.field_76760_I.field_76806_I = 0;
    }

    @Override
    public BiomeDecorator func_76729_a() {
        // Passes a fresh BetaDecorator through Forge's getModdedBiomeDecorator hook rather than
        // returning it directly.
        return this.getModdedBiomeDecorator(new BetaDecorator());
    }

    @Override
    public WorldGenAbstractTree func_150567_a(Random random) {
        // In FOREST, birch wins one draw in five and a third of the rest are big oaks, so about
        // 20% birch, 27% big oak and 53% oak. Every kind not listed gets a big oak one time in
        // ten.
        switch (this.kind) {
            case FOREST: {
                if (random.nextInt(5) == 0) {
                    return this.birch;
                }
                return random.nextInt(3) == 0 ? this.bigOak : this.oak;
            }
            case RAINFOREST:
                return random.nextInt(3) == 0 ? this.bigOak : this.oak;
            case TAIGA:
                return random.nextInt(3) == 0 ? this.pine : this.spruce;
            default:
                return random.nextInt(10) == 0 ? this.bigOak : this.oak;
        }
    }

    @Override
    public WorldGenerator func_76730_b(Random random) {
        // In a rainforest, two picks in three pass 2 instead of 1 as the tall grass generator's
        // second argument.
        if (this.kind == Kind.RAINFOREST && random.nextInt(3) != 0) {
            return new WorldGenTallGrass(net.minecraft.init.Blocks.field_150329_H, 2);
        }
        return new WorldGenTallGrass(net.minecraft.init.Blocks.field_150329_H, 1);
    }

    @Override
    public String func_150572_a(Random rand, int x, int y, int z) {
        // Always element 0 of BlockFlower.field_149858_b, ignoring the random source and the
        // position.
        return BlockFlower.field_149858_b[0];
    }

    @Override
    public void func_76728_a(World world, Random rand, int x, int z) {
        // Recomputed for each chunk and stored before the super call runs.
        this.field_76760_I.field_76832_z = treeCount(world, rand, x, z);
        super.func_76728_a(world, rand, x, z);
        // Half the chunks get one more flower attempt at a random spot 8 to 23 blocks into the
        // area, with y from 0 to 127.
        if (rand.nextInt(2) == 0) {
            WorldGenFlowers roses = new WorldGenFlowers(Blocks.field_150328_O);
            roses.func_76484_a(world, rand, x + rand.nextInt(16) + 8, rand.nextInt(128), z + rand.nextInt(16) + 8);
        }
        // Forge's LAKE decorate event can deny this step, and a denial skips both spring loops.
        if (!TerrainGen.decorate(world, rand, x, z, DecorateBiomeEvent.Decorate.EventType.LAKE)) {
            return;
        }
        // Water springs, then lava springs weighted towards the bottom.
        for (int i = 0; i < 50; ++i) {
            int springX = x + rand.nextInt(16) + 8;
            // Nesting nextInt biases height downward: the bound is drawn first, from 8 to 127,
            // then y below it, so a bound of 8 limits y to 0 to 7.
            int springY = rand.nextInt(rand.nextInt(120) + 8);
            int springZ = z + rand.nextInt(16) + 8;
            new WorldGenLiquids(Blocks.field_150358_i).func_76484_a(world, rand, springX, springY, springZ);
        }
        for (int i = 0; i < 20; ++i) {
            int springX = x + rand.nextInt(16) + 8;
            // Three nested draws concentrate lava springs near the bottom even more than the water
            // springs.
            int springY = rand.nextInt(rand.nextInt(rand.nextInt(112) + 8) + 8);
            int springZ = z + rand.nextInt(16) + 8;
            new WorldGenLiquids(Blocks.field_150356_k).func_76484_a(world, rand, springX, springY, springZ);
        }
    }

    private int treeCount(World world, Random rand, int x, int z) {
        // Read once into a local so the seed check and the sampling use the same object even if
        // another thread replaces the cache.
        TreeNoise trees = treeNoise;
        if (trees == null || trees.seed != world.func_72905_C()) {
            trees = new TreeNoise(world.func_72905_C());
            treeNoise = trees;
        }
        // Samples a single point at x and z with every size set to 1, passing a null array, and
        // takes the only element.
        double value = trees.noise.func_76304_a((double[]) null, x, 0, z, 1, 1, 1, 0.5D, 1.0D, 0.5D)[0];
        // Scales the noise, adds a random 4 to 8, divides by 3 and truncates: noise 0 with a draw
        // of 0.5 gives (0 + 2 + 4) / 3 = 2.
        int grove = (int) ((value / 8.0D + rand.nextDouble() * 4.0D + 4.0D) / 3.0D);
        // One chunk in ten gets an extra tree.
        int count = rand.nextInt(10) == 0 ? 1 : 0;
        // FOREST with grove 2 gets 7, or 8 with the bonus. SWAMPLAND's zero offset leaves only the
        // bonus of 0 or 1. DESERT's -20 gives -20 or -19, which the clamp below turns into 0.
        count += kind.treeOffset > 0 ? grove + kind.treeOffset : kind.treeOffset;
        return Math.max(0, count);
    }

    @Override
    public void func_150573_a(World world, Random rand, Block[] blocks, byte[] metas, int x, int z, double noise) {
        // Uses the Beta terrain's surface builder only when the shared overworld regions exist and
        // belong to this world; any other world gets the vanilla surface.
        BetaRegions regions = BetaWorldGen.overworldRegions();
        if (regions != null && regions.world() == world) {
            regions.terrain().buildSurface(rand, blocks, metas, x, z, this.field_76752_A, this.field_76753_B);
            return;
        }
        super.func_150573_a(world, rand, blocks, metas, x, z, noise);
    }

    /**
     * The temperature that decides snow at this position, or NaN when no Beta climate is known.
     */
    public float snowLineTemperature(int x, int y, int z) {
        BetaClimate climate = climateHere();
        if (climate == null) {
            return Float.NaN;
        }
        // Height above the reference level is normally y minus 63, but from y 128 over a sky
        // island it is measured from 174, so y 200 there counts as 26.
        double above = y >= 128 && BetaSkyIsland.covers(x, z) ? (double) (y - 110 - 64) : y - 63;
        // Cools by 0.3 per 64 blocks: temperature 0.6 at y 127 gives 0.6 - 0.3 = 0.3.
        double cold = climate.temperatureAt(x, z) - above / 64.0D * 0.3D;
        if (cold < 0.5D) {
            // Below 0.5 the result is shifted under 0.14, so the 0.3 above gives -0.06. From 0.5
            // up it starts at 0.16, with field_76750_F as a floor.
            return (float) (0.14D - (0.5D - cold));
        }
        return Math.max(this.field_76750_F, (float) (0.16D + (cold - 0.5D)));
    }

    private static BetaClimate climateHere() {
        // Prefers the server-side regions' climate and falls back to the client climate, which can
        // be null.
        BetaRegions regions = BetaWorldGen.overworldRegions();
        return regions != null ? regions.climate() : BetaClimate.client();
    }

    @Override
    @SideOnly(Side.CLIENT)
    public int func_150558_b(int x, int y, int z) {
        // Only the client climate is consulted, and without it the vanilla colour is returned.
        // Otherwise the ColorizerGrass value passes through Forge's grass colour hook and then
        // through BetaEdgeClient.grass with the block's x and z.
        BetaClimate climate = BetaClimate.client();
        if (climate == null) {
            return super.func_150558_b(x, y, z);
        }
        double temperature = climate.temperatureAt(x, z);
        double humidity = climate.humidityAt(x, z);
        return BetaEdgeClient.grass(this.getModdedBiomeGrassColor(ColorizerGrass.func_77480_a(temperature, humidity)), x, z);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public int func_150571_c(int x, int y, int z) {
        // Same path as the grass colour, through ColorizerFoliage, Forge's foliage hook and
        // BetaEdgeClient.foliage.
        BetaClimate climate = BetaClimate.client();
        if (climate == null) {
            return super.func_150571_c(x, y, z);
        }
        double temperature = climate.temperatureAt(x, z);
        double humidity = climate.humidityAt(x, z);
        return BetaEdgeClient.foliage(this.getModdedBiomeFoliageColor(ColorizerFoliage.func_77470_a(temperature, humidity)), x, z);
    }

}
