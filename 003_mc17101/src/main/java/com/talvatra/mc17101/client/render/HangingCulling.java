package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.client.ClientPhotoManager;
import com.talvatra.mc17101.client.canvas.ClientCanvasManager;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.item.ItemPhoto;
import com.talvatra.mc17101.util.HangingDirections;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

/**
 * Culls hanging entities (canvases and item frames) hidden behind opaque
 * terrain, caching each answer until the camera moves far enough, the answer
 * ages out, or a logged block change may have affected it.
 */
@SideOnly(Side.CLIENT)
public final class HangingCulling {

    public static final HangingCulling INSTANCE = new HangingCulling();

    /** Minimum ticks before a visible hanging is re-tested, plus a stagger by entity id. */
    private static final int VISIBLE_RECHECK_TICKS = 8;

    /** Ticks after which a hidden answer is re-tested even if nothing moved or changed. */
    private static final int HIDDEN_RECHECK_TICKS = 20;

    /** Scale for how far the eyes may move before a hidden hanging is re-tested. */
    private static final double HIDDEN_MOVE = 0.12;

    /** Lower bound of that movement margin. */
    private static final double HIDDEN_MOVE_MIN = 0.01;

    /** Squared camera movement after which a visible hanging may be re-tested. */
    private static final double VISIBLE_MOVE_SQ = 0.25;

    /** Line walks a frame for new and hidden hangings. */
    private static final int HIDDEN_CHECKS_PER_FRAME = 200;

    /** Line walks a frame for hangings last found visible. */
    private static final int VISIBLE_CHECKS_PER_FRAME = 40;

    /** Hard ceiling on cells per line walk. */
    private static final int MAX_STEPS = 320;

    /** Interval at which records of dead or unloaded hangings are dropped. */
    private static final int CLEANUP_TICKS = 100;

    // Offsets of sample points in front of and behind the hanging's face.
    private static final double IN_FRONT = 0.10;
    private static final double BEHIND = 0.60;

    /** Keep sample points this far inside the hanging's edge. */
    private static final double EDGE_INSET = 0.05;

    /**
     * Capacity of the change log. More unseen entries than this force a re-test.
     */
    private static final int RING = 64;
    private static final int APPEARED = 1;
    private static final int VANISHED = 2;

    private static final class State {
        int checkedTick;
        long seenChanges;
        double camX, camY, camZ;
        /** Squared camera movement that invalidates a hidden answer. */
        double moveSq;
        boolean hidden;
    }

    private static final Map<Entity, State> STATES = new IdentityHashMap<Entity, State>();

    private static int tick;

    /** Increments once per rendered frame; budgets are counted in these. */
    private static int frame;

    private static int hiddenChecksThisFrame;
    private static int visibleChecksThisFrame;

    /**
     * -1 forces the first call to read the eyes.
     */
    private static int cameraFrame = -1;
    private static double camX, camY, camZ;

    private static final int[] RING_MIN_X = new int[RING], RING_MIN_Y = new int[RING], RING_MIN_Z = new int[RING];
    private static final int[] RING_MAX_X = new int[RING], RING_MAX_Y = new int[RING], RING_MAX_Z = new int[RING];
    private static final byte[] RING_KIND = new byte[RING];
    private static long changes;

    private static final MethodHandle IRIS_SHADOW_ACTIVE;

    static {
        MethodHandle h = null;
        try {
            Class<?> shadowRenderer = Class.forName("net.coderbot.iris.pipeline.ShadowRenderer");
            // publicLookup reaches only public members. A missing class or field leaves the handle
            // null, and shadow passes go undetected.
            h = MethodHandles.publicLookup().findStaticGetter(shadowRenderer, "ACTIVE", boolean.class);
        } catch (ClassNotFoundException notInstalled) {
        } catch (ReflectiveOperationException | RuntimeException changed) {
        }
        IRIS_SHADOW_ACTIVE = h;
    }

    private static long statChecks;
    private static long statHidden;

