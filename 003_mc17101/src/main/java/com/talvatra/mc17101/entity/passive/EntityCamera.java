/*
 * Implements a stationary camera creature that keeps a fixed aim, takes photos for players on the
 * server and plays flash, smoke and break effects on clients. A shutter request, from direct
 * interaction or from the self-timer, goes through trySnap, which builds a photo stack tagged with
 * a random PhotoID, sends or queues the snap message, queues the stack for delivery and arms the
 * smoke and break timers. Each call of func_70071_h_ then counts those queues and timers down in a
 * fixed order: it delivers photos, fires the flash and finally removes the entity. The aim lives
 * in fixedYaw and fixedPitch and is mirrored to clients through the synced slots DW_YAW and
 * DW_PITCH, while DW_USES carries the use count. func_70014_b and func_70037_a save and restore
 * uses, aim, timers and undelivered photos, so a reload resumes the same countdowns.
 */
package com.talvatra.mc17101.entity.passive;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.PhotoCameo;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.ServerPhotoManager;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.network.MessageCameraFlash;
import com.talvatra.mc17101.network.MessageCameraSnap;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.EntityLookHelper;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.stats.StatList;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

/**
 * Passive camera. It isn't pushed by players or mobs, doesn't move and
 * keeps the aim it was given.
 *
 * Right-click takes a photo through {@link #func_70085_c}; shift-right-click
 * toggles camera control on the client.
 */
public final class EntityCamera extends EntityLiving {
    /**
     * Once cameraDamage reaches this, trySnap refuses further shots and a break countdown is
     * armed; getUsesLeftClient subtracts the synced count from it.
     */
    public static final int MAX_CAMERA_USES = 10;
    /**
     * Ticks from a snap to the smoke puff and flash; a staged frame adds CAMEO_SNAP_DELAY_TICKS,
     * giving 10 + 5 = 15.
     */
    private static final int SMOKE_DELAY_TICKS = 10;
    /**
     * Also serves as the snap cooldown, so a new shot can come 12 ticks after the last one, while
     * the previous smoke timer may still be running.
     */
    private static final int PHOTO_DELIVERY_DELAY_TICKS = 12;
    /**
     * Kept longer than the delivery delay (14 against 12, or 19 against 17 when staged), so queued
     * photos are handed out before the entity is removed.
     */
    private static final int BREAK_DELAY_TICKS = 14;
    /**
     * Event bytes sent through func_72960_a on the server and matched in func_70103_a on clients;
     * they only need to differ from each other.
     */
    private static final byte EVENT_SMOKE_PUFF = 60;
    private static final byte EVENT_BREAK = 61;
    private static final byte EVENT_FLASH = 62;
    /**
     * On EVENT_FLASH the client counter is set to this and decremented once per call, so
     * isFlashLightingActive stays true for four calls.
     */
    private static final int FLASH_LIGHT_TICKS = 4;
    /**
     * Slot indices registered in func_70088_a; yaw and pitch start as NaN, which clients read as
     * not yet synced.
     */
    private static final int DW_USES = 13;
    private static final int DW_YAW = 14;
    private static final int DW_PITCH = 15;
    /**
     * Pitch clamp used by aimCamera, by the first func_70080_a placement and by loading;
     * setControlledAim does not apply it.
     */
    public static final float MAX_AIM_PITCH = 60F;
    /**
     * A 60-tick countdown, with clicks when 40 and 20 ticks remain.
     */
    private static final int TIMER_TICKS = 60;

    /**
     * About 0.819: a player counts as featured when the unit look vector dotted with the unit
     * direction to them is at least this, i.e. within 35 degrees of the lens axis.
     */
    private static final double FEATURING_HALF_ANGLE_COS
            = Math.cos(Math.toRadians(35));
    /**
     * Distance and name limits for the featuring list; the eighth accepted name ends the scan.
     */
    private static final double FEATURING_MAX_DISTANCE = 48.0D;
    private static final int FEATURING_MAX_NAMES = 8;
    /**
     * Flash rules: a player within 24 units, inside the 35-degree camera cone, and looking within
     * 50 degrees of the lens (cos about 0.643).
     */
    private static final double FLASH_MAX_DISTANCE = 24.0D;
    private static final double FLASH_CAMERA_CONE_COS
            = Math.cos(Math.toRadians(35));
    private static final double FLASH_LOOK_COS
            = Math.cos(Math.toRadians(50));
    /**
     * Each flashed player gets a one-in-200 roll for the stronger MessageCameraFlash(true)
     * variant.
     */
    private static final int FLASHBANG_CHANCE_DENOMINATOR = 200;
    private static final int HEROBRINE_CHANCE_DENOMINATOR = 300; /* ~0.33% */
    private static final int SMOKE_PARTICLE_COUNT = 15;
    private static final int BREAK_PARTICLE_COUNT = 20;
    /**
     * Lens height above the entity position, shared by lensPos and the particle origin; the
     * forward offset pushes particles 0.5 units along the yaw.
     */
    private static final double SMOKE_Y_OFFSET = 1.7D;
    private static final double SMOKE_FORWARD_OFFSET = 0.5D;
    private static final double SMOKE_VELOCITY_SPREAD = 0.2D;
    private static final int AUX_SFX_BLOCK_BREAK = 2001;
    /**
     * Body size passed to func_70105_a in the constructor, and the cap applied to the health
     * attribute.
     */
    private static final float CAMERA_WIDTH = 0.75F;
    private static final float CAMERA_HEIGHT = 1.8F;
    private static final double CAMERA_MAX_HEALTH = 10.0D;

