package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.OnePointSevenMod;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Self-heals a minecart whose client-side position has drifted far from the server's
 * tracked position while the minecart is stationary.
 *
 * <p>Drift is only counted while the cart moved less than the stationary threshold
 * since the previous tick. Once the cart has been farther than {@link #RESYNC_THRESHOLD}
 * from the tracked position for {@link #PERSISTENT_DESYNC_TICKS} consecutive ticks, it
 * is handed the tracked position through the interpolation setter.
 *
 * <p>Client-only: the check only runs on {@code world.isRemote}.
 */
@Mixin(EntityMinecart.class)
public abstract class MixinEntityMinecartClientResync extends Entity {

    /** Correct the client position if it drifts farther than this (blocks). */
    private static final double  RESYNC_THRESHOLD         = 0.25D;
    /** Consecutive over-threshold ticks (≈0.5 s) before correcting, ignores transient spikes. */
    private static final int     PERSISTENT_DESYNC_TICKS  = 10;
    /** Minimum ticks between consecutive resync log lines. */
    private static final int     LOG_COOLDOWN_TICKS       = 100;
    /** Movement above this squared-per-tick speed counts as "moving" (0.0625^2). */
    private static final double  STATIONARY_SPEED_SQ      = 0.0625D * 0.0625D;

    /**
     * Per-cart counters; both start at zero.
     */
    @Unique private int  btb$desyncTicks;
    @Unique private int  btb$resyncLogCooldown;
    /**
     * These start at zero, so the first client tick usually reads as movement and clears any
     * count.
     */
    @Unique private double btb$prevTickX;
    @Unique private double btb$prevTickY;
    @Unique private double btb$prevTickZ;

    public MixinEntityMinecartClientResync(World world) {
        super(world);
    }

    @Inject(method = "onUpdate", at = @At("HEAD"))
    private void btb$resyncFromServerPosition(CallbackInfo ci) {
        if (!this.field_70170_p.field_72995_K) return;

        // Counts down on every client tick, moving or not, so the cooldown measures ticks rather
        // than resyncs.
        if (this.btb$resyncLogCooldown > 0) this.btb$resyncLogCooldown--;

        // Distance moved since the previous tick.
        double moveX = this.field_70165_t - this.btb$prevTickX;
        double moveY = this.field_70163_u - this.btb$prevTickY;
        double moveZ = this.field_70161_v - this.btb$prevTickZ;
        this.btb$prevTickX = this.field_70165_t;
        this.btb$prevTickY = this.field_70163_u;
        this.btb$prevTickZ = this.field_70161_v;

        double speedSq = moveX * moveX + moveY * moveY + moveZ * moveZ;

        if (speedSq > STATIONARY_SPEED_SQ) {
            // Cart is moving, drop any pending detection.
            this.btb$desyncTicks = 0;
            return;
        }

        // The tracked server position is in fixed-point 1/32-block units; an all-zero
        // value is treated as not received yet.
        if (this.field_70118_ct == 0 && this.field_70117_cu == 0 && this.field_70116_cv == 0) return;

        // Example: a tracked value of 3200 becomes 100.0 blocks.
        double trackedX = this.field_70118_ct / 32.0D;
        double trackedY = this.field_70117_cu / 32.0D;
        double trackedZ = this.field_70116_cv / 32.0D;

        double diffX = this.field_70165_t - trackedX;
        double diffY = this.field_70163_u - trackedY;
        double diffZ = this.field_70161_v - trackedZ;

        if (diffX * diffX + diffY * diffY + diffZ * diffZ <= RESYNC_THRESHOLD * RESYNC_THRESHOLD) {
            // Back in sync within tolerance, drop any pending detection.
            this.btb$desyncTicks = 0;
            return;
        }

        // Over threshold while stationary: wait for it to persist before correcting.
        this.btb$desyncTicks++;
        // The counter is reset after each correction, so a lasting drift is handed over again
        // every 10 ticks until it clears.
        if (this.btb$desyncTicks < PERSISTENT_DESYNC_TICKS) return;
        this.btb$desyncTicks = 0;

        // Only the log line is limited to one per 100 ticks; the correction itself always runs.
        if (this.btb$resyncLogCooldown <= 0) {
            this.btb$resyncLogCooldown = LOG_COOLDOWN_TICKS;
            OnePointSevenMod.LOG.debug(String.format(
                "[BTB] Client minecart %d drifted from server position"
                    + " (client y=%.2f, server y=%.2f, dx=%.2f dy=%.2f dz=%.2f) - resyncing",
                this.func_145782_y(), this.field_70163_u, trackedY, diffX, diffY, diffZ));
        }
        // Hand the tracked server position to the interpolation setter with 3 steps.
        this.func_70056_a(trackedX, trackedY, trackedZ, this.field_70177_z, this.field_70125_A, 3);
    }
}
