package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.OnePointSevenMod;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.network.play.server.S18PacketEntityTeleport;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lifts a freshly derailed minecart out of blocks it has sunk into, and keeps
 * clients in sync with teleport packets while the cart rides rails and during
 * the grace window after it leaves them.
 */
@Mixin(EntityMinecart.class)
public abstract class MixinEntityMinecartDerailUnearth extends Entity {

    /**
     * Deepest overlap (in blocks) that is lifted automatically. Carts sunk
     * deeper are only logged.
     */
    private static final double MAX_UNEARTH_LIFT = 1.05D;

    /** Minimum overlap above which the cart is considered "embedded" needing a lift. */
    private static final double MIN_UNEARTH_LIFT = 0.0001D;

    /** Off-rail ticks after the last on-rail tick during which the cart is checked. */
    private static final int DERAIL_GRACE_TICKS = 40;

    /**
     * Remaining off-rail ticks to check; zero means no grace window is open.
     */
    @Unique
    private int btb$derailGraceTicks;
    /**
     * Limits the unearth or too-deep log to once per derail; every on-rail tick clears it.
     */
    @Unique
    private boolean btb$reportedThisDerail;
    @Unique
    private int btb$onRailSyncTimer;

    public MixinEntityMinecartDerailUnearth(World world) {
        super(world);
    }

    /**
     * Every on-rail tick reopens the derail grace window; every 10th on-rail
     * tick a moving cart broadcasts its exact position.
     */
    @Inject(method = "func_145821_a", at = @At("HEAD"))
    private void btb$markOnRail(int x, int y, int z, double maxSpeed, double slopeAdjustment, Block block, int meta,
                                CallbackInfo ci) {
        this.btb$derailGraceTicks = DERAIL_GRACE_TICKS;
        this.btb$reportedThisDerail = false;
        // Advances only on on-rail ticks and is never reset by leaving the rail, so the count
        // carries over between rail stretches.
        if (++this.btb$onRailSyncTimer >= 10) {
            this.btb$onRailSyncTimer = 0;
            // 0.0025 is 0.05 squared: only carts moving faster than 0.05 blocks per tick
            // horizontally are broadcast, and only on the server.
            if (this.field_70159_w * this.field_70159_w + this.field_70179_y * this.field_70179_y > 0.0025D
                && this.field_70170_p instanceof WorldServer) {
                ((WorldServer) this.field_70170_p).func_73039_n()
                    .func_151247_a(this, new S18PacketEntityTeleport(this));
            }
        }
    }

    /**
     * During the grace window after leaving the rail, lifts the cart by the
     * deepest block overlap within {@link #MAX_UNEARTH_LIFT} and broadcasts its
     * position each tick. Diagnostics are logged on the first off-rail tick and
     * on two later sample ticks.
     */
    @Inject(method = "func_94088_b", at = @At("HEAD"))
    private void btb$unearthShallowEmbeddedCart(final double maxSpeed, final CallbackInfo ci) {
        // The first check sees the counter at exactly 40, which marks the first off-rail tick
        // after an on-rail one. The window then runs 40 checks.
        if (this.btb$derailGraceTicks <= 0) return;
        final boolean justDerailedTick = this.btb$derailGraceTicks == DERAIL_GRACE_TICKS;
        this.btb$derailGraceTicks--;

        if (this.field_70170_p == null || this.field_70121_D == null) return;

        // Take the highest block top overlapping the cart's box, and the highest
        // one that is still within the lift range.
        @SuppressWarnings("unchecked")
        final List<AxisAlignedBB> embeddedBoxes = this.field_70170_p.func_147461_a(this.field_70121_D);

        double maxEmbedTop = 0.0D;
        double liftAmount = 0.0D;
        if (embeddedBoxes != null) {
            for (final AxisAlignedBB box : embeddedBoxes) {
                final double embedTop = box.field_72337_e - this.field_70121_D.field_72338_b;
                if (embedTop > maxEmbedTop) maxEmbedTop = embedTop;
                // Deeper boxes still raise maxEmbedTop but never liftAmount, so a shallow box
                // beside a deep one is still lifted out.
                if (embedTop > liftAmount && embedTop <= MAX_UNEARTH_LIFT) liftAmount = embedTop;
            }
        }

        // Read after the decrement, so 20 and 1 are the middle and last checks of the window.
        final boolean diagnosticTick = justDerailedTick || (this.btb$derailGraceTicks == 20 || this.btb$derailGraceTicks == 1);
        if (diagnosticTick) {
            OnePointSevenMod.LOG.debug(String.format(
                "[BTB] Minecart %d %s at (%.2f, %.2f, %.2f) boxBottom=%.2f deepestOverlap=%.2f onGround=%s",
                this.func_145782_y(),
                justDerailedTick ? "derailed" : "settled",
                this.field_70165_t, this.field_70163_u, this.field_70161_v,
                this.field_70121_D.field_72338_b,
                maxEmbedTop,
                this.field_70122_E));
        }

        // Broadcast the current position every grace tick.
        if (this.field_70170_p instanceof WorldServer) {
            ((WorldServer) this.field_70170_p).func_73039_n()
                .func_151247_a(this, new S18PacketEntityTeleport(this));
        }

        // The broadcast above goes out even when nothing overlaps.
        if (embeddedBoxes == null || embeddedBoxes.isEmpty()) return;

        // Overlaps of 0.0001 or less are not lifted.
        if (liftAmount > MIN_UNEARTH_LIFT) {
            this.func_70107_b(this.field_70165_t, this.field_70163_u + liftAmount, this.field_70161_v);
            if (!this.btb$reportedThisDerail) {
                this.btb$reportedThisDerail = true;
                // y is read after the move, so y - liftAmount is the height before the lift.
                OnePointSevenMod.LOG.debug(String.format(
                    "[BTB] Unearthed derailed minecart %d by %.2f blocks (y %.2f -> %.2f)",
                    this.func_145782_y(),
                    liftAmount,
                    this.field_70163_u - liftAmount,
                    this.field_70163_u));
            }
        } else if (maxEmbedTop > MAX_UNEARTH_LIFT && !this.btb$reportedThisDerail) {
            // Reached only when no overlap is within range and some exceed 1.05 blocks; the cart
            // is left in place.
            this.btb$reportedThisDerail = true;
            OnePointSevenMod.LOG.debug(String.format(
                "[BTB] Derailed minecart %d embedded %.2f blocks deep at y %.2f - beyond auto-lift",
                this.func_145782_y(),
                maxEmbedTop,
                this.field_70163_u));
        }
    }

}
