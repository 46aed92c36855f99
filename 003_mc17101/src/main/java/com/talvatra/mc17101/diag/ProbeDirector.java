package com.talvatra.mc17101.diag;

import com.talvatra.mc17101.OnePointSevenMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.MathHelper;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

/**
 * Places diagnostic probes around players: ahead of them, near them, far from
 * them, or inside a camera frame. Placement reads only terrain and the
 * player's position and view.
 */
public final class ProbeDirector {

    /** Ceiling on probes alive at once, counting the one being placed. */
    private static final int MAX_ACTIVE = 4;
    /** Distance ring for {@link #placeFar}. */
    private static final double FAR_MIN_DISTANCE = 35.0;
    private static final double FAR_MAX_DISTANCE = 55.0;
    private static final int FAR_CANDIDATES = 14;

    private ProbeDirector() {
    }

    /**
     * Plant a probe {@code distance} blocks in front of the operator (yaw
     * only), facing back at them. Returns null when the spot is unusable.
     */
    public static EntitySpawnProbe placeAhead(EntityPlayerMP operator, double distance) {
        World world = operator.field_70170_p;
        // Runs before any spot is tested, so older probes are removed even when placement then
        // returns null.
        enforceCeiling(world);
        // Yaw 0 offsets along +Z and yaw 90 along -X.
        double rad = Math.toRadians(operator.field_70177_z);
        double tx = operator.field_70165_t - Math.sin(rad) * distance;
        double tz = operator.field_70161_v + Math.cos(rad) * distance;
        int ix = MathHelper.func_76128_c(tx);
        int iz = MathHelper.func_76128_c(tz);
        if (!isLoaded(world, ix, iz)) {
            return null;
        }
        int surface = world.func_72825_h(ix, iz);
        // Surface height is used only within 16 blocks of the player's height; otherwise the
        // player's own floor row, e.g. underground.
        double ty = Math.abs(surface - operator.field_70163_u) <= 16 ? surface : Math.floor(operator.field_70163_u);
        // Checks the foot block and the block above it.
        if (obstructed(world, ix, (int) ty, iz)) {
            return null;
        }
        EntitySpawnProbe probe = new EntitySpawnProbe(world);
        // Face back at the operator.
        probe.func_70012_b(ix + 0.5, ty, iz + 0.5,
                operator.field_70177_z + 180.0F, 0.0F);
        // The world may refuse the entity; the caller then gets null.
        if (!world.func_72838_d(probe)) {
            return null;
        }
        return probe;
    }

    /**
     * Plant a probe {@code distance} blocks from the target at a random
     * bearing. Returns null when the spot is unusable.
     */
    public static EntitySpawnProbe placeNear(EntityPlayerMP target, double distance) {
        World world = target.field_70170_p;
        enforceCeiling(world);
        // Uniform bearing over the full circle.
        double angle = world.field_73012_v.nextDouble() * Math.PI * 2.0;
        double tx = target.field_70165_t + Math.cos(angle) * distance;
        double tz = target.field_70161_v + Math.sin(angle) * distance;
        int ix = MathHelper.func_76128_c(tx);
        int iz = MathHelper.func_76128_c(tz);
        if (!isLoaded(world, ix, iz)) {
            return null;
        }
        int surface = world.func_72825_h(ix, iz);
        double ty = Math.abs(surface - target.field_70163_u) <= 16 ? surface : Math.floor(target.field_70163_u);
        if (obstructed(world, ix, (int) ty, iz)) {
            return null;
        }
        EntitySpawnProbe probe = new EntitySpawnProbe(world);
        probe.func_70012_b(ix + 0.5, ty, iz + 0.5, 0.0F, 0.0F);
        if (!world.func_72838_d(probe)) {
            return null;
        }
        return probe;
    }

    /** Distance range for random frame spots. */
    private static final double FRAME_MIN_DISTANCE = 20.0;
    private static final double FRAME_MAX_DISTANCE = 40.0;

