// Stand-in for Minecraft 1.7.10: net.minecraft.server.management.UserListWhitelist (no registry serves it); only what this mod uses.
package net.minecraft.server.management;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

/** The whitelisted profiles by name. */
public class UserListWhitelist {
    private final Map<String, GameProfile> entries = new LinkedHashMap<>();

    public void func_152684_c(GameProfile profile) {
        entries.remove(profile.getName().toLowerCase());
    }

    public GameProfile func_152706_a(String name) {
        return entries.get(name.toLowerCase());
    }

    public String[] func_152685_a() {
        String[] names = new String[entries.size()];
        int i = 0;
        for (GameProfile profile : entries.values()) names[i++] = profile.getName();
        return names;
    }
}
