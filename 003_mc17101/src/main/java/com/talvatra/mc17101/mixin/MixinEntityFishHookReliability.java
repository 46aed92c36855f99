/*
 * Makes hook collision and entity attachment exact by wrapping the stages of onUpdate in a fixed
 * order. HEAD clears the per-tick state and traces one tick of motion against blocks. Wrapped
 * calculateIntercept calls record the nearest entity intercept, and wrapped attackEntityFrom calls
 * are refused when that block lies in front of the target. At TAIL a refused hit lands the hook on
 * the block instead. At RETURN an attached hook gets an offset inside the target's box, sent as
 * "id,x,y,z" through watcher slot 31. Where field_72995_K is true, that string is read right after
 * Entity.onUpdate, the hook is pinned to the entity and the rest of onUpdate is cancelled.
 */
package com.talvatra.mc17101.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.projectile.EntityFishHook;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Improves vanilla fishing-rod hooks.
 *
 * <ul>
 *   <li>place the block-hit marker at Minecraft's exact AABB intersection;</li>
 *   <li>do not hook an entity that lies on the other side of a block;</li>
 *   <li>keep a hook exactly where it first hit an entity, synced to clients.</li>
 * </ul>
 */
@Mixin(EntityFishHook.class)
public abstract class MixinEntityFishHookReliability extends Entity
{
    /**
     * Registered in entityInit with an empty string, and set back to empty on detach, so an empty
     * string means no attachment on both sides.
     */
    @Unique private static final int BTB_ATTACHMENT_WATCHER = 31;

    /**
     * Set to true at TAIL when a block stopped an entity hit; when already true, HEAD skips the
     * block trace.
     */
    @Shadow private boolean field_146051_au;
    /**
     * These three ints receive the block coordinates of the hit in btb$landAt.
     */
    @Shadow private int field_146037_g;
    @Shadow private int field_146048_h;
    @Shadow private int field_146050_i;
    /**
     * Holds the block read at the three coordinates above after a landing.
     */
    @Shadow private Block field_146046_j;
    /**
     * Attached entity: cleared when a hit is blocked, and set from the synced id where
     * field_72995_K is true.
     */
    @Shadow public Entity field_146043_c;

    /**
     * The block hit on the segment from the hook's position to position plus motion, taken at
     * HEAD. It is null when HEAD returns early or the trace returns null, and then no damage call
     * is refused that tick.
     */
    @Unique private MovingObjectPosition btb$blockingHit;
    /**
     * Set only when a damage call was refused this tick; TAIL acts on it.
     */
    @Unique private boolean btb$blockedEntityHit;
    /**
     * Nearest entity intercept point this tick and its distance. The distance starts at
     * Double.MAX_VALUE so the first intercept always replaces it.
     */
    @Unique private Vec3 btb$closestEntityHit;
    @Unique private double btb$closestEntityHitDistance;
    /**
     * Entity the offsets below were computed for; a different attached entity forces a recompute.
     */
    @Unique private Entity btb$offsetEntity;
    /**
     * X and Z are relative to the target's position, Y to the bottom of its bounding box.
     */
    @Unique private double btb$entityOffsetX;
    @Unique private double btb$entityOffsetY;
    @Unique private double btb$entityOffsetZ;
    /**
     * Last raw string read from the watcher; comparing against it means parsing happens only when
     * the string changes.
     */
    @Unique private String btb$clientAttachmentData = "";
    /**
     * -1 means not attached, either because the string is empty or because it failed to parse.
     */
    @Unique private int btb$clientTargetId = -1;

    protected MixinEntityFishHookReliability(World world)
    {
        super(world);
    }

    @Inject(method = "entityInit", at = @At("TAIL"))
    private void btb$initAttachmentWatcher(CallbackInfo ci)
    {
        this.field_70180_af.func_75682_a(BTB_ATTACHMENT_WATCHER, "");
    }