    /**
     * Fallback sweep distances, tried on each parallel track when every
     * random frame spot fails.
     */
    private static final double[] FRAME_SWEEP_DISTANCES = {36, 30, 25, 21, 18, 15};
    /** Signed lateral slopes of the fallback sweep tracks. */
    private static final double[] FRAME_SWEEP_TRACKS = {0.18, -0.18, 0.1, -0.1};
    private static final double FRAME_CONE_COS =
            Math.cos(Math.toRadians(30.0)); // 60° view cone on the dot product
    private static final double FRAME_LATERAL_MIN_SLOPE = 0.12;
    private static final double FRAME_LATERAL_MAX_SLOPE = 0.34;
    private static final int FRAME_CANDIDATES = 16;
    /** World-ticks the framing probe survives. */
    private static final int FRAME_FUSE_TICKS = 20;
    /** Solid-footing search depth below the frame row. */
    private static final int FRAME_FOOTING_DEPTH = 16;

    public static EntitySpawnProbe placeInFrame(World world, Vec3 lens, Vec3 look,
            EntityPlayerMP photographer) {
        enforceCeiling(world);
        // Near-vertical aim has no usable ground spot in front of the lens.
        double horiz = Math.sqrt(look.field_72450_a * look.field_72450_a + look.field_72449_c * look.field_72449_c);
        // Also guards the division by horiz below; 0.15 is a look about 81° from horizontal.
        if (horiz < 0.15) {
            OnePointSevenMod.LOG.info("Sample placement skipped: aim too vertical for a standable spot");
            return null;
        }
        // Horizontal side vector perpendicular to the look.
        double rx = -look.field_72449_c / horiz, rz = look.field_72450_a / horiz;
        // Counters are shared across every attempt and logged only when all fail.
        int[] why = new int[3]; // no-footing / off-cone / occluded
        for (int attempt = 0; attempt < FRAME_CANDIDATES; attempt++) {
            // Distance 20–40 and lateral offset 12–34% of it, either side. Example: d = 30, slope
            // 0.2 gives side ±6 blocks.
            double d = FRAME_MIN_DISTANCE + world.field_73012_v.nextDouble() * (FRAME_MAX_DISTANCE - FRAME_MIN_DISTANCE);
            double slope = FRAME_LATERAL_MIN_SLOPE
                    + world.field_73012_v.nextDouble() * (FRAME_LATERAL_MAX_SLOPE - FRAME_LATERAL_MIN_SLOPE);
            double side = d * slope * (world.field_73012_v.nextBoolean() ? 1 : -1);
            EntitySpawnProbe probe = tryFrameSpot(world, lens, look, rx, rz, d, side, photographer, why);
            if (probe != null) {
                return probe;
            }
        }
        // Deterministic fallback: 4 tracks × 6 distances = 24 more spots, wider tracks first.
        for (double track : FRAME_SWEEP_TRACKS) {
            for (double d : FRAME_SWEEP_DISTANCES) {
                EntitySpawnProbe probe = tryFrameSpot(world, lens, look, rx, rz, d, track * d, photographer, why);
                if (probe != null) {
                    return probe;
                }
            }
        }
        OnePointSevenMod.LOG.info("Sample placement rejected all spots: {} without footing, {} outside frame, {} obscured",
                why[0], why[1], why[2]);
        return null;
    }

