package com.talvatra.mc17101.world.beta;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Random;

import net.minecraft.world.gen.NoiseGeneratorSimplex;

/**
 * Temperature and humidity for beta biome selection, deterministic in the
 * climate seed.
 * <p>
 * - temperature and humidity are 4-octave simplex sums, the detail field a
 * 2-octave sum that nudges both axes;
 * - values are normalised and clamped to [0, 1].
 * Lookups go through a per-thread cache of 16x16 chunk columns.
 */
public final class BetaClimate {

	/**
	 * The F suffix is part of the output: these scales carry float rounding, so writing them as
	 * exact doubles would shift every climate value.
	 */
	private static final double TEMPERATURE_SCALE = 0.025F;
	private static final double HUMIDITY_SCALE = 0.05F;
	private static final double DETAIL_SCALE = 0.25D;
	private static final double TEMPERATURE_FREQUENCY = 0.25D;
	private static final double HUMIDITY_FREQUENCY = 1.0D / 3.0D;
	private static final double DETAIL_FREQUENCY = 0.5882352941176471D;

	/**
	 * Volatile, so a climate set on one thread is seen by readers on other threads.
	 */
	private static volatile BetaClimate client;

	private final long seed;
	private final NoiseGeneratorSimplex[] temperature;
	private final NoiseGeneratorSimplex[] humidity;
	private final NoiseGeneratorSimplex[] detail;
	// one column cache per thread, so lookups need no locking
	private final ThreadLocal<ColumnCache> cache = new ThreadLocal<ColumnCache>() {
		@Override
		protected ColumnCache initialValue() {
			return new ColumnCache();
		}
	};

	public BetaClimate(long climateSeed) {
		this.seed = climateSeed;
		// Each axis seeds its own Random from a different multiple of the seed; changing a
		// multiplier changes the climate of existing worlds.
		temperature = octaves(new Random(climateSeed * 9871L), 4);
		humidity = octaves(new Random(climateSeed * 39811L), 4);
		detail = octaves(new Random(climateSeed * 543321L), 2);
	}

	public long seed() {
		return seed;
	}

