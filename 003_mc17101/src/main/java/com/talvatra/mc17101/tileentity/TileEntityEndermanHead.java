package com.talvatra.mc17101.tileentity;

import com.talvatra.mc17101.core.PlayerActionStats;

import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;

/**
 * Tracks whether some player is looking at the front face of this head.
 */
public class TileEntityEndermanHead extends TileEntity {

    /** The side a player's gaze must hit, indexed by the block's metadata (low two bits). */
    private static final int[] FACE_SIDE = { 2, 5, 3, 4 };

    /** How far a player's gaze must carry to count as staring. */
    private static final double GAZE_RANGE = 16.0;

    /** Ticks between checks. */
    private static final int CHECK_INTERVAL = 5;

    /** Height of the head's centre within the block. */
    private static final double BOX_CENTRE_Y = 0.25;

    /** Squared radius around the centre that the line of sight must pass through. */
    private static final double BOX_RADIUS_SQ = 0.1875;

    private boolean watched;
    private int tickCounter;

    public boolean isWatched() {
        return watched;
    }

    @Override
    public boolean canUpdate() {
        return true;
    }

    @Override
    public void func_145845_h() {
        if (field_145850_b == null || field_145850_b.field_72995_K) {
            return;
        }

        // The counter is not saved, so after a load the first check comes on the fifth update;
        // after that, one in every CHECK_INTERVAL updates.
        tickCounter++;
        if (tickCounter < CHECK_INTERVAL) {
            return;
        }
        tickCounter = 0;

        EntityPlayer watcher = findWatcher();
        boolean nowWatched = watcher != null;
        // Only a change of state goes further, so the stat and the neighbour updates fire once per
        // transition, not on every check while a player keeps staring.
        if (nowWatched == watched) {
            return;
        }

        watched = nowWatched;

        if (nowWatched) {
            // Recorded only when the head becomes watched, and only for the first player found
            // that passes every test.
            PlayerActionStats.recordEndermanHeadStare(watcher);
        }

        // Notify the neighbours of this block and of the one below, then mark the entity dirty.
        field_145850_b.func_147459_d(field_145851_c, field_145848_d, field_145849_e, func_145838_q());
        field_145850_b.func_147459_d(field_145851_c, field_145848_d - 1, field_145849_e, func_145838_q());
        func_70296_d();
    }

    /**
     * Finds a player looking straight at this head's front face with no other block in between.
     */
    private EntityPlayer findWatcher() {
        List<EntityPlayer> players = field_145850_b.field_73010_i;
        if (players == null || players.isEmpty()) {
            return null;
        }

        double centreX = field_145851_c + 0.5;
        double centreY = field_145848_d + BOX_CENTRE_Y;
        double centreZ = field_145849_e + 0.5;

        for (EntityPlayer player : players) {
            if (player == null || player.field_70128_L || (player.func_70092_e(centreX, centreY, centreZ) > 256)) {
                continue;
            }

            Vec3 eyes = Vec3.func_72443_a(
                player.field_70165_t,
                player.field_70163_u + player.func_70047_e(),
                player.field_70161_v);
            Vec3 look = player.func_70040_Z();

            double dx = centreX - eyes.field_72450_a;
            double dy = centreY - eyes.field_72448_b;
            double dz = centreZ - eyes.field_72449_c;

            // Reject anything behind the player before doing the geometry.
            double along = look.field_72450_a * dx + look.field_72448_b * dy + look.field_72449_c * dz;
            if (along <= 0) {
                continue;
            }

            // Squared distance from the centre to the gaze line, assuming a unit look vector: a
            // centre 3 ahead and 0.3 off gives 9.09 - 9 = 0.09, under the 0.1875 limit (radius
            // about 0.43).
            double distSq = dx * dx + dy * dy + dz * dz - along * along;
            if (distSq > BOX_RADIUS_SQ) {
                continue;
            }

            // The ray runs GAZE_RANGE blocks from the eyes; the first block it hits must be this
            // one, so any block in between hides the head.
            Vec3 end = eyes.func_72441_c(
                look.field_72450_a * GAZE_RANGE,
                look.field_72448_b * GAZE_RANGE,
                look.field_72449_c * GAZE_RANGE);

            MovingObjectPosition hit = field_145850_b.func_72933_a(eyes, end);
            if (hit != null && hit.field_72311_b == field_145851_c
                    && hit.field_72312_c == field_145848_d
                    && hit.field_72309_d == field_145849_e) {
                // Only counts when the ray hits the head's front face.
                int meta = field_145850_b.func_72805_g(field_145851_c, field_145848_d, field_145849_e) & 7;

                // meta & 3 keeps the index within the four FACE_SIDE entries, whatever the higher
                // bits hold.
                if (hit.field_72310_e == FACE_SIDE[meta & 3]) {
                    return player;
                }
            }
        }

        return null;
    }

    @Override
    public void func_145839_a(NBTTagCompound nbt) {
        super.func_145839_a(nbt);
        watched = nbt.func_74767_n("Watched");
    }

    @Override
    public void func_145841_b(NBTTagCompound nbt) {
        super.func_145841_b(nbt);
        nbt.func_74757_a("Watched", watched);
    }
}
