package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.handler.bugfix.CreatureUnstickHandler;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityAgeable;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.passive.EntityTameable;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/**
 * Moves tamed animals stuck inside blocks, and growing animals that grew into blocks, to the nearest free spot
 * within a few blocks around them.
 */
public final class PetLiftOut {

    /**
     * Horizontal search radius in blocks; searchAreaLoaded derives its margin from it.
     */
    public static final double RADIUS = 3.0D;

    private static final double STEP = 0.5D;
    private static final int RETRY_TICKS = 20;
    /**
     * Same height first, then upward in half-block steps, then downward; the first level with any
     * fit wins even if a lower one is nearer.
     */
    private static final double[] LEVELS = { 0.0D, 0.5D, 1.0D, 1.5D, 2.0D, 2.5D, 3.0D, -0.5D, -1.0D, -1.5D,
            -2.0D, -2.5D, -3.0D };
    /**
     * Weak keys let entries disappear with their entities, so the map needs no cleanup.
     */
    private static final Map<Entity, Long> NEXT_TRY = new WeakHashMap<>();

    private PetLiftOut() {}

    public static boolean isTamed(Entity entity) {
        if (entity instanceof EntityTameable) return ((EntityTameable) entity).func_70909_n();
        return entity instanceof EntityHorse && ((EntityHorse) entity).func_110248_bS();
    }

    /**
     * Try to get a tamed animal out of the wall. Attempts are paced to once per {@link #RETRY_TICKS}.
     *
     * @return whether the wall damage should be skipped for this animal
     */
    public static boolean spareFromWall(EntityLivingBase entity) {
        if (!ModConfig.petLiftOutEnabled || entity.field_70170_p.field_72995_K || !isTamed(entity)) {
            return false;
        }
        // World time paces attempts: at most one every RETRY_TICKS ticks per entity.
        long now = entity.field_70170_p.func_82737_E();
        Long next = NEXT_TRY.get(entity);
        // Between attempts the damage is still skipped.
        if (next != null && now < next) return true;
        // The next attempt is booked before the riding check, so riding entities are paced too.
        NEXT_TRY.put(entity, now + RETRY_TICKS);
        // Riding, or carrying a player, the animal is not moved, but it is still spared.
        if (entity.field_70154_o != null || entity.field_70153_n instanceof EntityPlayer) {
            return true;
        }
        if (liftOut(entity)) {
            OnePointSevenMod.LOG.debug(
                    "Lifted {} out of a block to {}, {}, {}",
                    entity.func_70005_c_(),
                    MathHelper.func_76128_c(entity.field_70165_t),
                    MathHelper.func_76128_c(entity.field_70163_u),
                    MathHelper.func_76128_c(entity.field_70161_v));
        }
        return true;
    }

    /**
     * Called after an animal grew: if its larger bounding box now collides with blocks while the old one didn't,
     * it is nudged out or lifted to a free spot.
     */
    public static void afterGrowth(EntityAgeable animal, AxisAlignedBB before, float oldWidth, float oldHeight,
            boolean wasSuffocating) {
        if (!ModConfig.petLiftOutEnabled || before == null) {
            return;
        }
        World world = animal.field_70170_p;
        if (world == null || world.field_72995_K || !animal.field_70175_ag || animal.field_70128_L
                || animal.field_70145_X) {
            return;
        }
        // No grow in either dimension means nothing new can collide.
        if (animal.field_70130_N <= oldWidth && animal.field_70131_O <= oldHeight) {
            return; // did not grow
        }
        if (animal.field_70154_o != null || animal.field_70153_n != null) {
            return; // riding or ridden
        }
        if (!searchAreaLoaded(world, animal)) return;
        if (world.func_147461_a(animal.field_70121_D).isEmpty()) {
            return; // still fits
        }
        boolean wasClear = world.func_147461_a(before).isEmpty();
        // An animal already colliding before growth is left alone, unless it wasn't suffocating
        // and func_70094_T now returns true.
        if (!wasClear && (wasSuffocating || !animal.func_70094_T())) {
            return; // already stuck before growing
        }
        // try a small nudge before searching for a new spot
        if (CreatureUnstickHandler.nudgeOut(world, animal)) {
            return;
        }
        if (liftOut(animal)) {
            OnePointSevenMod.LOG.debug(
                    "Lifted growing {} out of a block to {}, {}, {}",
                    animal.func_70005_c_(),
                    MathHelper.func_76128_c(animal.field_70165_t),
                    MathHelper.func_76128_c(animal.field_70163_u),
                    MathHelper.func_76128_c(animal.field_70161_v));
        }
    }