    /**
     * Frame of the latest vanishing change, and of the first reveal after it,
     * for measuring reveal latency.
     */
    private static int vanishFrame = -1;
    private static int revealFrame = -1;

    private HangingCulling() {
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Ticks count once per client tick, at its end.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        tick++;
        // Records are swept only every 100 ticks, and not at all while the map is empty.
        if (tick % CLEANUP_TICKS != 0 || STATES.isEmpty()) {
            return;
        }
        World world = Minecraft.func_71410_x().field_71441_e;
        Iterator<Map.Entry<Entity, State>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Entity entity = it.next().getKey();
            // Dead hangings and those of another world are dropped. Until then the map holds
            // strong references to them.
            if (entity.field_70128_L || entity.field_70170_p != world) {
                it.remove();
            }
        }
    }

    /** Resets the per-frame budgets. */
    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        frame++;
        hiddenChecksThisFrame = 0;
        visibleChecksThisFrame = 0;
    }

    /** Logs a block whose opacity changed; ignored when either block is unknown. */
    public static void blockChanging(int x, int y, int z, Block old, Block now) {
        if (old == null || now == null) {
            return;
        }
        // Only a flip between opaque and not opaque is logged.
        boolean was = old.func_149662_c();
        boolean is = now.func_149662_c();
        if (was == is) {
            return;
        }
        note(x, y, z, x, y, z, is ? APPEARED : VANISHED);
    }

    /**
     * Logs a whole chunk column as changed. A whole fill only counts as
     * blocks appearing; otherwise blocks may also have vanished.
     */
    public static void chunkRefilled(int chunkX, int chunkZ, boolean whole) {
        int x0 = chunkX << 4, z0 = chunkZ << 4;
        // VANISHED + APPEARED is 3, so a partial refill matches both kinds of check. Example:
        // chunkX -2 covers x from -32 to -17.
        note(x0, 0, z0, x0 + 15, 255, z0 + 15, whole ? APPEARED : VANISHED + APPEARED);
    }

    private static void note(int x0, int y0, int z0, int x1, int y1, int z1, int kind) {
        // The log is a ring of 64 boxes indexed by the running count. Entry c sits at c % 64 until
        // the count reaches c + 64.
        int i = (int) (changes % RING);
        RING_MIN_X[i] = x0; RING_MIN_Y[i] = y0; RING_MIN_Z[i] = z0;
        RING_MAX_X[i] = x1; RING_MAX_Y[i] = y1; RING_MAX_Z[i] = z1;
        RING_KIND[i] = (byte) kind;
        changes++;
        if ((kind & VANISHED) != 0) {
            vanishFrame = frame;
            revealFrame = -1;
        }
    }

    /** Makes sure a hanging's canvas or photo texture is loaded or requested. */
    public static void keepLoaded(EntityHanging hanging) {
        if (hanging instanceof EntityCanvas) {
            ClientCanvasManager.canvasFor((EntityCanvas) hanging);
            return;
        }
        if (!(hanging instanceof EntityItemFrame)) {
            return;
        }
        ItemStack item = ((EntityItemFrame) hanging).func_82335_i();
        if (item == null || !(item.func_77973_b() instanceof ItemPhoto) || !item.func_77942_o()) {
            return;
        }
        if (!item.func_77978_p().func_74764_b("PhotoID")) {
            return;
        }
        long photoId = item.func_77978_p().func_74763_f("PhotoID");
        if (ClientPhotoManager.getPhotoTexture(photoId) == null) {
            ClientPhotoManager.requestPhotoIfMissing(photoId);
        }
    }

    /** Whether this hanging is hidden from the camera behind opaque terrain. */
    public static boolean isHidden(EntityHanging hanging, float partialTicks) {
        if (!ModConfig.cullHiddenHangings) {
            return false;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // With no camera entity or no world, nothing is culled.
        if (mc.field_71451_h == null || hanging.field_70170_p == null) {
            return false;
        }

        // Never cull during Iris's shadow pass.
        if (irisShadowPass()) {
            return false;
        }
        // The eyes are read once per frame and shared by every hanging drawn in it.
        if (cameraFrame != frame) {
            Vec3 eyes = ActiveRenderInfo.func_74585_b(mc.field_71451_h, partialTicks);
            camX = eyes.field_72450_a;
            camY = eyes.field_72448_b;
            camZ = eyes.field_72449_c;
            cameraFrame = frame;
        }

        State s = STATES.get(hanging);
        if (s == null) {
            // Over budget, a new hanging is drawn and gets no record, so it is tried again next
            // frame.
            if (hiddenChecksThisFrame >= HIDDEN_CHECKS_PER_FRAME) {
                return false;
            }
            hiddenChecksThisFrame++;
            s = new State();
            STATES.put(hanging, s);
        } else {
            double dx = camX - s.camX, dy = camY - s.camY, dz = camZ - s.camZ;
            double movedSq = dx * dx + dy * dy + dz * dz;
            int age = tick - s.checkedTick;
            if (s.hidden) {
                // A hidden answer holds until the eyes leave its margin, it ages
                // out, or a block vanishes near the line of sight.
                if (movedSq < s.moveSq && age < HIDDEN_RECHECK_TICKS
                        && !changedBetween(s, hanging, VANISHED)) {
                    return true;
                }
                // Over budget: keep the hidden answer for now.
                if (hiddenChecksThisFrame >= HIDDEN_CHECKS_PER_FRAME) {
                    return true;
                }
                hiddenChecksThisFrame++;
            } else {
                // Holds while the eyes stay within 0.5 blocks and no block near the sight lines
                // became opaque. A block turning transparent cannot hide anything.
                if (movedSq < VISIBLE_MOVE_SQ && !changedBetween(s, hanging, APPEARED)) {
                    return false;
                }
                // Staggered by entity id so re-checks spread over ticks.
                if (age < VISIBLE_RECHECK_TICKS + (hanging.func_145782_y() & 7)) {
                    return false;
                }
                if (visibleChecksThisFrame >= VISIBLE_CHECKS_PER_FRAME) {
                    return false;
                }
                visibleChecksThisFrame++;
            }
        }
        statChecks++;
        boolean was = s.hidden;
        double r = compute(hanging);
        boolean hidden = r > 0;
        s.checkedTick = tick;
        // Later change checks scan only the entries logged after this test.
        s.seenChanges = changes;
        s.camX = camX;
        s.camY = camY;
        s.camZ = camZ;
        // For a hidden result r is a margin between 0.01 and 1. For a visible one it is -1, and
        // moveSq goes unused.
        s.moveSq = r * r;
        s.hidden = hidden;
        if (hidden) {
            statHidden++;
        } else if (was && revealFrame < 0 && vanishFrame >= 0) {
            revealFrame = frame;
        }
        return hidden;
    }

    /**
     * Whether a logged change of the given kind touches the box spanning the
     * hanging and the camera. An overflowed log counts as a change.
     */
    private static boolean changedBetween(State s, EntityHanging h, int kind) {
        long missed = changes - s.seenChanges;
        if (missed <= 0) {
            return false;
        }
        // More than 64 unseen entries means the oldest were overwritten, so the record can no
        // longer be shown to be unaffected.
        if (missed > RING) {
            return true;
        }
        AxisAlignedBB b = h.field_70121_D;
        // The box spans the hanging and the eyes, padded by one block, so every cell a sight line
        // can cross lies inside it.
        int x0 = MathHelper.func_76128_c(Math.min(b.field_72340_a, camX)) - 1;
        int y0 = MathHelper.func_76128_c(Math.min(b.field_72338_b, camY)) - 1;
        int z0 = MathHelper.func_76128_c(Math.min(b.field_72339_c, camZ)) - 1;
        int x1 = MathHelper.func_76128_c(Math.max(b.field_72336_d, camX)) + 1;
        int y1 = MathHelper.func_76128_c(Math.max(b.field_72337_e, camY)) + 1;
        int z1 = MathHelper.func_76128_c(Math.max(b.field_72334_f, camZ)) + 1;
        for (long c = s.seenChanges; c < changes; c++) {
            int i = (int) (c % RING);
            if ((RING_KIND[i] & kind) == 0) {
                continue;
            }
            // Inclusive block boxes overlap when their ranges overlap on every axis.
            if (RING_MAX_X[i] >= x0 && RING_MIN_X[i] <= x1
                    && RING_MAX_Y[i] >= y0 && RING_MIN_Y[i] <= y1
                    && RING_MAX_Z[i] >= z0 && RING_MIN_Z[i] <= z1) {
                return true;
            }
        }
        // Nothing relevant changed; skip these entries next time.
        s.seenChanges = changes;
        return false;
    }

    private static boolean irisShadowPass() {
        if (IRIS_SHADOW_ACTIVE == null) {
            return false;
        }
        try {
            // Any failure reading the flag counts as no shadow pass.
            return (boolean) IRIS_SHADOW_ACTIVE.invoke();
        } catch (Throwable t) {
            return false;
        }
    }

    // ------------------------------------------------------------------------

    /**
     * How far the camera may move before a hidden hanging is re-tested, or -1
     * when some sample can see the camera.
     */
    private static double compute(EntityHanging hanging) {
        World world = hanging.field_70170_p;

        // Drop the chunk cached by an earlier call.
        forgetChunk();

        // Surface frame: normal n outward, u/v spanning the plane.
        int dir = hanging.field_82332_a;
        double nx = 0, ny = 0, nz = 0;
        double ux = 0, uy = 0, uz = 0;
        double vx = 0, vy = 1, vz = 0;
        boolean sideways = false;
        if (HangingDirections.isFloorOrCeiling(dir)) {
            boolean floor = HangingDirections.isFloor(dir);
            ny = floor ? 1 : -1;
            ux = 1;
            uz = 0;
            vx = 0; vy = 0; vz = 1;

            // Floor directions are 10 plus a turn and ceiling directions are 20 plus a turn. Turns
            // 1 and 3 are quarter turns.
            int code = dir - (floor ? 10 : 20);

            // Turned floor or ceiling hangings swap width and height.
            sideways = (code == 1 || code == 3);
        } else {
            switch (dir) {
                case 0: nz = 1; ux = 1; break;   // south
                case 1: nx = -1; uz = 1; break;  // west
                case 2: nz = -1; ux = 1; break;  // north
                default: nx = 1; uz = 1; break;  // east
            }
        }

        // Half extents in blocks.
        double hu = hanging.func_82329_d() / 32.0;
        double hv = hanging.func_82330_g() / 32.0;
        if (sideways) {
            double tmp = hu;
            hu = hv;
            hv = tmp;
        }
        // Frames showing a map or photo cover a full block.
        if (hanging instanceof EntityItemFrame) {
            ItemStack held = ((EntityItemFrame) hanging).func_82335_i();
            if (held != null && (held.func_77973_b() == Items.field_151098_aY
                    || held.func_77973_b() instanceof ItemPhoto)) {
                hu = 0.5;
                hv = 0.5;
            }
        }

        double ox = hanging.field_70165_t, oy = hanging.field_70163_u, oz = hanging.field_70161_v;
        double[] us = offsets(hu);
        double[] vs = offsets(hv);

        // Camera behind the face: hidden if every sample just behind the hanging is opaque.
        double wallInset = 0.05;
        // Signed distance of the eyes along the outward normal. A negative value means the camera
        // is behind the face.
        double side = (camX - ox) * nx + (camY - oy) * ny + (camZ - oz) * nz;
        if (side < -wallInset) {
            boolean wall = true;
            for (double u : us) {
                for (double v : vs) {
                    double px = ox + ux * u + vx * v - nx * BEHIND;
                    double py = oy + uy * u + vy * v - ny * BEHIND;
                    double pz = oz + uz * u + vz * v - nz * BEHIND;
                    if (!opaque(world, MathHelper.func_76128_c(px),
                            MathHelper.func_76128_c(py), MathHelper.func_76128_c(pz))) {
                        wall = false;
                        break;
                    }
                }
                if (!wall) {
                    break;
                }
            }
            if (wall) {
                // Example: eyes 0.3 behind the face give a margin of 0.25 blocks.
                return clampMove(-side - wallInset);
            }
        }

        double closest = 1.0;
        for (double u : us) {
            for (double v : vs) {
                // Lines end 0.1 in front of the face, not on the hanging itself.
                double px = ox + ux * u + vx * v + nx * IN_FRONT;
                double py = oy + uy * u + vy * v + ny * IN_FRONT;
                double pz = oz + uz * u + vz * v + nz * IN_FRONT;
                double t = walk(world, camX, camY, camZ, px, py, pz);
                if (t < 0) {
                    // One clear line is enough to show the hanging.
                    return -1;
                }
                if (t < closest) {
                    closest = t;
                }
            }
        }

        // Turn the clear fraction of the shortest blocked line into a movement margin.
        double need = closest >= 1 ? 0 : (1 - closest) / closest;
        return clampMove(need <= 0 ? 1 : HIDDEN_MOVE / need);
    }

    private static double clampMove(double move) {
        return Math.max(HIDDEN_MOVE_MIN, Math.min(1.0, move));
    }

    /** Evenly spaced sample offsets across a half extent, inset from the edges. */
    private static double[] offsets(double half) {
        // At least two samples per axis. Example: half 0.5 gives {-0.45, 0.45}, and half 1.0 gives
        // {-0.95, 0, 0.95}. Because lines is at least 2, the loop never divides by zero.
        int spans = Math.max(1, (int) Math.round(half * 2));
        int lines = spans + 1;
        double reach = Math.max(0, half - EDGE_INSET);
        double[] at = new double[lines];
        for (int i = 0; i < lines; i++) {
            at[i] = -reach + (2 * reach * i) / (lines - 1);
        }
        return at;
    }

    /** Single-chunk cache used by {@link #opaque}. */
    private static World chunkWorld;
    private static Chunk chunk;
    private static int chunkX, chunkZ;

    private static void forgetChunk() {
        chunk = null;
        chunkWorld = null;
    }

    /** Whether the block at these coordinates is an opaque cube, read through the cached chunk. */
    private static boolean opaque(World world, int x, int y, int z) {
        // Cells outside heights 0 to 255 or beyond ±30,000,000 count as clear and are never read
        // from a chunk.
        if (y < 0 || y >= 256 || x < -30000000 || z < -30000000 || x >= 30000000 || z >= 30000000) {
            return false;
        }
        // The shift and mask floor correctly for negatives. Example: x = -1 gives chunk -1 and
        // local 15.
        int cx = x >> 4;
        int cz = z >> 4;
        Chunk c = chunk;
        // Consecutive cells of a walk usually share a chunk, so a single cached chunk saves most
        // lookups.
        if (c == null || chunkWorld != world || cx != chunkX || cz != chunkZ) {
            c = world.func_72964_e(cx, cz);
            chunk = c;
            chunkWorld = world;
            chunkX = cx;
            chunkZ = cz;
        }
        return c.func_150810_a(x & 15, y, z & 15).func_149662_c();
    }

    /** {@link #walk} with a fresh chunk cache. */
    public static double hit(World world, double ax, double ay, double az, double bx, double by, double bz) {
        // Starts from an empty chunk cache, so a chunk kept from earlier is never read.
        forgetChunk();
        return walk(world, ax, ay, az, bx, by, bz);
    }

    /**
     * Fraction of the line from a to b at which it enters an opaque block,
     * or -1 when it reaches b's cell clear.
     */
    private static double walk(World world, double a0, double a1, double a2, double b0, double b1, double b2) {
        int x = MathHelper.func_76128_c(a0);
        int y = MathHelper.func_76128_c(a1);
        int z = MathHelper.func_76128_c(a2);
        int tx = MathHelper.func_76128_c(b0);
        int ty = MathHelper.func_76128_c(b1);
        int tz = MathHelper.func_76128_c(b2);

        double dx = b0 - a0, dy = b1 - a1, dz = b2 - a2;

        // A zero component steps -1 but never moves, since its tMax stays at MAX_VALUE.
        int stepX = dx > 0 ? 1 : -1;
        int stepY = dy > 0 ? 1 : -1;
        int stepZ = dz > 0 ? 1 : -1;

        // tDelta is the span of t needed to cross one whole cell on that axis, and tMax is the t
        // of the first boundary. Example: a0 = 2.3 moving +2 gives tDeltaX 0.5 and tMaxX 0.35.
        double tDeltaX = dx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
        double tDeltaY = dy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
        double tDeltaZ = dz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);

        double tMaxX = dx == 0 ? Double.MAX_VALUE
                : (stepX > 0 ? (x + 1 - a0) : (a0 - x)) * tDeltaX;
        double tMaxY = dy == 0 ? Double.MAX_VALUE
                : (stepY > 0 ? (y + 1 - a1) : (a1 - y)) * tDeltaY;
        double tMaxZ = dz == 0 ? Double.MAX_VALUE
                : (stepZ > 0 ? (z + 1 - a2) : (a2 - z)) * tDeltaZ;

        // Lines needing more than 320 cells count as clear, so far hangings are never culled.
        for (int i = 0; i < MAX_STEPS; i++) {
            // Eyes already inside the target cell count as a clear line.
            if (x == tx && y == ty && z == tz) {
                return -1;
            }
            double t;
            // On equal tMax values the later axis steps first.
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) {
                    x += stepX;
                    t = tMaxX;
                    tMaxX += tDeltaX;
                } else {
                    z += stepZ;
                    t = tMaxZ;
                    tMaxZ += tDeltaZ;
                }
            } else {
                if (tMaxY < tMaxZ) {
                    y += stepY;
                    t = tMaxY;
                    tMaxY += tDeltaY;
                } else {
                    z += stepZ;
                    t = tMaxZ;
                    tMaxZ += tDeltaZ;
                }
            }
            // Past the end of the line without a hit.
            if (t >= 1.0) {
                return -1;
            }
            // The target cell itself is never tested for opacity.
            if (x == tx && y == ty && z == tz) {
                return -1;
            }
            if (opaque(world, x, y, z)) {
                // Floored at 0.001 so a hit right at the start still counts as hidden (r > 0) and
                // never makes compute divide by zero. t is 0 when the eyes sit exactly on a cell
                // boundary.
                return Math.max(t, 0.001);
            }
        }
        // Out of steps; treat as clear.
        return -1;
    }

    // ------------------------------------------------------------------------
    // Accessors for tests.

    public static long[] statsForTest() {
        return new long[] { statChecks, statHidden, changes };
    }

    public static double[] cameraForTest() {
        return new double[] { camX, camY, camZ };
    }

    public static boolean lastAnswerForTest(Entity e) {
        State s = STATES.get(e);
        return s != null && s.hidden;
    }

    public static double[] stateForTest(Entity e) {
        State s = STATES.get(e);
        // Entries: hidden flag, eyes at the last test, margin in blocks, and ticks since that
        // test.
        return s == null ? null : new double[] {
                s.hidden ? 1 : 0, s.camX, s.camY, s.camZ, Math.sqrt(s.moveSq), tick - s.checkedTick };
    }

    /** What {@link #compute} says now, regardless of what was cached. */
    public static double freshAnswerForTest(EntityHanging h) {
        return compute(h);
    }

    /** Frames from the latest vanishing change to the reveal after it, or -1. */
    public static int revealLatencyForTest() {
        return vanishFrame < 0 || revealFrame < 0 ? -1 : revealFrame - vanishFrame;
    }

    public static void resetForTest() {
        STATES.clear();
        vanishFrame = -1;
        revealFrame = -1;
    }
}