    @Inject(method = "onUpdate", at = @At("HEAD"))
    private void btb$prepareReliableCollision(CallbackInfo ci)
    {
        // Reset first, so a hit or block from an earlier tick cannot refuse or place anything in
        // this tick.
        this.btb$blockingHit = null;
        this.btb$blockedEntityHit = false;
        this.btb$closestEntityHit = null;
        this.btb$closestEntityHitDistance = Double.MAX_VALUE;

        // No trace is made when field_72995_K is true, when field_146051_au is set, or when
        // already attached; btb$blockingHit then stays null.
        if (this.field_70170_p.field_72995_K || this.field_146051_au || this.field_146043_c != null)
        {
            return;
        }

        Vec3 start = Vec3.func_72443_a(this.field_70165_t, this.field_70163_u, this.field_70161_v);
        // The segment covers exactly one tick of motion: at (0,64,0) with motion (0.5,0,0) it ends
        // at (0.5,64,0).
        Vec3 end = Vec3.func_72443_a(this.field_70165_t + this.field_70159_w,
                this.field_70163_u + this.field_70181_x,
                this.field_70161_v + this.field_70179_y);
        this.btb$blockingHit = this.field_70170_p.func_72933_a(start, end);
    }

    @Inject(method = "onUpdate",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/entity/Entity;onUpdate()V",
                    shift = At.Shift.AFTER),
            cancellable = true)
    private void btb$followSyncedEntityOnClient(CallbackInfo ci)
    {
        // Only where field_72995_K is true; the other side attaches through the RETURN injection.
        if (!this.field_70170_p.field_72995_K) return;

        String attachmentData = this.field_70180_af.func_75681_e(BTB_ATTACHMENT_WATCHER);
        if (!attachmentData.equals(this.btb$clientAttachmentData))
        {
            this.btb$readClientAttachment(attachmentData);
        }

        // Empty or malformed data: detach and let vanilla onUpdate continue.
        if (this.btb$clientTargetId < 0)
        {
            this.field_146043_c = null;
            this.btb$offsetEntity = null;
            return;
        }

        Entity target = this.field_70170_p.func_73045_a(this.btb$clientTargetId);
        // An unknown id or an entity with field_70128_L set also detaches without cancelling.
        if (target == null || target.field_70128_L)
        {
            this.field_146043_c = null;
            this.btb$offsetEntity = null;
            return;
        }

        this.field_146043_c = target;
        this.btb$offsetEntity = target;
        this.btb$placeAtEntity(target);
        // Cancelling here skips the rest of vanilla onUpdate, so its movement cannot pull the hook
        // off the pinned spot.
        ci.cancel();
    }

    @WrapOperation(method = "onUpdate",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/util/AxisAlignedBB;calculateIntercept(Lnet/minecraft/util/Vec3;Lnet/minecraft/util/Vec3;)Lnet/minecraft/util/MovingObjectPosition;"))
    private MovingObjectPosition btb$captureExactEntityHit(AxisAlignedBB box, Vec3 start, Vec3 end,
            Operation<MovingObjectPosition> original)
    {
        // The result is returned unchanged; this wrap only observes it.
        MovingObjectPosition hit = original.call(box, start, end);
        if (hit != null && hit.field_72307_f != null)
        {
            // Measured from this call's own start vector. With intercepts at 0.8 and then 0.3, the
            // second one replaces the first.
            double distance = start.func_72438_d(hit.field_72307_f);
            if (distance < this.btb$closestEntityHitDistance)
            {
                this.btb$closestEntityHitDistance = distance;
                // Keep a copy of the hit point rather than the returned vector.
                this.btb$closestEntityHit = Vec3.func_72443_a(hit.field_72307_f.field_72450_a,
                        hit.field_72307_f.field_72448_b,
                        hit.field_72307_f.field_72449_c);
            }
        }
        return hit;
    }

    /**
     * Runs right after the second write to field_146051_au and takes the first
     * MovingObjectPosition local, moving the hook to that hit's exact point.
     */
    @Inject(method = "onUpdate",
            at = @At(value = "FIELD",
                    target = "Lnet/minecraft/entity/projectile/EntityFishHook;field_146051_au:Z",
                    opcode = Opcodes.PUTFIELD,
                    ordinal = 1,
                    shift = At.Shift.AFTER))
    private void btb$recordExactVanillaBlockHit(CallbackInfo ci,
            @Local(ordinal = 0) MovingObjectPosition hit)
    {
        this.btb$landAt(hit);
    }

    @WrapOperation(method = "onUpdate",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/entity/Entity;attackEntityFrom(Lnet/minecraft/util/DamageSource;F)Z"))
    private boolean btb$doNotHookThroughThinBlocks(Entity target, DamageSource source, float damage,
            Operation<Boolean> original)
    {
        // Refused only when field_72995_K is false, a block hit was traced at HEAD, and that block
        // sits in front of the target's centre. Returning false reports the attack as failed to
        // vanilla.
        if (!this.field_70170_p.field_72995_K
                && this.btb$blockingHit != null
                && this.btb$isBehindBlockingHit(target))
        {
            this.btb$blockedEntityHit = true;
            return false;
        }
        return original.call(target, source, damage);
    }

    @Inject(method = "onUpdate", at = @At("TAIL"))
    private void btb$finishReliableCollision(CallbackInfo ci)
    {
        // The null check keeps btb$landAt from being reached without a traced block hit.
        if (this.btb$blockedEntityHit && this.btb$blockingHit != null)
        {
            this.field_146043_c = null;
            // The hook is marked with field_146051_au and landed on the traced block instead of
            // the entity.
            this.field_146051_au = true;
            this.btb$landAt(this.btb$blockingHit);
        }
    }

    /**
     * Runs at every return of onUpdate, early ones included.
     */
    @Inject(method = "onUpdate", at = @At("RETURN"))
    private void btb$keepExactEntityAttachment(CallbackInfo ci)
    {
        Entity target = this.field_146043_c;
        if (target == null || target.field_70128_L)
        {
            this.btb$offsetEntity = null;
            // The watcher is written only when the string is not already empty, which avoids a
            // write on every detached tick.
            if (!this.field_70170_p.field_72995_K
                    && !this.field_70180_af.func_75681_e(BTB_ATTACHMENT_WATCHER).isEmpty())
            {
                this.field_70180_af.func_75692_b(BTB_ATTACHMENT_WATCHER, "");
            }
            return;
        }

        // Offsets are computed once per new target and then reused each tick.
        if (this.btb$offsetEntity != target)
        {
            AxisAlignedBB bounds = target.field_70121_D;
            Vec3 hit = this.btb$closestEntityHit;
            // The nearest intercept is clamped into the target's box. Without one, X and Z default
            // to the target's position and Y to half of field_70131_O above the box bottom: with a
            // bottom of 64 and field_70131_O of 1.8, hitY is 64.9 and the Y offset is 0.9.
            double hitX = hit == null ? target.field_70165_t
                    : btb$clamp(hit.field_72450_a, bounds.field_72340_a, bounds.field_72336_d);
            double hitY = hit == null ? bounds.field_72338_b + target.field_70131_O * 0.5D
                    : btb$clamp(hit.field_72448_b, bounds.field_72338_b, bounds.field_72337_e);
            double hitZ = hit == null ? target.field_70161_v
                    : btb$clamp(hit.field_72449_c, bounds.field_72339_c, bounds.field_72334_f);

            this.btb$entityOffsetX = hitX - target.field_70165_t;
            this.btb$entityOffsetY = hitY - bounds.field_72338_b;
            this.btb$entityOffsetZ = hitZ - target.field_70161_v;
            this.btb$offsetEntity = target;

            if (!this.field_70170_p.field_72995_K)
            {
                // Encoded as id and three float offsets joined by commas, for example
                // "42,0.3,0.9,-0.1".
                this.field_70180_af.func_75692_b(BTB_ATTACHMENT_WATCHER,
                        target.func_145782_y() + ","
                                + Float.toString((float) this.btb$entityOffsetX) + ","
                                + Float.toString((float) this.btb$entityOffsetY) + ","
                                + Float.toString((float) this.btb$entityOffsetZ));
            }
        }

        // Applied every tick so the hook follows the moving target.
        this.btb$placeAtEntity(target);
    }

    @Unique
    private void btb$placeAtEntity(Entity target)
    {
        // The Y offset is clamped to [0, field_70131_O], which keeps the hook inside the box
        // height even if that height changes.
        this.func_70107_b(target.field_70165_t + this.btb$entityOffsetX,
                target.field_70121_D.field_72338_b
                        + btb$clamp(this.btb$entityOffsetY, 0.0D, target.field_70131_O),
                target.field_70161_v + this.btb$entityOffsetZ);
        this.field_70159_w = 0.0D;
        this.field_70181_x = 0.0D;
        this.field_70179_y = 0.0D;
    }

    @Unique
    private void btb$readClientAttachment(String attachmentData)
    {
        // The raw string is cached even when invalid, so a bad value is not parsed again every
        // tick.
        this.btb$clientAttachmentData = attachmentData;
        // Reset before parsing, so empty data, a wrong part count or a parse failure all leave the
        // id at -1.
        this.btb$clientTargetId = -1;
        if (attachmentData.isEmpty()) return;

        // With a limit of 4, extra commas end up in parts[3]: "1,2,3,4,5" gives "4,5", whose parse
        // throws and detaches.
        String[] parts = attachmentData.split(",", 4);
        if (parts.length != 4) return;

        try
        {
            this.btb$clientTargetId = Integer.parseInt(parts[0]);
            this.btb$entityOffsetX = Double.parseDouble(parts[1]);
            this.btb$entityOffsetY = Double.parseDouble(parts[2]);
            this.btb$entityOffsetZ = Double.parseDouble(parts[3]);
        }
        catch (NumberFormatException ignored)
        {
            // Any offsets already overwritten stay unused while the id is -1.
            this.btb$clientTargetId = -1;
        }
    }

    @Unique
    private void btb$landAt(MovingObjectPosition hit)
    {
        // Returns with no change when there is no hit, no hit point, or the hit carries an entity
        // in field_72308_g.
        if (hit == null || hit.field_72307_f == null || hit.field_72308_g != null)
        {
            return;
        }

        this.field_146037_g = hit.field_72311_b;
        this.field_146048_h = hit.field_72312_c;
        this.field_146050_i = hit.field_72309_d;
        this.field_146046_j = this.field_70170_p.func_147439_a(
                this.field_146037_g, this.field_146048_h, this.field_146050_i);
        // Moves the hook to the exact intersection point rather than to a position derived from
        // the block coordinates.
        this.func_70107_b(hit.field_72307_f.field_72450_a,
                hit.field_72307_f.field_72448_b,
                hit.field_72307_f.field_72449_c);

        // Stop the hook where it landed.
        this.field_70159_w = 0.0D;
        this.field_70181_x = 0.0D;
        this.field_70179_y = 0.0D;
        // Called after the position and motion are final.
        this.func_145775_I();
    }

    @Unique
    private static double btb$clamp(double value, double min, double max)
    {
        // clamp(5, 0, 1.8) is 1.8; if min exceeds max, min wins.
        return Math.max(min, Math.min(max, value));
    }

    @Unique
    private boolean btb$isBehindBlockingHit(Entity target)
    {
        // The ray runs from the hook to the centre of the target's box.
        Vec3 start = Vec3.func_72443_a(this.field_70165_t, this.field_70163_u, this.field_70161_v);
        Vec3 center = Vec3.func_72443_a(target.field_70165_t,
                target.field_70121_D.field_72338_b
                        + (target.field_70121_D.field_72337_e - target.field_70121_D.field_72338_b) * 0.5D,
                target.field_70161_v);

        MovingObjectPosition obstruction = this.field_70170_p.func_72933_a(start, center);
        if (obstruction == null || obstruction.field_72307_f == null)
        {
            return false;
        }

        double blockDistance = start.func_72438_d(obstruction.field_72307_f);
        double targetDistance = start.func_72438_d(center);
        // A near radius keeps blocks inside or flush with the target from counting. With
        // field_70130_N 0.6 and field_70131_O 1.8 it is 0.21; for a centre at 3.0, a block at 2.7
        // refuses the hit (2.91 < 3.0) but a block at 2.85 does not (3.06 is not < 3.0).
        double targetNearRadius = Math.max(0.1D, Math.min(target.field_70130_N, target.field_70131_O) * 0.35D);
        return blockDistance + targetNearRadius < targetDistance;
    }
}