    /**
     * Move the entity to the nearest horizontal offset within {@link #RADIUS} that fits, trying the height levels in
     * {@link #LEVELS} in order.
     *
     * @return whether a free spot was found
     */
    public static boolean liftOut(EntityLivingBase entity) {
        World world = entity.field_70170_p;
        // Aborts without touching unloaded chunks; the whole search area must be loaded.
        if (!searchAreaLoaded(world, entity)) return false;
        double half = entity.field_70130_N / 2.0D;
        double height = entity.field_70131_O;
        // The epsilon keeps offsets at exactly RADIUS, such as (3, 0), inside despite rounding.
        double limit = RADIUS * RADIUS + 1.0E-6D;
        for (double dy : LEVELS) {
            double bestDistance = Double.MAX_VALUE;
            double bestX = 0.0D;
            double bestZ = 0.0D;
            // Offsets step 0.5 from -3 to 3: 13 by 13 = 169 points per level, 13 levels, up to
            // 2197 checks.
            for (double dx = -RADIUS; dx <= RADIUS; dx += STEP) {
                for (double dz = -RADIUS; dz <= RADIUS; dz += STEP) {
                    double distance = dx * dx + dz * dz;
                    // Skipping points no nearer than the best avoids testing them; ties keep the
                    // first point found.
                    if (distance > limit || distance >= bestDistance) continue;
                    if (fitsAt(world, entity.field_70165_t + dx, entity.field_70163_u + dy,
                            entity.field_70161_v + dz, half, height)) {
                        bestDistance = distance;
                        bestX = dx;
                        bestZ = dz;
                    }
                }
            }
            if (bestDistance != Double.MAX_VALUE) {
                entity.func_70107_b(
                        entity.field_70165_t + bestX,
                        entity.field_70163_u + dy,
                        entity.field_70161_v + bestZ);
                // Movement state from before the jump is cleared so it doesn't act at the new
                // spot.
                entity.field_70179_y = 0.0D;
                entity.field_70181_x = 0.0D;
                entity.field_70159_w = 0.0D;
                entity.field_70143_R = 0.0F;
                if (entity instanceof EntityLiving) {
                    ((EntityLiving) entity).func_70661_as().func_75499_g();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * No colliding blocks, no liquid and nothing burning in the box, and something to stand on right below it.
     */
    private static boolean fitsAt(World world, double x, double y, double z, double half, double height) {
        AxisAlignedBB box = AxisAlignedBB.func_72330_a(x - half, y, z - half, x + half, y + height, z + half);
        if (!world.func_147461_a(box).isEmpty()) return false;
        // A spot with liquid or fire in the box is rejected even if nothing collides.
        if (world.func_72953_d(box) || world.func_147470_e(box)) return false;
        // The floor probe spans from one block below the feet up to 0.01 below them, so the spot
        // needs support under it.
        AxisAlignedBB below = AxisAlignedBB.func_72330_a(
                x - half,
                y - 1.0D,
                z - half,
                x + half,
                y - 0.01D,
                z + half);
        return !world.func_147461_a(below).isEmpty();
    }

    private static boolean searchAreaLoaded(World world, Entity entity) {
        // Margin of ceil(3) + 2 = 5 blocks around the box covers the 3-block offsets plus the
        // 1-block floor probe.
        int reach = MathHelper.func_76143_f(RADIUS) + 2;
        AxisAlignedBB box = entity.field_70121_D;
        return world.func_72904_c(
                MathHelper.func_76128_c(box.field_72340_a) - reach,
                MathHelper.func_76128_c(box.field_72338_b) - reach,
                MathHelper.func_76128_c(box.field_72339_c) - reach,
                MathHelper.func_76128_c(box.field_72336_d) + reach,
                MathHelper.func_76128_c(box.field_72337_e) + reach,
                MathHelper.func_76128_c(box.field_72334_f) + reach);
    }
}