    /** Test one ground point; returns a placed probe or null (reason counted). */
    private static EntitySpawnProbe tryFrameSpot(World world, Vec3 lens, Vec3 look,
            double rx, double rz, double d, double side, EntityPlayerMP photographer, int[] why) {
        double tx = lens.field_72450_a + look.field_72450_a * d + rx * side;
        // The frame row follows the look pitch, so downward aim lowers the search start.
        double ty = lens.field_72448_b + look.field_72448_b * d;
        double tz = lens.field_72449_c + look.field_72449_c * d + rz * side;
        int ix = MathHelper.func_76128_c(tx);
        int iz = MathHelper.func_76128_c(tz);
        if (!isLoaded(world, ix, iz)) {
            why[0]++;
            return null;
        }
        // Search down from above the higher of the frame row and the lens row
        // for the first solid block; it is footing only if the two blocks
        // above it are neither solid nor liquid. -1 = no footing found.
        int frameRow = MathHelper.func_76128_c(Math.max(lens.field_72448_b, ty));
        int standY = -1;
        int lookC = MathHelper.func_76128_c(lens.field_72448_b);
        int from = Math.max(frameRow, lookC) + 1;
        // The search covers at most 17 rows, bounded to 1..254.
        for (int y = Math.min(from, 254); y >= Math.max(from - FRAME_FOOTING_DEPTH, 1); --y) {
            if (world.func_147439_a(ix, y, iz).func_149688_o().func_76230_c()) {
                Material atF = world.func_147439_a(ix, y + 1, iz).func_149688_o();
                Material atH = world.func_147439_a(ix, y + 2, iz).func_149688_o();
                if (!atF.func_76230_c() && !atF.func_76224_d() && !atH.func_76230_c() && !atH.func_76224_d()) {
                    standY = y + 1;
                }
                break; // only the first solid below decides
            }
        }
        // Footing must lie within 24 blocks vertically of the lens.
        if (standY < 0 || Math.abs(standY - lens.field_72448_b) > 24.0) {
            why[0]++;
            return null;
        }
        // Standing row plus 1.6 approximates the probe's eye; the cone and ray tests aim at it.
        double ex = ix + 0.5, ey = standY + 1.6, ez = iz + 0.5;
        double dx = ex - lens.field_72450_a, dy = ey - lens.field_72448_b, dz = ez - lens.field_72449_c;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The same 6 blocks at which a nearby player dismisses a probe.
        if (len < 6.0) {
            why[1]++; // too close to the lens
            return null;
        }
        // FRAME_CONE_COS is cos 30° ≈ 0.866, a half-angle of 30°.
        if ((dx * look.field_72450_a + dy * look.field_72448_b + dz * look.field_72449_c) / len < FRAME_CONE_COS) {
            why[1]++; // outside the view cone
            return null;
        }
        Vec3 from2 = Vec3.func_72443_a(lens.field_72450_a, lens.field_72448_b, lens.field_72449_c);
        Vec3 to = Vec3.func_72443_a(ex, ey, ez);
        if (world.func_147447_a(from2, to, false, true, false) != null) {
            why[2]++; // line of sight blocked
            return null;
        }
        EntitySpawnProbe probe = new EntitySpawnProbe(world);
        // Scope, face point and fuse are set before the probe is added, so it never enters the
        // world unscoped.
        probe.setScopeTo(photographer);       // only the photographer sees it
        probe.setFacePoint(lens.field_72450_a, lens.field_72448_b, lens.field_72449_c); // facing the lens
        probe.setFuse(FRAME_FUSE_TICKS);      // and never for long
        probe.func_70012_b(ix + 0.5, standY, iz + 0.5, 0.0F, 0.0F);
        if (!world.func_72838_d(probe)) {
            return null;
        }
        return probe;
    }

