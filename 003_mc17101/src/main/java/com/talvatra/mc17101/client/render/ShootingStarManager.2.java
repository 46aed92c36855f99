package com.talvatra.mc17101.client.render;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.world.World;
import net.minecraftforge.client.event.FOVUpdateEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;

/**
 * Owns the per-tick lifecycle of the transient sky events: queued spawns,
 * shooting stars, processions, aurora and comet fading, expiry and the
 * field cap.
 */
@SideOnly(Side.CLIENT)
public final class ShootingStarManager {

    private boolean distantHorizonsRenderHookActive;
    private boolean distantHorizonsLateOverlaysPending;

    /** Last observed world/total time, used to detect clock jumps that should
     *  tear down the transient sky state. */
    private long lastTransientWorldTime = Long.MIN_VALUE;
    private long lastTransientTotalTime = Long.MIN_VALUE;

    /** Spawn requests waiting for the next client tick. */
    private static final ArrayBlockingQueue<PendingSpawn> PENDING;
    private final List<Star> stars = new ArrayList<>();
    private final List<Procession> processions = new ArrayList<>();
    private long auroraSeed;
    private int auroraHoldTicks;
    private float auroraVisibility;
    private static double frameRenderTime;
    private static float frameGeometryPartialTicks;

    /** Camera shake strength after a boom, decaying every tick. */
    private float boomShake;
    private long cometSeed;
    private int cometHoldTicks;
    private float cometVisibility;
    private float cometPhase;
    private float lastCometAz;
    private float lastCometEl;
    private boolean cometDrawnForTest;
    private static float fovModifierEased;
    private static float frameLookX;
    private static float frameLookY;
    private static float frameLookZ;
    private static float frameCullCos;

    private static long passNanosTotal, passNanosMax;
    private static int passFrames;
    private static long mwRebuildNanosTotal, mwRebuildNanosMax;
    private static int mwRebuilds;
    private static long identifyNanosTotal, identifyNanosMax;
    private static int identifyCalls;
    private static final long[] LAP_NANOS;
    private static long lapStarted;
    private static long starLoopNanosTotal;
    private static long starDrawNanosTotal;
    private static long starsDrawnTotal;
    private static int starFields;
    private static final float[] POLE_VEC;
    private static final float[] POLE_E1;
    private static final float[] POLE_E2;
    public static final ShootingStarManager INSTANCE;

    private static final int LYRA_SHELIAK_INDEX = 2;
    private static final float[][] HERCULES;
    private static final String[] HERCULES_NAMES;
    private static final String[] HERCULES_PART_FIVE_STAR_KEYS;
    private static final int HERCULES_RASALGETHI_INDEX = 4;
    private static final float[][] CEPHEUS;
    private static final String[] CEPHEUS_NAMES;
    private static final String[] CEPHEUS_PART_FIVE_STAR_KEYS;
    private static final int CEPHEUS_MU_INDEX = 1;
    private static final int CEPHEUS_DELTA_INDEX = 3;
    private static final float[][] PART_FIVE_STANDALONE_STARS;
    private static final String[] PART_FIVE_STANDALONE_LANG_KEYS;
    private static final String[] PART_FIVE_STANDALONE_STAR_KEYS;
    private static final float[][] PART_TWO_STANDALONE_STARS;
    private static final String[] PART_TWO_STANDALONE_LANG_KEYS;
    private static final String[] PART_TWO_STANDALONE_STAR_KEYS;
    private static final float[][] URSA_MINOR;
    private static final String[] URSA_MINOR_NAMES;
    private static final String[] URSA_MINOR_PART_TWO_STAR_KEYS;
    private static final float M31_POLAR_DIST = 48.7307f;
    private static final float M31_POSITION_ANGLE = -155.2471f;
    private static final float M31_MAJOR_AXIS_PA = 35.0f;
    private static final float DOUBLE_CLUSTER_H_DIST = 32.8500f;
    private static final float DOUBLE_CLUSTER_H_PA = -131.1817f;
    private static final float DOUBLE_CLUSTER_CHI_DIST = 32.8503f;
    private static final float DOUBLE_CLUSTER_CHI_PA = -130.3662f;
    private static final float M44_POLAR_DIST = 70.3789f;
    private static final float M44_POSITION_ANGLE = -35.8775f;
    private static final float[][] M44_MEMBER_STARS;
    private static final float[][] M44_HAZE_LOBES;
    private static final float MIRA_POLAR_DIST = 92.9776f;
    private static final float MIRA_POSITION_ANGLE = -131.095f;
    private static final double ALGOL_PERIOD_DAYS = 2.867328;
    private static final double MIRA_PERIOD_DAYS = 331.96;
    private static final float[][] CORVUS;
    private static final String[] CORVUS_NAMES;
    private static final float[][] HYADES;
    private static final String[] HYADES_NAMES;
    private static final String[] DIPPER_NAMES;
    private static final String[] ORION_NAMES;
    private static final String[] PLEIADES_NAMES;
    private static final float[] ALCOR;
    private static final float MAG_ALCOR = 3.99f;

