package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.EntityItemTrackerAccess;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Smooths {@link EntityItem} movement on the client: small tracker corrections that do not lie on the item's
 * own path are eased in over several ticks instead of snapping the item.
 */
@Mixin(EntityItem.class)
public abstract class MixinEntityItemClientSmoothing extends Entity implements EntityItemTrackerAccess {

    /** One 1/32-block tracker step: the horizontal tolerance around a tracker position. */
    @Unique private static final double TRACKER_STEP = 0.03125D;
    /** Extra vertical slack when matching a tracker position against the item's own path. */
    @Unique private static final double PHASE_SLACK = 0.06D;
    /** Per-axis velocity tolerance (blocks/tick) for an item that is not in flight. */
    @Unique private static final double VELOCITY_SLACK = 0.06D;
    /** Per-axis velocity tolerance (blocks/tick) for an item in flight. */
    @Unique private static final double IN_FLIGHT_VELOCITY_SLACK = 0.25D;
    /** Corrections larger than this are not eased. */
    @Unique private static final double SNAP_DISTANCE = 4.0D;
    /** Squared per-tick displacement above which an item counts as in flight. */
    @Unique private static final double IN_FLIGHT_SPEED_SQ = 0.0144D;
    /** Correction distance covered per tick of easing. */
    @Unique private static final double EASE_PER_TICK = 0.02D;
    /** Floor for the ease length: spreads even small remainders instead of visibly teleporting. */
    @Unique private static final int MIN_EASE_TICKS = 6;
    /** Ceiling for the ease length; larger errors get larger steps so the item does not visibly lag behind. */
    @Unique private static final int MAX_EASE_TICKS = 20;

    /**
     * Remaining offset still to be eased in, per axis; it shrinks each tick and is overwritten by
     * every eased tracker update.
     */
    @Unique private double btb$pendingX;
    @Unique private double btb$pendingY;
    @Unique private double btb$pendingZ;
    /**
     * Ticks left to ease; 0 means no easing, and every non-easing exit of the position hint resets
     * it to 0.
     */
    @Unique private int btb$pendingTicks;

    public MixinEntityItemClientSmoothing(World world) { super(world); }

    // ------------------------------------------------------------------
    //  Tracker packet hints
    // ------------------------------------------------------------------

    @Override
    public boolean btb$acceptTrackerPosition(double trackX, double trackY, double trackZ,
                                              float yaw, float pitch, boolean milestone) {
        // Vertical band the tracker position allows: centred ±1/64 for milestone updates, [trackY,
        // trackY + 1/32] otherwise.
        double minY;
        double maxY;
        if (milestone) {
            // For example, trackY = 64.0 gives the band 63.984375 to 64.015625.
            minY = trackY - TRACKER_STEP / 2.0D;
            maxY = trackY + TRACKER_STEP / 2.0D;
        } else {
            // Relative updates allow one step of upward slack.
            minY = trackY;
            maxY = trackY + TRACKER_STEP;
        }

        // Offset from the current position to the nearest point of the tracker's tolerance band.
        double corrX = btb$clamp(field_70165_t, trackX - TRACKER_STEP, trackX + TRACKER_STEP) - field_70165_t;
        double corrY = btb$clamp(field_70163_u, minY, maxY) - field_70163_u;
        double corrZ = btb$clamp(field_70161_v, trackZ - TRACKER_STEP, trackZ + TRACKER_STEP) - field_70161_v;
        // Largest single-axis offset, not the straight-line distance; 0 when the item already lies
        // inside the band on every axis.
        double correction = Math.max(Math.abs(corrX), Math.max(Math.abs(corrY), Math.abs(corrZ)));

        // Rejected without applying yaw and pitch, and any ease still running is dropped.
        if (correction > SNAP_DISTANCE) {
            // Too far off to ease.
            btb$pendingTicks = 0;
            return false;
        }

        // Rotation is applied for every accepted update, including in-flight items that get no
        // easing.
        func_70101_b(yaw, pitch);

        // Displacement since the previous tick.
        double dX = field_70165_t - field_70142_S;
        double dY = field_70163_u - field_70137_T;
        double dZ = field_70161_v - field_70136_U;
        // 0.0144 is 0.12 squared, so above 0.12 blocks per tick the item counts as in flight.
        if (dX * dX + dY * dY + dZ * dZ > IN_FLIGHT_SPEED_SQ) {
            // An item in flight keeps its own motion.
            btb$pendingTicks = 0;
            return true;
        }
        if (correction != 0.0D && !btb$onOwnPath(trackX, minY, maxY, trackZ)) {
            btb$pendingX = corrX;
            btb$pendingY = corrY;
            btb$pendingZ = corrZ;
            // Ease length scales with the offset and is clamped to 6..20 ticks: 0.05 gives 6, 1.0
            // or more gives 20.
            btb$pendingTicks = Math.max(MIN_EASE_TICKS, Math.min(MAX_EASE_TICKS, (int) Math.ceil(correction / EASE_PER_TICK)));
            return true;
        }
        // On the item's own path or already converged: nothing to ease.
        btb$pendingTicks = 0;
        return true;
    }

