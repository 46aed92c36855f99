package com.talvatra.mc17101.entity.bat;

import com.talvatra.mc17101.core.config.ModConfig;

import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.monster.EntityMob;
import net.minecraft.entity.monster.EntitySilverfish;
import net.minecraft.entity.monster.EntitySpider;
import net.minecraft.entity.passive.EntityBat;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/**
 * Brain for one bat; colony-wide decisions are asked of {@link BatColonies}.
 *   UNSET -> HOME | LEAVING | FLOCKING | RETURNING | HOMING, chosen from where the bat is
 *   HOME    : roosting at the hang spot, heading out once its flight age allows
 *   LEAVING : roost -> exit mouth -> above the exit
 *   FLOCKING: circling the flock point outside
 *   RETURNING/HOMING: the way back in
 *   SWOOP/FLEE: hunting and fleeing, for colony bats and loners alike
 */
public final class BatBrain {
    private enum Mode { UNSET, HOME, LEAVING, FLOCKING, RETURNING, HOMING, SWOOP, FLEE }

    private static final DamageSource PECK = new DamageSource("mc17101.batPeck");
    private static final float PECK_DAMAGE = 1.0F;
    private static final int SCAN_TICKS = 40;        // prey scan every 40 ticks
    private static final int SCHEDULE_TICKS = 20;    // flight age re-read every 20 ticks
    private static final int STUCK_TICKS = 240;
    private static final int HOME_SEARCH_MIN = 3600;   // loner looks for a colony every 3–6 minutes
    private static final int HOME_SEARCH_SPAN = 3600;
    private static final int HOME_SEARCH_ODDS = 3;     //   and actually searches 1 time in 3
    private static final int SHUT_RETRY_TICKS = 600;  // wait before re-checking a blocked way out
    private static final double FLY_SPEED = 0.6;
    private static final double DART_SPEED = 0.95;

    // debug counters
    private static long statNanos, statTicks;
    /**
     * These are static, so they are summed over every bat's brain.
     */
    private static int statSwoops, statPecks;
    // ---- persisted colony state (BTBBat compound on the entity) ----
    boolean decided;
    boolean colony;         // has a colony to live in
    int roostX, roostY, roostZ;
    int hangX, hangY, hangZ;
    int exitX, exitY, exitZ;
    int anchorX, anchorY, anchorZ;
    long claimedKey = Long.MIN_VALUE;

    // ---- transient journey state ----
    private Mode mode = Mode.UNSET;
    private int leg;                 // index of the current waypoint of a journey
    private double bestDistance = Double.MAX_VALUE;
    private int stuckTicks, unstuckTries;
    private int wanderTicks, restlessTicks, decideRetry;
    private int homeSearch;          // loner: ticks until next colony search (0 = roll fresh)
    private int preyId = -1;
    private int swoopTicks;
    private int fleeTicks;
    private double fleeX, fleeY, fleeZ;
    private int attackCooldown; // ticks until the next prey scan
    private int flightAge = -1; // >= 0: the colony is out; -1: stay home
    private int groundY;                    // flock cruise floor: surface height under the flock point
    private final double[] target = new double[3]; // flock-point scratch
    private boolean wayChecked;
    private int shutTicks;            // ticks until a blocked way out is checked again
    private boolean wasHanging;
    private int restTicks;            // ticks spent trying to settle at the hang spot
    public static boolean allBoldForTest;
    public static volatile boolean searchHomeNowForTest;
    public static volatile boolean wakeGuardOffForTest;

    /**
     * Returns true when this brain drove the bat this tick; false leaves it to vanilla flight.
     */
    public boolean tick(EntityBat bat) {
        if (!ModConfig.batColoniesEnabled) return false;
        long t0 = System.nanoTime();
        // The finally block counts the time even when think() throws.
        try { return think(bat); } finally { statNanos += System.nanoTime() - t0; statTicks++; }
    }

