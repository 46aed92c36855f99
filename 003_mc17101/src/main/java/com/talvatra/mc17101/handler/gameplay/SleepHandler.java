package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.ReflectionHelper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.world.GameRules;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.world.WorldEvent;

/**
 * Percentage-based night skip, driven by the {@code playersSleepingPercentage}
 * and {@code instantSleep} game rules. Announces the sleeper count while more
 * sleepers are still needed.
 */
public final class SleepHandler {

    /** Share of players (0-100) that must be asleep to skip the night. */
    private static final String RULE_PERCENTAGE = "playersSleepingPercentage";
    /** When true, skip as soon as the share is met, without waiting for the sleep timer. */
    private static final String RULE_INSTANT = "instantSleep";
    /** Sleep timer value some sleeper must exceed before the night is skipped. */
    private static final int SLEEP_TIMER_THRESHOLD = 90;

    /** Last sleeper count we broadcast per world (spam gate). */
    private final Map<WorldServer, Integer> lastAnnounced = new WeakHashMap<>();

    /** World tick of the last broadcast per world (5s cooldown gate). */
    private final Map<WorldServer, Long> lastBroadcastTick = new WeakHashMap<>();

    /** Minimum ticks between broadcasts (5s at 20 tps). */
    private static final long BROADCAST_COOLDOWN_TICKS = 100L;

    /** Reflective handle to the player's private sleep timer; null if it could not be resolved. */
    private static final Field sleepTimerField;

    static {
        // ReflectionHelper.findField tries each listed name in turn. If none resolves it throws a
        // RuntimeException, which is caught below and leaves the handle null.
        Field f = null;
        try {
            f = ReflectionHelper.findField(EntityPlayer.class, "sleepTimer", "field_71076_b");
            f.setAccessible(true);
        } catch (RuntimeException e) {
            // non-fatal: an unavailable timer is treated as fully slept
        }
        // Assigned once, outside the try, so the final field is set exactly once even when the
        // lookup fails.
        sleepTimerField = f;
    }

    @SubscribeEvent
    public void onWorldLoad(WorldEvent.Load event) {
        if (event.world.field_72995_K) {
            return;
        }
        // Defaults, only when absent so a tuned save survives.
        GameRules rules = event.world.func_82736_K();
        // Both rules are stored as strings. An unparsable percentage is later read as 100.
        if (!rules.func_82765_e(RULE_PERCENTAGE)) {
            rules.func_82769_a(RULE_PERCENTAGE, "100");
        }
        if (!rules.func_82765_e(RULE_INSTANT)) {
            rules.func_82769_a(RULE_INSTANT, "false");
        }
    }

    @SubscribeEvent
    public void onWorldUnload(WorldEvent.Unload event) {
        // Only server worlds are ever used as map keys, so other worlds need no cleanup.
        if (event.world instanceof WorldServer) {
            WorldServer w = (WorldServer) event.world;
            this.lastAnnounced.remove(w);
            this.lastBroadcastTick.remove(w);
        }
    }

    @SubscribeEvent
    public void onWorldTick(TickEvent.WorldTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.world.field_72995_K) {
            return;
        }
        // Evaluate once per second.
        if (event.world.func_82737_E() % 20L != 0L) {
            return;
        }
        WorldServer world = (WorldServer) event.world;

        // Daytime: forget the previous night's announcement state.
        if (world.func_72935_r()) {
            this.lastAnnounced.remove(world);
            this.lastBroadcastTick.remove(world);
            return;
        }

        List<EntityPlayer> players = world.field_73010_i;
        if (players.isEmpty()) {
            // With no players the per-world state is dropped, so the next night starts with no
            // prior count and no cooldown.
            this.lastAnnounced.remove(world);
            this.lastBroadcastTick.remove(world);
            return;
        }

        int total = 0;
        int sleeping = 0;
        for (EntityPlayer player : players) {
            ++total;
            if (player.func_70608_bn()) {
                ++sleeping;
            }
        }
        // Storing 0 means the first new sleeper differs from prev and is announced again.
        if (sleeping == 0) {
            this.lastAnnounced.put(world, 0);
            return;
        }

