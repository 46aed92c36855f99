package com.talvatra.mc17101.diag;

import java.util.function.IntSupplier;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

/**
 * A silent, drop-free diagnostic entity. It removes itself when a player comes
 * close, when its lifetime or fuse runs out, when it takes damage, or when it
 * is loaded from saved data. It is never saved with the chunk.
 */
public class EntitySpawnProbe extends EntityLiving {

    /** Self-cleanup: never persist as a leftover. */
    private static final int MAX_LIFETIME_TICKS = 20 * 60;
    /** A player this close dismisses the probe immediately. */
    private static final double DISMISS_DISTANCE = 6.0;
    /** A player within this range is faced by the probe. */
    private static final double FACE_RANGE = 64.0;
    /** Cosine of the view cone (±75°) in which a player counts as looking at the probe. */
    private static final double IN_VIEW_COS = Math.cos(Math.toRadians(75));
    /** Sustained un-occluded exposure (≈0.75 s) that ends the probe. */
    private static final int SEEN_DISMISS_TICKS = 15;
    /** Sight-line ray casts run this often, not every tick. */
    private static final int LOS_CHECK_INTERVAL = 5;

    /** Data watcher slot for flags (bit 0: sightline mode). */
    private static final int WATCHER_FLAGS = 13;
    /** Data watcher slot holding the entity id of the only player who may see the probe. */
    private static final int WATCHER_SCOPE = 14;
    /** Unscoped: everyone may see the probe. */
    public static final int EVERYONE = -1;

    /** Client-side: supplies the local player's entity id; set by client code. */
    public static volatile IntSupplier localViewer = null;

    /**
     * Counts server updates; also paces the sight-line ray casts.
     */
    private int lifetime;
    private boolean sightline;
    private int seenTicks;
    private boolean losOpen;
    /**
     * Zero means no fuse; a positive value counts down once per server update.
     */
    private int fuse;
    /** A fixed point to face instead of the nearest player. */
    private boolean hasFacePoint;
    private double facePointX, facePointY, facePointZ;

    public EntitySpawnProbe(World world) {
        super(world);
        func_70105_a(0.6F, 1.8F);
        // Immune to fire.
        this.field_70178_ae = true;
    }

    @Override
    protected void func_70088_a() {
        super.func_70088_a();
        // Flags and scope live in the data watcher so clients learn them; the plain fields are
        // server-only.
        field_70180_af.func_75682_a(WATCHER_FLAGS, (byte) 0);
        // Defaults to EVERYONE, so an unscoped probe is visible to all.
        field_70180_af.func_75682_a(WATCHER_SCOPE, EVERYONE);
    }

    /** Dismiss once a player has looked at the probe with clear line of sight. */
    public void setSightlineMode() {
        this.sightline = true;
        this.field_70180_af.func_75692_b(WATCHER_FLAGS, (byte) 1);
    }

    /**
     * Limit the probe to one player: other clients render it as invisible, and
     * only that player is considered for facing and sightline checks.
     */
    public void setScopeTo(EntityPlayer observer) {
        this.field_70180_af.func_75692_b(WATCHER_SCOPE, observer.func_145782_y());
    }

    /** World-ticks until the probe dismisses itself. */
    public void setFuse(int ticks) {
        this.fuse = ticks;
    }

    /** Keep facing THIS point instead of the nearest player. */
    public void setFacePoint(double x, double y, double z) {
        this.hasFacePoint = true;
        this.facePointX = x;
        this.facePointY = y;
        this.facePointZ = z;
    }

    public boolean isSightlineSample() {
        return (field_70180_af.func_75683_a(WATCHER_FLAGS) & 1) != 0;
    }

    public int scopedObserverId() {
        return field_70180_af.func_75679_c(WATCHER_SCOPE);
    }

    public boolean isScoped() {
        return scopedObserverId() != EVERYONE;
    }

    /**
     * On the client, a scoped probe is invisible to every viewer except its
     * scoped player.
     */
    @Override
    public boolean func_82150_aj() {
        if (field_70170_p != null && field_70170_p.field_72995_K) {
            int scope = scopedObserverId();
            IntSupplier viewer = localViewer;
            // Without a localViewer supplier a scoped probe keeps normal visibility.
            if (scope != EVERYONE && viewer != null && viewer.getAsInt() != scope) {
                return true;
            }
        }
        return super.func_82150_aj();
    }

    protected boolean func_70692_ba() {
        return false;
    }

    protected boolean func_70650_aV() {
        return false;
    }

