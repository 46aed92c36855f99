/*
 * Turns the furnace minecart into a locomotive that can pull up to four non-furnace minecarts as a
 * train, and changes its fuel handling, collisions, sounds, saved data and drops. On the server,
 * the head hook on onUpdate handles startup holds, drive-direction bookkeeping, mob hits and
 * pushes, golden-rail braking and a fixed-length push vector. The return hook rebuilds a lost push
 * direction and mirrors the fuel state into a data watcher byte that btb$isFueledForLight reads.
 * Train control runs through btb$applyLinkedCartControl, which records a breadcrumb trail of this
 * cart's path and maintains the ordered wagon list. It then steers each wagon in turn along the
 * trail, or straight toward the car ahead, and passes each wagon's speed on to the next. Train
 * state lives in per-instance fields and is dropped when fuel runs out or the drive is reversed.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.FurnaceMinecartFuelAccess;
import com.talvatra.mc17101.access.FurnaceMinecartLightAccess;
import com.talvatra.mc17101.access.FurnaceMinecartTrainAccess;
import com.talvatra.mc17101.client.sound.MinecartMuffle;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.handler.gameplay.FurnaceMinecartFuelHandler;
import com.talvatra.mc17101.handler.gameplay.FurnaceMinecartTrainThrustHandler;
import com.talvatra.mc17101.util.MinecartMixinHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.BlockRailBase;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.item.EntityMinecartFurnace;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.minecart.MinecartInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Members declared here are merged into EntityMinecartFurnace, which is why btb$claimedByOtherLoco
 * can cast other furnace carts to this class and read their wagon lists.
 */