    /**
     * Counts snaps by photographers whose field_71075_bZ.field_75098_d flag is false; it is saved,
     * clamped to 0..MAX_CAMERA_USES on load and mirrored into DW_USES.
     */
    private int cameraDamage = 0;
    /** A short cooldown keeps spam clicks from taking several photos at once. */
    private static final int SNAP_COOLDOWN_TICKS = PHOTO_DELIVERY_DELAY_TICKS;
    /**
     * Starts at -12 so that a snap at field_70173_aa 0 already passes the cooldown: 0 - (-12) =
     * 12, which is not below 12.
     */
    private int lastSnapTick = -SNAP_COOLDOWN_TICKS;
    /**
     * Both timers use -1 as idle and count down from a positive value; the action fires when a
     * decrement reaches zero.
     */
    private int smokeTimer = -1;
    private int breakTimer = -1;
    /** Extra pause before the snap message, smoke and delivery when an extra
     * subject was staged in the frame. */
    private static final int CAMEO_SNAP_DELAY_TICKS = 5;
    /** Photographers farther away than this cannot take a photo. */
    private static final int SNAP_MAX_DISTANCE = 64;

    /** A staged frame whose snap message waits for the shutter pause. */
    private static final class PendingSnap {
        final long photoId;
        final UUID photographer;
        int ticksLeft;
        PendingSnap(final long photoId, final UUID photographer, final int ticksLeft) {
            this.photoId = photoId;
            this.photographer = photographer;
            this.ticksLeft = ticksLeft;
        }
    }
    /**
     * Filled only for staged frames; each entry's PhotoID also marks the matching stack in
     * pendingPhotos as held.
     */
    private final List<PendingSnap> pendingSnaps = new ArrayList<PendingSnap>();

    /** A photo waiting to be handed to its recipient. */
    private static final class PendingPhoto {
        final ItemStack stack;
        final UUID recipient;
        final EntityPlayerMP photographer;
        int ticksLeft;
        PendingPhoto(final ItemStack stack, final UUID recipient,
                     final EntityPlayerMP photographer, final int ticksLeft) {
            this.stack = stack;
            this.recipient = recipient;
            this.photographer = photographer;
            this.ticksLeft = ticksLeft;
        }
    }
    /**
     * Entries built by trySnap carry a live photographer reference; entries rebuilt in
     * func_70037_a have null there and only a recipient UUID.
     */
    private final List<PendingPhoto> pendingPhotos = new ArrayList<PendingPhoto>();
    /**
     * NaN means no aim has been taken yet; the first func_70080_a placement or the first
     * func_70071_h_ call fills it in.
     */
    private float fixedYaw = Float.NaN;
    private float fixedPitch = 0F;
    /** Self-timer countdown in ticks: -1 when idle. Server-side only. */
    private int timerTicks = -1;
    /** Who clicked the timer; must still be online when the countdown ends. */
    private UUID timerRequester;
    /** Client-side ticks left of the light shown after a flash. */
    private int clientFlashLightTicks;

    /** Look helper that does nothing, so the camera keeps its aim. */
    private final EntityLookHelper noopLookHelper = new EntityLookHelper(this) {
        @Override public void func_75649_a() {}
    };

    @Override public EntityLookHelper func_70671_ap() {
        return noopLookHelper;
    }

    /**
     * Sets the body size and field_70178_ae, and calls func_110163_bv, before any aim or timer
     * state is set.
     */
    public EntityCamera(final World world) {
        super(world);
        this.func_70105_a(CAMERA_WIDTH, CAMERA_HEIGHT);
        this.func_110163_bv();
        this.field_70178_ae = true;
    }

    @Override public void func_70612_e(final float strafe, final float forward) {
        /* Passive: never moves. */
    }

    @Override public void func_71027_c(final int dimension) {
        /* Never changes dimension. */
    }

    /**
     * Registers the three synced slots with uses 0 and a NaN aim, so clients ignore the aim until
     * the server writes it.
     */
    @Override protected void func_70088_a() {
        super.func_70088_a();
        this.field_70180_af.func_75682_a(DW_USES, 0);
        this.field_70180_af.func_75682_a(DW_YAW, Float.NaN);
        this.field_70180_af.func_75682_a(DW_PITCH, Float.NaN);
    }

    @Override protected boolean func_70692_ba() { return false; }
    @Override public boolean func_110164_bC() { return false; }

