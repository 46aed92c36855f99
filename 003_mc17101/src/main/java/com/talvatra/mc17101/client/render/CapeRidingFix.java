package com.talvatra.mc17101.client.render;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.MathHelper;
import net.minecraftforge.client.event.RenderPlayerEvent;

/**
 * Client-side fix: while a player rides, the cape origin is moved so the cape trails behind
 * the rider and follows the mount's motion, instead of hanging in the saddle.
 *
 * <p>The offset is built in the body's frame from the mount's per-tick motion, eased toward
 * its target each frame and capped in length, then written to the player's cape position
 * fields in the cape's frame.
 */
@SideOnly(Side.CLIENT)
public final class CapeRidingFix {

    /** Resting forward offset of the cape origin while riding. */
    private static final double BASE_FOLD = 0.32D;

    /** Multiplier on the mount's per-tick motion. */
    private static final double TRAIL_TICKS = 3.5D;

    /** Extra multiplier on the vertical part of the trail. */
    private static final double VERTICAL_DAMP = 0.30D;

    /** Cap on the length of the whole offset. The vector is rescaled, so it keeps its direction. */
    private static final double MAX_OFFSET = 1.2D;

    /** Per-frame ease toward the target offset. */
    private static final double SMOOTHING = 0.10D;

    /** The eased offset, per player ({fwd, side, vert}). Weak keys: nothing is pinned. */
    private static final Map<EntityPlayer, double[]> SMOOTHED = new WeakHashMap<>();

    /**
     * Overrides the cape position fields of a riding player before the player is rendered.
     */
    @SubscribeEvent
    public void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        EntityPlayer p = event.entityPlayer;
        // A null player leaves the cape fields untouched.
        if (p == null) return;
        if (p.field_70154_o == null) {
            // Free the per-player smoothing state once the rider dismounts, so the cache only
            // ever holds currently-riding players.
            SMOOTHED.remove(p);
            return;  // not riding: nothing to fix
        }

        // Interpolated position and yaws for this frame.
        float pt = event.partialRenderTick;
        // Position, like the yaws, goes from the previous tick's value to the current one by the
        // partial tick.
        double ix = p.field_70169_q + (p.field_70165_t - p.field_70169_q) * pt;
        double iy = p.field_70167_r + (p.field_70163_u - p.field_70167_r) * pt;
        double iz = p.field_70166_s + (p.field_70161_v - p.field_70166_s) * pt;
        float capeYaw = p.field_70760_ar
                + (p.field_70761_aq - p.field_70760_ar) * pt;
        // bodyYaw only projects the mount's motion; capeYaw places the final offset.
        float bodyYaw = renderedBodyYaw(p, pt, capeYaw);
        double bodyYawRad = Math.toRadians(bodyYaw);
        // For yaw 0 the forward vector is (0, 1) and the right vector is (1, 0); for yaw 90 they
        // are (-1, 0) and (0, 1).
        double bodyFwdX = -Math.sin(bodyYawRad);
        double bodyFwdZ = Math.cos(bodyYawRad);
        double bodyRightX = Math.cos(bodyYawRad);
        double bodyRightZ = Math.sin(bodyYawRad);

        // Mount motion since last tick, scaled into a trailing offset.
        Entity mount = p.field_70154_o;
        // Displacement over the last tick, e.g. 0.3 blocks along the body's forward axis gives
        // fwdRaw 0.3.
        double mx = mount.field_70165_t - mount.field_70169_q;
        double my = mount.field_70163_u - mount.field_70167_r;
        double mz = mount.field_70161_v - mount.field_70166_s;

        // `t` is the sub-tick age, so the flutter changes smoothly between ticks; it scales
        // the trail between 0.66 and 1.34.
        double t = ((double) p.field_70173_aa) + (double) pt;
        double flutter = 1.0D + 0.22D * Math.sin(t * 0.83D) + 0.12D * Math.sin(t * 0.47D);
        double trail = TRAIL_TICKS * flutter;
        double fwdRaw = mx * bodyFwdX + mz * bodyFwdZ;
        double sideRaw = mx * bodyRightX + mz * bodyRightZ;

