// Stand-in for Minecraft 1.7.10: net.minecraft.server.management.UserListBans (no registry serves it); only what this mod uses.
package net.minecraft.server.management;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

/** The banned player profiles by name; the stand-in server bans nobody. */
public class UserListBans {
    private final Map<String, GameProfile> entries = new LinkedHashMap<>();

    public GameProfile func_152703_a(String name) {
        return entries.get(name.toLowerCase());
    }

    public String[] func_152685_a() {
        String[] names = new String[entries.size()];
        int i = 0;
        for (GameProfile profile : entries.values()) names[i++] = profile.getName();
        return names;
    }
}
