package com.talvatra.mc17101.voice;

/**
 * Per-other-player listening volume for voice chat (client-side). Each
 * player decides for themselves who is loud/quiet on their own PC; stored in
 * config under client/voicePlayerVolumes. 1.0 = normal, 0 = muted; values above
 * 1 amplify, capped at 2.0.
 */
@cpw.mods.fml.relauncher.SideOnly(cpw.mods.fml.relauncher.Side.CLIENT)
public final class VoicePlayerVolumes {

    private static final java.util.Map<java.util.UUID, Float> VOLUMES =
            new java.util.concurrent.ConcurrentHashMap<java.util.UUID, Float>();

    private VoicePlayerVolumes() {}

    /** 1.0 for unset entries. */
    public static float get(java.util.UUID player) {
        if (player == null) return 1.0f;
        Float stored = VOLUMES.get(player);
        return stored == null ? 1.0f : stored.floatValue();
    }

    public static void set(java.util.UUID player, float volume) {
        if (player == null) return;
        volume = Math.max(0.0f, Math.min(2.0f, volume));
        // "1.0" means the same as "no entry", so don't bloat the store with
        // entries that carry no information.
        if (Math.abs(volume - 1.0f) < 0.005f) {
            VOLUMES.remove(player);
        } else {
            VOLUMES.put(player, volume);
        }
    }

    public static void load() {
        // Loading replaces the whole map rather than merging into it.
        VOLUMES.clear();
        String[] stored = com.talvatra.mc17101.core.config.ModConfig.voicePlayerVolumes;
        if (stored == null) return;
        for (String entry : stored) {
            int separator = entry == null ? -1 : entry.indexOf('=');
            // This skips lines with no '=' and lines whose key would be empty.
            if (separator <= 0) continue;
            try {
                java.util.UUID player = java.util.UUID.fromString(entry.substring(0, separator).trim());
                // Routing through set re-clamps hand-edited values, so 5.0 loads as 2.0 and 1.0
                // leaves no entry.
                float volume = Float.parseFloat(entry.substring(separator + 1).trim());
                set(player, volume);
            } catch (Exception ignored) {
                // A hand-edited line should lose one entry, not the whole list.
            }
        }
    }

    public static void persist() {
        java.util.List<String> lines = new java.util.ArrayList<String>(VOLUMES.size());
        for (java.util.Map.Entry<java.util.UUID, Float> entry : VOLUMES.entrySet()) {
            // The "uuid=value" form is exactly what load splits back apart on the first '='.
            lines.add(entry.getKey() + "=" + entry.getValue());
        }
        String[] array = lines.toArray(new String[0]);
        com.talvatra.mc17101.core.config.ModConfig.voicePlayerVolumes = array;
        com.talvatra.mc17101.core.config.ModConfig.cfg.getCategory("client")
                .get("voicePlayerVolumes").set(array);
        // The file is written only when the stored list actually differs.
        if (com.talvatra.mc17101.core.config.ModConfig.cfg.hasChanged()) {
            com.talvatra.mc17101.core.config.ModConfig.cfg.save();
        }
    }
}
