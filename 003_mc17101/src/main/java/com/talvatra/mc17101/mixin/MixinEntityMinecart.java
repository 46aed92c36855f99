package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.FurnaceMinecartLightAccess;
import com.talvatra.mc17101.handler.gameplay.FurnaceMinecartTrainThrustHandler;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.item.EntityMinecartFurnace;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityMinecart.class)
public abstract class MixinEntityMinecart extends Entity {

    private static final double ZERO_MOTION = 0.0D;
    private static final double MOTION_THRESHOLD = 0.01D;
    private static final double MIN_SPEED = 0.01D;
    private static final double EJECT_DISTANCE = 1.5D;
    private static final double SMALL_OFFSET = 0.1D;
    private static final double ONE_BLOCK = 1.0D;
    private static final double FALLBACK_HEIGHT = 1.5D;
    /**
     * Reach along the cart's own axis. Dividing by the larger of |unitX| and |unitZ| stretches it
     * on diagonals: at 45° it becomes 1.18 / 0.707 ≈ 1.67.
     */
    private static final double MINECART_AXIS_COLLISION_REACH = 1.18D;
    private static final double MIN_COLLISION_DISTANCE_SQ = 0.0001D;
    private static final double MINECART_ALIGNMENT_DOT = 0.8D;
    private static final double SEPARATION_PER_OVERLAP = 0.25D;
    private static final double MAX_HALF_SEPARATION_SPEED = 0.05D;
    private static final double ENGINE_DIRECTION_EPSILON = 0.01D;
    private static final double COOPERATING_DIRECTION_DOT = 0.5D;

    public MixinEntityMinecart(World world) {
        super(world);
    }

