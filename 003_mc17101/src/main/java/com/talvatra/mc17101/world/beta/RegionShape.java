package com.talvatra.mc17101.world.beta;

import io.netty.buffer.ByteBuf;

import java.util.Random;

import net.minecraft.world.gen.NoiseGeneratorSimplex;

/**
 * Irregular landmass outline around a centre. The shape is a pure function of
 * the region fields, so server and client regenerate the identical outline
 * from the same region.
 *
 * Two generations, selected by {@link #version} and carried across the wire:
 *  - wavy (v1): the radius is modulated by a few sine harmonics.
 *  - warped (v2): a lobed blob - a radial profile built from low harmonics,
 *    pushed around by four octaves of simplex noise. Containment is judged by
 *    {@link #depth}.
 */
public final class RegionShape {

    public static final int WAVY = 1;
    public static final int WARPED = 2;
    /** Version used by fresh warped regions. */
    public static final int CURRENT = WARPED;

    // Low harmonics shaping the lobes by angle.
    private static final int FIRST_LOBE = 2;
    private static final int LOBES = 8;
    private static final double[] LOBE_AMPLITUDE = new double[LOBES];
    static {
        for (int i = 0; i < LOBES; i++) {
            // Amplitudes fall from about 0.139 at harmonic 2 to 0.023 at harmonic 9 and sum to
            // about 0.45, so the profile cannot leave 0.55 to 1.45 and never reaches zero.
            LOBE_AMPLITUDE[i] = 0.32 / Math.pow(FIRST_LOBE + i, 1.2);
        }
    }

    // Displacement field per octave (push in blocks at the reference radius,
    // wavelength in blocks), scaled with the blob.
    private static final double[] WARP_PUSH = {150, 60, 20, 6};
    private static final double[] WARP_WAVE = {700, 250, 80, 25};
    private static final double REFERENCE_RADIUS = 1100.0;
    static final double WARPED_SLOPE = 6.0;

    public final int version;
    public final int centerX;
    public final int centerZ;
    /** Base radius in blocks (the blob sizes scale by radius/1100). */
    public final int radius;
    final double[] phases;
    final long warpSeed;
    /** Containment radii: within {@link #inner} the point is inside outright,
     *  beyond {@link #outer} outside outright. Wavy: 0.62/1.38 of radius. */
    public final double inner;
    public final double outer;

    // Warped-only derived parameters (see depth()).
    private final double lobeScale;
    private final double warpLimit;
    private final double[] push;  // per-octave, already scaled by radius
    private final double[] wave;  // per-octave wavelength in blocks
    private final NoiseGeneratorSimplex[] warpX;
    private final NoiseGeneratorSimplex[] warpZ;

    private RegionShape(int version, int centerX, int centerZ, int radius,
            double[] phases, long warpSeed) {
        this.version = version;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.phases = phases;
        this.warpSeed = warpSeed;
        if (version == WAVY) {
            this.inner = radius * 0.62;
            this.outer = radius * 1.38;
            lobeScale = 0;
            warpLimit = 0;
            push = null;
            wave = null;
            warpX = null;
            warpZ = null;
            return;
        }
        // The warp field scales with the radius.
        double scale = radius / REFERENCE_RADIUS;
        push = new double[WARP_PUSH.length];
        wave = new double[WARP_WAVE.length];
        double limit = 0;
        for (int i = 0; i < WARP_PUSH.length; i++) {
            push[i] = WARP_PUSH[i] * scale;
            // At radius 16 the scale is about 0.015 and the shortest wavelength would be under one
            // block; the 4-block floor bounds the noise frequency.
            wave[i] = Math.max(4.0, WARP_WAVE[i] * scale);
            // No point moves further than this sum; at radius 1100 it is 150 + 60 + 20 + 6 = 236
            // blocks.
            limit += push[i];
        }
        this.warpLimit = limit;
        // The warp field depends only on warpSeed.
        Random rnd = new Random(warpSeed);
        warpX = new NoiseGeneratorSimplex[WARP_PUSH.length];
        warpZ = new NoiseGeneratorSimplex[WARP_PUSH.length];
        for (int i = 0; i < WARP_PUSH.length; i++) {
            // Draw order fixes the outline: reordering these draws, or those in warped(), changes
            // every shape produced from a given seed.
            warpX[i] = new NoiseGeneratorSimplex(new Random(rnd.nextLong()));
            warpZ[i] = new NoiseGeneratorSimplex(new Random(rnd.nextLong()));
        }
        // Sample the lobe profile's extremes to fit the blob inside the bounds.
        double hi = 0;
        double lo = Double.MAX_VALUE;
        for (int i = 0; i < 2048; i++) {
            double l = lobes(i * 2.0 * Math.PI / 2048);
            hi = Math.max(hi, l);
            lo = Math.min(lo, l);
        }
        // Small margins keep inner and outer conservative.
        lobeScale = (radius * 1.38 - limit) / (hi * 1.002);
        // A point within inner moves at most limit, so it stays under the profile minimum
        // lobeScale * lo; the 2048 samples only approximate the extremes, hence the margins.
        inner = Math.max(0, lobeScale * lo * 0.998 - limit);
        this.outer = radius * 1.38;
    }

    static RegionShape wavy(int centerX, int centerZ, int radius, double[] phases) {
        return new RegionShape(WAVY, centerX, centerZ, radius, phases, 0L);
    }

    static RegionShape warped(int centerX, int centerZ, int radius, Random rnd) {
        double[] phases = new double[LOBES];
        for (int i = 0; i < LOBES; i++) {
            phases[i] = rnd.nextDouble() * Math.PI * 2.0;
        }
        return new RegionShape(WARPED, centerX, centerZ, radius, phases, rnd.nextLong());
    }