        GameRules rules = world.func_82736_K();
        // 100 also applies when the rule is absent, so everyone must sleep.
        int required = 100;
        if (rules.func_82765_e(RULE_PERCENTAGE)) {
            try {
                required = Integer.parseInt(rules.func_82767_a(RULE_PERCENTAGE));
            } catch (NumberFormatException ignored) {
                required = 100;                  // unparsable -> default
            }
        }
        // Clamp to 0..100.
        if (required < 0) required = 0;
        if (required > 100) required = 100;

        // Announce only when the sleeper count changes, while more sleepers are
        // still needed, and at most once per cooldown.
        Integer prevBoxed = this.lastAnnounced.get(world);
        int prev = prevBoxed == null ? 0 : prevBoxed.intValue();
        Long lastTickBoxed = this.lastBroadcastTick.get(world);
        // Long.MIN_VALUE marks "never broadcast". It is tested explicitly below because nowTick -
        // Long.MIN_VALUE would overflow to a negative value.
        long lastTick = lastTickBoxed == null ? Long.MIN_VALUE : lastTickBoxed.longValue();
        long nowTick = world.func_82737_E();
        // Rounds up. For example, 50% of 3 players gives (150 + 99) / 100 = 2. At 0% needed is 0,
        // so more is never positive and no message is sent.
        int needed = (required * total + 99) / 100;        // ceil
        int more = needed - sleeping;
        if (sleeping != prev && more > 0
                && (lastTick == Long.MIN_VALUE || nowTick - lastTick >= BROADCAST_COOLDOWN_TICKS)) {
            broadcast(world, new ChatComponentTranslation("btb.sleep.status", sleeping, total, more));
            this.lastAnnounced.put(world, sleeping);
            this.lastBroadcastTick.put(world, nowTick);
        }
        // Skip only once the required share is asleep.
        if (sleeping * 100 < required * total) {
            // This is the same test as sleeping < needed, without rounding. For example, 1 of 3 at
            // 50% gives 100 < 150, so the night is not skipped. At 0%, one sleeper is enough,
            // because zero sleepers returned earlier.
            return;
        }

        // Unless instantSleep is on, wait until some sleeper's timer passes the threshold.
        boolean instantSleep = false;
        if (rules.func_82765_e(RULE_INSTANT)) {
            instantSleep = rules.func_82766_b(RULE_INSTANT);
        }
        if (!instantSleep) {
            // One sleeper past the threshold is enough, so the loop stops at the first one found.
            boolean relayReady = false;
            for (EntityPlayer player : players) {
                if (!player.func_70608_bn()) {
                    continue;
                }
                int timer = 0;
                try {
                    if (sleepTimerField == null) {
                        throw new IllegalStateException("sleep timer unavailable");
                    }
                    timer = sleepTimerField.getInt(player);
                } catch (Exception e) {
                    timer = 100;                 // unreadable -> treat as fully slept
                }
                if (timer > SLEEP_TIMER_THRESHOLD) {
                    relayReady = true;
                    break;
                }
            }
            if (!relayReady) {
                return;
            }
        }

        // Advance to the next morning (next multiple of 24000), unless the
        // daylight cycle is stopped.
        if (world.func_82736_K().func_82766_b("doDaylightCycle")) {
            // Example: time 37000 gives 61000 - 13000 = 48000. A time already on a multiple, such
            // as 24000, jumps a full day to 48000.
            long time = world.func_72820_D() + 24000L;
            world.func_72877_b(time - time % 24000L);
        }
        world.field_73011_w.resetRainAndThunder();

        // Sleepers are woken after the time change, so later evaluations do not count them again.
        this.resetSleep(world);

        // Only the count is reset. The last broadcast tick is kept, so the cooldown still applies
        // into the next night.
        this.lastAnnounced.put(world, 0);
    }

    /**
     * Wakes every sleeping player in the world.
     */
    private void resetSleep(WorldServer world) {
        for (EntityPlayer player : (List<EntityPlayer>) world.field_73010_i) {
            if (player.func_70608_bn()) {
                player.func_70999_a(false, false, true);
            }
        }
    }

    /**
     * Sends the same message instance to every player in this world only.
     */
    private static void broadcast(WorldServer world, ChatComponentTranslation message) {
        for (EntityPlayer player : (List<EntityPlayer>) world.field_73010_i) {
            player.func_145747_a(message);
        }
    }

}
