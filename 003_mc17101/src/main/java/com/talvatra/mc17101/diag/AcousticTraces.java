/*
 * Runs short per-player sequences of footstep sounds, sent as packets only to that player and
 * placed behind them. start() admits a player only when several checks pass and no other player is
 * within 16 blocks; maybeSample() calls it at random for quiet players, weighted by
 * SampleScheduler. onServerTick advances each active Trace once per tick through advance(). A few
 * ticks of movement measurement choose a follow or approach shape, and impulse() then plays steps
 * until the steps run out, the player turns toward the last sound, moves wrongly or hits a tick
 * limit. At that point the trace is removed.
 */
package com.talvatra.mc17101.diag;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.S29PacketSoundEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;

/**
 * Transient acoustic traces: server-sent footstep sounds played only to a lone
 * listener, either following or approaching them.
 */
public final class AcousticTraces {
    public static final AcousticTraces INSTANCE = new AcousticTraces();

    static final int FOLLOW = 0;
    static final int APPROACH = 1;
    static final int DECIDING = 2;

    /**
     * This is the number of ticks spent measuring how far the player walks before decide() picks a
     * shape.
     */
    private static final int DECIDE_TICKS = 6;
    /**
     * This single static value is shared by all players and holds the latest state set by start()
     * or decide(). Only shapeForTest reads it.
     */
    private static String lastShape = "none";

    /**
     * A trace starts when a random value in [0, 60) falls below the player's weight. A weight of
     * 3, for example, gives 3/60, or 5%, per call.
     */
    static final int CHANCE_DENOMINATOR_QUIET = 60;
    private static final double ALONE_RADIUS = 16.0D;
    private static final double FACING_DEGREES = 70.0D;
    /**
     * This is the horizontal distance, in blocks, that the player must walk in follow shape to
     * earn one echoed step.
     */
    private static final double STRIDE = 1.6666666666666667D;
    /**
     * This is a hard cap on a trace's age in ticks, and it applies to both shapes.
     */
    private static final int MAX_TICKS = 600;
    /**
     * A follow trace whose player has never completed a stride ends at this age.
     */
    private static final int IDLE_LIMIT_TICKS = 300;
    /**
     * Multiplies the ground block's own sound volume.
     */
    private static final float LEVEL = 0.15F;

    /**
     * The map is keyed by player UUID, so each player has at most one trace.
     */
    private final Map<UUID, Trace> active = new HashMap<UUID, Trace>();

    private AcousticTraces() {
    }

    private static final class Trace {
        final UUID listener;
        int shape = DECIDING;
        double decideWalked;
        int ticks;
        /**
         * A value of -1 means no step is scheduled yet.
         */
        int nextImpulse = -1;
        int impulsesLeft;
        double distance;
        double lastX;
        double lastZ;
        double walked;
        boolean hasWalked;
        int stillTicks;
        boolean lastQueued;
        int played;
        double originX;
        double originZ;
        boolean hasOrigin;

        Trace(EntityPlayerMP player) {
            this.listener = player.func_110124_au();
            this.lastX = player.field_70165_t;
            this.lastZ = player.field_70161_v;
        }

        void decide(EntityPlayerMP player) {
            Random rand = player.field_70170_p.field_73012_v;

            // If the player walked more than 0.3 blocks during deciding, the trace follows: steps
            // come at 4.5–5.5 blocks with 5 to 9 of them. Otherwise it approaches: it starts at
            // 8.5–9.5 blocks with 4 to 6 steps, the first coming 4 to 13 ticks later.
            if (decideWalked > 0.3D) {
                shape = FOLLOW;
                distance = 4.5D + rand.nextDouble();
                impulsesLeft = 5 + rand.nextInt(5);
                walked = 0.0D;
            } else {
                shape = APPROACH;
                distance = 8.5D + rand.nextDouble();
                impulsesLeft = 4 + rand.nextInt(3);
                nextImpulse = ticks + 4 + rand.nextInt(10);
            }

            lastShape = shape == FOLLOW ? "follow" : "approach";
        }
    }

    public static boolean start(EntityPlayerMP player, boolean byHand) {
        if (player == null || player.field_70128_L || player.field_71093_bK != 0
                || player.field_70154_o != null) {
            return false;
        }

        // Automatic starts are also refused when field_75098_d on the player's field_71075_bZ is
        // set. Starts by hand skip this check.
        if (!byHand && player.field_71075_bZ.field_75098_d) {
            return false;
        }

        // A player who already has a trace is refused, which keeps the map at one entry per
        // player.
        if (INSTANCE.active.containsKey(player.func_110124_au()) || !alone(player)) {
            return false;
        }

        Trace trace = new Trace(player);
        INSTANCE.active.put(trace.listener, trace);
        lastShape = "deciding";
        return true;
    }