    private boolean think(EntityBat bat) {
        World world = bat.field_70170_p;

        // Colony bats renew their claim every tick.
        if (colony) BatColonies.claim(bat, this);

        // Just started hanging on a spot claimed by another bat: take off again.
        if (bat.func_82235_h() && !wasHanging && !atOwnSpot(bat)
                && BatColonies.spotTaken(bat, this,
                        MathHelper.func_76128_c(bat.field_70165_t),
                        MathHelper.func_76128_c(bat.field_70163_u),
                        MathHelper.func_76128_c(bat.field_70161_v)))
            takeOff(bat);
        // This is recorded after the check above, so the take-off only happens on the first tick
        // of hanging.
        wasHanging = bat.func_82235_h();

        // Undecided bats retry the decision; loners now and then look for a colony to move into.
        if (!decided && --decideRetry <= 0) {
            decided = BatColonies.decide(bat, this);
            decideRetry = 200;
        } else if (decided && !colony) {
            if (homeSearch <= 0) {
                // The first pass only rolls the countdown, 3600..7199 ticks, without searching.
                homeSearch = HOME_SEARCH_MIN + bat.func_70681_au().nextInt(HOME_SEARCH_SPAN);
            } else if (--homeSearch == 0 || searchHomeNowForTest) {
                homeSearch = HOME_SEARCH_MIN + bat.func_70681_au().nextInt(HOME_SEARCH_SPAN);
                if (searchHomeNowForTest
                        || bat.func_70681_au().nextInt(HOME_SEARCH_ODDS) == 0) {
                    BatColonies.decide(bat, this);
                    // Found a colony: start over in it.
                    if (colony) setMode(Mode.UNSET);
                }
            }
        }

        if (attackCooldown > 0) attackCooldown--;
        if (shutTicks > 0) shutTicks--;
        if (mode != Mode.SWOOP && mode != Mode.FLEE && attackCooldown == 0
                && (bat.field_70173_aa + bat.func_145782_y()) % SCAN_TICKS == 0) lookForPrey(bat);
        if (mode == Mode.SWOOP) { swoop(bat); return true; } // hunting, colony or not
        if (mode == Mode.FLEE) { flee(bat); return true; }   // fleeing, loner or not

        // Loners leave normal flight to vanilla; only hunting and fleeing are driven for them.
        if (!colony) return false;

        // While wandering, vanilla flight moves the bat, which helps it get loose.
        if (wanderTicks > 0) { wanderTicks--; return false; }

        // Re-read the schedule every SCHEDULE_TICKS, and always when the mode is unset.
        if ((bat.field_70173_aa + bat.func_145782_y()) % SCHEDULE_TICKS == 0 || mode == Mode.UNSET)
            flightAge = world.func_72896_J() ? -1
                    : BatColonies.flightAge(colonyKey(), BatColonies.batKey(bat), world.func_72820_D());
        boolean out = flightAge >= 0;

        if (mode == Mode.UNSET) setMode(resolve(bat, out));

        switch (mode) {
            case HOME:
                if (bat.func_82235_h() && !atOwnSpot(bat)) takeOff(bat);
                // While hanging, this returns false and leaves the bat to vanilla. rest() only
                // runs for a bat in the air.
                if (!out) return !bat.func_82235_h() && rest(bat);
                // Stagger departures by the bat key.
                if (flightAge < (BatColonies.batKey(bat) & 127) + 20) return !bat.func_82235_h() && rest(bat);
                // A blocked way out is re-checked only after SHUT_RETRY_TICKS (600).
                if (shutTicks > 0) return !bat.func_82235_h() && rest(bat);
                if (!BatColonies.checkWayOut(world, this)) {
                    shutTicks = SHUT_RETRY_TICKS;
                    return !bat.func_82235_h() && rest(bat);
                }
                takeOff(bat);
                setMode(Mode.LEAVING);
                // This must come after setMode, which clears wayChecked, so leave() does not
                // repeat the check just made.
                wayChecked = true;
                return true;

            case LEAVING:
                if (!out) { setMode(Mode.HOMING); return true; }
                return leave(bat);

            case FLOCKING:
                if (!out) { setMode(Mode.RETURNING); return true; }
                BatColonies.flockPoint(this, world.func_82737_E(), BatColonies.batKey(bat), target);
                // Refresh the cruise floor every 8 ticks.
                if ((bat.field_70173_aa & 7) == 0)
                    groundY = BatColonies.surface(world, MathHelper.func_76128_c(target[0]), MathHelper.func_76128_c(target[2]));
                // The bat cruises at least 3 blocks above the surface under the flock point.
                steer(bat, target[0], Math.max(target[1], groundY + 3D), target[2], FLY_SPEED);
                return true;

            case RETURNING:
                return comeBack(bat);

            case HOMING:
                // Time to go out again while on the way home: turn around.
                if (out && shutTicks == 0) { setMode(Mode.LEAVING); return true; }
                if (leg == 0) {
                    if (steerLeg(bat, roostX + 0.5D, roostY - 0.4D, roostZ + 0.5D, FLY_SPEED, 1.5D)) nextLeg();
                } else {
                    // Slow approach to the hang spot.
                    if (steerLeg(bat, hangX + 0.5D, hangY + 0.3D, hangZ + 0.5D, 0.42D, 1.0D))
                        setMode(Mode.HOME);
                }
                return true;

            default:
                return false;
        }
    }