    @Override
    public void func_70636_d() {
        super.func_70636_d();
        // All timing, facing and dismissal run on the server; clients only mirror the result.
        if (this.field_70170_p.field_72995_K) {
            return;
        }
        // 20 * 60 = 1200 updates, about a minute at 20 ticks per second.
        if (++this.lifetime > MAX_LIFETIME_TICKS) {
            this.func_70106_y();
            return;
        }
        // The fuse > 0 guard keeps an unset fuse from firing; setFuse(20) removes the probe on its
        // 20th update.
        if (this.fuse > 0 && --this.fuse <= 0) {
            this.func_70106_y();
            return;
        }
        // This nearest player, scoped or not, alone drives the dismiss-distance check below.
        EntityPlayer player = this.field_70170_p.func_72890_a(this, FACE_RANGE);
        // A scoped probe faces only its scoped player; otherwise the nearest one.
        EntityPlayer faced = isScoped() ? scopedObserverInRange() : player;
        if (faced != null || hasFacePoint) {
            double dx, dy, dz;
            if (hasFacePoint) {
                dx = this.facePointX - this.field_70165_t;
                dz = this.facePointZ - this.field_70161_v;
                dy = this.facePointY - (this.field_70163_u + this.func_70047_e());
            } else {
                dx = faced.field_70165_t - this.field_70165_t;
                dz = faced.field_70161_v - this.field_70161_v;
                dy = (faced.field_70163_u + faced.func_70047_e()) - (this.field_70163_u + this.func_70047_e());
            }
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // Convert the direction to Minecraft yaw.
            float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
            // Positive pitch looks down; clamp to ±30°.
            float down = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
            this.field_70177_z = yaw;
            this.field_70761_aq = yaw;
            this.field_70759_as = yaw;
            this.field_70125_A = MathHelper.func_76131_a(down, -30.0F, 30.0F);
        }
        // No player in range and no face point: nothing else can apply this update.
        if (player == null && !hasFacePoint) {
            return;
        }
        // 6 blocks compared squared, so the limit is 36.
        if (player != null && this.func_70068_e(player) < DISMISS_DISTANCE * DISMISS_DISTANCE) {
            this.func_70106_y();
            return;
        }
        if (this.sightline) {
            updateSightline();
        }
    }

    /** The scoped player, if alive and within range (no line-of-sight check). */
    private EntityPlayer scopedObserverInRange() {
        Entity e = this.field_70170_p.func_73045_a(scopedObserverId());
        if (!(e instanceof EntityPlayer) || e.field_70128_L) {
            return null;
        }
        return this.func_70068_e(e) <= FACE_RANGE * FACE_RANGE ? (EntityPlayer) e : null;
    }

    private void updateSightline() {
        int scope = scopedObserverId();
        EntityPlayer observer = null;
        double bestDist = Double.MAX_VALUE;
        for (Object o : this.field_70170_p.field_73010_i) {
            if (!(o instanceof EntityPlayer)) {
                continue;
            }
            EntityPlayer candidate = (EntityPlayer) o;
            if (candidate.field_70128_L
                    || (scope != EVERYONE && candidate.func_145782_y() != scope)) {
                continue;
            }
            double toX = this.field_70165_t - candidate.field_70165_t;
            double toY = (this.field_70163_u + this.func_70047_e())
                    - (candidate.field_70163_u + candidate.func_70047_e());
            double toZ = this.field_70161_v - candidate.field_70161_v;
            double distSq = toX * toX + toY * toY + toZ * toZ;
            // Skips players beyond 64 blocks and near-zero distances, which would divide by almost
            // zero below.
            if (distSq > FACE_RANGE * FACE_RANGE || distSq < 0.001) {
                continue;
            }
            Vec3 look = candidate.func_70040_Z();
            double along = look.field_72450_a * toX + look.field_72448_b * toY
                    + look.field_72449_c * toZ;
            // Dot product over distance is the cosine of the angle off the look direction; cos 75°
            // ≈ 0.259.
            if (along / Math.sqrt(distSq) > IN_VIEW_COS) {
                if (distSq < bestDist) {
                    bestDist = distSq;
                    observer = candidate;
                }
            }
        }
        // Casts only every 5th lifetime tick; between casts losOpen keeps the last result, so it
        // can lag up to 4 updates.
        if (observer != null && this.lifetime % LOS_CHECK_INTERVAL == 0) {
            Vec3 eye = Vec3.func_72443_a(observer.field_70165_t,
                    observer.field_70163_u + observer.func_70047_e(),
                    observer.field_70161_v);
            Vec3 probeAt = Vec3.func_72443_a(this.field_70165_t,
                    this.field_70163_u + this.func_70047_e(), this.field_70161_v);
            this.losOpen = this.field_70170_p.func_147447_a(
                    eye, probeAt, false, true, false) == null;
        }
        // Exposure gains 1 per update in view and loses 2 out of view, so 15 updates are needed
        // and every gap costs double.
        if (observer != null && this.losOpen) {
            if (++this.seenTicks >= SEEN_DISMISS_TICKS) {
                this.func_70106_y();
            }
        } else if (this.seenTicks > 0) {
            // Exposure decays slowly while the probe is out of sight.
            this.seenTicks -= 2;
            if (this.seenTicks < 0) {
                this.seenTicks = 0;
            }
        }
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Any damage removes the probe instead of hurting it.
        if (!this.field_70170_p.field_72995_K) {
            this.func_70106_y();
        }
        // Reports no damage dealt on both sides.
        return false;
    }

    public boolean func_70104_M() {
        return false;
    }

    @Override
    public boolean func_70067_L() {
        return false;
    }

    protected void func_70628_a(boolean recentlyHit, int looting) {
        // Drops nothing. Ever.
    }

    /** Never written to saved data. */
    public boolean func_70039_c(NBTTagCompound compound) {
        return false;
    }

    /** A probe loaded from saved data is made invisible and removed at once. */
    @Override
    public void func_70037_a(NBTTagCompound compound) {
        // The parent reads the data first; the probe is then hidden and removed.
        super.func_70037_a(compound);
        this.func_82142_c(true);
        this.func_70106_y();
    }

    protected String func_70639_aQ() {
        return null; // never announces itself
    }

    protected String func_70621_aR() {
        return null;
    }

    protected String func_70673_aS() {
        return null;
    }

    protected void func_145780_a(int x, int y, int z, Block block) {
        // Silent: no step sound.
    }
}