	/**
	 * the climate seed derived from the world seed: the first 8 bytes of a
	 * SHA-256 over a fixed domain string and the world seed.
	 */
	public static long climateSeedFor(long worldSeed) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update("btb-beta-climate-v1".getBytes("UTF-8"));
			sha.update(ByteBuffer.allocate(8).putLong(worldSeed).array());
			// ByteBuffer is big-endian, so this is the digest's first 8 bytes read most
			// significant first.
			return ByteBuffer.wrap(sha.digest()).getLong();
		}
		catch (Exception impossible) {
			// SHA-256 and UTF-8 must exist on every Java platform, so this is not reached in
			// practice.
			throw new IllegalStateException(impossible);
		}
	}

	// The climate used on the client side
	public static BetaClimate client() {
		return client;
	}

	public static void setClient(BetaClimate climate) {
		client = climate;
	}

	public double temperatureAt(int x, int z) {
		return column(x, z)[0];
	}

	public double humidityAt(int x, int z) {
		return column(x, z)[1];
	}

	public BetaBiome.Kind kindAt(int x, int z) {
		double[] tr = column(x, z);
		return BetaBiome.Kind.lookup(tr[0], tr[1]);
	}

	// Cached 16x16 grids: a cached miss computes all 256 pairs of the chunk and
	// every later column of it is an array read.
	private double[] column(int blockX, int blockZ) {
		ColumnCache columns = cache.get();
		// An arithmetic shift floors, so block -1 falls in chunk -1 and block -16 in chunk -1.
		int chunkX = blockX >> 4;
		int chunkZ = blockZ >> 4;
		double[] grid = columns.get(chunkX, chunkZ);
		if (grid == null) {
			long key = ColumnCache.key(chunkX, chunkZ);
			// first miss of a chunk: answer the single column in place;
			// a repeated miss of the same chunk fills and caches the whole grid
			if (columns.lastMiss != key) {
				columns.lastMiss = key;
				sampleInto(blockX, blockZ, columns.scratch, 0);
				// scratch is shared per thread and overwritten by the next lookup, so callers read
				// both values before looking up again.
				return columns.scratch;
			}
			// The slot is cleared first so the buffer being refilled can't match its old key.
			grid = columns.recycle();
			for (int dz = 0; dz < 16; dz++) {
				for (int dx = 0; dx < 16; dx++) {
					// Layout is (dz*16 + dx)*2: temperature at the even index, humidity right
					// after; dx=3, dz=2 gives 70 and 71.
					sampleInto((chunkX << 4) + dx, (chunkZ << 4) + dz, grid, (dz << 4 | dx) << 1);
				}
			}
			columns.put(chunkX, chunkZ, grid);
		}
		// Block (-1, 17) gives local (15, 1), so cell (16 + 15)*2 = 62.
		int cell = (((blockZ & 15) << 4) | (blockX & 15)) << 1;
		double[] out = columns.scratch;
		out[0] = grid[cell];
		out[1] = grid[cell + 1];
		return out;
	}

	private void sampleInto(int x, int z, double[] out, int at) {
		double rawTemperature = sum(temperature, x, z, TEMPERATURE_SCALE, TEMPERATURE_FREQUENCY);
		double rawHumidity = sum(humidity, x, z, HUMIDITY_SCALE, HUMIDITY_FREQUENCY);
		double rawDetail = sum(detail, x, z, DETAIL_SCALE, DETAIL_FREQUENCY);
		double nudge = rawDetail * 1.1D + 0.5D;
		// With all raw sums 0: nudge 0.5, t = 0.7*0.99 + 0.005 = 0.698, bent to 1 - 0.302^2 ≈
		// 0.909; h = 0.499 + 0.001 = 0.5.
		double t = (rawTemperature * 0.15D + 0.7D) * 0.99D + nudge * 0.01D;
		double h = (rawHumidity * 0.15D + 0.5D) * 0.998D + nudge * 0.002D;
		// bend temperature toward the warm end
		t = 1.0D - (1.0D - t) * (1.0D - t);
		out[at] = clamp(t);
		out[at + 1] = clamp(h);
	}

	private static double sum(NoiseGeneratorSimplex[] octaves, double blockX, double blockZ, double scale, double frequency) {
		// Coordinate scale starts at scale/1.5 and shrinks by frequency each octave while
		// amplitude doubles (0.55, 1.1, 2.2, 4.4), so the broadest octave weighs most.
		double base = scale / 1.5D;
		double step = 1.0D;
		double amplitude = 0.55D;
		double total = 0.0D;
		for (NoiseGeneratorSimplex octave : octaves) {
			double s = base * step;
			total += octave.func_151605_a(blockX * s + octave.field_151612_b, blockZ * s + octave.field_151613_c) * amplitude;
			step *= frequency;
			amplitude *= 2.0D;
		}
		return total;
	}

	private static NoiseGeneratorSimplex[] octaves(Random random, int count) {
		NoiseGeneratorSimplex[] octaves = new NoiseGeneratorSimplex[count];
		for (int i = 0; i < count; i++) {
			octaves[i] = new NoiseGeneratorSimplex(random);
		}
		return octaves;
	}

	private static double clamp(double value) {
		return value < 0.0D ? 0.0D : (value > 1.0D ? 1.0D : value);
	}

	private static final class ColumnCache {

		private static final int SIZE = 16;

		private final long[] keys = new long[SIZE];
		private final double[][] values = new double[SIZE][];
		// `scratch` holds the two values handed out, `next` is where the next
		// grid goes, `lastMiss` the last chunk that missed
		private final double[] scratch = new double[2];
		private int next;
		/**
		 * This equals the key of chunk (Integer.MIN_VALUE, 0), so that chunk fills its grid on the
		 * first miss.
		 */
		private long lastMiss = Long.MIN_VALUE;

		// the next grid's buffer, recycled from the entry it will overwrite
		private double[] recycle() {
			double[] old = values[next];
			values[next] = null;
			return old != null ? old : new double[256 << 1];
		}

		private double[] get(int chunkX, int chunkZ) {
			long key = key(chunkX, chunkZ);
			for (int i = 0; i < SIZE; i++) {
				if (values[i] != null && keys[i] == key) {
					return values[i];
				}
			}
			return null;
		}

		private void put(int chunkX, int chunkZ, double[] grid) {
			keys[next] = key(chunkX, chunkZ);
			values[next] = grid;
			// Replacement is round-robin over 16 grids: the oldest entry is overwritten.
			next = (next + 1) % SIZE;
		}

		private static long key(int chunkX, int chunkZ) {
			// Z is masked so a negative Z doesn't sign-extend over X; (0, -1) gives
			// 0x00000000FFFFFFFF.
			return (((long) chunkX) << 32) | (chunkZ & 0xFFFFFFFFL);
		}
	}
}
