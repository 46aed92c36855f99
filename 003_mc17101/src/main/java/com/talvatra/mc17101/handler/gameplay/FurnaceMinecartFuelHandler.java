/*
 * Turns a dispenser holding fuel into a refueller for furnace minecarts at the block it faces.
 * fuelFromDispenser finds the eligible cart nearest that block's centre. It uses isInFrontOfSource
 * and isAtOrPassingTarget to accept carts that overlap the block or are moving through it, then
 * offers the ticks from getFuelTicks to the cart's FurnaceMinecartFuelAccess. Only when the cart
 * accepts does it start a stopped cart through startParkedCart, play effects and return the
 * reduced stack or the residue from getFuelResidue. startParkedCart picks the push direction from
 * the dispenser facing, then a lone neighbouring cart, then the cart's
 * field_94111_a/field_94109_b, then its yaw.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.access.FurnaceMinecartFuelAccess;
import com.talvatra.mc17101.block.ModBlocks;

import java.util.List;

import net.minecraft.block.BlockDispenser;
import net.minecraft.dispenser.IBlockSource;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.item.EntityMinecartFurnace;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;

public final class FurnaceMinecartFuelHandler {

    /**
     * Tick amounts offered to btb$addAutomatedFuel; getFuelTicks maps each accepted item to one of
     * these, and 0 means the item is not fuel here.
     */
    private static final int COAL_FUEL_TICKS = 3_600;
    private static final int COAL_BLOCK_FUEL_TICKS = 14_400;
    private static final int LAVA_BUCKET_FUEL_TICKS = 18_000;

    /**
     * Used twice: as the horizontal growth of the search box around the target cube, and in
     * isAtOrPassingTarget as the most a cart may be from the target centre along its motion.
     */
    private static final double PASSING_CART_SEARCH = 2.0D;
    private static final double PASSING_PATH_HALF_WIDTH = 0.85D;
    private static final double PASSING_VERTICAL_RANGE = 1.5D;
    private static final double TARGET_INTERSECTION_PADDING = 0.35D;
    /**
     * Reused as a squared threshold: 0.0001 is a horizontal speed or travel of 0.01 blocks, and it
     * is also the floor for a usable rail axis length.
     */
    private static final double MIN_MOVING_SPEED_SQ = 0.0001D;
    private static final double MIN_FRONT_DISTANCE = 0.2D;
    /**
     * startParkedCart scales the unit rail axis by these: 0.2 goes into
     * field_94111_a/field_94109_b and 0.04 into the horizontal motion, so a +x axis gives (0.2, 0)
     * and (0.04, 0).
     */
    private static final double AUTO_START_PUSH_STRENGTH = 0.2D;
    private static final double AUTO_START_MOTION_STRENGTH = 0.04D;
    /**
     * Growth of the cart's box when looking for neighbouring carts; the vertical value is applied
     * again as a limit on height difference, and neighbours closer than 0.25 along the axis are
     * ignored.
     */
    private static final double STARTUP_NEIGHBOR_RANGE = 2.25D;
    private static final double STARTUP_NEIGHBOR_VERTICAL_RANGE = 1.25D;
    private static final double STARTUP_NEIGHBOR_CORRIDOR = 0.95D;
    private static final double STARTUP_NEIGHBOR_MIN_ALONG = 0.25D;
    /**
     * A projection onto the rail axis within plus or minus 0.01 counts as no preference, which
     * sends startParkedCart to its next fallback.
     */
    private static final double DIRECTION_EPSILON = 0.01D;

    /**
     * When true, startParkedCart leaves any cart with horizontal motion alone; when false, a cart
     * that has motion but has not moved since its previous position is still restarted.
     */
    public static volatile boolean oldParkedRuleForTest;

    private FurnaceMinecartFuelHandler() {
    }

    /**
     * Null stacks and stacks whose field_77994_a is zero or less give 0 before the item is
     * examined; unknown items also give 0. Both block items map to COAL_BLOCK_FUEL_TICKS.
     */
    public static int getFuelTicks(ItemStack stack) {
        if (stack == null || stack.field_77994_a <= 0) {
            return 0;
        }

        Item item = stack.func_77973_b();
        if (item == Item.func_150898_a(Blocks.field_150402_ci)) {
            return COAL_BLOCK_FUEL_TICKS;
        }
        if (item == Item.func_150898_a(ModBlocks.CHARCOAL_BLOCK)) {
            return COAL_BLOCK_FUEL_TICKS;
        }
        if (item == Items.field_151129_at) {
            return LAVA_BUCKET_FUEL_TICKS;
        }
        if (item == Items.field_151044_h) {
            return COAL_FUEL_TICKS;
        }

        return 0;
    }

    /**
     * Only Items.field_151129_at leaves something behind, a new single Items.field_151133_ar; any
     * other item, or null, gives null.
     */
    public static ItemStack getFuelResidue(ItemStack stack) {
        if (stack != null && stack.func_77973_b() == Items.field_151129_at) {
            return new ItemStack(Items.field_151133_ar);
        }

        return null;
    }

    /**
     * Null means nothing was consumed: non-fuel, a missing world, a world with field_72995_K set,
     * no matching cart, or a cart that refuses the fuel.
     */
    public static ItemStack fuelFromDispenser(IBlockSource source, ItemStack stack) {
        int fuelTicks = getFuelTicks(stack);
        World world = source.func_82618_k();
        if (fuelTicks <= 0 || world == null || world.field_72995_K) {
            return null;
        }

        // The target is the block one step from the dispenser along its facing; the search box
        // grows that unit cube by 2 horizontally and 1.5 vertically.
        EnumFacing facing = BlockDispenser.func_149937_b(source.func_82620_h());
        int targetX = source.func_82623_d() + facing.func_82601_c();
        int targetY = source.func_82622_e() + facing.func_96559_d();
        int targetZ = source.func_82621_f() + facing.func_82599_e();
        double centerX = targetX + 0.5D;
        double centerY = targetY + 0.5D;
        double centerZ = targetZ + 0.5D;
        AxisAlignedBB target = AxisAlignedBB.func_72330_a(
                targetX,
                targetY,
                targetZ,
                targetX + 1.0D,
                targetY + 1.0D,
                targetZ + 1.0D
        );
        AxisAlignedBB search = target.func_72314_b(PASSING_CART_SEARCH, PASSING_VERTICAL_RANGE, PASSING_CART_SEARCH);
        List<EntityMinecartFurnace> carts = world.func_72872_a(EntityMinecartFurnace.class, search);
        EntityMinecartFurnace nearest = null;
        double nearestDistanceSq = Double.MAX_VALUE;

        // Among carts that pass all three filters, the one with the smallest squared distance to
        // the target centre wins; ties keep the first found.
        for (EntityMinecartFurnace cart : carts) {
            if (cart == null || cart.field_70128_L || !(cart instanceof FurnaceMinecartFuelAccess)) {
                continue;
            }
            if (!isInFrontOfSource(source, facing, cart)) {
                continue;
            }
            if (!isAtOrPassingTarget(cart, target, centerX, centerY, centerZ)) {
                continue;
            }

            double dx = cart.field_70165_t - centerX;
            double dy = cart.field_70163_u - centerY;
            double dz = cart.field_70161_v - centerZ;
            double distanceSq = dx * dx + dy * dy + dz * dz;
            if (distanceSq < nearestDistanceSq) {
                nearest = cart;
                nearestDistanceSq = distanceSq;
            }
        }

        // The fuel is offered before anything else changes, so a refusal leaves the cart, the
        // effects and the stack untouched.
        if (nearest != null && ((FurnaceMinecartFuelAccess) nearest).btb$addAutomatedFuel(fuelTicks)) {
            startParkedCart(nearest, facing);
            // The count is lowered on the stack from func_77946_l, not on stack. Example: five
            // coal-type items return a stack of four; a single Items.field_151129_at drops to
            // zero, so the residue is returned instead.
            ItemStack remaining = stack.func_77946_l();
            --remaining.field_77994_a;
            playTransferEffects(source, facing);
            ItemStack residue = getFuelResidue(stack);
            return remaining.field_77994_a <= 0 && residue != null ? residue : remaining;
        }

        return null;
    }

    /**
     * Only carts that are stopped, or that report motion but have not moved since their previous
     * position, get a push.
     */
    private static void startParkedCart(EntityMinecartFurnace cart, EnumFacing facing) {
        double motionLengthSq = cart.field_70159_w * cart.field_70159_w + cart.field_70179_y * cart.field_70179_y;
        double travelX = cart.field_70165_t - cart.field_70169_q;
        double travelZ = cart.field_70161_v - cart.field_70166_s;
        boolean wentNowhere = travelX * travelX + travelZ * travelZ <= MIN_MOVING_SPEED_SQ;
        if (motionLengthSq > MIN_MOVING_SPEED_SQ && (!wentNowhere || oldParkedRuleForTest)) {
            return;
        }

        // A degenerate local rail axis ends here, so a cart without a usable axis is never pushed.
        double[] railAxis = FurnaceMinecartTrainThrustHandler.getLocalRailAxis(cart);
        double axisLengthSq = railAxis[0] * railAxis[0] + railAxis[1] * railAxis[1];
        if (axisLengthSq <= MIN_MOVING_SPEED_SQ) {
            return;
        }

        // Example: axis (1, 0) with the dispenser facing -x gives projection -1, so the axis is
        // flipped and the cart is pushed toward -x; facing +z, up or down gives 0 and moves on to
        // the neighbour test.
        double referenceX = (double) facing.func_82601_c();
        double referenceZ = (double) facing.func_82599_e();
        double projection = railAxis[0] * referenceX + railAxis[1] * referenceZ;
        if (Math.abs(projection) <= DIRECTION_EPSILON) {
            // The neighbour side is negated so the cart is pushed away from a single neighbouring
            // cart: a lone neighbour on the +axis side returns 1, projection becomes -1 and the
            // axis is flipped.
            projection = -findUnambiguousNeighborSide(cart, railAxis);
        }
        if (Math.abs(projection) <= DIRECTION_EPSILON) {
            referenceX = cart.field_94111_a;
            referenceZ = cart.field_94109_b;
            projection = railAxis[0] * referenceX + railAxis[1] * referenceZ;
        }
        if (Math.abs(projection) <= DIRECTION_EPSILON) {
            double yawRadians = (double) cart.field_70177_z * Math.PI / 180.0D;
            // A cart's yaw runs along its track: yaw 0 gives a reference of (1, 0), yaw 90 gives (0, 1).
            referenceX = Math.cos(yawRadians);
            referenceZ = Math.sin(yawRadians);
            projection = railAxis[0] * referenceX + railAxis[1] * referenceZ;
        }
        // If every fallback still gives a near-zero projection, the axis from getLocalRailAxis is
        // used without flipping.
        if (projection < -DIRECTION_EPSILON) {
            railAxis[0] = -railAxis[0];
            railAxis[1] = -railAxis[1];
        }

        cart.field_94111_a = railAxis[0] * AUTO_START_PUSH_STRENGTH;
        cart.field_94109_b = railAxis[1] * AUTO_START_PUSH_STRENGTH;
        cart.field_70159_w = railAxis[0] * AUTO_START_MOTION_STRENGTH;
        cart.field_70179_y = railAxis[1] * AUTO_START_MOTION_STRENGTH;
        cart.field_70133_I = true;
    }

    /**
     * Returns +1 when qualifying carts lie only on the +axis side, -1 when only on the -axis side,
     * and 0 when there are none or both sides have one.
     */
    private static double findUnambiguousNeighborSide(EntityMinecartFurnace cart, double[] railAxis) {
        AxisAlignedBB search = cart.field_70121_D.func_72314_b(
                STARTUP_NEIGHBOR_RANGE,
                STARTUP_NEIGHBOR_VERTICAL_RANGE,
                STARTUP_NEIGHBOR_RANGE
        );
        List<EntityMinecart> nearby = cart.field_70170_p.func_72872_a(EntityMinecart.class, search);
        boolean hasPositiveNeighbor = false;
        boolean hasNegativeNeighbor = false;
        // A neighbour counts only within 2.26 blocks along the axis and within 0.95 across it,
        // since 0.9025 is 0.95 squared.
        double maximumAlong = 2.26D;
        double maximumPerpendicularSq = 0.9025D;

        for (EntityMinecart neighbor : nearby) {
            if (neighbor == cart || neighbor == null || neighbor.field_70128_L) {
                continue;
            }

            double dx = neighbor.field_70165_t - cart.field_70165_t;
            double dy = neighbor.field_70163_u - cart.field_70163_u;
            double dz = neighbor.field_70161_v - cart.field_70161_v;
            if (Math.abs(dy) > STARTUP_NEIGHBOR_VERTICAL_RANGE) {
                continue;
            }

            // The offset is split into its part along the axis and the remainder across it, the
            // same split isAtOrPassingTarget makes with the motion direction.
            double along = dx * railAxis[0] + dz * railAxis[1];
            double absoluteAlong = Math.abs(along);
            if (absoluteAlong < STARTUP_NEIGHBOR_MIN_ALONG || absoluteAlong > maximumAlong) {
                continue;
            }

            double perpendicularX = dx - along * railAxis[0];
            double perpendicularZ = dz - along * railAxis[1];
            double perpendicularSq = perpendicularX * perpendicularX + perpendicularZ * perpendicularZ;
            if (perpendicularSq > maximumPerpendicularSq) {
                continue;
            }

            if (along > 0.0D) {
                hasPositiveNeighbor = true;
            } else {
                hasNegativeNeighbor = true;
            }
        }

        if (hasPositiveNeighbor == hasNegativeNeighbor) {
            return 0.0D;
        }
        return hasPositiveNeighbor ? 1.0D : -1.0D;
    }

    /**
     * Projects the cart's offset from the dispenser centre onto the facing; a dispenser at x 10
     * facing +x rejects a cart at x 10.6 (0.1 ahead) and accepts one at 11.5 (1.0 ahead).
     */
    private static boolean isInFrontOfSource(IBlockSource source, EnumFacing facing, EntityMinecartFurnace cart) {
        double dx = cart.field_70165_t - (source.func_82623_d() + 0.5D);
        double dy = cart.field_70163_u - (source.func_82622_e() + 0.5D);
        double dz = cart.field_70161_v - (source.func_82621_f() + 0.5D);

        double forward = dx * facing.func_82601_c()
                + dy * facing.func_96559_d()
                + dz * facing.func_82599_e();
        return forward >= MIN_FRONT_DISTANCE;
    }

    private static boolean isAtOrPassingTarget(
            EntityMinecartFurnace cart,
            AxisAlignedBB target,
            double centerX,
            double centerY,
            double centerZ
    ) {
        // A cart whose box overlaps the target cube grown by 0.35 on every side qualifies at once,
        // moving or not.
        if (cart.field_70121_D.func_72326_a(target.func_72314_b(
                TARGET_INTERSECTION_PADDING,
                TARGET_INTERSECTION_PADDING,
                TARGET_INTERSECTION_PADDING
        ))) {
            return true;
        }

        double speedSq = cart.field_70159_w * cart.field_70159_w + cart.field_70179_y * cart.field_70179_y;
        double dy = cart.field_70163_u - centerY;
        // Otherwise only carts moving at least 0.01 per tick horizontally and within 1.5
        // vertically of the target centre are tested.
        if (speedSq < MIN_MOVING_SPEED_SQ || Math.abs(dy) > PASSING_VERTICAL_RANGE) {
            return false;
        }

        double inverseSpeed = 1.0D / Math.sqrt(speedSq);
        double directionX = cart.field_70159_w * inverseSpeed;
        double directionZ = cart.field_70179_y * inverseSpeed;
        double dx = cart.field_70165_t - centerX;
        double dz = cart.field_70161_v - centerZ;
        // The sign of along is ignored, so carts up to 2 blocks before or past the centre on their
        // line of travel count. Example: moving +x, 1.8 behind the centre and 0.5 to the side
        // gives along -1.8 and perpendicular 0.25, under 0.7225, so it qualifies.
        double along = dx * directionX + dz * directionZ;
        double perpendicularX = dx - along * directionX;
        double perpendicularZ = dz - along * directionZ;
        double perpendicularSq = perpendicularX * perpendicularX + perpendicularZ * perpendicularZ;

        return Math.abs(along) <= PASSING_CART_SEARCH
                && perpendicularSq <= PASSING_PATH_HALF_WIDTH * PASSING_PATH_HALF_WIDTH;
    }

    private static void playTransferEffects(IBlockSource source, EnumFacing facing) {
        World world = source.func_82618_k();
        world.func_72926_e(1_000, source.func_82623_d(), source.func_82622_e(), source.func_82621_f(), 0);
        // Encodes the facing as 0 to 8 from its x and z steps: +x gives 2 + 3 = 5, -z gives 1 + 0
        // = 1, and up or down give 4.
        int particleDirection = facing.func_82601_c() + 1 + (facing.func_82599_e() + 1) * 3;
        world.func_72926_e(2_000, source.func_82623_d(), source.func_82622_e(), source.func_82621_f(), particleDirection);
    }
}