    /**
     * Inverts the second pair of powered-cart checks in the collision handling,
     * so the thrust of a powered-vs-unpowered pair goes to the powered cart
     * instead of the other one.
     */
    @ModifyExpressionValue(method = "applyEntityCollision",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/entity/item/EntityMinecart;isPoweredCart()Z",
            ordinal = 2,
            remap = false),
        require = 1)
    private boolean btb$invertForgeSecondOtherPoweredCheck(boolean original) {
        // The ordinal counts isPoweredCart calls in applyEntityCollision in order, and require = 1
        // stops loading if that call is not found.
        return !original;
    }

    /**
     * Flipped together with ordinal 2 so both checks in the second pair keep matching roles.
     */
    @ModifyExpressionValue(method = "applyEntityCollision",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/entity/item/EntityMinecart;isPoweredCart()Z",
            ordinal = 3,
            remap = false),
        require = 1)
    private boolean btb$invertForgeSecondSelfPoweredCheck(boolean original) {
        return !original;
    }

    /**
     * Carts of the same established train, and coupled fueled furnace carts,
     * skip the collision. Two fueled furnace carts driving the same way and
     * lined up along the cart's heading instead share a common speed along
     * their connecting line, with a small separation between them.
     */
    @Inject(method = "applyEntityCollision",
        at = @At(value = "FIELD",
            target = "Lnet/minecraft/world/World;isRemote:Z",
            ordinal = 0),
        cancellable = true,
        require = 1)
    private void btb$stabilizeFueledFurnacePair(Entity entityIn, CallbackInfo ci) {
        // Client side, non-cart entities and the entity held in that field all fall through to the
        // original collision.
        if (this.field_70170_p.field_72995_K
            || !(entityIn instanceof EntityMinecart)
            || entityIn == this.field_70153_n) {
            return;
        }

        EntityMinecart self = (EntityMinecart) (Object) this;
        EntityMinecart other = (EntityMinecart) entityIn;
        // Cancelling drops the whole collision response, so carts of one established train never
        // push each other.
        if (FurnaceMinecartTrainThrustHandler.areInSameEstablishedTrain(self, other)) {
            ci.cancel();
            return;
        }

        // Only a pair of fueled furnace carts is reworked; any other pair keeps the original
        // handling.
        if (!(self instanceof EntityMinecartFurnace)
            || !(other instanceof EntityMinecartFurnace)
            || !btb$isFueledFurnace(self)
            || !btb$isFueledFurnace(other)) {
            return;
        }

        EntityMinecartFurnace selfFurnace = (EntityMinecartFurnace) self;
        EntityMinecartFurnace otherFurnace = (EntityMinecartFurnace) other;
        if (FurnaceMinecartTrainThrustHandler.areCoupled(selfFurnace, otherFurnace)) {
            ci.cancel();
            return;
        }

        // Opposing or undecided engines fall back to the original collision.
        if (!btb$drivesWith(selfFurnace, otherFurnace)) {
            return;
        }

        double dx = other.field_70165_t - this.field_70165_t;
        double dz = other.field_70161_v - this.field_70161_v;
        double distanceSq = dx * dx + dz * dz;
        // Guards the divisions below; carts closer than 0.01 blocks keep the original handling.
        if (distanceSq < MIN_COLLISION_DISTANCE_SQ) {
            return;
        }
        double distance = Math.sqrt(distanceSq);
        double unitX = dx / distance;
        double unitZ = dz / distance;

        float yawRadians = this.field_70177_z * (float) Math.PI / 180.0F;
        double yawX = MathHelper.func_76134_b(yawRadians);
        double yawZ = MathHelper.func_76126_a(yawRadians);
        // Only contacts roughly in line with this cart's heading are smoothed (|cos| ≥ 0.8, about
        // 37° either way). Side-by-side contacts collide normally.
        if (Math.abs(unitX * yawX + unitZ * yawZ) < MINECART_ALIGNMENT_DOT) {
            return;
        }

        double selfAlong = this.field_70159_w * unitX + this.field_70179_y * unitZ;
        double otherAlong = other.field_70159_w * unitX + other.field_70179_y * unitZ;
        double commonAlong = (selfAlong + otherAlong) * 0.5D;
        // Positive only when the carts already move apart along the line; a closing speed is not
        // kept.
        double existingHalfSeparation = Math.max(0.0D, (otherAlong - selfAlong) * 0.5D);
        double directionalReach = MINECART_AXIS_COLLISION_REACH
            / Math.max(Math.abs(unitX), Math.abs(unitZ));
        double overlap = Math.max(0.0D, directionalReach - distance);
        // Example: an overlap of 0.1 asks for 0.025 per cart, and any overlap of 0.2 or more is
        // capped at 0.05.
        double requiredHalfSeparation = Math.min(MAX_HALF_SEPARATION_SPEED,
            overlap * SEPARATION_PER_OVERLAP);
        double halfSeparation = Math.max(existingHalfSeparation, requiredHalfSeparation);

        // Only the component along the connecting line is replaced; sideways motion is untouched.
        // The carts end at commonAlong ∓ halfSeparation, so they part at twice halfSeparation.
        this.field_70159_w += (commonAlong - halfSeparation - selfAlong) * unitX;
        this.field_70179_y += (commonAlong - halfSeparation - selfAlong) * unitZ;
        other.field_70159_w += (commonAlong + halfSeparation - otherAlong) * unitX;
        other.field_70179_y += (commonAlong + halfSeparation - otherAlong) * unitZ;
        // Cancelled so the original collision push is not added on top of the shared speed.
        ci.cancel();
    }

    private static boolean btb$isFueledFurnace(EntityMinecart cart) {
        return cart instanceof FurnaceMinecartLightAccess
            && ((FurnaceMinecartLightAccess) cart).btb$isFueledForLight();
    }

    private static boolean btb$drivesWith(EntityMinecartFurnace first,
                                         EntityMinecartFurnace second) {
        // A push vector shorter than 0.01 counts as no push, and motion decides instead.
        double firstPush = Math.sqrt(first.field_94111_a * first.field_94111_a
            + first.field_94109_b * first.field_94109_b);
        double secondPush = Math.sqrt(second.field_94111_a * second.field_94111_a
            + second.field_94109_b * second.field_94109_b);
        if (firstPush >= ENGINE_DIRECTION_EPSILON
            && secondPush >= ENGINE_DIRECTION_EPSILON) {
            double pushDot = (first.field_94111_a * second.field_94111_a
                + first.field_94109_b * second.field_94109_b)
                / (firstPush * secondPush);
            // A cosine of 0.5 or more (within 60°) agrees, and -0.5 or less disagrees outright.
            // Anything between is settled by motion.
            if (pushDot >= COOPERATING_DIRECTION_DOT) {
                return true;
            }
            if (pushDot <= -COOPERATING_DIRECTION_DOT) {
                return false;
            }
        }

        double firstMotion = Math.sqrt(first.field_70159_w * first.field_70159_w
            + first.field_70179_y * first.field_70179_y);
        double secondMotion = Math.sqrt(second.field_70159_w * second.field_70159_w
            + second.field_70179_y * second.field_70179_y);
        // Both carts need at least 0.01 blocks per tick of motion; a stopped cart never drives
        // with another.
        return firstMotion >= ENGINE_DIRECTION_EPSILON
            && secondMotion >= ENGINE_DIRECTION_EPSILON
            && (first.field_70159_w * second.field_70159_w
                + first.field_70179_y * second.field_70179_y)
                / (firstMotion * secondMotion) >= COOPERATING_DIRECTION_DOT;
    }

    /**
     * When a minecart passes over a powered activator rail, the passenger is
     * dismounted and moved beside the cart.
     *
     * <p>Tries each side of the cart, first flush and then one block up, and
     * finally straight above the cart, using the first position where the
     * passenger's bounding box collides with nothing. If all candidates are
     * unsafe, the entity is left where it is.
     */
    @Inject(method = "onActivatorRailPass", at = @At("HEAD"))
    private void btb$ejectPassengerFromActivatorRail(int x, int y, int z, boolean powered, CallbackInfo ci) {
        // Only a powered rail with a rider triggers the ejection.
        if (!powered || this.field_70153_n == null) return;

        Entity passenger = this.field_70153_n;

        // Dismount first and clear the passenger's motion before moving it.
        passenger.func_70078_a(null);
        passenger.field_70159_w = 0.0D;
        passenger.field_70181_x = 0.0D;
        passenger.field_70179_y = 0.0D;

        // Forward direction based on current motion vector (blocks/tick).
        double fwdX = this.field_70159_w;
        double fwdZ = this.field_70179_y;
        if (Math.abs(fwdX) < MOTION_THRESHOLD && Math.abs(fwdZ) < MOTION_THRESHOLD) {
            // When motion is under 0.01 on both axes, a positional difference stands in as the
            // heading.
            fwdX = this.field_70165_t - this.field_70169_q;
            fwdZ = this.field_70161_v - this.field_70166_s;
        }

        double mag = Math.sqrt(fwdX * fwdX + fwdZ * fwdZ);
        // Normalised only above 0.01, so it never divides by a near-zero length.
        if (mag > MIN_SPEED) {
            fwdX /= mag;
            fwdZ /= mag;
        } else {
            // No meaningful motion: derive forward from yaw.
            float yawRad = this.field_70177_z * (float) Math.PI / 180.0F;
            fwdX = MathHelper.func_76134_b(yawRad);
            fwdZ = MathHelper.func_76126_a(yawRad);
        }

        // Perpendicular (horizontal)
        double perpX = -fwdZ;
        // Forward turned by 90°, a unit sideways vector, so the candidates sit 1.5 blocks to
        // either side.
        double perpZ = fwdX;

        // Candidate offsets from cart center in (dx, dz) space.
        double[][] candidates = new double[][] {
            { perpX * EJECT_DISTANCE,  perpZ * EJECT_DISTANCE },
            { -perpX * EJECT_DISTANCE, -perpZ * EJECT_DISTANCE },
        };

        double baseX = this.field_70165_t;
        double baseY = this.field_70163_u;
        double baseZ = this.field_70161_v;

        // Try candidates, first flush, then one block up, testing full AABB.
        for (double[] off : candidates) {
            double tx = baseX + off[0];
            double tz = baseZ + off[1];

            // The 0.1 lift keeps the tested box off the cart's exact base height.
            if (btb$isSafe(passenger, tx, baseY + SMALL_OFFSET, tz)) {
                btb$place(passenger, tx, baseY + SMALL_OFFSET, tz);
                return;
            }

            double ty = baseY + ONE_BLOCK + SMALL_OFFSET;
            if (btb$isSafe(passenger, tx, ty, tz)) {
                btb$place(passenger, tx, ty, tz);
                return;
            }
        }

        // Last resort: straight up from cart center.
        if (btb$isSafe(passenger, baseX, baseY + FALLBACK_HEIGHT, baseZ)) {
            // If this spot also collides, the passenger stays dismounted where it is, with its
            // motion zeroed.
            btb$place(passenger, baseX, baseY + FALLBACK_HEIGHT, baseZ);
        }
    }

    /**
     * Places the entity at the given position. Players with a network handler
     * are moved through it; other entities are positioned directly.
     */
    private static void btb$place(Entity passenger, double x, double y, double z) {
        if (passenger instanceof EntityPlayerMP) {
            EntityPlayerMP player = (EntityPlayerMP) passenger;
            // A player without this handler falls through to the direct position set.
            if (player.field_71135_a != null) {
                player.field_71135_a.func_147364_a(x, y, z,
                    player.field_70177_z, player.field_70125_A);
                return;
            }
        }
        passenger.func_70107_b(x, y, z);
    }

    /**
     * Returns {@code true} if the given entity's full bounding box at
     * the target position collides with nothing.
     */
    private boolean btb$isSafe(Entity passenger, double x, double y, double z) {
        // The box is shifted by its offset from the passenger's current position, so its size is
        // kept while testing the target spot.
        AxisAlignedBB testBox = passenger.field_70121_D.func_72325_c(
            x - passenger.field_70165_t,
            y - passenger.field_70163_u,
            z - passenger.field_70161_v
        );
        return this.field_70170_p.func_72945_a(passenger, testBox).isEmpty();
    }
}