    private ShootingStarManager() {}

    public static void spawn(long seed, byte eventType, float paramA, float paramB) {
        // offer does not block: when the queue is full the request is silently dropped. The queue
        // is drained only on the client tick.
        PENDING.offer(new PendingSpawn(seed, eventType, paramA, paramB));
    }

    /** A queued spawn request awaiting the next client tick. For radiant
     *  showers paramA/paramB carry the radiant; for aurora and comet paramA
     *  carries the hold length, and for the comet paramB its phase. */
    private static final class PendingSpawn {
        final long seed;
        final byte eventType;
        final float paramA, paramB;

        PendingSpawn(long seed, byte eventType, float paramA, float paramB) {
            this.seed = seed;
            this.eventType = eventType;
            this.paramA = paramA;
            this.paramB = paramB;
        }
    }

    /** A lead meteor crossing the sky at 12 deg elevation, with an exit
     *  100-130 deg away to either side, shedding debris stars as it goes. */
    private static final class Procession {
        final long seed;
        final float[] p0, dir;
        final float arcDeg, leadOmega;
        final int leadLifetime;
        final int debrisCount;
        int age;
        int spawnedDebris;
        boolean leadSpawned;

        Procession(long seed) {
            this.seed = seed;
            Random rng = new Random(seed);
            leadLifetime = 500 + rng.nextInt(201);
            debrisCount = 12 + rng.nextInt(9);
            float entryAz = rng.nextFloat() * 360f;
            float exitAz = entryAz + (rng.nextBoolean() ? 1 : -1) * (100f + rng.nextFloat() * 30f);
            float[] from = unitVec(entryAz, 12f), to = unitVec(exitAz, 12f);
            float dot = from[0] * to[0] + from[1] * to[1] + from[2] * to[2];
            // This is the part of `to` orthogonal to `from`, i.e. the great-circle direction at
            // the entry point. It is never zero, because the two points are 100-130 deg of azimuth
            // apart and never equal or opposite.
            float[] arcDir = {to[0] - from[0] * dot, to[1] - from[1] * dot, to[2] - from[2] * dot};
            float norm = (float) Math.sqrt(arcDir[0] * arcDir[0] + arcDir[1] * arcDir[1] + arcDir[2] * arcDir[2]);
            p0 = from;
            dir = new float[]{arcDir[0] / norm, arcDir[1] / norm, arcDir[2] / norm};
            // Example: a 100 deg azimuth gap at 12 deg elevation gives an arc of about 97 deg.
            // Over a 600-tick lifetime that is leadOmega of about 0.16 deg per tick. The clamp
            // keeps rounding from making acos return NaN.
            arcDeg = (float) Math.toDegrees(Math.acos(Math.max(-1f, Math.min(1f, dot))));
            leadOmega = arcDeg / leadLifetime;
        }

        /** Procession age at which debris piece i is shed. */
        int shedTick(int i) {
            Random rng = new Random(seed * 31L + i);
            // Example: lifetime 600 and 15 pieces give a 30-tick spacing, so piece 0 sheds at
            // 40-60 and piece 14 at 460-480. The same seed and index always give the same tick, so
            // recomputing it each tick is stable.
            return 40 + (int) (i * (leadLifetime * 0.75f / debrisCount)) + rng.nextInt(21);
        }

