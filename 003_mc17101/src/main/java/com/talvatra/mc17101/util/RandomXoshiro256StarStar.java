package com.talvatra.mc17101.util;

import java.util.Random;

/**
 * A {@link Random} driven by the xoshiro256** generator (Blackman and Vigna): faster than the
 * JDK's linear congruential generator and with much better statistical quality. Every inherited
 * draw (nextInt, nextFloat, nextDouble, nextGaussian, ...) takes its bits from {@link #nextLong()}.
 * Not thread-safe; {@link SharedRandomXoshiro256StarStar} is the locked variant.
 */
public class RandomXoshiro256StarStar extends Random {
    private static final long serialVersionUID = 2952402174063911451L;

    /**
     * No field initialisers here: {@link Random}'s constructors call {@link #setSeed(long)} before
     * this class's initialisers would run, and these must keep what it set.
     */
    private long s0;
    private long s1;
    private long s2;
    private long s3;

    /** Seeded from the JDK's per-instance seed (time and a uniquifier). */
    public RandomXoshiro256StarStar() {
        super();
    }

    public RandomXoshiro256StarStar(long seed) {
        super(seed);
    }

    /** Expands the seed into the 256-bit state with SplitMix64, as the authors recommend. */
    @Override
    public void setSeed(long seed) {
        // Clears the cached second Gaussian in Random.
        super.setSeed(seed);
        long x = seed;
        x += 0x9E3779B97F4A7C15L;
        s0 = mix(x);
        x += 0x9E3779B97F4A7C15L;
        s1 = mix(x);
        x += 0x9E3779B97F4A7C15L;
        s2 = mix(x);
        x += 0x9E3779B97F4A7C15L;
        s3 = mix(x);
    }

    /** Sets the raw state; it must not be all zero. */
    public void setState(long s0, long s1, long s2, long s3) {
        this.s0 = s0;
        this.s1 = s1;
        this.s2 = s2;
        this.s3 = s3;
    }

    @Override
    public long nextLong() {
        long result = Long.rotateLeft(s1 * 5, 7) * 9;
        long t = s1 << 17;
        s2 ^= s0;
        s3 ^= s1;
        s1 ^= s2;
        s0 ^= s3;
        s2 ^= t;
        s3 = Long.rotateLeft(s3, 45);
        return result;
    }

    /** The top bits of the next output, which are the strongest. */
    @Override
    protected int next(int bits) {
        return (int) (nextLong() >>> (64 - bits));
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