    /** Roosting: fly to the hang spot and hang there; give up the colony if it stays out of reach. */
    private boolean rest(EntityBat bat) {
        World world = bat.field_70170_p;
        double dx = hangX + 0.5D - bat.field_70165_t, dz = hangZ + 0.5D - bat.field_70161_v;
        double dy = (hangY + 0.3D) - bat.field_70163_u;
        // Too far from the spot: not roosting.
        if (dx * dx + dy * dy + dz * dz > 24D * 24D) return false;
        // Spot no longer fit to hang at -> pick another; none left -> leave the colony.
        if (world.func_72899_e(hangX, hangY + 1, hangZ)
                && !BatColonies.canHangAt(world, hangX, hangY, hangZ)) {
            if (!BatColonies.pickHangSpot(bat, this, BatColonies.batsNear(bat))) {
                leaveColony();
                return false;
            }
            restTicks = 0;
            return true;
        }
        // A player near (checked every 8 ticks) makes the bat restless.
        boolean playerNear = (bat.field_70173_aa & 7) == 0 && bat.field_70170_p.func_72890_a(bat, 4D) != null;
        if (playerNear) restlessTicks = Math.max(restlessTicks, 40);
        if (restlessTicks > 0) {
            restlessTicks--;
            restTicks = 0;
            // Circle below the hang spot.
            double ang = bat.field_70173_aa * 0.12D + BatColonies.batKey(bat);
            steer(bat, hangX + 0.5D + Math.cos(ang) * 2.2D, hangY - 0.6D, hangZ + 0.5D + Math.sin(ang) * 2.2D,
                    FLY_SPEED);
            return true;
        }
        // Stay below the spot until centred under it, then rise to it.
        double horiz = Math.sqrt(dx * dx + dz * dz);
        steer(bat, hangX + 0.5D, horiz > 0.6D ? hangY - 0.6D : hangY + 0.3D, hangZ + 0.5D, 0.42D);
        // Not settled for too long: wander off and retry; three times -> leave the colony.
        if (++restTicks > 240) {
            restTicks = 0;
            if (++unstuckTries >= 3) { leaveColony(); return false; }
            wanderTicks = 40 + bat.func_70681_au().nextInt(60);
        }
        // Close enough: snap onto the spot and hang.
        if (Math.abs(dx) < 0.45D && Math.abs(dz) < 0.45D && Math.abs(dy) < 0.7D) {
            // Another bat already hangs there: pick another spot.
            if (BatColonies.hangingThere(world, hangX, hangY, hangZ, bat))
                if (!BatColonies.pickHangSpot(bat, this, BatColonies.batsNear(bat))) {
                    leaveColony();
                    return false;
                }
                else { restTicks = 0; return true; }
            // A player within 4 blocks stops the final snap and makes the bat restless again.
            if (!wakeGuardOffForTest && bat.field_70170_p.func_72890_a(bat, 4D) != null)
                { restlessTicks = 40; return true; }
            bat.func_70107_b(hangX + 0.5D, hangY + 0.1D, hangZ + 0.5D);
            // Zeroed motion keeps the bat from drifting off the spot after the snap.
            bat.field_70179_y = bat.field_70181_x = bat.field_70159_w = 0D;
            bat.func_82236_f(true);
            // This stops the next tick from treating the snap as a fresh hang on a foreign spot.
            wasHanging = true;
            restTicks = 0;
            unstuckTries = 0;
        }
        return true;
    }