    static void maybeSample(WorldServer world, List<EntityPlayerMP> players) {
        for (EntityPlayerMP player : players) {
            if (!quiet(world, player)) {
                continue;
            }

            double weight = SampleScheduler.weight(world, player);

            // The method returns after the first start, so one call begins at most one trace even
            // if several players qualify.
            if (world.field_73012_v.nextDouble() * CHANCE_DENOMINATOR_QUIET < weight) {
                start(player, false);
                return;
            }
        }
    }

    static boolean quiet(WorldServer world, EntityPlayerMP player) {
        // The player counts as quiet whenever func_72935_r is false. Otherwise the result depends
        // on func_72937_j for the block one above the player's floored feet.
        if (!world.func_72935_r()) {
            return true;
        }
        return !world.func_72937_j(
                MathHelper.func_76128_c(player.field_70165_t),
                MathHelper.func_76128_c(player.field_70163_u) + 1,
                MathHelper.func_76128_c(player.field_70161_v));
    }

    private static boolean alone(EntityPlayerMP player) {
        // Uses squared distances, so this test is true only when every other player is at least 16
        // blocks away (256 squared).
        for (Object other : player.field_70170_p.field_73010_i) {
            if (other != player && other instanceof EntityPlayerMP
                    && ((EntityPlayerMP) other).func_70068_e(player)
                            < ALONE_RADIUS * ALONE_RADIUS) {
                return false;
            }
        }
        return true;
    }

    public static int clearAll() {
        int count = INSTANCE.active.size();
        INSTANCE.active.clear();
        return count;
    }

    public static int count() {
        return INSTANCE.active.size();
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, and the server lookup is skipped when no traces are
        // active.
        if (event.phase != TickEvent.Phase.END || active.isEmpty()) {
            return;
        }

        MinecraftServer server = MinecraftServer.func_71276_C();

        if (server == null) {
            return;
        }

        Iterator<Trace> it = active.values().iterator();

        while (it.hasNext()) {
            Trace trace = it.next();
            // A player who cannot be found in the server's player list by UUID ends their trace.
            EntityPlayerMP player = listener(server, trace.listener);

            if (player == null || !advance(trace, player)) {
                it.remove();
            }
        }
    }

    private static EntityPlayerMP listener(MinecraftServer server, UUID id) {
        for (Object player : server.func_71203_ab().field_72404_b) {
            if (((EntityPlayerMP) player).func_110124_au().equals(id)) {
                return (EntityPlayerMP) player;
            }
        }
        return null;
    }

    /**
     * Returns false to end the trace. Each call is one tick of the state machine.
     */
    private static boolean advance(Trace trace, EntityPlayerMP player) {
        if (player.field_70128_L || player.field_71093_bK != 0
                || player.field_70154_o != null || player.func_70051_ag()) {
            return false;
        }

        // The tick counter is incremented before the limit check, so the trace runs through tick
        // 600 and ends on tick 601.
        trace.ticks++;

        if (trace.ticks > MAX_TICKS || !alone(player) || facesOrigin(trace, player)) {
            return false;
        }

        // This is the horizontal movement since the previous tick. The last position is updated
        // every tick, including while deciding.
        double step = Math.hypot(player.field_70165_t - trace.lastX,
                player.field_70161_v - trace.lastZ);
        trace.lastX = player.field_70165_t;
        trace.lastZ = player.field_70161_v;

        if (trace.shape == DECIDING) {
            trace.decideWalked += step;

            if (trace.ticks >= DECIDE_TICKS) {
                trace.decide(player);
            }

            return true;
        }

        // In approach shape, any movement above 0.08 blocks per tick ends the trace. Each step
        // moves 1.0–1.3 blocks closer but never nearer than 3.5, so 9.0 drops to about 8 and so
        // on. The next step follows 9 to 12 ticks later, and the trace ends once the last step has
        // played.
        if (trace.shape == APPROACH) {
            if (step > 0.08D) {
                return false;
            }
            if (trace.ticks < trace.nextImpulse) {
                return true;
            }

            impulse(trace, player);
            trace.distance = Math.max(3.5D,
                    trace.distance - 1.0D - player.field_70170_p.field_73012_v
                            .nextDouble() * 0.3D);
            trace.nextImpulse = trace.ticks + 9
                    + player.field_70170_p.field_73012_v.nextInt(4);
            trace.impulsesLeft--;
            return trace.impulsesLeft > 0;
        }

        if (step > 0.02D) {
            trace.walked += step;
            trace.stillTicks = 0;

            // A completed stride schedules a step 4 to 6 ticks later, but only if no future step
            // is already pending. The remainder carries over to the next stride.
            if (trace.walked >= STRIDE) {
                trace.walked -= STRIDE;
                trace.hasWalked = true;

                if (trace.nextImpulse < trace.ticks) {
                    trace.nextImpulse = trace.ticks + 4
                            + player.field_70170_p.field_73012_v.nextInt(3);
                }
            }
        } else if (++trace.stillTicks == 6 && trace.hasWalked && !trace.lastQueued) {
            // Once the player has stood still for 6 ticks after walking, one final step is queued
            // 8 to 13 ticks later. Playing it ends the trace.
            trace.lastQueued = true;
            trace.nextImpulse = trace.ticks + 8
                    + player.field_70170_p.field_73012_v.nextInt(6);
        }

        // A step fires only on exactly the scheduled tick. In follow shape, playing the queued
        // final step or using up the step count ends the trace.
        if (trace.ticks == trace.nextImpulse) {
            impulse(trace, player);

            if (trace.lastQueued || --trace.impulsesLeft <= 0) {
                return false;
            }
        }

        // A follow trace stays alive after the first stride. Before that, it lasts only until tick
        // 300.
        return trace.hasWalked || trace.ticks < IDLE_LIMIT_TICKS;
    }