@Mixin(EntityMinecartFurnace.class)
public abstract class MixinEntityMinecartFurnace extends EntityMinecart
        implements FurnaceMinecartFuelAccess, FurnaceMinecartLightAccess, FurnaceMinecartTrainAccess {
    /**
     * Sound timing: while the cart is powered on the client, a roll is made on a 20-tick countdown
     * with a 1-in-10 chance of playing the fire sound at volume 0.8 and pitch 1.0.
     */
    private static final int SOUND_PLAYBACK_INTERVAL_TICKS = 20;
    private static final int FIRE_SOUND_CHANCE = 10;
    private static final float FIRE_SOUND_VOLUME = 0.8F;
    private static final float FIRE_SOUND_PITCH = 1.0F;
    /**
     * Front hits are checked every 5 ticks once either motion component exceeds 0.1, in the cart
     * box grown by 1.0 sideways and 0.5 vertically; hit mobs take 3.0 damage and get knockback of
     * motion times 0.8 plus 0.2 upward.
     */
    private static final int MOB_CHECK_INTERVAL_TICKS = 5;
    private static final double MIN_MOTION_FOR_DAMAGE = 0.1;
    private static final double MOB_COLLISION_RANGE = 1.0;
    private static final double VERTICAL_COLLISION_RANGE = 0.5;
    private static final float FURNACE_DAMAGE = 3.0F;
    private static final double KNOCKBACK_MULTIPLIER = 0.8;
    private static final double VERTICAL_KNOCKBACK = 0.2;
    /**
     * Wagons use a smaller 0.8 horizontal growth and push mobs outward with strength 0.5; an
     * unpowered golden rail (metadata bit 8 clear) multiplies motion by 0.5.
     */
    private static final double LINKED_CART_COLLISION_RANGE = 0.8;
    private static final double PUSH_FORCE_MULTIPLIER = 0.5;
    private static final int GOLDEN_RAIL_POWER_BIT = 8;
    private static final double BRAKE_FRICTION = 0.5;

    /**
     * Constants ending in _SQ are squared distances, so 25.0, 100.0 and 5.0625 mean 5, 10 and 2.25
     * blocks; the trail keeps at most 1000 points, each more than 0.01 blocks from the last,
     * covering about 200 blocks of path.
     */
    private static final int MAX_BREADCRUMBS = 1000;
    private static final double MIN_BREADCRUMB_SPACING = 0.01;
    private static final double HISTORY_DISTANCE_METERS = 200.0;
    private static final int DERAIL_TIMEOUT_TICKS = 40;
    private static final double MAX_LINK_DISTANCE_SQ = 25.0;
    private static final double MAX_DISCONNECT_DISTANCE_SQ = 100.0;
    private static final double STARTUP_TAIL_DISTANCE_SQ = 5.0625;
    /**
     * Up to 4 wagons are found in a box grown by 10 horizontally and 5 vertically, with a routine
     * rescan at most every 20 ticks; a wagon off rail for more than 40 ticks is cut loose.
     */
    private static final int MAX_LINKED_CARTS = 4;
    private static final double SCAN_RANGE_HORIZONTAL = 10.0;
    private static final double SCAN_RANGE_VERTICAL = 5.0;
    private static final int RELINK_COOLDOWN_TICKS = 20;
    /**
     * The trail is used once it holds more than 5 points; wagons sit 1.4 blocks apart, position
     * error is scaled by 0.18 and capped at 0.08, and a follower's speed is held between 0 and
     * 0.4.
     */
    private static final int MIN_HISTORY_SIZE_FOR_VIRTUAL_RAIL = 5;
    private static final double CART_SPACING_BLOCKS = 1.4;
    private static final double MAX_ALLOWED_SPEED = 1.2;
    private static final double MIN_PULL_DISTANCE = 0.1;
    private static final double TARGET_CART_GAP = 1.4;
    private static final double FOLLOW_POSITION_GAIN = 0.18;
    private static final double MAX_FOLLOW_POSITION_SPEED = 0.08;
    private static final double MAX_LINKED_TRAVEL_SPEED = 0.4;
    private static final double RIDDEN_MOVEMENT_FACTOR = 0.75;
    private static final double MIN_DISTANCE_THRESHOLD = 0.01;
    private static final double PERP_LIMIT = 1.5;
    private static final double AUTO_START_PUSH_STRENGTH = 0.2;
    private static final double STARTUP_STATIONARY_SPEED_SQ = 0.0025;
    /**
     * Data watcher slot for the fueled byte, written on the server in btb$syncFueledWatcher and
     * read by btb$isFueledForLight on either side.
     */
    private static final int DW_BTB_FUELED = 23;

    /**
     * As this class uses them, field_94110_c is the fuel tick count, field_94111_a and
     * field_94109_b are the X and Z of the push vector, and func_94108_c is the powered flag.
     */
    @Shadow public int field_94110_c;
    @Shadow public double field_94111_a;
    @Shadow public double field_94109_b;
    @Shadow protected abstract boolean func_94108_c();

    // Only the server may change the powered flag.
    @WrapOperation(method = "onUpdate", at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/item/EntityMinecartFurnace;setMinecartPowered(Z)V"))
    private void btb$keepPoweredFlagServerOwned(EntityMinecartFurnace cart, boolean powered, Operation<Void> original) {
        if (!field_70170_p.field_72995_K) {
            original.call(cart, powered);
        }
    }

    /**
     * Shared by every locomotive and applied only in the front-collision pass, with 3.0 damage.
     */
    private static final DamageSource HOT_FURNACE_CART = new DamageSource("furnaceMinecart");

    public MixinEntityMinecartFurnace(World world) {
        super(world);
    }

    @Inject(method = "entityInit", at = @At("RETURN"))
    private void btb$addFueledWatcher(CallbackInfo ci) {
        // Registered with 0 at the end of entityInit, so the slot exists before any tick reads or
        // writes it.
        field_70180_af.func_75682_a(DW_BTB_FUELED, (byte) 0);
    }

    @Inject(method = "onUpdate", at = @At("RETURN"))
    private void btb$syncFueledWatcher(CallbackInfo ci) {
        if (!field_70170_p.field_72995_K) {
            // Runs after the vanilla tick, so a push vector left shorter than 0.01 while fuel
            // remains is rebuilt before the next tick.
            btb$restoreDriveDirectionIfLost();
            // The byte is written only when it changes; for example, fuel dropping from 1 to 0
            // flips it once rather than rewriting it every tick.
            byte fueled = (byte) (field_94110_c > 0 ? 1 : 0);
            if (field_70180_af.func_75683_a(DW_BTB_FUELED) != fueled) {
                field_70180_af.func_75692_b(DW_BTB_FUELED, fueled);
            }
            // Motion is zeroed again here because the vanilla tick between the head and return
            // hooks may have changed it; this keeps the locomotive still for the whole startup
            // hold.
            if (FurnaceMinecartTrainThrustHandler.isStartupHeld((EntityMinecartFurnace) (Object) this)) {
                field_70159_w = 0.0;
                field_70179_y = 0.0;
            }
        }
    }

    /**
     * Stores the unit direction of the push vector as the last drive direction; for example, push
     * (0.12, -0.16) has length 0.2 and is stored as (0.6, -0.8). Without fuel the stored direction
     * is forgotten, and a push shorter than 0.01 leaves the previous one untouched.
     */
    @Unique
    private void btb$captureDriveDirection() {
        if (field_94110_c <= 0) {
            btb$hasLastDriveDirection = false;
            return;
        }
        double length = Math.sqrt(field_94111_a * field_94111_a + field_94109_b * field_94109_b);
        if (length < MIN_DISTANCE_THRESHOLD) {
            return;
        }
        btb$lastDriveX = field_94111_a / length;
        btb$lastDriveZ = field_94109_b / length;
        btb$hasLastDriveDirection = true;
    }

    /**
     * While fuel remains, a push of length 0.01 or more is simply captured. A shorter push is
     * rebuilt as a unit vector: its axis comes from the current motion when that is at least 0.01,
     * or else from the stored direction, and its sign always agrees with the stored direction.
     */
    @Unique
    private void btb$restoreDriveDirectionIfLost() {
        if (field_94110_c <= 0) {
            btb$hasLastDriveDirection = false;
            return;
        }
        double pushLength = Math.sqrt(field_94111_a * field_94111_a + field_94109_b * field_94109_b);
        if (pushLength >= MIN_DISTANCE_THRESHOLD) {
            btb$captureDriveDirection();
            return;
        }
        if (!btb$hasLastDriveDirection) {
            return;
        }

        double restoredX = btb$lastDriveX;
        double restoredZ = btb$lastDriveZ;
        double motionLength = Math.sqrt(field_70159_w * field_70159_w + field_70179_y * field_70179_y);
        if (motionLength >= MIN_DISTANCE_THRESHOLD) {
            restoredX = field_70159_w / motionLength;
            restoredZ = field_70179_y / motionLength;
            // Flipping keeps the restored push on the side of the last drive; for example, last
            // (1, 0) and motion (-0.3, 0) give (-1, 0) with dot -1, which is restored as (1, 0).
            if (restoredX * btb$lastDriveX + restoredZ * btb$lastDriveZ < 0.0) {
                restoredX = -restoredX;
                restoredZ = -restoredZ;
            }
        }
        // The rebuilt push has length 1; the governor in the head hook rescales it to 0.24 on the
        // next fueled server tick.
        field_94111_a = restoredX;
        field_94109_b = restoredZ;
        btb$lastDriveX = restoredX;
        btb$lastDriveZ = restoredZ;
    }

    @Override
    public boolean btb$isFueledForLight() {
        // Fueled if the synced watcher, the powered flag or the local fuel says so.
        return field_70180_af.func_75683_a(DW_BTB_FUELED) != 0 || func_94108_c() || field_94110_c > 0;
    }

    /**
     * Breadcrumb trail with the newest entry first; each entry is {x, y, z, cumulative distance at
     * that point}.
     */
    @Unique private final LinkedList<double[]> btb$history = new LinkedList<double[]>();
    /**
     * Cumulative path length; it equals the fourth value of the newest breadcrumb whenever the
     * trail is non-empty, because both are cleared together.
     */
    @Unique private double btb$totalDistanceTraveled = 0.0;
    /**
     * Wagons in train order: index 0 is coupled to this cart and each later one to the wagon
     * before it; the list never grows past MAX_LINKED_CARTS.
     */
    @Unique private final ArrayList<EntityMinecart> btb$linkedCarts = new ArrayList<EntityMinecart>();
    /**
     * Consecutive off-rail ticks per linked wagon, keyed by the wagon's func_145782_y id; the
     * entry is removed once the wagon is back on rail or unlinked.
     */
    @Unique private final Map<Integer, Integer> btb$derailTimers = new HashMap<Integer, Integer>();
    /**
     * Last direction commanded to each follower, keyed by id, used by btb$localRailDirection to
     * break ties for a stopped follower; it is cleared only together with the whole train state.
     */
    @Unique private final Map<Integer, double[]> btb$lastFollowerDirections = new HashMap<Integer, double[]>();
    /**
     * Ticks until the next routine wagon scan; counted down in btb$applyLinkedCartControl and held
     * at 0 during a startup hold.
     */
    @Unique private int btb$relinkCooldown = 0;
    @Unique private int btb$soundTimer = 0;
    /**
     * Last known unit drive direction; it is meaningful only while btb$hasLastDriveDirection is
     * true.
     */
    @Unique private double btb$lastDriveX;
    @Unique private double btb$lastDriveZ;
    @Unique private boolean btb$hasLastDriveDirection;

    @Inject(method = "onUpdate", at = @At("HEAD"))
    private void btb$handleFurnaceUpdate(CallbackInfo ci) {

        if (!field_70170_p.field_72995_K) {
            // During a startup hold a push against the old direction is not treated as a reversal,
            // but the new direction is still captured below, so the start goes the new way without
            // releasing wagons.
            boolean startupHeld = FurnaceMinecartTrainThrustHandler.isStartupHeld((EntityMinecartFurnace) (Object) this);
            if (!startupHeld) {
                btb$releaseWagonsOnExplicitDriveReversal();
            }
            if (startupHeld) {
                field_70159_w = 0.0;
                field_70179_y = 0.0;
            }
            // Capture comes after the reversal check because it overwrites the direction that
            // check compares against.
            btb$captureDriveDirection();
        }

        // Occasionally play a fire sound while powered, unless the cart is on a wool rail.
        if (field_70170_p.field_72995_K && func_94108_c() && !field_70128_L) {
            // The timer counts down one per client tick and rolls when it reaches 0, so while
            // powered a roll happens once every 21 ticks.
            if (btb$soundTimer <= 0) {
                btb$soundTimer = SOUND_PLAYBACK_INTERVAL_TICKS;
                if (!MinecartMuffle.onWoolRail(this) && field_70146_Z.nextInt(FIRE_SOUND_CHANCE) == 0) {
                    field_70170_p.func_72956_a(this, "fire.fire", FIRE_SOUND_VOLUME, FIRE_SOUND_PITCH);
                }
            } else {
                btb$soundTimer--;
            }
        } else {
            // Resetting to 0 makes the first powered tick roll at once.
            btb$soundTimer = 0;
        }

        // 1. Mob Collisions & Damage (Server only)
        if (!field_70170_p.field_72995_K && field_94110_c > 0) {
            // A. Front Collision (Moving forward)
            if (field_70173_aa % MOB_CHECK_INTERVAL_TICKS == 0 && 
                (Math.abs(field_70159_w) > MIN_MOTION_FOR_DAMAGE || Math.abs(field_70179_y) > MIN_MOTION_FOR_DAMAGE)) {
                
                List<EntityLivingBase> mobs = field_70170_p.func_72872_a(EntityLivingBase.class, 
                    field_70121_D.func_72314_b(MOB_COLLISION_RANGE, VERTICAL_COLLISION_RANGE, MOB_COLLISION_RANGE));
                
                for (EntityLivingBase mob : mobs) {
                    // Passengers of this locomotive or of its wagons are never hit.
                    if (mob.field_70154_o != null && (btb$linkedCarts.contains(mob.field_70154_o) || mob.field_70154_o == this)) continue;
                    
                    double relativeX = mob.field_70165_t - field_70165_t;
                    double relativeZ = mob.field_70161_v - field_70161_v;
                    
                    // Check if mob is in front based on movement vector
                    double dotProduct = relativeX * field_70159_w + relativeZ * field_70179_y;
                    // A non-negative dot product means the mob is ahead of or level with the cart
                    // along its motion; for example, motion (0.3, 0) and a mob at relative (0.5,
                    // 0.9) give 0.15, so it is hit, while a mob at (-0.5, 0) gives -0.15 and is
                    // skipped.
                    if (dotProduct < 0) continue;
                    
                    // Knockback follows the cart motion; for example, motion (0.3, 0) gives (0.24,
                    // 0.2, 0).
                    mob.func_70097_a(HOT_FURNACE_CART, FURNACE_DAMAGE);
                    double knockbackX = field_70159_w * KNOCKBACK_MULTIPLIER;
                    double knockbackZ = field_70179_y * KNOCKBACK_MULTIPLIER;
                    mob.func_70024_g(knockbackX, VERTICAL_KNOCKBACK, knockbackZ);
                }
            }

            // B. Push mobs away from linked carts (no damage)
            boolean trainMoving = Math.abs(field_70159_w) > MIN_MOTION_FOR_DAMAGE || Math.abs(field_70179_y) > MIN_MOTION_FOR_DAMAGE;
            // Wagons push mobs only while the locomotive itself moves faster than 0.1 on some
            // axis, and wagons that have left the world are skipped.
            for (EntityMinecart cart : trainMoving ? btb$linkedCarts : Collections.<EntityMinecart>emptyList()) {
                if (!btb$isInWorld(cart)) continue;
                List<EntityLivingBase> nearbyMobs = cart.field_70170_p.func_72872_a(EntityLivingBase.class, 
                    cart.field_70121_D.func_72314_b(LINKED_CART_COLLISION_RANGE, VERTICAL_COLLISION_RANGE, LINKED_CART_COLLISION_RANGE));
                
                for (EntityLivingBase mob : nearbyMobs) {
                    if (mob.field_70154_o == cart || mob.field_70154_o == this || btb$linkedCarts.contains(mob.field_70154_o)) continue;

                    double dx = mob.field_70165_t - cart.field_70165_t;
                    double dz = mob.field_70161_v - cart.field_70161_v;
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    // The floor prevents a division by zero; a mob exactly at the cart centre gets
                    // no sideways push, only the 0.2 lift.
                    if (dist < MIN_DISTANCE_THRESHOLD) dist = MIN_DISTANCE_THRESHOLD;
                    mob.func_70024_g((dx / dist) * PUSH_FORCE_MULTIPLIER, VERTICAL_KNOCKBACK, (dz / dist) * PUSH_FORCE_MULTIPLIER);
                }
            }
        }

        // 3. Golden Rail Speed Penalty (Server only)
        // An unpowered golden rail brakes the locomotive.
        if (!field_70170_p.field_72995_K && field_94110_c > 0) {
            // btb$getRailY returns Integer.MIN_VALUE when there is no rail under the locomotive,
            // which skips braking.
            int bx = MathHelper.func_76128_c(field_70165_t);
            int bz = MathHelper.func_76128_c(field_70161_v);
            int by = btb$getRailY(this);

            if (by != Integer.MIN_VALUE
                    && field_70170_p.func_147439_a(bx, by, bz) == Blocks.field_150318_D) {
                int meta = field_70170_p.func_72805_g(bx, by, bz);
                // Braking applies on every server tick spent on such a rail; for example, motion
                // 0.4 becomes 0.2 after one tick and 0.1 after two.
                if ((meta & GOLDEN_RAIL_POWER_BIT) == 0) {
                    field_70159_w *= BRAKE_FRICTION;
                    field_70179_y *= BRAKE_FRICTION;
                }
            }

            // 4. Speed Governor (Server only)
            // Normalize the push vector to a fixed magnitude.
            if (field_94111_a != 0 || field_94109_b != 0) {
                // Any push longer than 0.01 is rescaled to length 0.24; for example, (0.3, 0.4),
                // of length 0.5, becomes (0.144, 0.192). A push of length 0.01 or less is left as
                // it is.
                double pushSpeed = Math.sqrt(field_94111_a * field_94111_a + field_94109_b * field_94109_b);
                if (pushSpeed > MIN_DISTANCE_THRESHOLD) {
                    field_94111_a = field_94111_a / pushSpeed;
                    field_94109_b = field_94109_b / pushSpeed;
                    
                    double maxSpeed = 0.24;
                    field_94111_a *= maxSpeed;
                    field_94109_b *= maxSpeed;
                }
            }
        } else if (!field_70170_p.field_72995_K && (!btb$linkedCarts.isEmpty() || !btb$history.isEmpty())) {
            // Out of fuel: drop all train state.
            btb$linkedCarts.clear();
            btb$derailTimers.clear();
            btb$lastFollowerDirections.clear();
            btb$history.clear();
            // Resetting the total together with the trail keeps it equal to the newest
            // breadcrumb's distance; the isEmpty checks above make this clearing run once rather
            // than on every unfueled tick.
            btb$totalDistanceTraveled = 0.0;
        }
    }

    // Replaces the 0.05 factor applyDrag uses for the push vector, giving the locomotive more thrust.
    @ModifyConstant(method = "applyDrag", constant = @Constant(doubleValue = 0.05))
    private double btb$locomotiveThrust(double vanillaThrust) {
        // Returning 0.0725 in place of 0.05 raises that factor by 45 percent.
        return 0.0725;
    }

    /**
     * Runs only with fuel, linked wagons and a stored drive direction. A reversal is a unit push
     * whose dot product with the last drive direction is below -0.5 (more than 120 degrees off);
     * for example, last (1, 0) and push (-0.2, 0) give -1. BRAKE_FRICTION serves as that 0.5
     * threshold.
     */
    private void btb$releaseWagonsOnExplicitDriveReversal() {
        // A push roughly opposite to the last drive direction releases all linked wagons.
        if (field_94110_c <= 0 || !btb$hasLastDriveDirection || btb$linkedCarts.isEmpty()) {
            return;
        }

        double pushLength = btb$horizontalLength(field_94111_a, field_94109_b);
        if (pushLength < MIN_DISTANCE_THRESHOLD) {
            return;
        }

        double dot = (field_94111_a / pushLength) * btb$lastDriveX + (field_94109_b / pushLength) * btb$lastDriveZ;
        if (dot >= -BRAKE_FRICTION) {
            return;
        }

        btb$linkedCarts.clear();
        btb$derailTimers.clear();
        btb$lastFollowerDirections.clear();
        btb$history.clear();
        btb$totalDistanceTraveled = 0.0;
        // The cooldown is cleared as well, so the next linkage pass may scan for wagons at once.
        btb$relinkCooldown = 0;
    }

    /**
     * Keeps btb$linkedCarts a chain starting at this cart and decides whether to scan for more
     * wagons. A cut drops that wagon and every wagon behind it, since those are coupled only
     * through it. A scan is forced after any cut or ownership loss, and otherwise runs only when
     * the cooldown is over and the train has fewer than four wagons. Every scan sets the cooldown
     * to 20 ticks.
     */
    private void btb$updateTrainLinkage() {
        boolean relinkNeeded = false;
        // The ownership check is skipped while the lead wagon is off rail, leaving a derailed lead
        // wagon to the derail timer instead.
        if (!btb$linkedCarts.isEmpty() && btb$isCartOnRail(btb$linkedCarts.get(0))
                && !FurnaceMinecartTrainThrustHandler.retainsPreferredWagonOwner(
                (EntityMinecartFurnace) (Object) this, btb$linkedCarts.get(0), MAX_DISCONNECT_DISTANCE_SQ)) {
            // This locomotive no longer owns the lead wagon: drop the whole chain and relink.
            btb$linkedCarts.clear();
            btb$derailTimers.clear();
            relinkNeeded = true;
        }
        if (!btb$linkedCarts.isEmpty()) {
            EntityMinecart prev = this;
            Iterator<EntityMinecart> iter = btb$linkedCarts.iterator();

            while (iter.hasNext()) {
                EntityMinecart cart = iter.next();
                // A derailed wagon stays linked for up to 40 ticks; on the 41st consecutive
                // off-rail tick it and every wagon behind it are unlinked.
                if (!btb$isCartOnRail(cart)) {
                    // Track how long the cart has been off-rail
                    int id = cart.func_145782_y();
                    int ticks = btb$derailTimers.containsKey(id) ? btb$derailTimers.get(id) : 0;
                    ticks++;
                    btb$derailTimers.put(id, ticks);

                    // If off-rail for too long, break the link
                    if (ticks > DERAIL_TIMEOUT_TICKS) {
                        relinkNeeded = true;
                        iter.remove();
                        btb$derailTimers.remove(id);
                        while (iter.hasNext()) {
                            EntityMinecart staleTail = iter.next();
                            btb$derailTimers.remove(staleTail.func_145782_y());
                            iter.remove();
                        }
                        break;
                    }
                } else {
                    // Reset derail timer if back on rail
                    btb$derailTimers.remove(cart.func_145782_y());
                }

                // Distance is measured to the previous car in the chain, not to the locomotive, so
                // a wagon more than 10 blocks from the car ahead breaks the chain there; derailed
                // wagons still inside their timeout are checked too.
                if (!btb$isInWorld(cart) || cart.func_70068_e(prev) > MAX_DISCONNECT_DISTANCE_SQ) {
                    // If cart is dead or too far from the one ahead, break the link
                    relinkNeeded = true;
                    btb$derailTimers.remove(cart.func_145782_y());
                    iter.remove();
                    while (iter.hasNext()) {
                        EntityMinecart staleTail = iter.next();
                        btb$derailTimers.remove(staleTail.func_145782_y());
                        iter.remove();
                    }
                    break;
                }
                prev = cart;
            }
        } else if (btb$relinkCooldown <= 0) {
            relinkNeeded = true;
        }

        // A full chain of four never rescans on the cooldown; a shorter chain rescans whenever the
        // cooldown has run out, so new wagons can join the tail.
        if (!relinkNeeded && btb$linkedCarts.size() < MAX_LINKED_CARTS && btb$relinkCooldown <= 0) {
            relinkNeeded = true;
        }

        if (relinkNeeded) {
            // This pass measures each wagon against the locomotive rather than the car ahead, and
            // removes only that wagon.
            Iterator<EntityMinecart> iter = btb$linkedCarts.iterator();
            while (iter.hasNext()) {
                EntityMinecart cart = iter.next();
                if (!btb$isInWorld(cart) || cart.func_70068_e(this) > MAX_DISCONNECT_DISTANCE_SQ) iter.remove();
            }

            if (btb$linkedCarts.size() < MAX_LINKED_CARTS) {
                List<EntityMinecart> nearby = field_70170_p.func_72872_a(EntityMinecart.class, field_70121_D.func_72314_b(SCAN_RANGE_HORIZONTAL, SCAN_RANGE_VERTICAL, SCAN_RANGE_HORIZONTAL));
                final EntityMinecart me = this;
                // Candidates are tried nearest first by squared distance to the locomotive.
                Collections.sort(nearby, new Comparator<EntityMinecart>() {
                    @Override
                    public int compare(EntityMinecart c1, EntityMinecart c2) {
                        return Double.compare(c1.func_70068_e(me), c2.func_70068_e(me));
                    }
                });

                for (EntityMinecart cart : nearby) {
                    if (btb$linkedCarts.size() >= MAX_LINKED_CARTS) break;
                    // Other furnace carts are never taken as wagons.
                    if (cart == this || cart instanceof EntityMinecartFurnace || btb$linkedCarts.contains(cart)) continue;
                    
                    // Each new wagon must be within 5 blocks of the current tail, or of the
                    // locomotive when the train is empty, so wagons attach in a line behind.
                    EntityMinecart linkLeader = btb$linkedCarts.isEmpty() ? this : btb$linkedCarts.get(btb$linkedCarts.size() - 1);
                    if (cart.func_70068_e(linkLeader) > MAX_LINK_DISTANCE_SQ) continue;
                    // Only the first wagon also needs approval from the thrust handler's
                    // isPreferredWagonOwner; later wagons skip this check.
                    if (btb$linkedCarts.isEmpty()
                            && !FurnaceMinecartTrainThrustHandler.isPreferredWagonOwner(
                            (EntityMinecartFurnace) (Object) this, cart, MAX_LINK_DISTANCE_SQ)) continue;
                    // A wagon already in another fueled locomotive's list is skipped while that
                    // locomotive still retains its own lead wagon; wagons that are off rail are
                    // skipped as well.
                    if (btb$claimedByOtherLoco(cart, nearby) || !btb$isCartOnRail(cart)) continue;

                    // --- PERPENDICULAR (SIDE-BY-SIDE) CHECK START ---
                    boolean checkPerp = true;
                    boolean axisIsX = false;

                    if (!btb$linkedCarts.isEmpty()) {
                        // For 2nd+ carts: The axis is defined by the first cart in the train.
                        // We measure perpendicularity against the chain's origin.
                        EntityMinecart first = btb$linkedCarts.get(0);
                        double targetAxisDist = Math.abs(first.field_70165_t - this.field_70165_t);
                        double targetPerpDist = Math.abs(first.field_70161_v - this.field_70161_v);
                        axisIsX = targetAxisDist >= targetPerpDist;
                    } else {
                        // For the FIRST cart in the train:
                        if (Math.abs(field_70159_w) > MIN_DISTANCE_THRESHOLD || Math.abs(field_70179_y) > MIN_DISTANCE_THRESHOLD) {
                            // Moving: Use the current movement vector as the axis reference.
                            axisIsX = Math.abs(field_70159_w) >= Math.abs(field_70179_y);
                        } else {
                            // Stationary: fall back to the rail orientation.
                            int rx = MathHelper.func_76128_c(field_70165_t);
                            int rz = MathHelper.func_76128_c(field_70161_v);
                            int ry = btb$getRailY(this);
                            if (ry == Integer.MIN_VALUE) {
                                checkPerp = false;
                            } else {
                                Block railBlock = field_70170_p.func_147439_a(rx, ry, rz);
                                if (railBlock instanceof BlockRailBase) {
                                    BlockRailBase rail = (BlockRailBase) railBlock;
                                    // Rail shapes 1, 2 and 3 run along X and shapes 0, 4 and 5
                                    // along Z, the same mapping btb$localRailDirection uses; any
                                    // other shape turns the side-by-side check off.
                                    int dir = rail.getBasicRailMetadata(field_70170_p, this, rx, ry, rz);
                                    if (rail.func_150050_e()) dir &= 7;
                                    if (dir == 1 || dir == 2 || dir == 3) axisIsX = true;
                                    else if (dir == 0 || dir == 4 || dir == 5) axisIsX = false;
                                    else checkPerp = false;
                                } else {
                                    checkPerp = false;
                                }
                            }
                        }
                    }

                    if (checkPerp) {
                        // Reject carts too far off the train axis, e.g. on a parallel track.
                        if (axisIsX) {
                            // On an X axis, a candidate more than 1.5 blocks from the locomotive
                            // in Z is rejected; for example, a cart on a parallel track 2 blocks
                            // over.
                            if (Math.abs(cart.field_70161_v - this.field_70161_v) > PERP_LIMIT) continue;
                        } else {
                            if (Math.abs(cart.field_70165_t - this.field_70165_t) > PERP_LIMIT) continue;
                        }
                    }
                    // --- PERPENDICULAR CHECK END ---

                    btb$linkedCarts.add(cart);
                }
            }
            // The cooldown is set after every scan, even one that linked nothing.
            btb$relinkCooldown = RELINK_COOLDOWN_TICKS;
        }
    }

    /**
     * Per-tick train step on the server while fueled: update the cooldown, record a breadcrumb and
     * update the linkage. Then either hold the whole train still during startup, or steer each
     * wagon in order. The speed returned for one wagon is the lead speed for the next, and the
     * locomotive's own horizontal travel over the last tick seeds that chain.
     */
    @Override
    public void btb$applyLinkedCartControl() {
        if (!field_70170_p.field_72995_K && field_94110_c > 0) {
            boolean startupHeld = FurnaceMinecartTrainThrustHandler.isStartupHeld(
                    (EntityMinecartFurnace) (Object) this);
            if (startupHeld) {
                // Keeping the cooldown at 0 lets btb$updateTrainLinkage scan for wagons on every
                // held tick.
                btb$relinkCooldown = 0;
            } else if (btb$relinkCooldown > 0) {
                btb$relinkCooldown--;
            }
            btb$recordBreadcrumb();
            btb$updateTrainLinkage();

            if (startupHeld) {
                if (btb$hasUnlinkedRiddenTailCandidate()) {
                    // Keep delaying startup while a ridden cart close by can still be linked.
                    FurnaceMinecartTrainThrustHandler.armStartupDelay((EntityMinecartFurnace) (Object) this);
                }
                field_70159_w = 0.0;
                field_70179_y = 0.0;
                // Only wagons still on rail are stopped; dead wagons are skipped.
                for (EntityMinecart cart : btb$linkedCarts) {
                    if (!cart.field_70128_L && btb$isCartOnRail(cart)) {
                        cart.field_70159_w = 0.0;
                        cart.field_70179_y = 0.0;
                    }
                }
                return;
            }
            if (btb$linkedCarts.isEmpty()) return;

            EntityMinecart firstCart = btb$linkedCarts.get(0);
            // If the locomotive no longer retains its on-rail lead wagon, no wagon is steered this
            // tick.
            if (btb$isCartOnRail(firstCart)
                    && !FurnaceMinecartTrainThrustHandler.retainsPreferredWagonOwner(
                    (EntityMinecartFurnace) (Object) this, firstCart, MAX_DISCONNECT_DISTANCE_SQ)) {
                return;
            }

            double leaderTravelSpeed = btb$horizontalTravelDistance(this);
            for (int i = 0; i < btb$linkedCarts.size(); i++) {
                EntityMinecart follower = btb$linkedCarts.get(i);
                if (!btb$isInWorld(follower)) continue;

                EntityMinecart leader = (i == 0) ? this : btb$linkedCarts.get(i - 1);
                // Wagons that are off rail, or whose car ahead is off rail, are not steered and do
                // not change the speed passed to the next wagon.
                if (!btb$isCartOnRail(follower) || !btb$isCartOnRail(leader)) continue;

                // Each wagon aims 1.4 blocks per place back along the trail; for example, with
                // 50.0 travelled, the second wagon (i = 1) aims for 50.0 - 2 x 1.4 = 47.2.
                double targetDist = btb$totalDistanceTraveled - ((i + 1) * CART_SPACING_BLOCKS);
                boolean canUseVirtualRail = false;
                // The trail is used only when it has more than 5 breadcrumbs and its oldest point
                // lies at or before the target; otherwise the wagon is steered straight at the car
                // ahead.
                if (!btb$history.isEmpty() && btb$history.size() > MIN_HISTORY_SIZE_FOR_VIRTUAL_RAIL) {
                    double oldestRecordedDist = btb$history.getLast()[3];
                    if (targetDist >= oldestRecordedDist && targetDist <= btb$totalDistanceTraveled) {
                        canUseVirtualRail = true;
                    }
                }

                leaderTravelSpeed = canUseVirtualRail ? btb$pullFollowerToDistance(
                        follower, targetDist, leader, leaderTravelSpeed)
                        : btb$pullFollowerDirect(follower, leader, leaderTravelSpeed);
            }
        }
    }

    /**
     * True only for two distinct carts that both pass btb$isActiveTrainMember.
     */
    @Override
    public boolean btb$isActiveLinkedPair(EntityMinecart first, EntityMinecart second) {
        return first != second && btb$isActiveTrainMember(first) && btb$isActiveTrainMember(second);
    }

    @Override
    public boolean btb$isActiveTrainMember(EntityMinecart cart) {
        // Membership is judged only on the server while fueled; the locomotive itself or any
        // linked wagon qualifies if it is in this world and on rail.
        if (field_70170_p.field_72995_K || field_94110_c <= 0 || !btb$isInWorld(cart)
                || !btb$isCartOnRail(cart)) {
            return false;
        }
        return cart == this || btb$linkedCarts.contains(cart);
    }

    /**
     * Adds the current position to the head of the trail when it is more than 0.01 blocks, in a 3D
     * straight line, from the newest point, and adds that gap to the total; for example, moving
     * from (0, 64, 0) to (0.3, 64, 0.4) adds 0.5. The first point is stored with distance 0.
     */
    private void btb$recordBreadcrumb() {
        if (!btb$history.isEmpty()) {
            double[] last = btb$history.getFirst();
            double dx = field_70165_t - last[0];
            double dy = field_70163_u - last[1];
            double dz = field_70161_v - last[2];
            double segment = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (segment > MIN_BREADCRUMB_SPACING) {
                btb$totalDistanceTraveled += segment;
                btb$history.addFirst(new double[]{field_70165_t, field_70163_u, field_70161_v, btb$totalDistanceTraveled});
            }
        } else {
            btb$history.addFirst(new double[]{field_70165_t, field_70163_u, field_70161_v, 0});
        }

        // Trims from the oldest end while more than two points remain and either the oldest point
        // is over 200 blocks behind the total or the list exceeds 1000 points; the two kept points
        // leave at least one segment.
        while (btb$history.size() > 2 && (btb$history.getLast()[3] < btb$totalDistanceTraveled - HISTORY_DISTANCE_METERS || btb$history.size() > MAX_BREADCRUMBS)) {
            btb$history.removeLast();
        }
    }

    /**
     * A cart is on rail when btb$getRailY finds a rail in its block or the block below.
     */
    private boolean btb$isCartOnRail(EntityMinecart cart) { return btb$getRailY(cart) != Integer.MIN_VALUE; }
    /**
     * Requires a non-null cart that is not flagged by field_70128_L, is in this locomotive's
     * world, and is the object that the world's func_73045_a lookup returns for its id.
     */
    private boolean btb$isInWorld(EntityMinecart cart) {
        return cart != null && !cart.field_70128_L && cart.field_70170_p == field_70170_p
                && field_70170_p.func_73045_a(cart.func_145782_y()) == cart;
    }
    /**
     * Returns the Y of a rail in the cart's block or in the block below it; for example, a cart at
     * y 64.2 checks 64, then 63. Integer.MIN_VALUE is the sentinel for no rail, no world, or a
     * position that func_72899_e rejects.
     */
    private static int btb$getRailY(EntityMinecart cart) {
        if (cart == null || cart.field_70170_p == null) return Integer.MIN_VALUE;
        int x = MathHelper.func_76128_c(cart.field_70165_t);
        int y = MathHelper.func_76128_c(cart.field_70163_u);
        int z = MathHelper.func_76128_c(cart.field_70161_v);
        if (!cart.field_70170_p.func_72899_e(x, y, z)) return Integer.MIN_VALUE;
        if (BlockRailBase.func_150049_b_(cart.field_70170_p, x, y, z)) return y;
        return BlockRailBase.func_150049_b_(cart.field_70170_p, x, y - 1, z) ? y - 1 : Integer.MIN_VALUE;
    }
    /**
     * Looks through the same nearby list for another furnace cart that is not flagged by
     * field_70128_L, has fuel, lists this wagon, and still retains its own lead wagon according to
     * the thrust handler; any such claim blocks linking.
     */
    private boolean btb$claimedByOtherLoco(EntityMinecart wagon, List<EntityMinecart> nearby) {
        for (EntityMinecart candidate : nearby) {
            if (!(candidate instanceof EntityMinecartFurnace) || candidate == this || candidate.field_70128_L) {
                continue;
            }
            MixinEntityMinecartFurnace other = (MixinEntityMinecartFurnace) candidate;
            if (other.field_94110_c > 0 && other.btb$linkedCarts.contains(wagon)
                    && !other.btb$linkedCarts.isEmpty()
                    && FurnaceMinecartTrainThrustHandler.retainsPreferredWagonOwner(
                    (EntityMinecartFurnace) candidate, other.btb$linkedCarts.get(0),
                    MAX_DISCONNECT_DISTANCE_SQ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for a non-furnace cart that is unlinked, on rail, ridden by a player, within 2.25
     * blocks, and owned by this locomotive under isPreferredWagonOwner; while one exists, the
     * caller re-arms the startup delay.
     */
    private boolean btb$hasUnlinkedRiddenTailCandidate() {
        List<EntityMinecart> nearby = field_70170_p.func_72872_a(EntityMinecart.class,
                field_70121_D.func_72314_b(SCAN_RANGE_HORIZONTAL, SCAN_RANGE_VERTICAL,
                        SCAN_RANGE_HORIZONTAL));
        for (EntityMinecart cart : nearby) {
            if (cart != this && !(cart instanceof EntityMinecartFurnace) && !cart.field_70128_L
                    && !btb$linkedCarts.contains(cart) && cart.field_70153_n instanceof EntityPlayer
                    && cart.func_70068_e(this) <= STARTUP_TAIL_DISTANCE_SQ
                    && btb$isCartOnRail(cart) && FurnaceMinecartTrainThrustHandler.isPreferredWagonOwner(
                    (EntityMinecartFurnace) (Object) this, cart, STARTUP_TAIL_DISTANCE_SQ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the trail from newest to oldest and interpolates inside the segment that brackets the
     * target distance; for example, points at 48.0 and 47.0 with target 47.2 give frac 0.2 from
     * the older point. That segment's direction is the tangent. If no segment brackets the target,
     * the oldest point is used and the tangent falls back to the follower-to-leader direction.
     */
    private double btb$pullFollowerToDistance(EntityMinecart follower, double targetTotalDist, EntityMinecart leader, double leaderTravelSpeed) {
        if (btb$history.isEmpty()) {
            return leaderTravelSpeed;
        }
        double[] oldest = btb$history.getLast();
        double targetX = oldest[0], targetY = oldest[1], targetZ = oldest[2];
        double tangentX = 0, tangentZ = 0;

        Iterator<double[]> points = btb$history.iterator();
        double[] newer = points.next();
        while (points.hasNext()) {
            double[] older = points.next();
            if (targetTotalDist <= newer[3] && targetTotalDist >= older[3]) {
                // segLen cannot be zero, because consecutive points are recorded only when their
                // distances differ by more than 0.01.
                double segLen = newer[3] - older[3];
                double frac = (targetTotalDist - older[3]) / segLen;
                targetX = older[0] + (newer[0] - older[0]) * frac;
                targetY = older[1] + (newer[1] - older[1]) * frac;
                targetZ = older[2] + (newer[2] - older[2]) * frac;
                tangentX = newer[0] - older[0];
                tangentZ = newer[2] - older[2];
                break;
            }
            newer = older;
        }

        double dx = targetX - follower.field_70165_t;
        double dy = targetY - follower.field_70163_u;
        double dz = targetZ - follower.field_70161_v;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (btb$horizontalLength(tangentX, tangentZ) < MIN_DISTANCE_THRESHOLD) {
            tangentX = leader.field_70165_t - follower.field_70165_t;
            tangentZ = leader.field_70161_v - follower.field_70161_v;
        }
        double tangentLength = btb$horizontalLength(tangentX, tangentZ);
        if (tangentLength < MIN_DISTANCE_THRESHOLD) {
            return leaderTravelSpeed;
        }
        tangentX /= tangentLength;
        tangentZ /= tangentLength;

        double[] railDirection = btb$localRailDirection(follower, tangentX, tangentZ);
        double along = dx * tangentX + dz * tangentZ;
        // The error is the full 3D distance to the target, positive when the target lies ahead of
        // the follower along the tangent (speed up) and negative when it lies behind (slow down).
        double signedError = along < 0 ? -distance : distance;
        return btb$commandFollower(follower, railDirection[0], railDirection[1],
                leaderTravelSpeed, signedError);
    }

    /**
     * Fallback steering toward the car ahead, with error equal to the straight-line gap minus 1.4;
     * for example, a 2.0 gap gives 0.6 and a 1.0 gap gives -0.4. Within 0.1 of that car, or almost
     * straight above or below it, the follower is left alone and the lead speed passes on
     * unchanged.
     */
    private double btb$pullFollowerDirect(EntityMinecart follower, EntityMinecart leader, double leaderTravelSpeed) {
        double dx = leader.field_70165_t - follower.field_70165_t;
        double dy = leader.field_70163_u - follower.field_70163_u;
        double dz = leader.field_70161_v - follower.field_70161_v;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double horizontal = btb$horizontalLength(dx, dz);
        if (dist < MIN_PULL_DISTANCE || horizontal < MIN_DISTANCE_THRESHOLD) {
            return leaderTravelSpeed;
        }
        double[] railDirection = btb$localRailDirection(follower, dx, dz);
        return btb$commandFollower(follower, railDirection[0], railDirection[1],
                leaderTravelSpeed, dist - TARGET_CART_GAP);
    }

    // Returns a horizontal unit vector along the rail under the cart,
    // oriented to agree with the reference direction.
    private double[] btb$localRailDirection(EntityMinecart cart, double referenceX, double referenceZ) {
        // A near-zero reference yields a zero direction, which makes btb$commandFollower zero the
        // follower's horizontal motion.
        double referenceLength = btb$horizontalLength(referenceX, referenceZ);
        if (referenceLength < MIN_DISTANCE_THRESHOLD) {
            return new double[]{0.0, 0.0};
        }
        referenceX /= referenceLength;
        referenceZ /= referenceLength;

        int railX = MathHelper.func_76128_c(cart.field_70165_t);
        int railZ = MathHelper.func_76128_c(cart.field_70161_v);
        int railY = btb$getRailY(cart);
        // Off rail, or on a block that is not a rail, the normalised reference itself is returned.
        if (railY == Integer.MIN_VALUE) {
            return new double[]{referenceX, referenceZ};
        }

        Block block = cart.field_70170_p.func_147439_a(railX, railY, railZ);
        if (!(block instanceof BlockRailBase)) {
            return new double[]{referenceX, referenceZ};
        }
        BlockRailBase rail = (BlockRailBase) block;
        // When func_150050_e() is true, only the low three bits of the metadata are used as the
        // rail shape.
        int metadata = rail.getBasicRailMetadata(cart.field_70170_p, cart, railX, railY, railZ);
        if (rail.func_150050_e()) {
            metadata &= 7;
        }

        double tangentX, tangentZ;
        // Shapes 6 to 9 give the four diagonal directions, each normalised below; for example, (1,
        // -1) becomes about (0.707, -0.707).
        switch (metadata) {
            case 0: case 4: case 5: tangentX = 0.0; tangentZ = 1.0; break;
            case 1: case 2: case 3: tangentX = 1.0; tangentZ = 0.0; break;
            case 6: tangentX = 1.0; tangentZ = -1.0; break;
            case 7: tangentX = -1.0; tangentZ = -1.0; break;
            case 8: tangentX = -1.0; tangentZ = 1.0; break;
            case 9: tangentX = 1.0; tangentZ = 1.0; break;
            default: return new double[]{referenceX, referenceZ};
        }

        double tangentLength = btb$horizontalLength(tangentX, tangentZ);
        tangentX /= tangentLength;
        tangentZ /= tangentLength;
        // The rail direction is flipped to agree with the reference. A reference within 0.01 of
        // perpendicular is decided instead by the cart's travel since its previous position, then
        // by its motion, then by the direction last commanded to it.
        double projection = tangentX * referenceX + tangentZ * referenceZ;
        if (projection < -MIN_DISTANCE_THRESHOLD) {
            tangentX = -tangentX;
            tangentZ = -tangentZ;
        } else if (Math.abs(projection) <= MIN_DISTANCE_THRESHOLD) {
            double tieX = cart.field_70165_t - cart.field_70169_q;
            double tieZ = cart.field_70161_v - cart.field_70166_s;
            if (btb$horizontalLength(tieX, tieZ) < MIN_DISTANCE_THRESHOLD) {
                tieX = cart.field_70159_w;
                tieZ = cart.field_70179_y;
            }
            if (btb$horizontalLength(tieX, tieZ) < MIN_DISTANCE_THRESHOLD) {
                double[] previous = btb$lastFollowerDirections.get(cart.func_145782_y());
                if (previous != null) {
                    tieX = previous[0];
                    tieZ = previous[1];
                }
            }
            if (tangentX * tieX + tangentZ * tieZ < 0.0) {
                tangentX = -tangentX;
                tangentZ = -tangentZ;
            }
        }

        return new double[]{tangentX, tangentZ};
    }

    /**
     * Correction is error x 0.18 capped to ±0.08, added to the lead speed and held between 0 and
     * 0.4, so a follower's speed is never negative. For example, lead speed 0.2 with error 0.3
     * gives 0.054 and a speed of 0.254, and a ridden follower stores 0.254 / 0.75 ≈ 0.339 as
     * motion. The unscaled speed is returned and becomes the next wagon's lead speed.
     */
    private double btb$commandFollower(EntityMinecart follower, double directionX, double directionZ,
            double leaderTravelSpeed, double signedPositionError) {
        double positionSpeed = btb$clamp(signedPositionError * FOLLOW_POSITION_GAIN,
                -MAX_FOLLOW_POSITION_SPEED, MAX_FOLLOW_POSITION_SPEED);
        double actualTravelSpeed = btb$clamp(leaderTravelSpeed + positionSpeed,
                0.0, MAX_LINKED_TRAVEL_SPEED);
        double movementFactor = follower.field_70153_n == null ? 1.0 : RIDDEN_MOVEMENT_FACTOR;
        double storedSpeed = actualTravelSpeed / movementFactor;
        follower.field_70159_w = directionX * storedSpeed;
        follower.field_70179_y = directionZ * storedSpeed;
        btb$lastFollowerDirections.put(follower.func_145782_y(),
                new double[]{directionX, directionZ});
        return actualTravelSpeed;
    }

    /**
     * Horizontal length of the difference between the current position and field_70169_q /
     * field_70166_s.
     */
    private static double btb$horizontalTravelDistance(EntityMinecart cart) {
        return btb$horizontalLength(cart.field_70165_t - cart.field_70169_q,
                cart.field_70161_v - cart.field_70166_s);
    }

    private static double btb$horizontalLength(double x, double z) {
        return Math.sqrt(x * x + z * z);
    }

    private static double btb$clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Runs before the vanilla interaction. With no held stack, or an item that
     * FurnaceMinecartFuelHandler gives no fuel ticks, it returns without a value and vanilla
     * handling continues. Otherwise it sets true, which ends the vanilla handling.
     */
    @Inject(method = "interactFirst", at = @At("HEAD"), cancellable = true)
    private void btb$handleFuelInteraction(EntityPlayer player, CallbackInfoReturnable<Boolean> cir) {


        ItemStack stack = player.field_71071_by.func_70448_g();
        if (stack == null) return;

        int fuelToAdd = FurnaceMinecartFuelHandler.getFuelTicks(stack);
        if (fuelToAdd > 0) {
            // A cancelled Forge event still reports the click as handled, but consumes nothing and
            // adds no fuel.
            if (MinecraftForge.EVENT_BUS.post(new MinecartInteractEvent((EntityMinecart) (Object) this, player))) {
                cir.setReturnValue(true);
                return;
            }

            // One item is taken unless the capability flag field_75098_d is set. If the stack
            // empties, the held slot is replaced by the residue, which may be null and so clear
            // it. Otherwise the residue goes into the inventory or, on the server, is dropped if
            // it does not fit.
            if (!player.field_71075_bZ.field_75098_d) {
                ItemStack residue = FurnaceMinecartFuelHandler.getFuelResidue(stack);

                if (--stack.field_77994_a <= 0) {
                    player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, residue);
                } else if (residue != null && !player.field_71071_by.func_70441_a(residue) && !this.field_70170_p.field_72995_K) {
                    player.func_71019_a(residue, false);
                }
            }


            // Negative fuel counts as 0, and the sum saturates instead of wrapping; for example,
            // Integer.MAX_VALUE - 100 plus 3600 stays Integer.MAX_VALUE.
            int currentFuel = Math.max(0, field_94110_c);
            // Rest is judged before fueling, as a squared speed of at most 0.0025, that is a
            // horizontal speed of at most 0.05.
            boolean startingFromRest = field_70159_w * field_70159_w
                    + field_70179_y * field_70179_y <= STARTUP_STATIONARY_SPEED_SQ;
            field_94110_c = (currentFuel > Integer.MAX_VALUE - fuelToAdd)
                    ? Integer.MAX_VALUE : currentFuel + fuelToAdd;
            // The stat counts only when fuel actually rose, so a cart already at the cap is not
            // counted.
            if (field_94110_c > currentFuel) {
                PlayerActionStats.increment(player, PlayerActionStats.furnaceMinecartsFueled, 1);
            }

            // Without a push vector yet, push in the direction the player is facing.
            if (this.field_94111_a == 0.0D && this.field_94109_b == 0.0D) {
                // Yaw in degrees becomes a push of length 0.2 along the player's facing; for
                // example, yaw 0 gives (0, 0.2) and yaw 90 gives (-0.2, 0).
                float yawRad = player.field_70177_z * (float) Math.PI / 180.0F;
                this.field_94111_a = (double) (-MathHelper.func_76126_a(yawRad)) * 0.2D;
                this.field_94109_b = (double) MathHelper.func_76134_b(yawRad) * 0.2D;
            }
            // Only a cart fueled at rest gets the startup delay, which holds the train still while
            // wagons are gathered.
            if (startingFromRest) {
                FurnaceMinecartTrainThrustHandler.armStartupDelay((EntityMinecartFurnace) (Object) this);
            }

            cir.setReturnValue(true);
        }
    }

    /**
     * Fuels the cart without a player. It returns false and changes nothing for non-positive
     * ticks, a missing world, the client, or a cart flagged by field_70128_L; otherwise it adds
     * fuel with the same saturation and returns true. Unlike player fueling, it arms no startup
     * delay and counts no stat.
     */
    @Override
    public boolean btb$addAutomatedFuel(int fuelTicks) {
        if (fuelTicks <= 0 || field_70170_p == null || field_70170_p.field_72995_K
                || field_70128_L) {
            return false;
        }
        int currentFuel = Math.max(0, field_94110_c);
        field_94110_c = currentFuel > Integer.MAX_VALUE - fuelTicks
                ? Integer.MAX_VALUE : currentFuel + fuelTicks;

        double pushLengthSq = field_94111_a * field_94111_a + field_94109_b * field_94109_b;
        double motionLengthSq = field_70159_w * field_70159_w + field_70179_y * field_70179_y;
        // A push counts as absent at a squared length of 0.0001 or less (length 0.01 or less). A
        // stopped cart with no push gets none here; for example, motion (0.3, 0.4) gives push
        // (0.12, 0.16).
        if (pushLengthSq <= 0.0001 && motionLengthSq > 0.0001) {
            // Without a push vector, push along the cart's current heading.
            double inverseMotion = 1.0 / Math.sqrt(motionLengthSq);
            field_94111_a = field_70159_w * inverseMotion * AUTO_START_PUSH_STRENGTH;
            field_94109_b = field_70179_y * inverseMotion * AUTO_START_PUSH_STRENGTH;
        }
        return true;
    }

    /**
     * Written after vanilla has saved, so the int under Fuel replaces any value stored under that
     * key; negative fuel is saved as 0.
     */
    @Inject(method = "writeEntityToNBT", at = @At("RETURN"))
    private void btb$writeFuelAsInt(NBTTagCompound tag, CallbackInfo ci) {
        tag.func_74768_a("Fuel", Math.max(0, field_94110_c));
    }

    @Inject(method = "readEntityFromNBT", at = @At("RETURN"))
    private void btb$readFuelAsInt(NBTTagCompound tag, CallbackInfo ci) {
        // Reads an int (tag type 3), clamping negatives to 0, or else a short (type 2) as
        // unsigned, so a stored -1 becomes 65535; with neither, the value vanilla read is kept.
        if (tag.func_150297_b("Fuel", 3)) {
            field_94110_c = Math.max(0, tag.func_74762_e("Fuel"));
        } else if (tag.func_150297_b("Fuel", 2)) {
            field_94110_c = tag.func_74765_d("Fuel") & 0xFFFF;
        }
    }

    /**
     * Replaces the vanilla drop: calls func_70106_y, drops one item through MinecartMixinHelper,
     * chosen between two items by source.func_94541_c(), and cancels so the vanilla body does not
     * run.
     */
    @Inject(method = "killMinecart", at = @At("HEAD"), cancellable = true)
    private void btb$dropAsSingleItem(DamageSource source, CallbackInfo ci) {
        func_70106_y();
        MinecartMixinHelper.dropNamedMinecartItem(this,
                source.func_94541_c() ? Items.field_151143_au : Items.field_151109_aJ);
        ci.cancel();
    }
}