    /**
     * Health is capped at CAMERA_MAX_HEALTH and two more attributes are set to 0 and 1.
     */
    @Override protected void func_110147_ax() {
        super.func_110147_ax();
        this.func_110148_a(SharedMonsterAttributes.field_111267_a).func_111128_a(CAMERA_MAX_HEALTH);
        this.func_110148_a(SharedMonsterAttributes.field_111263_d).func_111128_a(0.0D);
        this.func_110148_a(SharedMonsterAttributes.field_111266_c).func_111128_a(1.0D);
    }

    @Override public boolean func_70650_aV() { return false; }
    @Override protected void func_70619_bc() {}
    @Override public boolean func_70067_L() { return true; }
    @Override public boolean func_70104_M() { return false; }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // Only the client counts down the flash light; the server never sets this counter.
        if (this.field_70170_p.field_72995_K && this.clientFlashLightTicks > 0) this.clientFlashLightTicks--;

        /* The first tick takes the current yaw as the fixed aim; the server
         * syncs it, clients follow the synced aim unless they control the camera. */
        if (Float.isNaN(this.fixedYaw)) {
            this.fixedYaw = this.field_70177_z;
            if (!this.field_70170_p.field_72995_K) {
                this.field_70180_af.func_75692_b(DW_YAW, this.fixedYaw);
                this.field_70180_af.func_75692_b(DW_PITCH, this.fixedPitch);
            }
        }
        // Clients adopt the server aim unless this camera is under local control, in which case
        // setControlledAim supplies it; pitch is taken only when its slot is no longer NaN.
        if (this.field_70170_p.field_72995_K &&
                !OnePointSevenMod.proxy.isCameraControlled(this.func_145782_y())) {
            final float syncedYaw = this.field_70180_af.func_111145_d(DW_YAW);
            if (!Float.isNaN(syncedYaw)) {
                this.fixedYaw = syncedYaw; final float syncedPitch=this.field_70180_af.func_111145_d(DW_PITCH); if(!Float.isNaN(syncedPitch)) this.fixedPitch=syncedPitch;
            }
        }
        // Motion is zeroed and every yaw and pitch field is forced to the fixed aim after super
        // has run, undoing any turn or push it applied.
        this.field_70159_w = 0.0D; this.field_70181_x = 0.0D; this.field_70179_y = 0.0D;
        this.field_70177_z = this.fixedYaw; this.field_70126_B = this.fixedYaw;
        this.field_70125_A = this.fixedPitch; this.field_70127_C = this.fixedPitch;
        this.field_70759_as = this.fixedYaw; this.field_70758_at = this.fixedYaw;
        this.field_70761_aq = this.fixedYaw; this.field_70760_ar = this.fixedYaw;

