/*
 * Decides on the server when sky events appear over the overworld and sends each one to every
 * player in dimension 0 as a MessageShootingStar. Comet, shower, procession and aurora nights come
 * from a hash of the world seed, the day number and a salt, so they are the same on every run. The
 * moment and count of single meteors come from the world's shared random. A meteor whose seed
 * classifies as a superbolide is queued. On its terminal tick it blinds and hurts the queued
 * players who can still see the sky. Each event also credits every player present through
 * SkyAchievements.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.handler.achievement.SkyAchievements;
import com.talvatra.mc17101.network.MessageShootingStar;
import com.talvatra.mc17101.util.ShootingStarSeeds;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/**
 * 主世界天象触发器（服务端）：零星流星、流星雨、大流星、极光与彗星。
 * 每 {@link #CHECK_INTERVAL_TICKS} tick 判定一次，命中后将种子包进
 * {@link MessageShootingStar} 发给主世界全部玩家。零星流星的机会随满月降低。
 */
public final class ShootingStarHandler {

    /** 每 N 个 tick 掷一次骰（20 tick=1s）。 */
    private static final int CHECK_INTERVAL_TICKS = 20;
    /** 夜晚窗口（一天 0..24000 中的暗期）。 */
    private static final int NIGHT_START = 13000;
    /**
     * Times of day run from 0 to 24000. Both ends are inclusive in the night check.
     */
    private static final int NIGHT_END = 23000;
    /** 非流星雨之夜的零星流星基础命中率（每次检查）。 */
    private static final double NORMAL_CHANCE_PER_CHECK = 0.006D;
    /** 流星雨之夜：每次检查撒一阵的概率。 */
    private static final double SHOWER_CHANCE_PER_CHECK = 0.15D;
    /** 一阵连发数上限（1..N）。 */
    private static final int SHOWER_MAX_BURST = 2;
    /** 流星雨之夜概率：每 N 夜一场。 */
    private static final int SHOWER_NIGHT_ONE_IN = 8;
    /** 大流星之夜概率：每 N 夜一场。 */
    private static final int PROCESSION_NIGHT_ONE_IN = 150;
    /** 极光概率：每 N 夜一场。 */
    private static final int AURORA_NIGHT_ONE_IN = 10;
    /** 极光广播间隔（tick）。 */
    private static final int AURORA_REFRESH_TICKS = 100;
    /** 极光每次广播的维持时长（tick）。 */
    private static final float AURORA_HOLD_TICKS = 250.0F;
    /** 彗星：每 N 夜过近日点一次。 */
    private static final int COMET_PERIOD_NIGHTS = 730;
    /** 彗星：近日点前后的可见夜数。 */
    private static final int COMET_VISIBLE_HALF_NIGHTS = 14;
    /** 彗星可见窗口（傍晚 .. 黎明）。 */
    private static final int COMET_START = 12400;
    /**
     * This comet window starts earlier and ends later than the meteor night window, and the comet
     * is checked before the night filter.
     */
    private static final int COMET_END = 23600;

    /** 各天象日哈希的盐（互不相同，各天象互不关联）。 */
    private static final long SHOWER_SALT = 23477250887537524L;
    private static final long PROCESSION_SALT = 22643820871381875L;
    private static final long AURORA_SALT = 71972686885473L;
    private static final long COMET_SALT = 0x0000436f6d6574L;       // "Comet"
    /**
     * Each day number is multiplied by this value before the XOR, which spreads neighboring days
     * apart in dayHash.
     */
    private static final long DAY_PRIME = 6364136223846793005L;

    private static final String CLASS_SUPERBOLIDE = "superbolide";
    /** 极亮火球伤害（半颗心）。 */
    private static final float SUPERBOLIDE_DAMAGE = 1.0F;
    /** 极亮火球失明时长（120 ticks，约 6 秒）。 */
    private static final int SUPERBOLIDE_BLINDNESS_TICKS = 120;
    private static final DamageSource SUPERBOLIDE_SOURCE =
            new DamageSource("superbolide").func_76348_h();

    /** 上次放过大流星的日；每日至多一次。 */
    private long lastProcessionDay = -1L;
    /**
     * Together with lastProcessionDay this limits each world to one procession per day. A change
     * of world resets the day.
     */
    private WeakReference<World> lastProcessionWorld = new WeakReference<World>(null);

