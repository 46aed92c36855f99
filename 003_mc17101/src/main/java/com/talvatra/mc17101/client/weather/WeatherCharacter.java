package com.talvatra.mc17101.client.weather;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

/**
 * Slowly drifting noise tracks that shape the weather.  Each track is value
 * noise in 0..1 over game time, mapped to its own range.
 */
@SideOnly(Side.CLIENT)
final class WeatherCharacter {

    /**
     * The seeds only keep the tracks apart; seed + 1 yields a second, independent track.
     */
    private static final long FOG_DENSITY = 3416857015689011275L;
    private static final long FOG_ROLL = 7046029254386353131L;
    private static final long STORM_INTENSITY = 5545529020109919103L;
    private static final long STORM_ROLL = 8808648490789433605L;
    private static final long STORM_WIND = 1983613069789375825L;
    private static final long STORM_GUSTINESS = 4354685564936845355L;
    // gusts: a slow swell plus a quick flutter
    private static final long GUST_SLOW = 5840696475078001361L;
    private static final long GUST_FAST = 2270897969802886507L;

    private WeatherCharacter() {}

    /** Fog density, 0..1. */
    static float fogDensity(double time) {
        // The weights sum to 1, which keeps the result in 0..1.
        return 0.65F * value(FOG_DENSITY, time / 6000.0)
                + 0.35F * value(FOG_DENSITY + 1, time / 1700.0);
    }

    static float fogRampTicks(double time) {
        // 300..1800 ticks, with one new lattice value per day.
        return 300.0F + 1500.0F * value(FOG_ROLL, time / 24000.0);
    }

    /** Storm intensity, 0..1; the second, faster wave keeps storms from repeating. */
    static float stormIntensity(double time) {
        return 0.8F * value(STORM_INTENSITY, time / 9000.0)
                + 0.2F * value(STORM_INTENSITY + 1, time / 2500.0);
    }

    static float stormRampTicks(double time) {
        // 100..1200 ticks, with one new lattice value per day.
        return 100.0F + 1100.0F * value(STORM_ROLL, time / 24000.0);
    }

    /** How hard the wind blows, 0.6..1.5. */
    static float windFactor(double time) {
        return 0.6F + 0.9F * value(STORM_WIND, time / 12000.0);
    }

    /** How gusty the wind is, 0.15..1. */
    static float gustiness(double time) {
        return 0.15F + 0.85F * value(STORM_GUSTINESS, time / 12000.0);
    }

    /** The current gust, 0..1: two octaves of value noise, a slow swell and a
     *  quick flutter. */
    static float gust(double time) {
        return 0.65F * value(GUST_SLOW, time / 260.0)
                + 0.35F * value(GUST_FAST, time / 90.0);
    }

    /** Smoothstep-interpolated 1D value noise in 0..1. */
    private static float value(long seed, double t) {
        // floor keeps a negative t on the lower lattice point, so f stays in [0, 1).
        long i = (long) Math.floor(t);
        double f = t - i;
        // Smoothstep: f 0.25 gives 0.15625 and f 0.5 gives 0.5, with zero slope at the lattice
        // points.
        double s = f * f * (3 - 2 * f);
        float a = hash(seed, i);
        float b = hash(seed, i + 1);
        return (float) (a + (b - a) * s);
    }

    private static float hash(long seed, long step) {
        // The same seed and step always give the same value, so each track is a pure function of
        // time.
        long h = seed + step * 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // The top 24 bits over 2^24 give a float in [0, 1), exactly representable; all ones gives
        // about 0.99999994.
        return (h >>> 40) / (float) (1 << 24);
    }
}
