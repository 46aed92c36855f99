package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.access.ModelPartStamp;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelBase;
import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.model.ModelBox;
import net.minecraft.client.model.ModelGhast;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Draws the arrows stuck in living bodies, each one attached to the model part its
 * hit landed on, so it follows that part's animation.
 * <p>
 * Hits arrive from the server as rays relative to the body. They wait until the
 * body's next pass, are placed against the model at rest, and from then on are kept
 * in the space of the part they landed on. The arrow itself is drawn through the
 * vanilla arrow render.
 */
@SideOnly(Side.CLIENT)
public final class StuckArrowRender {

    /** How far the arrow is pulled back along its direction from the point of entry. */
    private static final double SET_BACK = 0.05;
    private static final float SCALE = 1f / 16f;

    private static final class Body {

        final List<Hit> hits = new ArrayList<Hit>();
        /**
         * -1 until the body is first drawn.
         */
        int lastCount = -1;
    }

    /** One hit on a body. */
    private static final class Hit {

        /** Shot start and direction relative to the body: {@code sx, sy, sz, dx, dy, dz}. */
        final float[] ray;
        /** World tick the hit arrived at; drives the arrow's shake. */
        final long arrived;
        /**
         * When set, part, point and direction are set, all in the part's own space.
         */
        boolean attached;
        /** No part could take the hit; it is not tried again. */
        boolean failed;
        /** Whether the part had been drawn in the pass the hit was placed in. */
        boolean drawnWhenPlaced;
        Part part;
        double[] point;
        double[] direction;
        /** Scale of the model space the hit was placed in, relative to the origin. */
        double scale;

        Hit(float[] ray, long arrived) {
            this.ray = ray;
            this.arrived = arrived;
        }
    }

    /** A part of the model, with its place in the hierarchy. */
    private static final class Part {

        final ModelRenderer renderer;
        /** From the root down to and including itself. */
        final ModelRenderer[] chain;
        /** Carries boxes and is not left out for its model: the only parts a shot can stop at. */
        final boolean target;

        Part(ModelRenderer renderer, ModelRenderer[] chain, boolean target) {
            this.renderer = renderer;
            this.chain = chain;
            this.target = target;
        }
    }

    /** Hits kept by entity id; entries of entities gone from the world are pruned once it grows large. */
    private static final Map<Integer, Body> BY_ENTITY = new HashMap<Integer, Body>();
    /** Parts worked out once per model. Weak keys, so a dropped model is released. */
    private static final Map<ModelBase, Part[]> PARTS = new WeakHashMap<ModelBase, Part[]>();
    /**
     * Shared for every modelview read.
     */
    private static final FloatBuffer MATRIX = BufferUtils.createFloatBuffer(16);

    /** The body whose waiting hits are placed in this pass, and the transform it stood under. */
    private static EntityLivingBase originBody;
    /**
     * Meaningful only while originBody is set.
     */
    private static double[] originMatrix;

    /** The arrow drawn at every point; made again when the world changes. Never ticked. */
    private static EntityArrow dummy;

    /** Hits placed on a part, across every body. */
    private static int attachedForTest;

    private StuckArrowRender() {
    }

    /**
     * Drops every hit when the client world changes, since entity ids do not carry over from one
     * world to the next, and every ten seconds forgets the bodies that have left the world.
     */
    public static final class Ticker {

        private World lastWorld;
        private int ticks;

