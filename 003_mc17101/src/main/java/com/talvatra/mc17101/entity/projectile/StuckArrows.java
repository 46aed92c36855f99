package com.talvatra.mc17101.entity.projectile;

import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageStuckArrows;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Records on the server where arrows hit living bodies (offset from the body
 * and arrow direction), transformed into the body's yaw frame so the points
 * follow the body as it turns, and syncs them to tracking clients.
 */
public final class StuckArrows {

    public static final StuckArrows INSTANCE = new StuckArrows();

    public static final int MAX_PER_BODY = 16;

    // weak keys so entries die with the body; oldest hits are dropped first
    private final Map<EntityLivingBase, ArrayDeque<float[]>> hits = new WeakHashMap<EntityLivingBase, ArrayDeque<float[]>>();

    private StuckArrows() {
    }

    // Records an arrow hit on a body and sends the new point to its trackers.
    public static void recordHit(EntityArrow arrow, EntityLivingBase body) {
        // Recording is server-only. The cast below requires a WorldServer.
        if (body.field_70170_p.field_72995_K || !(body.field_70170_p instanceof WorldServer)) {
            return;
        }
        if (arrow instanceof EntityExplosiveArrow) {
            // explosive arrows detonate instead of sticking
            return;
        }
        // An almost stationary arrow is skipped so the direction is never divided by a near-zero
        // speed. Otherwise the direction becomes a unit vector.
        double speed = Math.sqrt(arrow.field_70159_w * arrow.field_70159_w
                + arrow.field_70181_x * arrow.field_70181_x
                + arrow.field_70179_y * arrow.field_70179_y);
        if (speed < 1.0e-4) {
            return;
        }
        float[] hit = toBodyFrame(body.field_70761_aq,
                arrow.field_70165_t - body.field_70165_t,
                arrow.field_70163_u - body.field_70163_u,
                arrow.field_70161_v - body.field_70161_v,
                arrow.field_70159_w / speed, arrow.field_70181_x / speed, arrow.field_70179_y / speed);

        ArrayDeque<float[]> list = INSTANCE.hits.get(body);
        if (list == null) {
            list = new ArrayDeque<float[]>();
            INSTANCE.hits.put(body, list);
        }
        // The cap is min(16, max(1, func_85035_bI())). For example, with a count of 3 and 3 stored
        // points, the oldest point is dropped and the new one added, leaving 3. A count of 0 still
        // keeps one point.
        while (list.size() >= Math.min(MAX_PER_BODY, Math.max(1, body.func_85035_bI()))) {
            list.pollFirst();
        }
        list.addLast(hit);
        // incremental sync: append only this point to trackers instead of
        // re-sending the full list
        ((WorldServer) body.field_70170_p).func_73039_n()
                .func_151248_b(body, NetworkHandler.INSTANCE.getPacketFrom(MessageStuckArrows.append(
                        body.func_145782_y(), hit)));
    }

    @SubscribeEvent
    public void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.target instanceof EntityLivingBase) || !(event.entityPlayer instanceof EntityPlayerMP)) {
            return;
        }
        EntityLivingBase body = (EntityLivingBase) event.target;
        ArrayDeque<float[]> list = hits.get(body);
        if (list == null || list.isEmpty()) {
            return;
        }
        // Trim the recorded hits to the body's current arrow count before syncing.
        int shown = Math.min(list.size(), body.func_85035_bI());
        // A count of 0 or less discards the whole entry and sends nothing.
        if (shown <= 0) {
            hits.remove(body);
            return;
        }
        // The oldest points are dropped first, matching the order kept by recordHit.
        while (list.size() > shown) {
            list.pollFirst();
        }
        // A player who starts tracking gets the full list as a replace, not the per-hit append.
        NetworkHandler.sendTo(MessageStuckArrows.replace(
                body.func_145782_y(), list.toArray(new float[list.size()][])), (EntityPlayerMP) event.entityPlayer);
    }

    /**
     * Returns 0 for a body that was never hit or whose entry was removed.
     */
    public static int countForTest(EntityLivingBase body) {
        ArrayDeque<float[]> list = INSTANCE.hits.get(body);
        return list == null ? 0 : list.size();
    }

    /** offset from the body (x,y,z) and direction (dx,dy,dz) rotated into the bodyYaw frame */
    static float[] toBodyFrame(float bodyYaw, double x, double y, double z, double dx, double dy, double dz) {
        // Degrees are converted to radians. Yaw 90 gives cos 0 and sin 1, so offset (1, 0, 0)
        // becomes (0, 0, -1), and y is unchanged.
        float yaw = bodyYaw * (float) Math.PI / 180.0F;
        float cos = MathHelper.func_76134_b(yaw);
        float sin = MathHelper.func_76126_a(yaw);
        return new float[] {
                (float) (x * cos + z * sin), (float) y, (float) (-x * sin + z * cos),
                (float) (dx * cos + dz * sin), (float) dy, (float) (-dx * sin + dz * cos) };
    }
}