    private static final class PendingSuperbolide {
        final WeakReference<World> world;
        /**
         * terminalTotalTime is measured in total world time, which keeps counting when the time of
         * day is changed.
         */
        final long terminalTotalTime;
        /**
         * These are the players present in the world when the meteor was scheduled. Only they can
         * be hit, and anyone who leaves before impact is dropped.
         */
        final Set<UUID> eligiblePlayers = new HashSet<UUID>();
        long lastTotalTime;
        long lastWorldTime;

        PendingSuperbolide(World world, int terminalTick) {
            this.world = new WeakReference<World>(world);
            this.lastTotalTime = world.func_82737_E();
            this.terminalTotalTime = this.lastTotalTime + terminalTick;
            this.lastWorldTime = world.func_72820_D();
            for (Object o : world.field_73010_i) {
                if (o instanceof EntityPlayerMP) {
                    eligiblePlayers.add(((EntityPlayerMP) o).func_110124_au());
                }
            }
        }
    }

    /**
     * This is shared across ticks and worlds. Each entry is processed only by the tick of its own
     * world.
     */
    private final List<PendingSuperbolide> pendingSuperbolides = new ArrayList<PendingSuperbolide>();

    @SubscribeEvent
    public void onWorldTick(TickEvent.WorldTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.world.field_72995_K) {
            return;
        }
        // 天象只在主世界（维度 0）判定。
        if (event.world.field_73011_w.field_76574_g != 0) {
            return;
        }
        // This runs on every overworld tick, before the 20-tick gate, so impacts land on their
        // exact terminal tick.
        tickPendingSuperbolides(event.world);
        if (event.world.func_82737_E() % CHECK_INTERVAL_TICKS != 0L) {
            return;
        }
        // 世界中无玩家时不掷骰。
        if (event.world.field_73010_i.isEmpty()) {
            return;
        }

        long timeOfDay = event.world.func_72820_D() % 24000L;
        // ── 彗星：可见期内每 100 tick 广播一次，种子按本次回归固定 ──────────
        if (timeOfDay >= COMET_START && timeOfDay <= COMET_END
                && isCometNight(event.world, event.world.func_72820_D() / 24000L)) {
            if (event.world.func_82737_E() % 100L == 0L) {
                int d = cometNightsFromPerihelion(event.world,
                        event.world.func_72820_D() / 24000L);
                // The apparition counts which orbit the current visible window belongs to, so the
                // comet keeps one seed for the whole window. For example, with seed mod 730 = 100,
                // day 95 gives d = -5 and day 110 gives d = 10. Both give floorDiv(0, 730) = 0.
                long apparition = Math.floorDiv(
                        event.world.func_72820_D() / 24000L
                                - d
                                - Math.floorMod(event.world.func_72905_C(), (long) COMET_PERIOD_NIGHTS),
                        (long) COMET_PERIOD_NIGHTS);
                // progress runs from -1 before perihelion through 0 to 1 after it.
                float progress = d / (float) COMET_VISIBLE_HALF_NIGHTS;
                long cometSeed = event.world.func_72905_C()
                        ^ (apparition * DAY_PRIME)
                        ^ COMET_SALT;
                NetworkHandler.sendToDimension(
                        new MessageShootingStar(cometSeed,
                                (byte) 4, 250.0F, progress), 0);
                creditAll(event.world, "comet");
            }
        }
        if (timeOfDay < NIGHT_START || timeOfDay > NIGHT_END) {
            return;
        }

        long day = event.world.func_72820_D() / 24000L;

        Random rand = event.world.field_73012_v;
        // 切换世界时重置大流星记录。
        if (lastProcessionWorld.get() != event.world) {
            lastProcessionWorld = new WeakReference<World>(event.world);
            lastProcessionDay = -1L;
        }
        // ── 极光：按日哈希决定，每 100 tick 广播一次 ────────────────────────
        if (isAuroraNight(event.world, day) && event.world.func_82737_E() % AURORA_REFRESH_TICKS == 0L) {
            NetworkHandler.sendToDimension(
                    new MessageShootingStar(dayHash(event.world, day, AURORA_SALT),
                            (byte) 3, AURORA_HOLD_TICKS, 0.0F), 0);
            creditAll(event.world, "aurora");
        }

        // ── 大流星：当夜触发时刻由日哈希定于 [13500, 20500)，到点后发一次 ────
        if (day != lastProcessionDay && isProcessionNight(event.world, day)) {
            long procHash = dayHash(event.world, day, PROCESSION_SALT);
            // A Random seeded from the day hash puts the trigger in [13500, 20500). The event
            // fires at the first 20-tick check at or after that time, and lastProcessionDay stops
            // it from firing again that night.
            int triggerTime = 13500 + new Random(procHash).nextInt(7000);
            if (timeOfDay >= triggerTime) {
                lastProcessionDay = day;
                NetworkHandler.sendToDimension(
                        new MessageShootingStar(rand.nextLong(),
                                (byte) 2, 0.0F, 0.0F), 0);
                creditAll(event.world, "procession");
            }
        }