    /** Whether the bat may hang where it is: not with a player near, not on another bat's claimed spot. */
    public boolean mayHangHere(EntityBat bat) {
        if (!wakeGuardOffForTest && bat.field_70170_p.func_72890_a(bat, 4D) != null)
            return false;
        return atOwnSpot(bat) || !BatColonies.spotTaken(bat, this,
                MathHelper.func_76128_c(bat.field_70165_t), MathHelper.func_76128_c(bat.field_70163_u), MathHelper.func_76128_c(bat.field_70161_v));
    }

    /** Whether the bat is at its own hang spot. */
    private boolean atOwnSpot(EntityBat bat) {
        return colony
                && MathHelper.func_76128_c(bat.field_70165_t) == hangX
                && MathHelper.func_76128_c(bat.field_70163_u) == hangY
                && MathHelper.func_76128_c(bat.field_70161_v) == hangZ;
    }

    /** Drop out of the colony and live as a loner. */
    private void leaveColony() {
        colony = false;
        // Long.MIN_VALUE marks that no spot is claimed.
        claimedKey = Long.MIN_VALUE;
        // Zero makes the loner roll a fresh search countdown on the next tick.
        homeSearch = 0;
        setMode(Mode.UNSET);
    }

    // ---- legged journeys ----
    private boolean leave(EntityBat bat) {
        // Legs: 0 roost, 1 exit mouth, 2 a point above the exit; then flock.
        if (!wayChecked) {
            wayChecked = true;
            if (!BatColonies.checkWayOut(bat.field_70170_p, this)) {
                shutTicks = SHUT_RETRY_TICKS;
                // Way out blocked: head back in.
                setMode(Mode.HOMING);
                return true;
            }
        }
        if (leg == 0) {
            if (steerLeg(bat, roostX + 0.5D, roostY - 0.4D, roostZ + 0.5D, FLY_SPEED, 1.5D)) nextLeg();
        } else if (leg == 1) {
            if (steerLeg(bat, exitX + 0.5D, exitY + 0.5D, exitZ + 0.5D, FLY_SPEED, 1.8D)) nextLeg();
        } else {
            if (steerLeg(bat, exitX + 0.5D, exitY + 4.5D, exitZ + 0.5D, FLY_SPEED, 1.5D)) setMode(Mode.FLOCKING);
        }
        return true;
    }

    /** Back in through the exit; a blocked way in makes the bat leave the colony. */
    private boolean comeBack(EntityBat bat) {
        if (!wayChecked) {
            wayChecked = true;
            // Unlike leave(), a blocked way back in drops the colony instead of retrying.
            if (!BatColonies.checkWayOut(bat.field_70170_p, this)) { leaveColony(); return false; }
        }
        if (leg == 0) {
            if (steerLeg(bat, exitX + 0.5D, exitY + 4.5D, exitZ + 0.5D, FLY_SPEED, 1.8D)) nextLeg();
        } else {
            if (steerLeg(bat, exitX + 0.5D, exitY + 0.5D, exitZ + 0.5D, FLY_SPEED, 1.5D)) setMode(Mode.HOMING);
        }
        return true;
    }

    // ---- locomotion ----
    private static void takeOff(EntityBat bat) {
        if (!bat.func_82235_h()) return;
        bat.func_82236_f(false);
        bat.field_70170_p.func_72889_a((EntityPlayer) null, 1015, (int) bat.field_70165_t, (int) bat.field_70163_u, (int) bat.field_70161_v, 0);
    }

    // ---- hunting ----
    /**
     * Whether a bat hunts at all: three of the eight values of the key's top bits.
     * allBoldForTest makes every bat hunt.
     */
    public static boolean isBold(int batKey) {
        // This takes bits 27 to 29 of the key, a value 0..7. Values 0, 1 and 2 hunt, so 3 keys in
        // 8 are bold.
        return ((batKey >>> 27) & 7) < 3 || allBoldForTest;
    }