    /** Unit-mean radial profile built from the lobe harmonics. */
    private double lobes(double angle) {
        double lobe = 1.0;
        for (int i = 0; i < LOBES; i++) {
            lobe += LOBE_AMPLITUDE[i] * Math.sin((FIRST_LOBE + i) * angle + phases[i]);
        }
        return lobe;
    }

    private double wavyEdge(double angle) {
        return radius * (1.0
                + 0.18 * Math.sin(2.0 * angle + phases[0])
                + 0.12 * Math.sin(3.0 * angle + phases[1])
                + 0.08 * Math.sin(5.0 * angle + phases[2]));
    }

    /**
     * Signed depth of a point: positive inside the outline, negative outside.
     * Wavy returns the radial distance to the edge; warped measures against
     * the lobe profile after displacing the point by the warp field.
     */
    public double depth(double x, double z) {
        double ox = x - centerX;
        double oz = z - centerZ;
        // The wavy edge ranges over radius * (1 ± 0.38), matching the 0.62 and 1.38 bounds.
        if (version == WAVY) {
            return wavyEdge(Math.atan2(oz, ox)) - Math.sqrt(ox * ox + oz * oz);
        }
        double[] p = warpedOffset(x, z);
        return lobeScale * lobes(Math.atan2(p[1], p[0])) - Math.sqrt(p[0] * p[0] + p[1] * p[1]);
    }

    /** Whether the block lies inside the outline; the inner and outer radii
     *  short-cut the depth test. */
    public boolean contains(int x, int z) {
        double ox = x - centerX;
        double oz = z - centerZ;
        double r2 = ox * ox + oz * oz;
        // These shortcuts agree with depth only while inner and outer stay conservative; loosening
        // either makes contains disagree with depth.
        if (r2 <= inner * inner) {
            return true;
        }
        if (r2 > outer * outer) {
            return false;
        }
        return depth(x, z) >= 0.0;
    }

    /** Distance from the centre to the outline along the given direction:
     *  exact for wavy; for warped the outermost crossing found by stepping
     *  inward from {@link #outer} in 3-block steps and bisecting. */
    public double edgeAlong(double angle) {
        if (version == WAVY) {
            return wavyEdge(angle);
        }
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // The first non-negative depth met while stepping inward is the outermost crossing; 0 is
        // returned when no sampled point is inside.
        for (double r = outer; r > 0; r -= 3.0) {
            if (depth(centerX + cos * r, centerZ + sin * r) < 0) {
                continue;
            }
            // Refine the crossing between r and r + 3.
            double in = r;
            double out = r + 3.0;
            // Twelve halvings narrow the 3-block gap to under a thousandth of a block.
            for (int i = 0; i < 12; i++) {
                double mid = (in + out) / 2;
                if (depth(centerX + cos * mid, centerZ + sin * mid) >= 0) {
                    in = mid;
                } else {
                    out = mid;
                }
            }
            return in;
        }
        return 0;
    }

    private double[] warpedOffset(double x, double z) {
        double ox = x - centerX;
        double oz = z - centerZ;
        double wx = 0;
        double wz = 0;
        for (int i = 0; i < push.length; i++) {
            // Noise is sampled at world coordinates, not offsets, so moving the centre changes the
            // outline, not just its position.
            wx += push[i] * warpX[i].func_151605_a(x / wave[i], z / wave[i]);
            wz += push[i] * warpZ[i].func_151605_a(x / wave[i], z / wave[i]);
        }
        // Cap the total displacement at the sum of the octave pushes.
        double mag = Math.sqrt(wx * wx + wz * wz);
        // The cap keeps the inner and outer shortcuts valid, since both assume a displacement of
        // at most warpLimit.
        if (mag > warpLimit) {
            wx *= warpLimit / mag;
            wz *= warpLimit / mag;
        }
        return new double[] {ox + wx, oz + wz};
    }

    /** Same version, centre and radius. */
    boolean sameRegion(RegionShape other) {
        // Phases and warpSeed are not compared, so two shapes differing only there count as the
        // same region.
        return other != null
                && other.version == version
                && other.centerX == centerX && other.centerZ == centerZ
                && other.radius == radius;
    }

    void write(ByteBuf buf) {
        buf.writeByte(version);
        buf.writeInt(centerX);
        buf.writeInt(centerZ);
        buf.writeInt(radius);
        for (double phase : phases) {
            buf.writeDouble(phase);
        }
        if (version == WARPED) {
            buf.writeLong(warpSeed);
        }
    }

    /** Smallest valid frame: a wavy shape (version byte, three ints and
     *  three phases). */
    static final int MIN_WIRE_SIZE = 37;

    static RegionShape read(ByteBuf buf) {
        // 37 is 1 version byte, 3 ints of 4 bytes and 3 doubles of 8 bytes.
        if (buf.readableBytes() < MIN_WIRE_SIZE) {
            return null;
        }
        int version = buf.readUnsignedByte();
        int centerX = buf.readInt();
        int centerZ = buf.readInt();
        int radius = buf.readInt();
        int harmonics = version == WARPED ? 8 : 3;
        if ((version != WAVY && version != WARPED)
                || buf.readableBytes() < harmonics * 8 + (version == WARPED ? 8 : 0)) {
            return null;
        }
        double[] phases = new double[harmonics];
        for (int i = 0; i < harmonics; i++) {
            phases[i] = buf.readDouble();
        }
        long warpSeed = version == WARPED ? buf.readLong() : 0L;
        // Reject implausible radii and non-finite phases.
        if (radius < 16 || radius > 100000) {
            return null;
        }
        for (double phase : phases) {
            if (Double.isNaN(phase) || Double.isInfinite(phase)) {
                return null;
            }
        }
        return new RegionShape(version, centerX, centerZ, radius, phases, warpSeed);
    }
}