        // Target offset: the resting fold plus the flutter-scaled trail, then eased.
        double targetFwd = BASE_FOLD + trail * fwdRaw;
        double targetSide = trail * sideRaw;
        // Vertical motion is scaled by 3.5 * 0.30 = 1.05 per block per tick at flutter 1.0.
        double targetVert = my * trail * VERTICAL_DAMP;
        double[] s = SMOOTHED.get(p);
        if (s == null) {
            // Seeding at the resting fold keeps the first riding frame from easing in from zero.
            s = new double[] {BASE_FOLD, 0.0D, 0.0D};
            SMOOTHED.put(p, s);
        }
        // Easing is per rendered frame, so it converges faster at higher frame rates. After 10
        // frames about 35% (0.9^10) of a fixed gap remains.
        s[0] += (targetFwd - s[0]) * SMOOTHING;
        s[1] += (targetSide - s[1]) * SMOOTHING;
        s[2] += (targetVert - s[2]) * SMOOTHING;
        // The cap below works on these copies, so the stored eased offset stays uncapped.
        double fwd = s[0];
        double side = s[1];
        double vert = s[2];

        double len = Math.sqrt(fwd * fwd + side * side + vert * vert);
        // Example: length 1.5 gives scale 0.8, so (1.2, 0.6, 0.6) becomes (0.96, 0.48, 0.48).
        if (len > MAX_OFFSET) {
            double scale = MAX_OFFSET / len;
            fwd *= scale;
            side *= scale;
            vert *= scale;
        }

        // Express the offset in the capeYaw frame.
        double capeYawRad = Math.toRadians(capeYaw);
        double capeFwdX = -Math.sin(capeYawRad);
        double capeFwdZ = Math.cos(capeYawRad);
        double capeRightX = Math.cos(capeYawRad);
        double capeRightZ = Math.sin(capeYawRad);
        double offX = fwd * capeFwdX + side * capeRightX;
        double offY = vert;
        double offZ = fwd * capeFwdZ + side * capeRightZ;

        // Set both the current and the previous cape positions.
        p.field_71091_bM = p.field_71094_bP = ix - offX;
        p.field_71096_bN = p.field_71095_bQ = iy - offY;
        p.field_71097_bO = p.field_71085_bR = iz - offZ;
    }

    /** The rider's body yaw on a living mount: the mount's body yaw turned so the head stays
     *  within 85° of it, plus a fifth of the head offset when that exceeds 50°. On other
     *  mounts, {@code riderYaw}. */
    private static float renderedBodyYaw(EntityPlayer p, float pt, float riderYaw) {
        // A mount that is not living gives back the interpolated cape yaw passed in as riderYaw.
        if (!(p.field_70154_o instanceof EntityLivingBase)) return riderYaw;
        EntityLivingBase mount = (EntityLivingBase) p.field_70154_o;
        float head = interpolateWrapped(p.field_70758_at, p.field_70759_as, pt);
        float body = interpolateWrapped(mount.field_70760_ar, mount.field_70761_aq, pt);
        float delta = MathHelper.func_76142_g(head - body);
        // Keeps the head at most 85 degrees from the body.
        if (delta < -85.0F) delta = -85.0F;
        if (delta >= 85.0F) delta = 85.0F;
        body = head - delta;
        // A squared delta above 2500 means more than 50 degrees. At delta 85, body = head - 85 +
        // 17 = head - 68.
        if (delta * delta > 2500.0F) {
            body += delta * 0.2F;
        }
        return body;
    }

    /** Interpolates from {@code prev} to {@code cur} along the shortest arc. */
    private static float interpolateWrapped(float prev, float cur, float pt) {
        // Example: prev 170, cur -170 gives a 20-degree step, so half a tick lands at 180 rather
        // than 0.
        return prev + MathHelper.func_76142_g(cur - prev) * pt;
    }
}