    private void lookForPrey(EntityBat bat) {
        if (!isBold(BatColonies.batKey(bat))) return;
        World world = bat.field_70170_p;
        // Near the roost: scan the area around the roost, more eagerly. Elsewhere: a box around the bat.
        boolean mouth = colony && Math.abs(bat.field_70165_t - roostX) < 16D
                && Math.abs(bat.field_70161_v - roostZ) < 16D && Math.abs(bat.field_70163_u - roostY) < 12D;
        AxisAlignedBB box;
        int odds;
        if (mouth) {
            // The box spans 17 blocks across and runs from 8 below to 2 above the roost.
            box = AxisAlignedBB.func_72330_a(roostX - 8, roostY - 8, roostZ - 8, roostX + 9, roostY + 2, roostZ + 9);
            odds = allBoldForTest ? 2 : 6;
        } else {
            box = bat.field_70121_D.func_72314_b(5D, 5D, 5D);
            odds = 30;
        }
        // Near the roost a scan hunts 1 time in 6, elsewhere 1 in 30. With scans every 40 ticks,
        // that is about one hunt per 1200 ticks away from the roost.
        if (bat.func_70681_au().nextInt(odds) != 0) return;
        List<?> targets = world.func_72872_a(EntityMob.class, box);
        Entity prey = null;
        double best = Double.MAX_VALUE;
        for (Object o : targets) {
            Entity e = (Entity) o;
            // Subclasses of these two types count as prey too.
            if ((e instanceof EntitySpider || e instanceof EntitySilverfish) && e.func_70089_S()) {
                double d = e.func_70068_e(bat);
                if (d < best) { best = d; prey = e; }
            }
        }
        // Only the nearest prey is tried. If it can't be seen, this scan ends without trying the
        // next one.
        if (prey == null || !bat.func_70685_l(prey)) return;
        preyId = prey.func_145782_y();
        swoopTicks = 0;
        takeOff(bat);
        // The mode is assigned directly, not through setMode, so journey counters are left alone.
        // The flee that ends every swoop finishes with setMode(UNSET), which resets them.
        mode = Mode.SWOOP;
        statSwoops++;
    }

    private void swoop(EntityBat bat) {
        Entity prey = bat.field_70170_p.func_73045_a(preyId);
        // The swoop gives up after 160 ticks, or when the prey is over 20 blocks away (400
        // squared).
        if (prey == null || !prey.func_70089_S() || ++swoopTicks > 160
                || prey.func_70068_e(bat) > 400D) {
            // Fleeing from a point straight below gives no sideways offset, so the flee point is 3
            // blocks above the bat.
            startFlee(bat, bat.field_70165_t, bat.field_70163_u - 2D, bat.field_70161_v, 30);
            attackCooldown = 400;
            return;
        }
        // The bat aims at 90% of the prey's height above its lower edge.
        steer(bat, prey.field_70165_t, prey.field_70121_D.field_72338_b + prey.field_70131_O * 0.9D, prey.field_70161_v, DART_SPEED);
        // A hit counts when the bat's box, grown by 0.3, touches the prey's box.
        if (bat.field_70121_D.func_72314_b(0.3D, 0.3D, 0.3D).func_72326_a(prey.field_70121_D)) {
            // Silverfish get the custom peck source, other prey ordinary mob damage.
            DamageSource src = prey instanceof EntitySilverfish ? PECK : DamageSource.func_76358_a(bat);
            prey.func_70097_a(src, PECK_DAMAGE);
            bat.field_70170_p.func_72956_a(bat, "mob.bat.idle", 0.35F, 1.5F + bat.func_70681_au().nextFloat() * 0.2F);
            statPecks++;
            // After the peck, flee from the prey.
            startFlee(bat, prey.field_70165_t, prey.field_70163_u, prey.field_70161_v, 50 + bat.func_70681_au().nextInt(40));
            // The cooldown is 3600..7199 ticks.
            attackCooldown = 3600 + bat.func_70681_au().nextInt(3600); // 3-6 minutes before hunting again
        }
    }

    /** A hurt bat flees from its attacker and holds off hunting for a while. */
    public void onHurt(EntityBat bat, DamageSource source) {
        if (!ModConfig.batColoniesEnabled) return;
        Entity attacker = source.func_76346_g();
        // Damage with no attacker entity changes nothing.
        if (attacker == null) return;
        startFlee(bat, attacker.field_70165_t, attacker.field_70163_u, attacker.field_70161_v, 100 + bat.func_70681_au().nextInt(60));
        // The max keeps a longer cooldown that is already running.
        attackCooldown = Math.max(attackCooldown, 2400);
    }