        if (isShowerNight(event.world, day)) {
            // 流星雨之夜：每场有按日固定的辐射点（方位角 + 仰角）。
            if (event.world.field_73012_v.nextDouble() >= SHOWER_CHANCE_PER_CHECK) {
                return;
            }
            // The radiant is seeded from the day hash, so every burst of one night shares the same
            // azimuth (0..360) and elevation (30..70).
            Random radiantRand = new Random(dayHash(event.world, day, SHOWER_SALT) * 31L);
            float radiantPa = radiantRand.nextFloat() * 360.0F;          // 辐射点方位角
            float radiantDec = 30.0F + radiantRand.nextFloat() * 40.0F;  // 辐射点仰角 30-70°
            // nextInt(2) gives 0 or 1, so each burst holds one or two meteors.
            int burst = 1 + event.world.field_73012_v.nextInt(SHOWER_MAX_BURST);
            for (int i = 0; i < burst; i++) {
                long s = event.world.field_73012_v.nextLong();
                NetworkHandler.sendToDimension(
                        new MessageShootingStar(s, (byte) 1, radiantPa, radiantDec), 0);
                String trajectory = ShootingStarSeeds.classKeyOf(s);
                creditAll(event.world, trajectory);
                if (CLASS_SUPERBOLIDE.equals(trajectory)) {
                    scheduleSuperbolide(event.world, s, true);
                }
            }
            return;
        }
        // 零星流星：满月压低出现机会
        float moon = event.world.func_130001_d(); // 0=朔 .. 1=望
        // The moon factor cuts the chance by up to 65%: 0.006 per check at the new moon, 0.0021 at
        // the full moon.
        double chance = NORMAL_CHANCE_PER_CHECK * (1.0D - 0.65D * moon);
        if (event.world.field_73012_v.nextDouble() >= chance) {
            return;
        }
        long s = event.world.field_73012_v.nextLong();
        NetworkHandler.sendToDimension(new MessageShootingStar(s, (byte) 0, 0.0F, 0.0F), 0);
        String trajectory = ShootingStarSeeds.classKeyOf(s);
        creditAll(event.world, trajectory);
        if (CLASS_SUPERBOLIDE.equals(trajectory)) {
            scheduleSuperbolide(event.world, s, false);
        }
    }

    private void scheduleSuperbolide(World world, long seed, boolean fromRadiant) {
        // The delay until impact comes from the seed, and shower meteors pass fromRadiant true.
        pendingSuperbolides.add(new PendingSuperbolide(world,
                ShootingStarSeeds.superbolideTerminalTick(seed, fromRadiant)));
    }

    private void tickPendingSuperbolides(World tickingWorld) {
        long totalTime = tickingWorld.func_82737_E();
        long worldTime = tickingWorld.func_72820_D();
        Iterator<PendingSuperbolide> it = pendingSuperbolides.iterator();
        while (it.hasNext()) {
            PendingSuperbolide pending = it.next();
            World scheduledWorld = pending.world.get();
            if (scheduledWorld == null) {
                it.remove();
                continue;
            }
            if (scheduledWorld != tickingWorld) {
                continue;
            }

            // Players who have left this world are removed first, so an entry that is left with
            // nobody is dropped before any time checks.
            Iterator<UUID> playerIt = pending.eligiblePlayers.iterator();
            while (playerIt.hasNext()) {
                if (!hasPlayer(tickingWorld, playerIt.next())) {
                    playerIt.remove();
                }
            }
            if (pending.eligiblePlayers.isEmpty()) {
                it.remove();
                continue;
            }

            // 总时间倒退或世界时间跳变时作废
            long totalStep = totalTime - pending.lastTotalTime;
            long worldStep = worldTime - pending.lastWorldTime;
            // A gap in the time of day larger than one check interval between two processed ticks,
            // such as from a time change, or total time going backwards, cancels the impact
            // instead of letting it land.
            if (totalStep < 0L || Math.abs(worldStep) > CHECK_INTERVAL_TICKS) {
                it.remove();
                continue;
            }
            pending.lastTotalTime = totalTime;
            pending.lastWorldTime = worldTime;
            if (totalTime >= pending.terminalTotalTime) {
                applySuperbolide(tickingWorld, pending.eligiblePlayers);
                it.remove();
            }
        }
    }

    private static boolean hasPlayer(World world, UUID playerId) {
        for (Object o : world.field_73010_i) {
            if (o instanceof EntityPlayerMP && playerId.equals(((EntityPlayerMP) o).func_110124_au())) {
                return true;
            }
        }
        return false;
    }

    private static void applySuperbolide(World world, Set<UUID> eligiblePlayers) {
        for (Object o : world.field_73010_i) {
            if (!(o instanceof EntityPlayerMP)) continue;
            EntityPlayerMP p = (EntityPlayerMP) o;
            if (!eligiblePlayers.contains(p.func_110124_au())) continue;
            int x = MathHelper.func_76128_c(p.field_70165_t);
            // The sky test uses the block above the feet, at head height, so a player standing
            // under a roof is skipped.
            int y = MathHelper.func_76128_c(p.field_70163_u) + 1;
            int z = MathHelper.func_76128_c(p.field_70161_v);
            // 只影响头顶能看见天空的玩家。
            if (!world.func_72937_j(x, y, z)) continue;
            p.func_70690_d(new PotionEffect(
                    Potion.field_76440_q.field_76415_H,
                    SUPERBOLIDE_BLINDNESS_TICKS, 0));
            p.func_70097_a(SUPERBOLIDE_SOURCE, SUPERBOLIDE_DAMAGE);
            PlayerActionStats.recordSuperbolideHit(p);
        }
    }

    private static void creditAll(World world, String eventKey) {
        for (Object o : world.field_73010_i) {
            if (o instanceof EntityPlayerMP) {
                SkyAchievements.recordExperience((EntityPlayerMP) o, eventKey);
            }
        }
    }

    /** 由世界种子、日数与盐派生当日哈希——同世界同日恒定。 */
    private static long dayHash(World world, long day, long salt) {
        // The same seed, day and salt always give the same value, so every server and restart
        // agrees on which nights are special.
        return world.func_72905_C() ^ (day * DAY_PRIME) ^ salt;
    }

    /** 这晚是否为流星雨之夜。 */
    public static boolean isShowerNight(World world, long day) {
        // Each kind of night gets its own salt, so an aurora night says nothing about whether the
        // night is also a shower night.
        return new Random(dayHash(world, day, SHOWER_SALT)).nextInt(SHOWER_NIGHT_ONE_IN) == 0;
    }

    /** 这晚是否为大流星之夜。 */
    public static boolean isProcessionNight(World world, long day) {
        return new Random(dayHash(world, day, PROCESSION_SALT)).nextInt(PROCESSION_NIGHT_ONE_IN) == 0;
    }

    /** 这晚是否有极光。 */
    public static boolean isAuroraNight(World world, long day) {
        return new Random(dayHash(world, day, AURORA_SALT)).nextInt(AURORA_NIGHT_ONE_IN) == 0;
    }

    /**
     * 当日相对彗星近日点的夜数（0=近日点，正=近日点后，负=近日点前）。
     * 近日点的相位由世界种子决定。
     */
    private static int cometNightsFromPerihelion(World world, long day) {
        long phase = Math.floorMod(day - Math.floorMod(world.func_72905_C(), (long) COMET_PERIOD_NIGHTS),
                (long) COMET_PERIOD_NIGHTS); // 过近日点后经过的天数
        // The phase is folded into the range -364..365. For example, with seed mod 730 = 100, day
        // 95 gives phase 725 and so returns -5.
        return (int) (phase <= COMET_PERIOD_NIGHTS / 2 ? phase : phase - COMET_PERIOD_NIGHTS);
    }

    /** 这晚是否在彗星可见期内。 */
    public static boolean isCometNight(World world, long day) {
        // With a half width of 14, 29 nights in each 730-night period count as comet nights.
        return Math.abs(cometNightsFromPerihelion(world, day)) <= COMET_VISIBLE_HALF_NIGHTS;
    }

    /**
     * 距下一个彗星夜傍晚（当日 12300 tick）的 tick 数，最多前瞻一个周期；
     * 找不到则返回整个周期的 tick 数。
     */
    public static long ticksUntilComet(World world) {
        long now = world.func_72820_D();
        long day = Math.floorDiv(now, 24000L);
        for (int add = 0; add <= COMET_PERIOD_NIGHTS; add++) {
            long d = day + add;
            long start = d * 24000L + 12300L;
            // start > now skips today's evening once 12300 has already passed. The loop covers a
            // full period plus one day, so it finds a comet night whenever one exists.
            if (start > now && isCometNight(world, d)) {
                return start - now;
            }
        }
        return 24000L * COMET_PERIOD_NIGHTS;
    }

}
