package com.talvatra.mc17101.handler.bugfix;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityCreature;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

/**
 * Frees creatures that join the world inside blocks.
 * <ol>
 *   <li><b>Portal arrivals.</b> A creature that still has a portal cooldown and is stuck is moved to the
 *       nearest free spot with ground below, within {@link #PORTAL_SEARCH_RADIUS} at or above it.</li>
 *   <li><b>Nudge out.</b> Every creature is then pushed out of the block boxes it overlaps along the axis
 *       with the smallest overlap.</li>
 * </ol>
 * Only creatures on the server whose surrounding chunks are loaded are touched; dead and no-clip
 * entities are left alone.
 */
public final class CreatureUnstickHandler {

    /** Search radius around the entity, in blocks. */
    private static final double PORTAL_SEARCH_RADIUS = 3.0D;

    /** Search step, in blocks. */
    private static final double PORTAL_STEP = 0.5D;

    /** How many times the entity is pushed out at most. */
    private static final int MAX_PASSES = 4;

    /** Extra distance added to each push beyond the overlap. */
    private static final double MARGIN = 0.001D;

    /** Overlaps deeper than this are not nudged. */
    private static final double MAX_PUSH = 0.5D;

    /**
     * LOW priority, so this runs after the join handlers registered at higher priority.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onEntityJoin(EntityJoinWorldEvent event) {
        if (!ModConfig.creatureUnstickEnabled) return;
        Entity entity = event.entity;
        World world = event.world;
        if (entity == null || world == null) return;
        if (world.field_72995_K || entity.field_70128_L || entity.field_70145_X) return;

        // Only creatures, and only when every chunk around the box is loaded.
        if (!(entity instanceof EntityCreature) || entity.field_70121_D == null) return;
        // The checked region is the box widened by one block on every side and rounded down: a box
        // from x 10.3 to 10.9 checks 9 to 11. If any of it is unloaded, the creature is left
        // alone, so neither stage reads blocks from unloaded chunks.
        if (!world.func_72904_c(
                MathHelper.func_76128_c(entity.field_70121_D.field_72340_a) - 1,
                MathHelper.func_76128_c(entity.field_70121_D.field_72338_b) - 1,
                MathHelper.func_76128_c(entity.field_70121_D.field_72339_c) - 1,
                MathHelper.func_76128_c(entity.field_70121_D.field_72336_d) + 1,
                MathHelper.func_76128_c(entity.field_70121_D.field_72337_e) + 1,
                MathHelper.func_76128_c(entity.field_70121_D.field_72334_f) + 1)) {
            return;
        }

        // Kept so the report can print the total shift from both stages together.
        double startX = entity.field_70165_t;
        double startY = entity.field_70163_u;
        double startZ = entity.field_70161_v;

        // A stuck entity that has just come through a portal is moved to the nearest free spot first.
        if (entity.field_71088_bW > 0 && btb$isStuck(world, entity.field_70121_D)) {
            // Runs before the nudge, so the nudge starts from the chosen spot.
            btb$findPortalSpace(world, entity);
            // Motion is cleared even when no free spot was found and the creature did not move.
            entity.field_70159_w = 0.0D;
            entity.field_70181_x = 0.0D;
            entity.field_70179_y = 0.0D;
        }

        // Runs for every creature that got this far, stuck or not. A false result is ignored, and
        // pushes already made stay.
        nudgeOut(world, entity);
        btb$report(entity, startX, startY, startZ);
    }

    // ---- stage one: nudge out ----

    /**
     * Pushes the entity out of the block boxes it overlaps, along the axis with the smallest overlap,
     * by that overlap plus {@link #MARGIN}, for up to {@link #MAX_PASSES} passes. Returns false when the
     * smallest overlap is larger than {@link #MAX_PUSH} or the entity is still stuck afterwards.
     */
    public static boolean nudgeOut(World world, Entity entity) {
        // Each pass moves along one axis only, so a box wedged into a corner may need several
        // passes.
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            // Read again on every pass, so each pass works from the box after the previous move.
            AxisAlignedBB box = entity.field_70121_D;
            List<AxisAlignedBB> blockBoxes = world.func_147461_a(box);
            double bestEscape = Double.MAX_VALUE;
            double bestX = 0.0D;
            double bestY = 0.0D;
            double bestZ = 0.0D;
            for (AxisAlignedBB blockBox : blockBoxes) {
                // Boxes the query returns that don't intersect are skipped.
                if (!box.func_72326_a(blockBox)) continue;
                // Five escape distances: both ways on X and Z, upward only on Y. Ties keep the
                // earlier candidate, so X wins over Z and Z wins over Y. Example: a box bottom at
                // y 64.2 under a block top at 64.5 gives penY1 0.3.
                double penX1 = box.field_72336_d - blockBox.field_72340_a;
                double penX2 = blockBox.field_72336_d - box.field_72340_a;
                double penZ1 = box.field_72334_f - blockBox.field_72339_c;
                double penZ2 = blockBox.field_72334_f - box.field_72339_c;
                double penY1 = blockBox.field_72337_e - box.field_72338_b;
                if (penX1 < bestEscape) { bestEscape = penX1; bestX = -penX1; bestY = 0.0D; bestZ = 0.0D; }
                if (penX2 < bestEscape) { bestEscape = penX2; bestX = penX2; bestY = 0.0D; bestZ = 0.0D; }
                if (penZ1 < bestEscape) { bestEscape = penZ1; bestX = 0.0D; bestY = 0.0D; bestZ = -penZ1; }
                if (penZ2 < bestEscape) { bestEscape = penZ2; bestX = 0.0D; bestY = 0.0D; bestZ = penZ2; }
                if (penY1 < bestEscape) { bestEscape = penY1; bestX = 0.0D; bestY = penY1; bestZ = 0.0D; }
            }

            if (bestEscape == Double.MAX_VALUE) {
                return true; // no contact - job done
            }
            // Moves from earlier passes are kept when a later pass gives up.
            if (bestEscape > MAX_PUSH) {
                return false; // overlap too deep to nudge
            }
            // The push is the overlap plus MARGIN in the escape direction: a bestX of -0.2 moves x
            // by -0.201, and a bestY of 0.3 moves y up by 0.301.
            entity.func_70107_b(
                    entity.field_70165_t + Math.signum(bestX) * (Math.abs(bestX) + (bestX != 0.0D ? MARGIN : 0.0D)),
                    entity.field_70163_u + (bestY != 0.0D ? bestY + MARGIN : 0.0D),
                    entity.field_70161_v + Math.signum(bestZ) * (Math.abs(bestZ) + (bestZ != 0.0D ? MARGIN : 0.0D)));
        }
        // Reached only when every pass pushed; the final check decides the result.
        return !btb$isStuck(world, entity.field_70121_D);
    }

    /** True when any block collision box intersects the given box. */
    private static boolean btb$isStuck(World world, AxisAlignedBB box) {
        List<AxisAlignedBB> colliders = world.func_147461_a(box);
        return !colliders.isEmpty();
    }

    // ---- stage two: find a free spot within the search radius ----

    /** Moves the entity to the nearest spot at or above it where it fits and has ground below;
     *  leaves it in place when there is none. */
    private static void btb$findPortalSpace(World world, Entity entity) {
        double entityWidth = entity.field_70130_N;
        double entityHeight = entity.field_70131_O;
        double bestDistance = Double.MAX_VALUE;

        double bestX = entity.field_70165_t;
        double bestY = entity.field_70163_u;
        double bestZ = entity.field_70161_v;
        boolean found = false;

        // Half-block grid with dy from 0 to 3 and dx, dz from -3 to 3: 7 × 13 × 13 = 1183
        // candidates, each costing up to two collision queries. Steps of 0.5 are exact in binary,
        // so both end points are reached.
        for (double dy = 0.0D; dy <= PORTAL_SEARCH_RADIUS; dy += PORTAL_STEP) {
            for (double dx = -PORTAL_SEARCH_RADIUS; dx <= PORTAL_SEARCH_RADIUS; dx += PORTAL_STEP) {
                for (double dz = -PORTAL_SEARCH_RADIUS; dz <= PORTAL_SEARCH_RADIUS; dz += PORTAL_STEP) {
                    double x = entity.field_70165_t + dx;
                    double y = entity.field_70163_u + dy;
                    double z = entity.field_70161_v + dz;
                    if (!btb$fitsAt(world, x, y, z, entityWidth, entityHeight)) continue;
                    // vertical offsets weigh more than horizontal ones
                    double distance = dx * dx + dz * dz + dy * dy * 1.5D;
                    // Strict comparison, so on a tie the first candidate found is kept. Example:
                    // one block sideways scores 1.0 and one block up scores 1.5, so sideways wins.
                    // Straight up by one block (1.5) still beats 1.5 blocks sideways (2.25).
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestX = x;
                        bestY = y;
                        bestZ = z;
                        found = true;
                    }
                }
            }
        }

        // When nothing fits, the creature stays where it is.
        if (found) {
            // only the position changes; rotation stays
            entity.func_70107_b(bestX, bestY, bestZ);
        }
    }

    /**
     * True when a box of the given size at {@code (x, y, z)} is free of blocks and there is a block
     * within one block below it.
     */
    private static boolean btb$fitsAt(World world, double x, double y, double z,
                                      double width, double height) {
        // The box is centred on x and z, with its bottom at y.
        double halfWidth = width / 2.0D;
        AxisAlignedBB box = AxisAlignedBB.func_72330_a(
                x - halfWidth, y, z - halfWidth, x + halfWidth, y + height, z + halfWidth);
        if (btb$isStuck(world, box)) return false;
        // The probe reaches from one block below the feet to 0.01 under them, so it never overlaps
        // the box already checked. At y 65.0 it covers 64.0 to 64.99.
        AxisAlignedBB ground = AxisAlignedBB.func_72330_a(
                x - halfWidth, y - 1.0D, z - halfWidth, x + halfWidth, y - 0.01D, z + halfWidth
        );
        return btb$isStuck(world, ground);
    }

    private static void btb$report(Entity entity, double fromX, double fromY, double fromZ) {
        // Exact comparison: any move, however small, is logged, and an unmoved creature logs
        // nothing.
        if (entity.field_70165_t == fromX && entity.field_70163_u == fromY && entity.field_70161_v == fromZ) return;
        OnePointSevenMod.LOG.debug("Unstuck {} by {}, {}, {} at {}, {}, {}", entity.func_70005_c_(),
                entity.field_70165_t - fromX, entity.field_70163_u - fromY, entity.field_70161_v - fromZ,
                MathHelper.func_76128_c(entity.field_70165_t),
                MathHelper.func_76128_c(entity.field_70163_u),
                MathHelper.func_76128_c(entity.field_70161_v));
    }
}