    private void startFlee(EntityBat bat, double fromX, double fromY, double fromZ, int ticks) {
        double ax = bat.field_70165_t - fromX, az = bat.field_70161_v - fromZ;
        // The 0.3 floor avoids dividing by zero when the source is straight above or below. Then
        // ax and az are both zero and the flee point has no sideways part. Otherwise it lies 7
        // blocks away horizontally: a source 3 blocks east and 4 north gives ah 5, so the bat
        // heads 4.2 west and 5.6 south.
        double ah = Math.max(0.3D, Math.sqrt(ax * ax + az * az));
        fleeX = bat.field_70165_t + ax / ah * 7D;
        fleeZ = bat.field_70161_v + az / ah * 7D;
        fleeY = Math.max(bat.field_70163_u, fromY) + 3D;
        fleeTicks = ticks;
        mode = Mode.FLEE;
        preyId = -1;
    }

    private void flee(EntityBat bat) {
        steer(bat, fleeX, fleeY, fleeZ, DART_SPEED);
        // setMode(UNSET) also resets journey state; a loner with UNSET just returns false.
        if (--fleeTicks <= 0) setMode(Mode.UNSET); // decide afresh
    }

    /** Picks the mode from where the bat is and whether the colony is out. */
    private Mode resolve(EntityBat bat, boolean out) {
        boolean outside = bat.field_70170_p.func_72937_j(
                MathHelper.func_76128_c(bat.field_70165_t), MathHelper.func_76128_c(bat.field_70163_u), MathHelper.func_76128_c(bat.field_70161_v));
        double dx = bat.field_70165_t - roostX - 0.5D, dz = bat.field_70161_v - roostZ - 0.5D;
        boolean atHome = dx * dx + dz * dz < 16D && Math.abs(bat.field_70163_u - roostY) < 4D;
        return out ? (outside ? Mode.FLOCKING : atHome ? Mode.HOME : Mode.LEAVING)
                   : (outside ? Mode.RETURNING : atHome ? Mode.HOME : Mode.HOMING);
    }

    private void setMode(Mode next) {
        mode = next;
        // Every mode change forces leave() and comeBack() to check the way again.
        wayChecked = false;
        restTicks = 0;
        leg = 0;
        bestDistance = Double.MAX_VALUE;
        stuckTicks = 0;
        unstuckTries = 0;
    }

    private void nextLeg() {
        leg++;
        bestDistance = Double.MAX_VALUE;
        stuckTicks = 0;
        unstuckTries = 0;
    }

    /** Steers toward a waypoint; true once within reach, or when the leg is skipped after being stuck three times. */
    private boolean steerLeg(EntityBat bat, double x, double y, double z, double speed, double reach) {
        double dx = x - bat.field_70165_t, dy = y - bat.field_70163_u, dz = z - bat.field_70161_v;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Progress counts only when the distance beats the best so far by more than half a block.
        // After 240 ticks without progress the bat wanders 40..99 ticks, and on the third time the
        // leg counts as reached.
        if (d < bestDistance - 0.5D) { bestDistance = d; stuckTicks = 0; }
        else if (++stuckTicks > STUCK_TICKS) {
            stuckTicks = 0;
            bestDistance = Double.MAX_VALUE;
            if (++unstuckTries >= 3) { unstuckTries = 0; return true; } // skip this leg
            wanderTicks = 40 + bat.func_70681_au().nextInt(60); // flap around, then retry
        }
        steer(bat, x, y, z, speed);
        return d < reach;
    }