    @Override
    public boolean btb$acceptTrackerVelocity(double vX, double vY, double vZ) {
        double dX = field_70165_t - field_70142_S;
        double dY = field_70163_u - field_70137_T;
        double dZ = field_70161_v - field_70136_U;

        // An item in flight tolerates a larger velocity difference.
        double slack = dX * dX + dY * dY + dZ * dZ > IN_FLIGHT_SPEED_SQ
                ? IN_FLIGHT_VELOCITY_SLACK : VELOCITY_SLACK;

        // Every axis must be within slack; one axis outside rejects the whole velocity.
        return Math.abs(vX - field_70159_w) <= slack
                && Math.abs(vY - field_70181_x) <= slack
                && Math.abs(vZ - field_70179_y) <= slack;
    }

    @Unique
    private static double btb$clamp(double value, double min, double max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Whether the item's current per-tick motion, extrapolated one or two ticks forwards or backwards, lands
     * near the tracker's band.
     */
    @Unique
    private boolean btb$onOwnPath(double trackX, double minY, double maxY, double trackZ) {
        double dX = field_70165_t - field_70142_S;
        double dY = field_70163_u - field_70137_T;
        double dZ = field_70161_v - field_70136_U;
        // Tick 0 is skipped. A stationary item has zero displacement, so every probe falls on its
        // current position.
        for (int ticks = -2; ticks <= 2; ticks++) {
            if (ticks != 0 && btb$near(field_70165_t + dX * ticks, field_70163_u + dY * ticks,
                    field_70161_v + dZ * ticks, trackX, minY, maxY, trackZ)) {
                return true;
            }
        }
        return false;
    }

    @Unique
    private static boolean btb$near(double px, double py, double pz,
                                    double trackX, double minY, double maxY, double trackZ) {
        // 0.09125 is TRACKER_STEP plus 0.06, so the horizontal check is looser than the tracker
        // band.
        return Math.abs(px - trackX) <= 0.09125D && py >= minY - PHASE_SLACK && py <= maxY + PHASE_SLACK
                && Math.abs(pz - trackZ) <= 0.09125D;
    }

    // ------------------------------------------------------------------
    //  Per tick position easing
    // ------------------------------------------------------------------

    @Inject(method = "onUpdate", at = @At("HEAD"))
    private void btb$easeTowardsTrackerPosition(CallbackInfo ci) {
        // Easing runs only on a client world, at the head of onUpdate, before the item's own
        // movement that tick.
        if (btb$pendingTicks <= 0 || !field_70170_p.field_72995_K) return;

        // Each tick applies an equal share of what remains: 0.06 over 6 ticks moves 0.01 per tick
        // and ends exactly on target.
        double fraction = 1.0D / btb$pendingTicks;
        double stepX = btb$pendingX * fraction;
        double stepY = btb$pendingY * fraction;
        double stepZ = btb$pendingZ * fraction;
        func_70107_b(field_70165_t + stepX, field_70163_u + stepY, field_70161_v + stepZ);
        btb$pendingX -= stepX;
        btb$pendingY -= stepY;
        btb$pendingZ -= stepZ;

        if (--btb$pendingTicks == 0) {
            // Clear float residue.
            btb$pendingX = btb$pendingY = btb$pendingZ = 0.0D;
        }
    }
}