        if (!this.field_70170_p.field_72995_K && this.timerTicks > 0) {
            // Audible cues at 40 and 20 ticks left, with the pitch rising from 1.3 to 1.6.
            if (this.timerTicks == 40) this.field_70170_p.func_72956_a(this, "random.click", 0.8F, 1.3F);
            else if (this.timerTicks == 20) this.field_70170_p.func_72956_a(this, "random.click", 0.8F, 1.6F);
            if (--this.timerTicks == 0) {
                // Timer state is cleared before the snap, so trySnap runs with the timer idle; the
                // shot still has to pass all of trySnap's checks, distance included.
                this.timerTicks = -1;
                final EntityPlayer requester = this.timerRequester == null ? null
                        : this.field_70170_p.func_152378_a(this.timerRequester);
                this.timerRequester = null;
                if (requester instanceof EntityPlayerMP && !requester.field_70128_L)
                    this.trySnap((EntityPlayerMP) requester);
            }
        }
        /* Server: send the snap message for staged frames whose shutter pause
         * has elapsed, if the photographer is still here. */
        if (!this.field_70170_p.field_72995_K && !this.pendingSnaps.isEmpty()) {
            final Iterator<PendingSnap> it = this.pendingSnaps.iterator();
            while (it.hasNext()) {
                final PendingSnap s = it.next();
                // The decrement comes before the test, so an entry created with 5 ticks fires on
                // the fifth call.
                if (--s.ticksLeft > 0) continue;
                it.remove();
                final EntityPlayer who = s.photographer == null ? null
                        : this.field_70170_p.func_152378_a(s.photographer);
                if (who instanceof EntityPlayerMP && !who.field_70128_L)
                    NetworkHandler.sendTo(new MessageCameraSnap(this.func_145782_y(), s.photoId),
                            (EntityPlayerMP) who);
            }
        }
        if (!this.field_70170_p.field_72995_K && !this.pendingPhotos.isEmpty()) {
            final Iterator<PendingPhoto> it = this.pendingPhotos.iterator();
            while (it.hasNext()) {
                final PendingPhoto p = it.next(); if (--p.ticksLeft > 0) continue;
                it.remove();
                final EntityPlayer rec = p.recipient == null ? null
                        : this.field_70170_p.func_152378_a(p.recipient);
                // The stack drops at 0.5 height when the recipient is offline or marked dead, or
                // when func_70441_a refuses the stack.
                if (rec == null || rec.field_70128_L || !rec.field_71071_by.func_70441_a(p.stack)) this.func_70099_a(p.stack, 0.5F);
            }
        }
        if (!this.field_70170_p.field_72995_K && this.smokeTimer > 0) {
            // At zero the smoke event and the flash go out together, and the timer returns to
            // idle.
            if (--this.smokeTimer == 0) {
                this.field_70170_p.func_72960_a(this, EVENT_SMOKE_PUFF);
                this.fireFlash();
                this.smokeTimer = -1;
            }
        }
        if (!this.field_70170_p.field_72995_K && this.breakTimer > 0) {
            if (--this.breakTimer == 0) {
                // Removal goes through the overridden func_70106_y, so any photos still queued
                // drop as items, and the aux effect is played at the truncated integer position.
                this.field_70170_p.func_72960_a(this, EVENT_BREAK);
                this.func_70106_y();
                this.field_70170_p.func_72889_a(null, AUX_SFX_BLOCK_BREAK, (int) this.field_70165_t,
                        (int) this.field_70163_u, (int) this.field_70161_v, 0);
            }
        }
    }

    /**
     * Ignored so that nothing can turn the head away from the fixed aim.
     */
    @Override public void func_70034_d(final float yaw) {
        /* The head never turns on its own. */
    }

    @Override public float func_70079_am() {
        return this.field_70177_z;
    }

    @Override
    public void func_70080_a(final double x, final double y, final double z, final float yaw, final float pitch) {
        if (Float.isNaN(this.fixedYaw)) {
            this.fixedYaw = MathHelper.func_76142_g(yaw);
            this.fixedPitch = MathHelper.func_76131_a(pitch, -MAX_AIM_PITCH, MAX_AIM_PITCH);
        }
        super.func_70080_a(x, y, z, this.fixedYaw, this.fixedPitch);
    }

    /*
     * Right-click takes a photo; shift-right-click toggles camera control.
     */
    public boolean func_70085_c(final EntityPlayer player) {
        if (player.func_70093_af()) {
            /* Shift-click toggles mouse control of the camera. */
            if (this.field_70170_p.field_72995_K) {
                if (OnePointSevenMod.proxy.isCameraControlled(this.func_145782_y()))
                    OnePointSevenMod.proxy.stopCameraFreecam();
                else OnePointSevenMod.proxy.startCameraFreecam(this.func_145782_y());
            }
            return true;
        }
        /* The snap itself is handled on the server. */
        if (!this.field_70170_p.field_72995_K && player instanceof EntityPlayerMP)
            this.trySnap((EntityPlayerMP) player);
        return true;
    }

    /** Server-side shutter request from a player. */
    public void trySnap(final EntityPlayerMP photographer) {
        if (this.field_70170_p.field_72995_K || this.field_70128_L || photographer == null || photographer.field_70128_L
                || photographer.field_70170_p != this.field_70170_p || this.breakTimer > 0
                || this.cameraDamage >= MAX_CAMERA_USES || photographer.func_70068_e(this) > 4096D
                || this.field_70173_aa - this.lastSnapTick < SNAP_COOLDOWN_TICKS) return;
        long photoId;
        // Masking the sign bit gives a non-negative id, and the loop rejects 0, so every PhotoID
        // is positive.
        do photoId = ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE; while (photoId == 0L);
        // Authorization comes before any state change, so a refused upload does not use up the
        // cooldown or a camera use.
        if (!ServerPhotoManager.authorizeUpload(photographer.func_110124_au(), photoId)) return;
        this.lastSnapTick = this.field_70173_aa;
        final ItemStack photo = new ItemStack(ModItems.PHOTO_ITEM);
        final NBTTagCompound nbt = new NBTTagCompound();
        nbt.func_74778_a("Photographer", photographer.getDisplayName());
        final long timestamp = System.currentTimeMillis();
        nbt.func_74772_a("Timestamp", timestamp);
        nbt.func_74772_a("PhotoID", photoId);
        String featuring = this.computeFeaturing();
        // Counts names by splitting on the joiner: "A, B" gives 2. The empty case is handled
        // separately because splitting "" would yield one element.
        final int namedCount = featuring.isEmpty() ? 0 : featuring.split(", ").length;
        /* Rarely stage Herobrine, only while there's room for another name and
         * a clear spot in the frame. */
        boolean staged = false;
        if (namedCount < FEATURING_MAX_NAMES
                && this.field_70146_Z.nextInt(HEROBRINE_CHANCE_DENOMINATOR) == 0) {
            staged = PhotoCameo.placeExtraSubject(this.field_70170_p, this.lensPos(),
                                                  this.lookVec(), photographer);
            if (staged) {
                featuring = featuring.isEmpty() ? "Herobrine" : featuring + ", Herobrine";
                OnePointSevenMod.LOG.info("Photo {} staged", photoId);
            } else
                OnePointSevenMod.LOG.info("Photo {} stage skipped (no clear spot in frame)", photoId);
        }
        if (!featuring.isEmpty()) nbt.func_74778_a("Featuring", featuring);
        // The hold of 0 or 5 ticks shifts the snap message, the delivery, the smoke and the break
        // together, keeping their order unchanged for staged frames.
        final int hold = staged ? CAMEO_SNAP_DELAY_TICKS : 0;
        /* A staged frame sends its snap message after the shutter pause. */
        if (staged) this.pendingSnaps.add(new PendingSnap(photoId, photographer.func_110124_au(), CAMEO_SNAP_DELAY_TICKS));
        else NetworkHandler.sendTo(new MessageCameraSnap(this.func_145782_y(), photoId), photographer);
        photo.func_77982_d(nbt);
        this.pendingPhotos.add(new PendingPhoto(photo, photographer.func_110124_au(), photographer, PHOTO_DELIVERY_DELAY_TICKS + hold));
        PlayerActionStats.increment(photographer, PlayerActionStats.photosTaken, 1);
        this.field_70170_p.func_72956_a(this, "mc17101:camera.snap", 1.0F, 1.0F);
        // A smoke timer still running from the previous shot fires now instead of being
        // overwritten. Example: after a staged shot (smoke at 15), the next shot is allowed at
        // tick 12 with 3 ticks left.
        if (this.smokeTimer > 0) {
            this.field_70170_p.func_72960_a(this, EVENT_SMOKE_PUFF);
            this.fireFlash();
        }
        this.smokeTimer = SMOKE_DELAY_TICKS + hold;
        // Only snaps by photographers with the field_75098_d flag false count toward wear; the
        // tenth counted use records a stat and arms the break after the delivery delay.
        if (!photographer.field_71075_bZ.field_75098_d) {
            this.cameraDamage++;
            this.field_70180_af.func_75692_b(DW_USES, this.cameraDamage);
            if (this.cameraDamage >= MAX_CAMERA_USES) {
                PlayerActionStats.increment(photographer, StatList.field_75930_F[Item
                        .func_150891_b(ModItems.CAMERA_ITEM)], 1);
                this.breakTimer = BREAK_DELAY_TICKS + hold;
            }
        }
    }

    /** When the camera is removed, photos still waiting for delivery are
     * dropped into the world. */
    @Override public void func_70106_y() {
        if (!this.field_70170_p.field_72995_K && !this.pendingPhotos.isEmpty()) {
            for (final PendingPhoto pending : this.pendingPhotos) {
                final ItemStack frame = pending.stack;
                /* Staged frames still waiting for their snap message are not dropped. */
                if (this.isShutterHeld(frame)) continue;
                this.func_70099_a(frame, 0.5F);
            }
            this.pendingPhotos.clear();
            this.pendingSnaps.clear();
        }
        super.func_70106_y();
    }

    /** True when the photo belongs to a staged frame still waiting for its
     *  snap message. */
    private boolean isShutterHeld(final ItemStack frame) {
        if (this.pendingSnaps.isEmpty() || frame == null || !frame.func_77942_o()) return false;
        final long pid = frame.func_77978_p().func_74763_f("PhotoID");
        for (final PendingSnap snap : this.pendingSnaps) {
            if (snap.photoId == pid) return true;
        }
        return false;
    }

    /** Server entry: start the 3-second countdown (repeat requests while one
     *  is running are silently ignored). */
    public void startTimer(final EntityPlayerMP requester) {
        if (this.field_70170_p.field_72995_K || this.field_70128_L) return;
        if (this.timerTicks > 0) return;
        this.timerTicks = TIMER_TICKS;
        this.timerRequester = requester.func_110124_au();
        this.field_70170_p.func_72956_a(this, "random.click", 0.8F, 1.0F);
    }

    /** Server-side aim, clamped and synced to clients. */
    public void aimCamera(final float yaw, final float pitch) {
        // Writing both slots lets every client that is not controlling this camera pick up the new
        // aim on its next func_70071_h_ call.
        if (this.field_70170_p.field_72995_K) return;
        this.fixedYaw = MathHelper.func_76142_g(yaw);
        this.fixedPitch = MathHelper.func_76131_a(pitch, -MAX_AIM_PITCH, MAX_AIM_PITCH);
        this.field_70180_af.func_75692_b(DW_YAW, this.fixedYaw);
        this.field_70180_af.func_75692_b(DW_PITCH, this.fixedPitch);
    }

    /** Client-side aim while the player controls the camera. */
    @SideOnly(Side.CLIENT)
    public void setControlledAim(final float yaw, final float pitch) {
        this.fixedYaw = yaw; this.fixedPitch = pitch;
        this.field_70177_z = yaw; this.field_70126_B = yaw;
        this.field_70759_as = yaw; this.field_70758_at = yaw;
        this.field_70761_aq = yaw; this.field_70760_ar = yaw;
        this.field_70125_A = pitch; this.field_70127_C = pitch;
    }

    /**
     * Reads the synced count, so it also works on clients; for example 7 uses gives 3, and the
     * result never goes below 0.
     */
    public int getUsesLeftClient() {
        return Math.max(0, MAX_CAMERA_USES - this.field_70180_af.func_75679_c(DW_USES));
    }

    /**
     * The point 1.7 units above the entity position, used as the origin for featuring, flash and
     * cameo placement.
     */
    private Vec3 lensPos() {
        return Vec3.func_72443_a(this.field_70165_t, this.field_70163_u + SMOKE_Y_OFFSET, this.field_70161_v);
    }

    /**
     * Unit vector from the current yaw and pitch: yaw 0, pitch 0 gives (0, 0, 1); yaw 90 gives
     * (-1, 0, 0); a positive pitch gives a negative y.
     */
    private Vec3 lookVec() {
        final float yawR = this.field_70177_z * (float) Math.PI / 180F;
        final float pitchR = this.field_70125_A * (float) Math.PI / 180F;
        final float cosPitch = MathHelper.func_76134_b(pitchR);
        return Vec3.func_72443_a(-MathHelper.func_76126_a(yawR) * cosPitch, -MathHelper.func_76126_a(pitchR),
                MathHelper.func_76134_b(yawR) * cosPitch);
    }

    /**
     * Aims at 60% of each player's eye height and keeps those 0.75 to 48 units away, inside the
     * cone, with a clear func_72933_a trace from the lens to their eyes. Example: a player 10
     * units straight ahead gives a dot of 1, so they are included.
     */
    private String computeFeaturing() {
        final Vec3 lens = this.lensPos(); final Vec3 look = this.lookVec();
        final StringBuilder sb = new StringBuilder(); int count = 0;
        for (Object o : this.field_70170_p.field_73010_i) {
            if (!(o instanceof EntityPlayer)) continue; final EntityPlayer p = (EntityPlayer) o;
            if (p.field_70128_L) continue;
            final double dx = p.field_70165_t - lens.field_72450_a, dy = p.field_70163_u + p.func_70047_e() * 0.6D - lens.field_72448_b,
                    dz = p.field_70161_v - lens.field_72449_c; final double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d > FEATURING_MAX_DISTANCE || d < 0.75D) continue;
            if ((dx * look.field_72450_a + dy * look.field_72448_b + dz * look.field_72449_c) / d < FEATURING_HALF_ANGLE_COS) continue;
            final Vec3 eyes = Vec3.func_72443_a(p.field_70165_t, p.field_70163_u + p.func_70047_e(), p.field_70161_v);
            if (this.field_70170_p.func_72933_a(this.lensPos(), eyes) != null) continue;
            if (count++ > 0) sb.append(", "); sb.append(p.getDisplayName());
            // Records the feature stat as soon as a player is accepted, in the same order as the
            // names, up to eight players.
            PlayerActionStats.recordPhotoFeature(p);
            if (count >= FEATURING_MAX_NAMES) break;
        }
        return sb.toString();
    }

    /**
     * Credits flashbang stats to the first queued photo with a live photographer, or failing that
     * with an online recipient; after a reload this can be null. The count is added even when it
     * is zero.
     */
    private void fireFlash() {
        this.field_70170_p.func_72960_a(this, EVENT_FLASH);
        EntityPlayer attributedPhotographer = null;
        for (PendingPhoto pending : this.pendingPhotos) {
            attributedPhotographer = pending.photographer;
            if (attributedPhotographer == null && pending.recipient != null)
                attributedPhotographer = this.field_70170_p.func_152378_a(pending.recipient);
            if (attributedPhotographer != null) break;
        }
        int triggeredFlashbangs = 0;
        final Vec3 lens = this.lensPos(); final Vec3 cameraLook = this.lookVec();
        for (Object o : this.field_70170_p.field_73010_i) {
            if (!(o instanceof EntityPlayerMP)) continue; final EntityPlayerMP p = (EntityPlayerMP) o;
            // The vector runs from the player's eyes to the lens, so its negation is dotted with
            // the camera look for the cone test and the vector itself with the player's look.
            final double dx = lens.field_72450_a - p.field_70165_t, dy = lens.field_72448_b - (p.field_70163_u + p.func_70047_e()),
                    dz = lens.field_72449_c - p.field_70161_v; final double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d > FLASH_MAX_DISTANCE || d < 0.01D
                    || (-dx * cameraLook.field_72450_a - dy * cameraLook.field_72448_b - dz * cameraLook.field_72449_c) / d
                        < FLASH_CAMERA_CONE_COS) continue;
            final Vec3 pLook = p.func_70040_Z();
            if ((dx * pLook.field_72450_a + dy * pLook.field_72448_b + dz * pLook.field_72449_c) / d < FLASH_LOOK_COS) continue;
            final Vec3 eyes = Vec3.func_72443_a(p.field_70165_t, p.field_70163_u + p.func_70047_e(), p.field_70161_v);
            // A non-null trace result means something sits between the eyes and the lens, so that
            // player gets no flash.
            if (this.field_70170_p.func_72933_a(eyes, this.lensPos()) != null) continue;
            if (this.field_70146_Z.nextInt(FLASHBANG_CHANCE_DENOMINATOR) == 0) {
                NetworkHandler.sendTo(new MessageCameraFlash(true), p); triggeredFlashbangs++;
            } else NetworkHandler.sendTo(new MessageCameraFlash(), p);
        }
        PlayerActionStats.increment(attributedPhotographer, PlayerActionStats.flashbangsTriggered, triggeredFlashbangs);
    }

    @Override
    public void func_70014_b(final NBTTagCompound nbt) {
        super.func_70014_b(nbt);
        nbt.func_74768_a("CameraDamage", this.cameraDamage);
        if (!Float.isNaN(this.fixedYaw)) nbt.func_74776_a("FixedYaw", this.fixedYaw);
        nbt.func_74776_a("FixedPitch", this.fixedPitch);
        nbt.func_74768_a("TimerTicks", this.timerTicks);
        if (this.smokeTimer > 0) nbt.func_74768_a("SmokeTimer", this.smokeTimer);
        if (this.breakTimer > 0) nbt.func_74768_a("BreakTimer", this.breakTimer);
        if (this.timerRequester != null) {
            nbt.func_74772_a("TimerRequesterMost", this.timerRequester.getMostSignificantBits());
            nbt.func_74772_a("TimerRequesterLeast", this.timerRequester.getLeastSignificantBits());
        }
        if (!this.pendingPhotos.isEmpty()) {
            final NBTTagList list = new NBTTagList();
            for (final PendingPhoto pending : this.pendingPhotos) {
                if (pending.stack == null || this.isShutterHeld(pending.stack)) continue;
                final NBTTagCompound entry = new NBTTagCompound(), stack = new NBTTagCompound();
                pending.stack.func_77955_b(stack); entry.func_74782_a("Stack", stack);
                entry.func_74768_a("TicksLeft", Math.max(1, pending.ticksLeft));
                if (pending.recipient != null) {
                    entry.func_74772_a("RecipientMost", pending.recipient.getMostSignificantBits());
                    entry.func_74772_a("RecipientLeast", pending.recipient.getLeastSignificantBits());
                }
                list.func_74742_a(entry);
            }
            nbt.func_74782_a("PendingPhotos", list);
        }
    }

    @Override
    public void func_70037_a(final NBTTagCompound nbt) {
        super.func_70037_a(nbt);
        this.cameraDamage = MathHelper.func_76125_a(nbt.func_74762_e("CameraDamage"), 0, MAX_CAMERA_USES);
        this.field_70180_af.func_75692_b(DW_USES, this.cameraDamage);
        if (nbt.func_74764_b("FixedYaw")) {
            this.fixedYaw = nbt.func_74760_g("FixedYaw");
            this.field_70180_af.func_75692_b(DW_YAW, this.fixedYaw);
        }
        if (nbt.func_74764_b("FixedPitch")) {
            this.fixedPitch = MathHelper.func_76131_a(nbt.func_74760_g("FixedPitch"), -MAX_AIM_PITCH, MAX_AIM_PITCH);
            this.field_70180_af.func_75692_b(DW_PITCH, this.fixedPitch);
        }
        /* Saved timers resume with their remaining ticks, clamped to their normal range. */
        this.timerTicks = nbt.func_74764_b("TimerTicks") ? nbt.func_74762_e("TimerTicks") : -1;
        this.smokeTimer = nbt.func_74764_b("SmokeTimer") ? MathHelper.func_76125_a(nbt.func_74762_e("SmokeTimer"), 1, SMOKE_DELAY_TICKS + CAMEO_SNAP_DELAY_TICKS) : -1;
        this.breakTimer = nbt.func_74764_b("BreakTimer") ? MathHelper.func_76125_a(nbt.func_74762_e("BreakTimer"), 1, BREAK_DELAY_TICKS + 5) : -1;
        if (this.timerTicks > 0 && nbt.func_74764_b("TimerRequesterMost") && nbt.func_74764_b("TimerRequesterLeast"))
            this.timerRequester = new UUID(nbt.func_74763_f("TimerRequesterMost"), nbt.func_74763_f("TimerRequesterLeast"));
        else if (this.timerTicks > 0) this.timerTicks = -1;
        this.pendingPhotos.clear();
        final NBTTagList list = nbt.func_150295_c("PendingPhotos", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            final NBTTagCompound entry = list.func_150305_b(i); final ItemStack stack = ItemStack.func_77949_a(entry.func_74775_l("Stack"));
            if (stack == null) continue;
            UUID uuid = null;
            if (entry.func_74764_b("RecipientMost") && entry.func_74764_b("RecipientLeast")) uuid = new UUID(entry.func_74763_f("RecipientMost"), entry.func_74763_f("RecipientLeast"));
            // Rebuilt entries carry no photographer reference, so fireFlash attributes stats
            // through the recipient UUID instead.
            this.pendingPhotos.add(new PendingPhoto(stack, uuid, null, Math.max(1, entry.func_74762_e("TicksLeft"))));
        }
        // Pushes the break to at least 2 ticks after the last delivery and never below 14.
        // Example: a photo with 12 ticks left gives max(14, 14) = 14.
        if (this.cameraDamage >= MAX_CAMERA_USES) {
            /* Break only after the queued photos have been delivered. */
            int safeBreakDelay = this.breakTimer; for (final PendingPhoto pending : this.pendingPhotos) safeBreakDelay = Math.max(safeBreakDelay, pending.ticksLeft + 2);
            this.breakTimer = Math.max(BREAK_DELAY_TICKS, safeBreakDelay);
        }
    }

    /**
     * Clamps to 0..MAX_CAMERA_USES; on the server it also syncs the count and arms the break once
     * the limit is reached, unless a break is already counting down.
     */
    public void setCameraDamage(int damage) {
        this.cameraDamage = MathHelper.func_76125_a(damage, 0, MAX_CAMERA_USES);
        if (!this.field_70170_p.field_72995_K) {
            this.field_70180_af.func_75692_b(DW_USES, this.cameraDamage);
            if (this.cameraDamage >= MAX_CAMERA_USES && this.breakTimer <= 0) this.breakTimer = BREAK_DELAY_TICKS;
        }
    }

    /**
     * Drops a camera item whose damage value equals the use count; a worn-out camera drops
     * nothing.
     */
    private void dropItemWithDamage() {
        if (this.cameraDamage >= MAX_CAMERA_USES) return;
        final ItemStack stack = new ItemStack(ModItems.CAMERA_ITEM, 1, this.cameraDamage);
        this.func_70099_a(stack, 0F);
    }

    @Override
    public boolean func_70097_a(final DamageSource source, final float amount) {
        if (this.func_85032_ar() || source.func_94541_c() || !(source.func_76346_g() instanceof EntityPlayer)) return false;
        // A player with the field_75098_d flag removes the camera without dropping the item.
        if (((EntityPlayer) source.func_76346_g()).field_71075_bZ.field_75098_d) {
            this.func_70106_y();
            return true;
        }
        if (!this.field_70170_p.field_72995_K) {
            this.func_70106_y();
            this.dropItemWithDamage();
            this.field_70170_p.func_72956_a(this, "game.player.die", 1.0F, 1.0F);
        }
        return true;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_70103_a(final byte id) {
        if (id == EVENT_FLASH) this.clientFlashLightTicks = FLASH_LIGHT_TICKS;
        if ((id == EVENT_SMOKE_PUFF || id == EVENT_FLASH)
                && OnePointSevenMod.proxy.isCameraControlled(this.func_145782_y())) return;
        if (id == EVENT_SMOKE_PUFF) {
            final double px = this.field_70165_t - MathHelper.func_76126_a(this.field_70177_z * (float) Math.PI / 180F) * SMOKE_FORWARD_OFFSET;
            final double py = this.field_70163_u + SMOKE_Y_OFFSET;
            final double pz = this.field_70161_v + MathHelper.func_76134_b(this.field_70177_z * (float) Math.PI / 180F) * SMOKE_FORWARD_OFFSET;
            for (int i = 0; i < SMOKE_PARTICLE_COUNT; i++) this.field_70170_p.func_72869_a("smoke", px, py, pz,
                    (this.field_70146_Z.nextDouble() - 0.5D) * SMOKE_VELOCITY_SPREAD,
                    (this.field_70146_Z.nextDouble() - 0.5D) * SMOKE_VELOCITY_SPREAD,
                    (this.field_70146_Z.nextDouble() - 0.5D) * SMOKE_VELOCITY_SPREAD);
        } else if (id == EVENT_FLASH) {
            /* Sparks for the flash rather than a grey smoke cloud. */
            final double fx = this.field_70165_t - MathHelper.func_76126_a(this.field_70177_z * (float) Math.PI / 180F) * SMOKE_FORWARD_OFFSET;
            final double fy = this.field_70163_u + SMOKE_Y_OFFSET;
            final double fz = this.field_70161_v + MathHelper.func_76134_b(this.field_70177_z * (float) Math.PI / 180F) * SMOKE_FORWARD_OFFSET;
            for (int i = 0; i < 12; i++) this.field_70170_p.func_72869_a("fireworksSpark", fx, fy, fz,
                    (this.field_70146_Z.nextDouble() - 0.5D) * 0.35D,
                    (this.field_70146_Z.nextDouble() - 0.5D) * 0.35D,
                    (this.field_70146_Z.nextDouble() - 0.5D) * 0.35D);
        } else if (id == EVENT_BREAK) {
            for (int i = 0; i < BREAK_PARTICLE_COUNT; i++) this.field_70170_p.func_72869_a("largesmoke",
                    this.field_70165_t + (this.field_70146_Z.nextFloat() - 0.5F),
                    this.field_70163_u + this.field_70146_Z.nextFloat() * 1.5F,
                    this.field_70161_v + (this.field_70146_Z.nextFloat() - 0.5F), 0.0D, 0.0D, 0.0D);
        } else super.func_70103_a(id);
    }

    /** True for a few client ticks after a flash. */
    public boolean isFlashLightingActive() { return this.clientFlashLightTicks > 0; }
}