    /**
     * Direct motion steering toward a point: eased velocity, slowing when near, yaw turned to the motion.
     */
    private static void steer(EntityBat bat, double x, double y, double z, double speed) {
        // Every steered move first ends hanging; takeOff does nothing for a bat that isn't
        // hanging.
        takeOff(bat);
        double dx = x - bat.field_70165_t, dy = y - bat.field_70163_u, dz = z - bat.field_70161_v;
        double h = Math.sqrt(dx * dx + dz * dz);
        // Speed scales with horizontal distance and reaches full speed from about 2.55 blocks. At
        // 1.5 blocks it is 0.65 of speed; at 0 it is 0.15.
        double want = speed * Math.min(1D, h / 3D + 0.15D);
        double nx = h > 1.0E-4D ? dx / h * want : 0D;
        double nz = h > 1.0E-4D ? dz / h * want : 0D;
        // The vertical aim is 0.42 plus half the height gap, kept within -0.6..1.1. A target 2
        // blocks below gives -0.58.
        double ny = Math.max(-0.6D, Math.min(1.1D, 0.42D + dy * 0.5D));
        // Each axis moves 10% of the way to the wanted velocity per tick, so turns are eased.
        bat.field_70159_w += (nx - bat.field_70159_w) * 0.1D;
        bat.field_70181_x += (ny - bat.field_70181_x) * 0.1D;
        bat.field_70179_y += (nz - bat.field_70179_y) * 0.1D;
        float yaw = (float)(Math.atan2(bat.field_70179_y, bat.field_70159_w) * 180D / Math.PI) - 90F;
        bat.field_70177_z += MathHelper.func_76142_g(yaw - bat.field_70177_z);
        bat.field_70701_bs = 0.5F;
    }

    /**
     * Bats with the same roost coordinates get the same key.
     */
    int colonyKey() { return roostX * 73856093 ^ roostY * 19349663 ^ roostZ * 83492791; }

    boolean sameRoost(BatBrain other) {
        return roostX == other.roostX && roostY == other.roostY && roostZ == other.roostZ;
    }

    /** Join the other bat's colony: roost, exit and anchor are copied; the hang spot stays. */
    void joinColonyOf(BatBrain other) {
        colony = true;
        roostX = other.roostX; roostY = other.roostY; roostZ = other.roostZ;
        exitX = other.exitX; exitY = other.exitY; exitZ = other.exitZ;
        anchorX = other.anchorX; anchorY = other.anchorY; anchorZ = other.anchorZ;
    }

    // ---- persistence ----
    public void writeTo(NBTTagCompound tag) {
        NBTTagCompound c = new NBTTagCompound();
        c.func_74757_a("Decided", decided);
        // Loners write no Colony entry. Mode, cooldowns and claimedKey are not saved, so after
        // loading, the mode is UNSET and is resolved from where the bat is.
        if (colony) {
            c.func_74783_a("Colony", new int[] {
                roostX, roostY, roostZ, hangX, hangY, hangZ, exitX, exitY, exitZ, anchorX, anchorY, anchorZ });
        }
        tag.func_74782_a("BTBBat", c);
    }

    public void readFrom(NBTTagCompound tag) {
        // Without the compound nothing changes; decided stays false, so the decision runs again.
        if (!tag.func_150297_b("BTBBat", 10)) return;
        NBTTagCompound c = tag.func_74775_l("BTBBat");
        decided = c.func_74767_n("Decided");
        int[] a = c.func_74759_k("Colony");
        // Only exactly 12 entries restore a colony. Any other length leaves colony false and the
        // coordinates as they were.
        colony = a.length == 12;
        if (colony) {
            roostX = a[0]; roostY = a[1]; roostZ = a[2];
            hangX = a[3]; hangY = a[4]; hangZ = a[5];
            exitX = a[6]; exitY = a[7]; exitZ = a[8];
            anchorX = a[9]; anchorY = a[10]; anchorZ = a[11];
        }
    }

    // ---- test accessors ----
    public boolean isColonyForTest() { return colony; }

    public boolean isDecidedForTest() { return decided; }

    public String modeForTest() { return mode.name(); }

    public boolean isWanderingForTest() { return wanderTicks > 0; }

    public int[] colonyForTest() {
        return new int[] { roostX, roostY, roostZ, hangX, hangY, hangZ, exitX, exitY, exitZ, anchorX, anchorY, anchorZ };
    }

    public int colonyKeyForTest() { return colonyKey(); }

    public static int pecksForTest() { return statPecks; }

    /** {nanos, ticks, swoops, pecks}, then reset. */
    public static long[] statsForTest() {
        long[] s = { statNanos, statTicks, statSwoops, statPecks };
        // The counters are cleared after each read.
        statNanos = statTicks = 0;
        statSwoops = statPecks = 0;
        return s;
    }

}
