// Stand-in for Minecraft Forge: net.minecraftforge.common.UsernameCache (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The last known name of each player id. */
public class UsernameCache {
    private static final Map<UUID, String> map = new HashMap<>();

    /** Remembers a player's name; Forge does it when the player joins. */
    public static void setUsername(UUID uuid, String username) {
        map.put(uuid, username);
    }

    public static Map<UUID, String> getMap() {
        return Collections.unmodifiableMap(new HashMap<>(map));
    }
}
