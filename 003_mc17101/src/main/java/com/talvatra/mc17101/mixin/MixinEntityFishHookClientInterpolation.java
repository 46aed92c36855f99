package com.talvatra.mc17101.mixin;

import net.minecraft.block.material.Material;
import net.minecraft.entity.Entity;
import net.minecraft.entity.projectile.EntityFishHook;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the bobber is out of water, tracker position updates are deferred to
 * the start of the next client tick and the move is rendered smoothly from
 * the previous position.
 */
@Mixin(value = EntityFishHook.class, priority = 1100)
public abstract class MixinEntityFishHookClientInterpolation extends Entity {

    /**
     * While this flag is set, nothing is queued and any queued position is discarded.
     */
    @Shadow private boolean field_146051_au;

    @Unique private boolean btb$hasPendingTrackerPosition;
    @Unique private boolean btb$appliedTrackerPositionThisTick;
    @Unique private double btb$trackerX;
    @Unique private double btb$trackerY;
    @Unique private double btb$trackerZ;
    @Unique private float btb$trackerYaw;
    @Unique private float btb$trackerPitch;

    protected MixinEntityFishHookClientInterpolation(World world) {
        super(world);
    }

    /**
     * Vanilla handles the update when either the current or the target box
     * touches water; otherwise the position is queued (unless the flag is set)
     * and vanilla's handling is skipped.
     */
    @Inject(method = "setPositionAndRotation2",
            at = @At("HEAD"), cancellable = true)
    private void btb$queueProjectileTrackerPosition(double x, double y, double z,
                                                    float yaw, float pitch,
                                                    int rotationIncrements,
                                                    CallbackInfo ci) {
        // The target box is centred on x and z with width field_70130_N; a width of 0.25 spans x ±
        // 0.125. It rises from y by field_70131_O.
        if (btb$touchesWater(field_70121_D)
            || btb$touchesWater(AxisAlignedBB.func_72330_a(
                x - field_70130_N * 0.5D, y,
                z - field_70130_N * 0.5D,
                x + field_70130_N * 0.5D, y + field_70131_O,
                z + field_70130_N * 0.5D))) {
            // Clearing this keeps an older out-of-water position from overwriting the vanilla
            // update that runs after this return.
            btb$hasPendingTrackerPosition = false;
            return;
        }
        // Each new update overwrites the queued one, so only the latest position is applied.
        if (!field_146051_au) {
            btb$trackerX = x;
            btb$trackerY = y;
            btb$trackerZ = z;
            btb$trackerYaw = yaw;
            btb$trackerPitch = pitch;
            btb$hasPendingTrackerPosition = true;
        }
        // Cancelled even when field_146051_au is set, so that update is dropped entirely.
        ci.cancel();
    }

    @Unique
    private boolean btb$touchesWater(AxisAlignedBB box) {
        return field_70170_p.func_72830_b(box, Material.field_151586_h);
    }

    /** Apply the queued position before the bobber computes motion. */
    @Inject(method = "onUpdate", at = @At("HEAD"))
    private void btb$applyQueuedTrackerPosition(CallbackInfo ci) {
        // Applied at HEAD so the bobber's motion this tick starts from the tracker position.
        if (!btb$hasPendingTrackerPosition) return;
        if (field_146051_au) {
            btb$hasPendingTrackerPosition = false;
            return;
        }
        func_70107_b(btb$trackerX, btb$trackerY, btb$trackerZ);
        func_70101_b(btb$trackerYaw, btb$trackerPitch);
        btb$hasPendingTrackerPosition = false;
        // Tells the RETURN hook that this tick moved the bobber to a queued position.
        btb$appliedTrackerPositionThisTick = true;
    }

    /** Render the applied jump from the last tick's position so it is interpolated. */
    @Inject(method = "onUpdate", at = @At("RETURN"))
    private void btb$finishTrackerPositionInterpolation(CallbackInfo ci) {
        if (!btb$appliedTrackerPositionThisTick) return;
        // Done at RETURN so nothing later in onUpdate rewrites these fields. Clearing the flag
        // limits this to the tick that applied the position.
        field_70169_q = field_70142_S;
        field_70167_r = field_70137_T;
        field_70166_s = field_70136_U;
        btb$appliedTrackerPositionThisTick = false;
    }
}