        @SubscribeEvent
        public void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            World world = Minecraft.func_71410_x().field_71441_e;
            if (world != lastWorld) {
                lastWorld = world;
                clear();
            } else if (world != null && ++ticks % 200 == 0) {
                prune(world);
            }
        }
    }

    /**
     * Adds hits sent by the server.
     *
     * @param replace whether the previous hits are dropped first
     * @param rays    every hit as {@code sx, sy, sz, dx, dy, dz} relative to the body
     */
    public static void receive(int entityId, boolean replace, float[][] rays) {
        Minecraft mc = Minecraft.func_71410_x();
        World world = mc.field_71441_e;
        // Without a world, hits are dated tick 0.
        long now = world == null ? 0 : world.func_82737_E();
        Body body = BY_ENTITY.get(entityId);
        // A replaced body starts over, with lastCount back at -1.
        if (body == null || replace) {
            body = new Body();
            BY_ENTITY.put(entityId, body);
        }
        for (float[] r : rays) {
            // Replaced hits are dated back past the shake, so they appear without it.
            body.hits.add(new Hit(r, replace ? now - 8 : now));
        }
        // Oldest hits go first, so at most 16 are kept per body.
        while (body.hits.size() > 16) {
            body.hits.remove(0);
        }
        // Pruning needs a world to look entities up in; without one the map keeps growing.
        if (BY_ENTITY.size() > 256 && world != null) {
            prune(world);
        }
    }

    private static void prune(World world) {
        Iterator<Integer> it = BY_ENTITY.keySet().iterator();
        while (it.hasNext()) {
            if (world.func_73045_a(it.next().intValue()) == null) {
                it.remove();
            }
        }
    }

    /**
     * The part cache is left alone; its weak keys release dropped models.
     */
    public static void clear() {
        BY_ENTITY.clear();
        originBody = null;
        originMatrix = null;
        dummy = null;
    }

    /**
     * How many of an entity's hits have not failed, capped by the arrows it carries;
     * 0 for children.
     */
    public static int placedCount(EntityLivingBase entity) {
        Body body = BY_ENTITY.get(entity.func_145782_y());
        if (body == null || entity.func_70631_g_()) {
            return 0;
        }
        int kept = 0;
        for (Hit hit : body.hits) {
            if (!hit.failed) {
                kept++;
            }
        }
        // Never more than the arrows the entity carries.
        return Math.min(kept, entity.func_85035_bI());
    }

    // === pick per draw ===

    /** Counts body passes; raised in {@link #origin}. */
    private static int stamp;
    /** The pass a part was last noted in; -1 before any. */
    private static int notedStamp = -1;

    /**
     * Whether the part has been drawn in the current pass. True when nothing has been
     * noted in this pass or the part cannot tell.
     */
    private static boolean drawn(ModelRenderer part) {
        // When nothing has been noted in this pass, or the part carries no stamp, every part
        // counts as drawn; models without stamps still place and show hits.
        if (notedStamp != stamp || !(part instanceof ModelPartStamp)) {
            return true;
        }
        return ((ModelPartStamp) part).btb$drawnStamp() == stamp;
    }

    /** Marks a part as drawn in the current pass. */
    public static void noteDrawn(ModelPartStamp part) {
        part.btb$setDrawnStamp(stamp);
        notedStamp = stamp;
    }

    /**
     * Starts a body's pass. If the body has hits waiting to be placed, the current
     * model-view matrix is kept as the origin they are placed from.
     */
    public static void origin(EntityLivingBase body) {
        // A new stamp each pass, so parts drawn in an earlier pass no longer count as drawn.
        stamp++;
        originBody = null;
        Body record = BY_ENTITY.get(body.func_145782_y());
        if (record == null) {
            return;
        }
        for (Hit hit : record.hits) {
            if (!hit.attached && !hit.failed) {
                // Must be called while the modelview holds the body's origin transform. The matrix
                // is read only when there is a waiting hit, and one such hit is enough.
                originMatrix = readModelview();
                originBody = body;
                return;
            }
        }
    }

    // === render ===

    /** Draws the arrows of one body with the given model. */
    public static void render(EntityLivingBase entity, ModelBase model, float partialTicks) {
        Body record = BY_ENTITY.get(entity.func_145782_y());
        if (record == null || model == null) {
            return;
        }
        List<Hit> hits = record.hits;
        int kept = entity.func_85035_bI();
        // A lastCount of -1 means this body has not been drawn yet, so the first draw never drops
        // hits. Only a fall in the arrow count removes hits; a rise adds none, since hits come
        // only from the server.
        if (record.lastCount >= 0 && kept < record.lastCount) {
            // The body lost arrows: drop as many of the oldest hits.
            int freed = record.lastCount - kept;
            while (freed > 0 && !hits.isEmpty()) {
                hits.remove(0);
                freed--;
            }
        }
        record.lastCount = kept;
        if (hits.isEmpty() || entity.func_70631_g_()) {
            return;
        }
        Part[] parts = partsOf(model);
        double[] lift = liftOf(model);

        if (originBody == entity) {
            // The pose is saved because the rotation-angle call below overwrites every part;
            // without the restore the arrows drawn further down would follow the rest pose instead
            // of this frame's animation.
            float[] saved = savePose(parts);
            // Waiting hits are placed against the model without its swing.
            float walk = model.field_78095_p;
            model.field_78095_p = 0;
            model.func_78087_a(0, 0, entity.field_70173_aa + partialTicks, 0, 0, SCALE, entity);
            placeWaiting(entity, hits, parts, lift, partialTicks);
            model.field_78095_p = walk;
            restorePose(parts, saved);
            // Cleared so the waiting hits are placed at most once per origin pass.
            originBody = null;
        }

        World world = entity.field_70170_p;
        if (dummy == null || dummy.field_70170_p != world) {
            dummy = new EntityArrow(world);
        }
        long now = world.func_82737_E();
        RenderHelper.func_74518_a();
        GL11.glColor4f(1f, 1f, 1f, 1f);
        for (Hit hit : hits) {
            // An unattached hit has no part, so the part is never read for it.
            if (!hit.attached || hit.part.renderer.field_78807_k || !hit.part.renderer.field_78806_j || !drawn(hit.part.renderer)) {
                // Hidden or not drawn: the hit stays, the arrow is not drawn.
                continue;
            }
            GL11.glPushMatrix();
            if (lift != null) {
                GL11.glTranslated(lift[0], lift[1], lift[2]);
            }
            for (ModelRenderer part : hit.part.chain) {
                applyTransform(part);
            }
            // Undo the scale the hit was placed under, so the set-back and the arrow
            // keep their own size.
            double back = 1d / hit.scale;
            GL11.glTranslated(
                    hit.point[0] - hit.direction[0] * SET_BACK * back,
                    hit.point[1] - hit.direction[1] * SET_BACK * back,
                    hit.point[2] - hit.direction[2] * SET_BACK * back);
            GL11.glScaled(back, back, back);
            // Yaw and pitch of the arrow from the stored direction.
            double flat = Math.sqrt(hit.direction[0] * hit.direction[0] + hit.direction[2] * hit.direction[2]);
            // Previous and current angles are set alike so the arrow render's interpolation
            // changes nothing. A direction of (0, 0, 1) gives yaw 0 and pitch 0.
            dummy.field_70126_B = dummy.field_70177_z = (float) Math.toDegrees(Math.atan2(hit.direction[0], hit.direction[2]));
            dummy.field_70127_C = dummy.field_70125_A = (float) Math.toDegrees(Math.atan2(hit.direction[1], flat));
            // Shake for the first 7 ticks after arrival.
            long age = now - hit.arrived;
            // Age 0 gives a shake of 7 and age 6 gives 1; from age 7 on, and for a negative age,
            // there is none. Replaced hits dated 8 back start at 0.
            dummy.field_70249_b = age >= 0 && age < 7 ? (int) (7 - age) : 0;
            // Drawn at the origin because the matrix already stands at the point of entry.
            RenderManager.field_78727_a.func_147940_a(dummy, 0, 0, 0, 0, partialTicks);
            GL11.glPopMatrix();
        }
        RenderHelper.func_74519_b();
    }

    // === test seams ===

    /** Hits placed on a part so far, across every body. */
    public static int attachedForTest() {
        return attachedForTest;
    }

    /** The part each hit is placed on, in order; null for hits not placed. */
    public static List<ModelRenderer> partsForTest(int entityId) {
        List<ModelRenderer> result = new ArrayList<ModelRenderer>();
        Body body = BY_ENTITY.get(entityId);
        if (body != null) {
            for (Hit hit : body.hits) {
                result.add(hit.attached ? hit.part.renderer : null);
            }
        }
        return result;
    }

    /** Set by tests to place hits without the drawn-in-this-pass check. */
    public static boolean ignoreDrawnForTest;

    /** The placed hits of a body, and how many of them were placed on a part not drawn in that pass. */
    public static int[] undrawnForTest(int entityId) {
        int kept = 0, undrawn = 0;
        Body body = BY_ENTITY.get(entityId);
        if (body != null) {
            for (Hit hit : body.hits) {
                if (!hit.attached) {
                    continue;
                }
                kept++;
                if (!hit.drawnWhenPlaced) {
                    undrawn++;
                }
            }
        }
        return new int[] { kept, undrawn };
    }

    /** Whether any part has been noted as drawn. */
    public static boolean notingForTest() {
        return notedStamp >= 0;
    }

    public static void forgetForTest(int entityId) {
        BY_ENTITY.remove(Integer.valueOf(entityId));
    }

    private static float[] savePose(Part[] parts) {
        // Nine floats per part: offset, rotation point and the three angles.
        float[] pose = new float[parts.length * 9];
        for (int i = 0; i < parts.length; i++) {
            ModelRenderer part = parts[i].renderer;
            int at = i * 9;
            pose[at] = part.field_82906_o;
            pose[at + 1] = part.field_82908_p;
            pose[at + 2] = part.field_82907_q;
            pose[at + 3] = part.field_78800_c;
            pose[at + 4] = part.field_78797_d;
            pose[at + 5] = part.field_78798_e;
            pose[at + 6] = part.field_78795_f;
            pose[at + 7] = part.field_78796_g;
            pose[at + 8] = part.field_78808_h;
        }
        return pose;
    }

    private static void restorePose(Part[] parts, float[] pose) {
        for (int i = 0; i < parts.length; i++) {
            ModelRenderer part = parts[i].renderer;
            int at = i * 9;
            part.field_82906_o = pose[at];
            part.field_82908_p = pose[at + 1];
            part.field_82907_q = pose[at + 2];
            part.field_78800_c = pose[at + 3];
            part.field_78797_d = pose[at + 4];
            part.field_78798_e = pose[at + 5];
            part.field_78795_f = pose[at + 6];
            part.field_78796_g = pose[at + 7];
            part.field_78808_h = pose[at + 8];
        }
    }

    /** Places the body's waiting hits, carried from the origin into the current model space. */
    private static void placeWaiting(EntityLivingBase origin, List<Hit> hits, Part[] parts, double[] lift, float partialTicks) {
        double[] animated = readModelview();
        // Current model space relative to the origin; its scale is kept with each hit.
        double[] fromOrigin = multiply(affineInverse(originMatrix), animated);
        // Cube root of the determinant is the uniform scale of the current model space against the
        // origin; a model drawn at 0.9375 on every axis gives 0.824 and a scale of 0.9375. Below
        // 1e-4 nothing is placed and the hits are left waiting, not failed, for a later pass.
        double scale = Math.cbrt(Math.abs(determinant(fromOrigin)));
        if (scale < 1e-4) {
            return;
        }
        fromOrigin = affineInverse(fromOrigin);
        // The yaw difference is wrapped into -180..180 before interpolating, so 170 to -170 moves
        // through 180 instead of sweeping back through 0.
        float bodyYaw = origin.field_70760_ar + MathHelper.func_76142_g(origin.field_70761_aq - origin.field_70760_ar) * partialTicks;
        float rad = bodyYaw * (float) Math.PI / 180f;
        double cos = MathHelper.func_76134_b(rad), sin = MathHelper.func_76126_a(rad);
        for (Hit hit : hits) {
            if (hit.attached || hit.failed) {
                continue;
            }
            float[] r = hit.ray;
            // Turns the body-relative ray by the interpolated body yaw about the vertical axis; at
            // 90 degrees a start of (1, 0, 0) becomes (0, 0, 1).
            double[] start = { r[0] * cos - r[2] * sin, r[1], r[0] * sin + r[2] * cos };
            double[] dir = { r[3] * cos - r[5] * sin, r[4], r[3] * sin + r[5] * cos };
            double[] s = transformPoint(fromOrigin, start);
            double[] d = normalize(transformVector(fromOrigin, dir));
            if (place(hit, parts, lift, s, d)) {
                // Recorded even when the drawn check was skipped for tests.
                hit.drawnWhenPlaced = drawn(hit.part.renderer);
                hit.scale = scale;
                hit.attached = true;
                attachedForTest++;
            } else {
                // A failed hit is never tried again, but still counts toward the body's sixteen.
                hit.failed = true;
            }
        }
    }

    /** Picks the part the shot enters and stores the point of entry in that part's space. */
    private static boolean place(Hit hit, Part[] parts, double[] lift, double[] s, double[] d) {
        // The nearest entry into a box wins; only when no box is entered is the box
        // whose centre lies closest to the ray's line taken instead.
        double best = Double.MAX_VALUE;
        Part bestPart = null;
        double[] bestS = null, bestD = null;
        double bestMiss = Double.MAX_VALUE;
        Part missPart = null;
        ModelBox missBox = null;
        double[] missS = null, missD = null;
        for (Part part : parts) {
            if (!part.target || part.renderer.field_78807_k || !part.renderer.field_78806_j || (!ignoreDrawnForTest && !drawn(part.renderer))) {
                // Nothing is drawn there, so nothing there can be hit.
                continue;
            }
            // Lift applied before the chain, then inverted, so the model-space ray is expressed in
            // the part's own space, where its boxes are.
            double[] local = chainMatrix(part.chain);
            if (lift != null) {
                local = multiply(translation(lift[0], lift[1], lift[2]), local);
            }
            local = affineInverse(local);
            double[] origin = transformPoint(local, s);
            double[] direction = normalize(transformVector(local, d));
            @SuppressWarnings("unchecked")
            List<ModelBox> boxes = part.renderer.field_78804_l;
            for (ModelBox box : boxes) {
                double[] min = boxMin(box);
                double[] max = boxMax(box);
                double[] span = slab(origin, direction, min, max);
                // The exit must lie ahead of the start; a start inside a box gives a negative
                // entry, which still wins.
                if (span != null && span[1] >= 0 && span[0] < best) {
                    best = span[0];
                    bestPart = part;
                    bestS = origin;
                    bestD = direction;
                } else if (bestPart == null) {
                    double gap = gapToLine(origin, direction, min, max);
                    if (gap < bestMiss) {
                        bestMiss = gap;
                        missPart = part;
                        missBox = box;
                        missS = origin;
                        missD = direction;
                    }
                }
            }
        }
        if (bestPart != null) {
            hit.part = bestPart;
            hit.point = along(bestS, bestD, best);
            hit.direction = bestD;
            return true;
        }
        if (missPart == null) {
            return false;
        }
        // The point of the ray closest to the box's centre, clamped into the box.
        double[] min = boxMin(missBox), max = boxMax(missBox);
        double[] centre = { (min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2 };
        // The parameter of the ray point nearest the box's centre.
        double t = dot(subtract(centre, missS), missD);
        double[] point = along(missS, missD, t);
        point = new double[] {
                clamp(point[0], min[0], max[0]),
                clamp(point[1], min[1], max[1]),
                clamp(point[2], min[2], max[2]) };
        // Moved back to where the ray through it enters the box, if that lies behind it.
        double[] span = slab(point, missD, min, max);
        hit.part = missPart;
        // Entry at or ahead of the clamped point leaves it in place; only an entry behind it moves
        // the point back.
        hit.point = span == null ? point : along(point, missD, Math.min(0, span[0]));
        hit.direction = missD;
        return true;
    }

    /** Worked out once per model and cached. */
    private static Part[] partsOf(ModelBase model) {
        Part[] cached = PARTS.get(model);
        if (cached != null) {
            return cached;
        }
        // Vanilla keeps no parent pointers: the hierarchy goes through the children
        // and has to be reversed once.
        Map<ModelRenderer, ModelRenderer> parent = new HashMap<ModelRenderer, ModelRenderer>();
        for (Object o : model.field_78092_r) {
            ModelRenderer box = (ModelRenderer) o;
            if (box.field_78805_m == null) {
                continue;
            }
            for (Object c : box.field_78805_m) {
                parent.put((ModelRenderer) c, box);
            }
        }
        List<Part> list = new ArrayList<Part>();
        for (Object o : model.field_78092_r) {
            ModelRenderer renderer = (ModelRenderer) o;
            List<ModelRenderer> chain = new ArrayList<ModelRenderer>();
            ModelRenderer at = renderer;
            // Built root first. The cap of 16 also stops a cycle in the children lists from
            // looping forever.
            while (at != null && chain.size() < 16) {
                chain.add(0, at);
                at = parent.get(at);
            }
            // A part without boxes can never be entered, so it is not a target.
            boolean target = renderer.field_78804_l != null && !renderer.field_78804_l.isEmpty() && drawn(model, renderer);
            list.add(new Part(renderer, chain.toArray(new ModelRenderer[chain.size()]), target));
        }
        cached = list.toArray(new Part[list.size()]);
        PARTS.put(model, cached);
        return cached;
    }

    /** A biped's ears and cloak never take an arrow. */
    private static boolean drawn(ModelBase model, ModelRenderer renderer) {
        if (model instanceof ModelBiped) {
            ModelBiped biped = (ModelBiped) model;
            return renderer != biped.field_78122_k && renderer != biped.field_78121_j;
        }
        return true;
    }

    /** The same transform each part receives during its own drawing. */
    private static void applyTransform(ModelRenderer part) {
        // Order must match what each part does when drawn: offset, rotation point, then z, y and x
        // rotations, with angles turned from radians to degrees. Zero angles are skipped.
        GL11.glTranslatef(part.field_82906_o, part.field_82908_p, part.field_82907_q);
        GL11.glTranslatef(part.field_78800_c * SCALE, part.field_78797_d * SCALE, part.field_78798_e * SCALE);
        if (part.field_78808_h != 0f) GL11.glRotatef(part.field_78808_h * (180f / (float) Math.PI), 0f, 0f, 1f);
        if (part.field_78796_g != 0f) GL11.glRotatef(part.field_78796_g * (180f / (float) Math.PI), 0f, 1f, 0f);
        if (part.field_78795_f != 0f) GL11.glRotatef(part.field_78795_f * (180f / (float) Math.PI), 1f, 0f, 0f);
    }

    /** The combined transform of a root-to-part chain, as {@link #applyTransform} applies it. */
    private static double[] chainMatrix(ModelRenderer[] chain) {
        double[] m = identity();
        for (ModelRenderer part : chain) {
            // Must stay in step with applyTransform, or placement and drawing disagree about where
            // a part is; angles stay in radians here.
            m = multiply(m, translation(part.field_82906_o, part.field_82908_p, part.field_82907_q));
            m = multiply(m, translation(part.field_78800_c * SCALE, part.field_78797_d * SCALE, part.field_78798_e * SCALE));
            m = multiply(m, rotation(part.field_78808_h, 2));
            m = multiply(m, rotation(part.field_78796_g, 1));
            m = multiply(m, rotation(part.field_78795_f, 0));
        }
        return m;
    }

    /** Lower corner of a {@code ModelBox}, scaled as it is drawn. */
    private static double[] boxMin(ModelBox box) {
        // Min and max taken per axis so the slab test always gets a lower and an upper corner.
        return new double[] {
                Math.min(box.field_78252_a, box.field_78248_d) * SCALE,
                Math.min(box.field_78250_b, box.field_78249_e) * SCALE,
                Math.min(box.field_78251_c, box.field_78246_f) * SCALE };
    }

    private static double[] boxMax(ModelBox box) {
        return new double[] {
                Math.max(box.field_78252_a, box.field_78248_d) * SCALE,
                Math.max(box.field_78250_b, box.field_78249_e) * SCALE,
                Math.max(box.field_78251_c, box.field_78246_f) * SCALE };
    }

    /** Translation a model applies before its parts: 0.6 up for the ghast, none otherwise. */
    static double[] liftOf(ModelBase model) {
        if (model instanceof ModelGhast) {
            // Ghasts' parts sit 0.6 up, so hit tests and drawing both shift by it.
            return new double[] { 0, 0.6, 0 };
        }
        return null;
    }

    // === matrix maths ===

    /** Entry and exit on the ray's parameter, or null if there is no way in. */
    private static double[] slab(double[] s, double[] d, double[] min, double[] max) {
        // Classic slab test. With start (0, 0, 0), direction (1, 0, 0) and a box from 1 to 2 on
        // every axis, y and z are parallel and outside, so it returns null.
        double near = -Double.MAX_VALUE, far = Double.MAX_VALUE;
        for (int a = 0; a < 3; a++) {
            // A ray parallel to a slab either lies inside it, adding no limit, or never enters it.
            if (Math.abs(d[a]) < 1e-9) {
                if (s[a] < min[a] || s[a] > max[a]) {
                    return null;
                }
                continue;
            }
            double t1 = (min[a] - s[a]) / d[a];
            double t2 = (max[a] - s[a]) / d[a];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            // Once entry passes exit on some axis the ray misses the box.
            if (near > far) {
                return null;
            }
        }
        return new double[] { near, far };
    }

    /** Distance from a box's centre to the ray's line. */
    private static double gapToLine(double[] s, double[] d, double[] min, double[] max) {
        double[] centre = { (min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2 };
        double[] w = subtract(centre, s);
        double t = dot(w, d);
        double[] offset = subtract(w, scaled(d, t));
        return Math.sqrt(dot(offset, offset));
    }

    private static double[] readModelview() {
        // The shared buffer is rewound so the read fills it from position 0; it is used on the
        // render thread only.
        MATRIX.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MATRIX);
        double[] m = new double[16];
        for (int i = 0; i < 16; i++) {
            m[i] = MATRIX.get(i);
        }
        return m;
    }

    /** Column-major, as GL stores it. */
    private static double[] identity() {
        return new double[] { 1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0, 0, 0, 1 };
    }

    private static double[] translation(double x, double y, double z) {
        double[] m = identity();
        m[12] = x;
        m[13] = y;
        m[14] = z;
        return m;
    }

    /** Rotation by {@code angle} radians about axis 0 = x, 1 = y, 2 = z. */
    private static double[] rotation(double angle, int axis) {
        double[] m = identity();
        if (angle == 0) return m;
        double c = Math.cos(angle), s = Math.sin(angle);
        // Axis 0 turns the y and z rows and columns; 90 degrees about z takes (1, 0, 0) to (0, 1,
        // 0).
        int a = (axis + 1) % 3, b = (axis + 2) % 3;
        m[a * 4 + a] = c;
        m[a * 4 + b] = s;
        m[b * 4 + a] = -s;
        m[b * 4 + b] = c;
        return m;
    }

    /** {@code a * b}: applying {@code b} first and {@code a} afterwards, as GL multiplies. */
    private static double[] multiply(double[] a, double[] b) {
        double[] m = new double[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                double sum = 0;
                for (int i = 0; i < 4; i++) {
                    // Column-major: element (row, col) sits at col * 4 + row.
                    sum += a[i * 4 + row] * b[col * 4 + i];
                }
                m[col * 4 + row] = sum;
            }
        }
        return m;
    }

    private static double determinant(double[] m) {
        // Upper-left 3 by 3 only; translation does not affect it.
        return m[0] * (m[5] * m[10] - m[9] * m[6]) - m[4] * (m[1] * m[10] - m[9] * m[2]) + m[8] * (m[1] * m[6] - m[5] * m[2]);
    }

    /**
     * Inverse of a matrix whose bottom row is {@code 0 0 0 1}; the identity when the
     * matrix is singular.
     */
    private static double[] affineInverse(double[] m) {
        double det = determinant(m);
        double[] r = new double[16];
        // A singular matrix yields the identity, so points pass through unchanged instead of
        // dividing by zero.
        if (Math.abs(det) < 1e-12) {
            return identity();
        }
        double inv = 1 / det;
        r[0] = (m[5] * m[10] - m[9] * m[6]) * inv;
        r[4] = (m[8] * m[6] - m[4] * m[10]) * inv;
        r[8] = (m[4] * m[9] - m[8] * m[5]) * inv;
        r[1] = (m[9] * m[2] - m[1] * m[10]) * inv;
        r[5] = (m[0] * m[10] - m[8] * m[2]) * inv;
        r[9] = (m[8] * m[1] - m[0] * m[9]) * inv;
        r[2] = (m[1] * m[6] - m[5] * m[2]) * inv;
        r[6] = (m[4] * m[2] - m[0] * m[6]) * inv;
        r[10] = (m[0] * m[5] - m[4] * m[1]) * inv;
        // Translation of the inverse is minus the inverted 3 by 3 applied to the original
        // translation.
        r[12] = -(r[0] * m[12] + r[4] * m[13] + r[8] * m[14]);
        r[13] = -(r[1] * m[12] + r[5] * m[13] + r[9] * m[14]);
        r[14] = -(r[2] * m[12] + r[6] * m[13] + r[10] * m[14]);
        r[15] = 1;
        return r;
    }

    private static double[] transformPoint(double[] m, double[] p) {
        return new double[] {
                m[0] * p[0] + m[4] * p[1] + m[8] * p[2] + m[12],
                m[1] * p[0] + m[5] * p[1] + m[9] * p[2] + m[13],
                m[2] * p[0] + m[6] * p[1] + m[10] * p[2] + m[14] };
    }

    private static double[] transformVector(double[] m, double[] v) {
        return new double[] {
                m[0] * v[0] + m[4] * v[1] + m[8] * v[2],
                m[1] * v[0] + m[5] * v[1] + m[9] * v[2],
                m[2] * v[0] + m[6] * v[1] + m[10] * v[2] };
    }

    private static double[] normalize(double[] v) {
        double len = Math.sqrt(dot(v, v));
        // A zero-length vector becomes +z, so a direction is never zero.
        if (len < 1e-12) return new double[] { 0, 0, 1 };
        return new double[] { v[0] / len, v[1] / len, v[2] / len };
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] subtract(double[] a, double[] b) {
        return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
    }

    private static double[] scaled(double[] v, double f) {
        return new double[] { v[0] * f, v[1] * f, v[2] * f };
    }

    private static double[] along(double[] s, double[] d, double t) {
        return new double[] { s[0] + d[0] * t, s[1] + d[1] * t, s[2] + d[2] * t };
    }

    private static double clamp(double v, double min, double max) {
        return v < min ? min : v > max ? max : v;
    }
}