    /**
     * Returns true when the direction to the last sound lies within 70 degrees of the look vector
     * derived from yaw. With cos 70° ≈ 0.342, it compares the normalized dot product against that
     * value. A sound less than 0.5 blocks away is ignored.
     */
    private static boolean facesOrigin(Trace trace, EntityPlayerMP player) {
        if (!trace.hasOrigin) {
            return false;
        }

        double dx = trace.originX - player.field_70165_t;
        double dz = trace.originZ - player.field_70161_v;
        double length = Math.hypot(dx, dz);

        if (length < 0.5D) {
            return false;
        }

        double yaw = Math.toRadians(player.field_70177_z);
        double lookX = -Math.sin(yaw);
        double lookZ = Math.cos(yaw);

        return ((dx * lookX) + (dz * lookZ)) / length
                > Math.cos(Math.toRadians(FACING_DEGREES));
    }

    private static void impulse(Trace trace, EntityPlayerMP player) {
        // The position is the player's position plus (sin, −cos) times distance, which is the
        // opposite of the look vector used in facesOrigin. The sound therefore lands behind the
        // player, jittered by ±15 degrees.
        double yaw = Math.toRadians(player.field_70177_z
                + ((player.field_70170_p.field_73012_v.nextDouble() - 0.5D) * 30.0D));
        double x = player.field_70165_t + (Math.sin(yaw) * trace.distance);
        double z = player.field_70161_v - (Math.cos(yaw) * trace.distance);
        int bx = MathHelper.func_76128_c(x);
        int bz = MathHelper.func_76128_c(z);
        int top = MathHelper.func_76128_c(player.field_70163_u) + 1;

        // If func_72899_e is false for that column, nothing plays and no origin is recorded. The
        // step still counts as spent in the caller.
        if (!player.field_70170_p.func_72899_e(bx, top, bz)) {
            return;
        }

        // Scans five blocks downward from one above the player's feet for the first block whose
        // material passes func_76230_c.
        for (int by = top; by >= top - 4; by--) {
            Block ground = player.field_70170_p.func_147439_a(bx, by, bz);

            if (!ground.func_149688_o().func_76230_c()) {
                continue;
            }

            // If the block above that ground is non-air and also passes the material test, nothing
            // plays.
            if (!player.field_70170_p.func_147437_c(bx, by + 1, bz)
                    && player.field_70170_p.func_147439_a(bx, by + 1, bz)
                            .func_149688_o().func_76230_c()) {
                return;
            }

            Block.SoundType sound = ground.field_149762_H;
            // The pitch is the block's base pitch scaled to between 92% and 100%, and the volume
            // is its base volume times 0.15.
            float pitch = sound.func_150494_d()
                    * (0.92F + player.field_70170_p.field_73012_v.nextFloat() * 0.08F);
            player.field_71135_a.func_147359_a(new S29PacketSoundEffect(
                    sound.func_150498_e(), x, by + 1.0D, z,
                    sound.func_150497_c() * LEVEL, pitch));

            // The origin is recorded only when a packet was actually sent, so facesOrigin compares
            // against the last step the player could hear.
            trace.originX = x;
            trace.originZ = z;
            trace.hasOrigin = true;
            trace.played++;
            return;
        }
    }

    /**
     * Returns -1 when the player has no active trace.
     */
    public static int playedForTest(EntityPlayerMP player) {
        Trace trace = INSTANCE.active.get(player.func_110124_au());
        return trace == null ? -1 : trace.played;
    }

    public static boolean activeForTest(EntityPlayerMP player) {
        return INSTANCE.active.containsKey(player.func_110124_au());
    }

    public static String shapeForTest() {
        return lastShape;
    }

    public static List<UUID> listenersForTest() {
        return new ArrayList<UUID>(INSTANCE.active.keySet());
    }
}