        boolean done() {
            return leadSpawned && spawnedDebris >= debrisCount;
        }
    }

    private static float[] unitVec(float azimuthDeg, float elevationDeg) {
        double azR = Math.toRadians(azimuthDeg), elR = Math.toRadians(elevationDeg);
        return new float[]{(float) (-Math.sin(azR) * Math.cos(elR)), (float) Math.sin(elR), (float) (Math.cos(azR) * Math.cos(elR))};
    }

    private static float sunTheta(long worldTime) {
        // Java's % keeps the dividend's sign, so a negative time is folded back into 0-24000.
        // Example: 6000 ticks gives 90 deg.
        double timeOfDay = ((double) worldTime + frameGeometryPartialTicks) % 24000.0;
        if (timeOfDay < 0) {
            timeOfDay += 24000.0;
        }
        return (float) (timeOfDay / 24000.0 * 360.0);
    }

    /** Sidereal clock for the night-sky elements: the daily rotation plus
     *  360/365 deg per day over a 365-day year. */
    private static float siderealPhi(long worldTime, float partialTicks) {
        double integrated = (double) worldTime + partialTicks;
        double timeOfDay = integrated % 24000.0;
        if (timeOfDay < 0) {
            timeOfDay += 24000.0;
        }
        double day = (integrated / 24000.0) % 365.0;
        if (day < 0) {
            day += 365.0;
        }
        // The day index wraps at 365, which adds exactly 360 deg, so the angle stays continuous
        // across the year boundary. Example: worldTime 24000 gives -(0 + 0.986) plus the fixed
        // offset.
        return (float) (-(timeOfDay / 24000.0 * 360.0 + day * (360.0 / 365.0))
                + -24.068344116210938);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the logic runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft client = Minecraft.func_71410_x();
        World clientWorld = client.field_71441_e;
        // With no world, or when field_76574_g is not 0, all transient sky state is dropped.
        if (clientWorld == null || clientWorld.field_73011_w.field_76574_g != 0) {
            // Forget the last time so that re-entering a world does not compare against a stale
            // clock and clear things a second time.
            lastTransientWorldTime = Long.MIN_VALUE;
            clearTransientSkyState();
            return;
        }
        long worldTime = clientWorld.func_72820_D();
        long totalTime = clientWorld.func_82737_E();
        // A world-time jump not explained by the total-time clock (e.g. /time set)
        // clears the transient sky state.
        if (lastTransientWorldTime != Long.MIN_VALUE) {
            long forward = worldTime - lastTransientWorldTime;
            long totalForward = totalTime - lastTransientTotalTime;
            boolean frozen = !clientWorld.func_82736_K().func_82766_b("doDaylightCycle");
            // With the daylight cycle frozen, any world-time change is a jump; otherwise only the
            // part not matched by total-time progress counts. A drift over 20 ticks either way
            // clears the sky state.
            long discontinuity = frozen ? forward : forward - totalForward;
            if (Math.abs(discontinuity) > 20L) {
                clearTransientSkyState();
            }
        }
        lastTransientWorldTime = worldTime;
        lastTransientTotalTime = totalTime;

        // sunTheta reads this static; during the tick, geometry is evaluated at the end of the
        // tick rather than at a render-frame fraction.
        frameGeometryPartialTicks = 1.0f;
        PendingSpawn pending;
        while ((pending = PENDING.poll()) != null) {
            if (pending.eventType == 2) {
                // At most 4 processions run at once; further requests are dropped, not deferred.
                if (processions.size() < 4) {
                    processions.add(new Procession(pending.seed));
                }
                continue;
            }
            if (pending.eventType == 3) {
                auroraSeed = pending.seed;
                // Taking the max means a shorter later request never cuts an active hold short;
                // the seed is always replaced by the newest one.
                auroraHoldTicks = Math.max(auroraHoldTicks, (int) pending.paramA);
                continue;
            }
            if (pending.eventType == 4) {
                cometSeed = pending.seed;
                cometHoldTicks = Math.max(cometHoldTicks, (int) pending.paramA);
                // The newest comet request always sets the phase, even when it does not lengthen
                // the hold.
                cometPhase = pending.paramB;
                continue;
            }
            // Every other event type becomes a single star. Type 1 reads paramA/paramB as a
            // celestial position, with paramB turned into a pole distance as 90 - paramB.
            boolean fromRadiant = pending.eventType == 1;
            float azimuthDeg = pending.paramA, elevationDeg = pending.paramB;
            if (fromRadiant) {
                // Project the radiant from the rotating celestial frame into alt/az.
                float[] radiant = dipperVec(90f - pending.paramB, pending.paramA,
                        siderealPhi(worldTime, 0f), POLE_VEC, POLE_E1, POLE_E2);
                // This inverts unitVec, where x = -sin(az)cos(el) and z = cos(az)cos(el). For
                // example, the vector (-1, 0, 0) gives azimuth 90.
                azimuthDeg = (float) Math.toDegrees(Math.atan2(-radiant[0], radiant[2]));
                elevationDeg = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, radiant[1]))));
            }
            addStar(new Star(pending.seed, fromRadiant, azimuthDeg, elevationDeg));
        }
        // The hold is counted down before the target is picked, so a hold of N keeps the target up
        // for N-1 ticks. At 0.008 per tick, a full fade from 0 to 1 takes 125 ticks.
        if (auroraHoldTicks > 0) {
            auroraHoldTicks--;
        }
        float auroraTarget = auroraHoldTicks > 0 ? 1f : 0f;
        if (auroraVisibility < auroraTarget) {
            auroraVisibility = Math.min(auroraTarget, auroraVisibility + 0.008f);
        } else if (auroraVisibility > auroraTarget) {
            auroraVisibility = Math.max(auroraTarget, auroraVisibility - 0.008f);
        }
        if (cometHoldTicks > 0) {
            cometHoldTicks--;
        }
        // The comet fades toward a phase-dependent brightness rather than 1.
        float cometTarget = cometHoldTicks > 0 ? cometBrightness(cometPhase) : 0f;
        if (cometVisibility < cometTarget) {
            cometVisibility = Math.min(cometTarget, cometVisibility + 0.008f);
        } else if (cometVisibility > cometTarget) {
            cometVisibility = Math.max(cometTarget, cometVisibility - 0.008f);
        }
        Iterator<Procession> pit = processions.iterator();
        while (pit.hasNext()) {
            Procession proc = pit.next();
            proc.age++;
            if (!proc.leadSpawned) {
                // Index -1 marks the lead; it is added on the procession's first tick.
                addStar(new Star(proc, -1));
                proc.leadSpawned = true;
            }
            // Pieces are shed in index order. The up-to-20-tick jitter can exceed the spacing, so
            // a later piece whose tick has already passed is shed on the same tick as the piece
            // before it.
            while (proc.spawnedDebris < proc.debrisCount && proc.age >= proc.shedTick(proc.spawnedDebris)) {
                addStar(new Star(proc, proc.spawnedDebris));
                proc.spawnedDebris++;
            }
            // The procession is removed once everything has been shed; its stars then live on in
            // the star list on their own.
            if (proc.done()) {
                pit.remove();
            }
        }
        if (boomShake > 0f) {
            boomShake = Math.max(0f, boomShake - 0.045f);
        }
        Iterator<Star> it = stars.iterator();
        while (it.hasNext()) {
            Star s = it.next();
            s.age++;

            // Type 5 lights up the sky like a lightning flash after its flight.
            if (s.type == 5 && s.age > s.lifetime && s.age <= s.lifetime + s.flashTicks + 25) {
                Minecraft.func_71410_x().field_71441_e.field_73016_r = 2;
            }
            // A boomAtTick of 0 or less means no boom. The boomed flag makes each star boom only
            // once.
            if (s.boomAtTick > 0 && !s.boomed && s.age >= s.boomAtTick) {
                s.boomed = true;
                Minecraft current = Minecraft.func_71410_x();
                if (current.field_71439_g != null) {
                    if (s.type == 5) {
                        current.field_71439_g.func_85030_a("random.explode", 1.0f, 0.55f);
                        current.field_71439_g.func_85030_a("random.explode", 0.85f, 0.3f);
                        // Shake decays by 0.045 per tick, so a full boom fades in about 23 ticks.
                        boomShake = 1.0f;
                    } else if (s.type == 6) {
                        current.field_71439_g.func_85030_a("random.explode", 0.12f, 0.45f);
                    }
                }
            }
            // Echoes of the type 5 boom.
            if (s.type == 5 && s.boomAtTick > 0) {
                Minecraft current = Minecraft.func_71410_x();
                if (current.field_71439_g != null) {
                    // These equality checks rely on age rising by exactly one per tick, so each
                    // echo plays once. If there is no player on that tick, that echo is skipped.
                    if (s.age == s.boomAtTick + 14) {
                        current.field_71439_g.func_85030_a("random.explode", 0.45f, 0.4f);
                    }
                    if (s.age == s.boomAtTick + 33) {
                        current.field_71439_g.func_85030_a("random.explode", 0.25f, 0.33f);
                    }
                }
            }

            // 7200 ticks is a hard ceiling, whatever totalTicks reports.
            if (s.age > s.totalTicks() || s.age > 7200) {
                it.remove();
            }
        }
    }

    public static int transientCountForTest() {
        ShootingStarManager self = INSTANCE;
        // A held aurora and a held comet each count as one.
        return self.stars.size() + self.processions.size() + (self.auroraHoldTicks > 0 ? 1 : 0)
                + (self.cometHoldTicks > 0 ? 1 : 0);
    }

    /** Azimuth and elevation of the last drawn comet, or null if none was drawn. */
    public static float[] cometAltAzForTest() {
        ShootingStarManager self = INSTANCE;
        return self.cometDrawnForTest ? new float[]{self.lastCometAz, self.lastCometEl} : null;
    }

    /** Returns {bearing error of the drawn tail against the intended tilt, tail width}, both in degrees. */
    public static float[] cometTailGeometryForTest(float az, float el, float tiltRad) {
        float[] head = unitVector(az, el);
        float[] p = new float[2];
        cometTailPointInto(az, el, tiltRad, 10f, 0f, p);
        float[] axis = unitVector(p[0], p[1]);
        cometTailPointInto(az, el, tiltRad, 10f, 2f, p);
        float[] side = unitVector(p[0], p[1]);
        double azR = Math.toRadians(az), elR = Math.toRadians(el);
        // eUp and eAz are the tangents at the head toward the zenith and along azimuth. A tilt of
        // 0 points the tail straight up.
        float[] eUp = {(float) (Math.sin(azR) * Math.sin(elR)), (float) Math.cos(elR), (float) (-Math.cos(azR) * Math.sin(elR))};
        float[] eAz = {(float) -Math.cos(azR), 0f, (float) -Math.sin(azR)};
        float st = (float) Math.sin(tiltRad);
        float ct = (float) Math.cos(tiltRad);
        float[] intended = {st * eAz[0] + ct * eUp[0], st * eAz[1] + ct * eUp[1], st * eAz[2] + ct * eUp[2]};
        float along = axis[0] * head[0] + axis[1] * head[1] + axis[2] * head[2];
        // The tail axis is projected onto the plane tangent at the head, so only its bearing is
        // compared.
        float[] drawn = {axis[0] - along * head[0], axis[1] - along * head[1], axis[2] - along * head[2]};
        float drawnLength = (float) Math.sqrt(drawn[0] * drawn[0] + drawn[1] * drawn[1] + drawn[2] * drawn[2]);
        float cos = (drawn[0] * intended[0] + drawn[1] * intended[1] + drawn[2] * intended[2])
                / Math.max(1e-6f, drawnLength);
        float bearingError = (float) Math.toDegrees(Math.acos(Math.max(-1f, Math.min(1f, cos))));
        float widthDot = axis[0] * side[0] + axis[1] * side[1] + axis[2] * side[2];
        // Width is the angle between the tail points at (10, 0) and (10, 2).
        float width = (float) Math.toDegrees(Math.acos(Math.max(-1f, Math.min(1f, widthDot))));
        return new float[]{bearingError, width};
    }

    private static float[] unitVector(float az, float el) {
        double azR = Math.toRadians(az), elR = Math.toRadians(el);
        return new float[]{(float) (-Math.sin(azR) * Math.cos(elR)), (float) Math.sin(elR), (float) (Math.cos(azR) * Math.cos(elR))};
    }

    private void clearTransientSkyState() {
        // Queued spawns are dropped too, so requests made before a jump never appear after it.
        // Seeds and comet phase are left alone; the next spawn overwrites them.
        PENDING.clear();
        stars.clear();
        processions.clear();
        auroraHoldTicks = 0;
        auroraVisibility = 0f;
        cometHoldTicks = 0;
        cometVisibility = 0f;
        boomShake = 0f;
    }

    /** Adds a star, dropping the oldest once more than 40 are live. */
    private void addStar(Star star) {
        stars.add(star);
        if (stars.size() > 40) {
            stars.remove(0);
        }
    }

    @SubscribeEvent
    public void onFOVUpdate(FOVUpdateEvent event) {
        if (boomShake <= 0f) {
            return;
        }
        // Squaring makes the shake fall off faster than the decay. Example: boomShake 0.5 sways
        // the FOV by at most 2%.
        float strength = boomShake * boomShake;
        float sway = (float) Math.sin(frameRenderTime * 2.25);
        event.newfov *= 1f + strength * 0.08f * sway;
    }

    /**
     * LOWEST priority lets this handler see newfov after the other handlers, including the shake
     * above, have changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onFOVTarget(FOVUpdateEvent event) {
        // Each event moves halfway toward the new value, clamped to 0.1-1.5.
        fovModifierEased = fovModifierEased + (event.newfov - fovModifierEased) * 0.500f;
        if (fovModifierEased > 1.5f) {
            fovModifierEased = 1.5f;
        }
        if (fovModifierEased < 0.1f) {
            fovModifierEased = 0.1f;
        }
    }

    @SubscribeEvent
    public void onRenderWorldLast(RenderWorldLastEvent event) {
        // While the Distant Horizons hook is active, the sky pass has already run before that
        // pass, so only the late overlays are drawn here.
        if (distantHorizonsRenderHookActive) {
            renderDistantHorizonsLateOverlays();
            return;
        }
        renderSkyPass(event.partialTicks, true);
    }

    /** Called before the Distant Horizons pass; the late overlays are drawn afterwards. */
    public void btb$renderBeforeDistantHorizons(float partialTicks) {
        distantHorizonsRenderHookActive = true;
        // The flag is reset for each frame before the early pass runs.
        distantHorizonsLateOverlaysPending = false;
        renderSkyPass(partialTicks, false);
    }

    /** Once per frame, compute the unit view-forward vector and the cosine of
     *  the camera view cone (diagonal half-angle plus an 8 deg margin). */
    private static void computeViewCone(Minecraft mc, float partialTicks) {
        Entity camera = mc.field_71451_h;
        // A zero height would make the aspect ratio divide by zero.
        if (camera == null || mc.field_71440_d <= 0) {
            frameCullCos = -1f; // conservative: all in
            return;
        }
        float yaw = camera.field_70126_B + (camera.field_70177_z - camera.field_70126_B) * partialTicks;
        float pitch = camera.field_70127_C + (camera.field_70125_A - camera.field_70127_C) * partialTicks;
        double yRad = Math.toRadians(yaw);
        double pRad = Math.toRadians(pitch);
        float cosPitch = (float) Math.cos(pRad);
        float fx = (float) -Math.sin(yRad) * cosPitch;
        float fy = (float) -Math.sin(pRad);
        float fz = (float) Math.cos(yRad) * cosPitch;
        // Front-facing third-person view looks the opposite way.
        if (mc.field_71474_y.field_74320_O == 2) {
            fx = -fx;
            fy = -fy;
            fz = -fz;
        }
        frameLookX = fx;
        frameLookY = fy;
        frameLookZ = fz;
        double aspect = (double) mc.field_71443_c / mc.field_71440_d;
        // A scale of at least 1.25 widens the cone beyond the set FOV, as a margin.
        float fovScale = Math.max(1.25f, fovModifierEased + 0.1f);
        double vHalfFov = Math.toRadians(Math.min(170f, mc.field_71474_y.field_74334_X * fovScale) * 0.5);
        // Diagonal half-angle: tan(diag) = tan(vHalf) * sqrt(1 + aspect^2). Example: FOV 70 scaled
        // to 87.5 at 16:9 gives about 62.9 deg, plus 8 is 70.9, for a cosine of about 0.33. At 90
        // deg or more the cone covers a hemisphere, so culling is turned off.
        double diagHalf = Math.atan(Math.tan(vHalfFov) * Math.sqrt(1 + aspect * aspect)) + Math.toRadians(8.0);
        frameCullCos = diagHalf >= Math.toRadians(90.0) ? -1f : (float) Math.cos(diagHalf);
    }

    /**
     * Expects a unit direction; the test is a plain angle check against the view vector.
     */
    private static boolean inViewCone(float x, float y, float z) {
        return x * frameLookX + y * frameLookY + z * frameLookZ >= frameCullCos;
    }

    /**
     * Charges the time since the previous lap call to this slot.
     */
    private static void lap(int slot) {
        long nowNanos = System.nanoTime();
        LAP_NANOS[slot] += nowNanos - lapStarted;
        lapStarted = nowNanos;
    }

    /** Average ms per frame spent in each phase of the sky pass. */
    public static String lapStatsForTest() {
        StringBuilder out = new StringBuilder("laps setup/background/stars/moon+comet+polaris/figures/meteors:");
        for (long ns : LAP_NANOS) {
            // Each figure is averaged per frame; with no frames recorded it reports 0.
            out.append(String.format(Locale.ROOT, " %.3f", passFrames == 0 ? 0.0 : (double) ns / passFrames / 1_000_000));
        }
        return out.append(" ms").toString();
    }

    /** Average and max cost of the sky pass, milky way rebuilds, name lookups and star fields since the last reset. */
    public static String passStatsForTest() {
        return String.format(Locale.ROOT,
                "sky pass avg %.2f ms, max %.2f ms over %d frames; milky way rebuild avg %.2f ms, max %.2f ms over %d; name lookup avg %.2f ms, max %.2f ms over %d; star field loop avg %.3f ms, draw avg %.3f ms, %.0f stars drawn over %d",
                passFrames == 0 ? 0.0 : (double) passNanosTotal / passFrames / 1_000_000, passNanosMax / 1_000_000.0, passFrames,
                mwRebuilds == 0 ? 0.0 : (double) mwRebuildNanosTotal / mwRebuilds / 1_000_000, mwRebuildNanosMax / 1_000_000.0, mwRebuilds,
                identifyCalls == 0 ? 0.0 : (double) identifyNanosTotal / identifyCalls / 1_000_000, identifyNanosMax / 1_000_000.0, identifyCalls,
                starFields == 0 ? 0.0 : (double) starLoopNanosTotal / starFields / 1_000_000,
                starFields == 0 ? 0.0 : (double) starDrawNanosTotal / starFields / 1_000_000,
                starFields == 0 ? 0.0 : (double) starsDrawnTotal / starFields,
                starFields);
    }

    public static void resetPassStatsForTest() {
        Arrays.fill(LAP_NANOS, 0L);
        starLoopNanosTotal = starDrawNanosTotal = starsDrawnTotal = 0;
        starFields = 0;
        passNanosTotal = passNanosMax = mwRebuildNanosTotal = mwRebuildNanosMax = identifyNanosTotal = identifyNanosMax = 0;
        passFrames = mwRebuilds = identifyCalls = 0;
    }
}
