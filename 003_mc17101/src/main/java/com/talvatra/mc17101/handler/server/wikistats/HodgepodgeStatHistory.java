package com.talvatra.mc17101.handler.server.wikistats;

import cpw.mods.fml.common.Loader;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

/**
 * Which statistics only exist since Hodgepodge began generating statistics for modded items and
 * blocks on the server (2026-03-11). Its generated keys hold ".autogen."; the vanilla daylight
 * detector's mining board also merges the inverted variant, which is counted only since then.
 */
final class HodgepodgeStatHistory {

    /** Midnight Europe/Stockholm of the day Hodgepodge's statistics began. */
    static final long TRACKING_START_EPOCH_MILLIS = LocalDate.of(2026, 3, 11)
            .atStartOfDay(ZoneId.of("Europe/Stockholm")).toInstant().toEpochMilli();

    private HodgepodgeStatHistory() {}

    static Snapshot capture() {
        return new Snapshot(Loader.isModLoaded("hodgepodge"));
    }

    static final class Snapshot {
        private final boolean hodgepodgeLoaded;

        private Snapshot(boolean hodgepodgeLoaded) {
            this.hodgepodgeLoaded = hodgepodgeLoaded;
        }

        /** The start date for a Hodgepodge-counted key, or 0 when the key has no such start. */
        long getTrackingStartEpochMillis(String key, String registryName) {
            if (!hodgepodgeLoaded || key == null) return 0L;
            if (key.indexOf(".autogen.") >= 0 || hasPartiallyTrackedMergedVariant(key, registryName)) {
                return TRACKING_START_EPOCH_MILLIS;
            }
            return 0L;
        }

        /** True for the daylight detector mining key, whose inverted variant is counted only since the start. */
        boolean hasPartiallyTrackedMergedVariant(String key, String registryName) {
            return hodgepodgeLoaded && key != null && registryName != null
                    && key.startsWith("stat.mineBlock.")
                    && "minecraft:daylight_detector".equals(registryName.toLowerCase(Locale.ROOT));
        }
    }
}