    /**
     * Plant a sight-line probe in the far ring around the target. A spot
     * behind the target's view or out of their line of sight is taken at once;
     * otherwise the last usable candidate is used. Returns null when no
     * candidate was usable.
     */
    public static EntitySpawnProbe placeFar(EntityPlayerMP target, boolean scopeToTarget) {
        World world = target.field_70170_p;
        enforceCeiling(world);
        Vec3 look = target.func_70040_Z();

        // Holds the last usable candidate; used if no candidate breaks the loop early.
        double cx = 0, cy = 0, cz = 0;
        boolean found = false;
        for (int attempt = 0; attempt < FAR_CANDIDATES; attempt++) {
            double angle = world.field_73012_v.nextDouble() * Math.PI * 2.0;
            double dist = FAR_MIN_DISTANCE + world.field_73012_v.nextDouble() * (FAR_MAX_DISTANCE - FAR_MIN_DISTANCE);
            double tx = target.field_70165_t + Math.cos(angle) * dist;
            double tz = target.field_70161_v + Math.sin(angle) * dist;
            int x = MathHelper.func_76128_c(tx);
            int z = MathHelper.func_76128_c(tz);
            if (!isLoaded(world, x, z)) {
                continue;
            }
            int surface = world.func_72825_h(x, z);
            // Candidates more than 24 blocks above or below the target are skipped.
            if (Math.abs(surface - target.field_70163_u) > 24) {
                continue;
            }
            if (inLiquid(world, x, surface, z)) {
                continue;
            }
            cx = x + 0.5;
            cy = surface;
            cz = z + 0.5;
            found = true;
            double wx = cx - target.field_70165_t;
            double wy = cy + 1.6 - (target.field_70163_u + target.func_70047_e());
            double wz = cz - target.field_70161_v;
            double wl = Math.sqrt(wx * wx + wy * wy + wz * wz);
            // A negative cosine means more than 90° off the target's look, i.e. behind it.
            if (wl > 0.001 && (look.field_72450_a * wx + look.field_72448_b * wy + look.field_72449_c * wz) / wl < 0.0) {
                break; // behind the target's view
            }
            Vec3 from = Vec3.func_72443_a(target.field_70165_t, target.field_70163_u + target.func_70047_e(),
                    target.field_70161_v);
            Vec3 to = Vec3.func_72443_a(cx, cy + 1.6, cz);
            if (world.func_147447_a(from, to, false, true, false) != null) {
                // A visible spot in front does not break; after 14 tries the last usable one is
                // used even if visible.
                break; // out of the target's line of sight
            }
        }
        if (!found) {
            return null;
        }
        EntitySpawnProbe probe = new EntitySpawnProbe(world);
        // Sight-line mode makes the probe leave once its player has looked at it long enough.
        probe.setSightlineMode();
        if (scopeToTarget) {
            probe.setScopeTo(target);
        }
        probe.func_70012_b(cx, cy, cz, 0.0F, 0.0F);
        if (!world.func_72838_d(probe)) {
            return null;
        }
        return probe;
    }

    static boolean isLoaded(World world, int x, int z) {
        // Block to chunk coordinates by arithmetic shift: x = 37 gives chunk 2, x = -1 gives chunk
        // -1.
        return world.func_72863_F().func_73149_a(x >> 4, z >> 4);
    }

    static boolean inLiquid(World world, int x, int y, int z) {
        return world.func_147439_a(x, y, z).func_149688_o().func_76224_d()
                || world.func_147439_a(x, y + 1, z).func_149688_o().func_76224_d();
    }

    /** Liquid or a solid block at the foot block or the block above it. */
    static boolean obstructed(World world, int x, int y, int z) {
        return inLiquid(world, x, y, z)
                || world.func_147439_a(x, y, z).func_149688_o().func_76230_c()
                || world.func_147439_a(x, y + 1, z).func_149688_o().func_76230_c();
    }

    public static int count(World world) {
        int n = 0;
        for (Object o : world.field_72996_f) {
            if (o instanceof EntitySpawnProbe) {
                ++n;
            }
        }
        return n;
    }

    /** Keep at most MAX_ACTIVE-1 probes (the last in the loaded list) before
     *  a new one spawns. */
    private static void enforceCeiling(World world) {
        List<EntitySpawnProbe> probes = new ArrayList<EntitySpawnProbe>();
        for (Object o : world.field_72996_f) {
            if (o instanceof EntitySpawnProbe) {
                probes.add((EntitySpawnProbe) o);
            }
        }
        // Example: with 5 probes, indices 0 and 1 are removed, leaving 3 plus the new one makes
        // MAX_ACTIVE.
        for (int i = 0; probes.size() - i >= MAX_ACTIVE; ++i) {
            probes.get(i).func_70106_y();
        }
    }

    /** Clear out every probe in the world. */
    public static int clearAll(World world) {
        List<EntitySpawnProbe> probes = new ArrayList<EntitySpawnProbe>();
        for (Object o : world.field_72996_f) {
            if (o instanceof EntitySpawnProbe) {
                probes.add((EntitySpawnProbe) o);
            }
        }
        for (EntitySpawnProbe probe : probes) {
            probe.func_70106_y();
        }
        // The count includes every probe found, whether or not it was already removed.
        return probes.size();
    }
}
