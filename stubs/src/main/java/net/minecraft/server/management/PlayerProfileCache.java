// Stand-in for Minecraft 1.7.10: net.minecraft.server.management.PlayerProfileCache (no registry serves it); only what this mod uses.
package net.minecraft.server.management;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

/** The profiles of the players seen, by name; the stand-in asks no account service. */
public class PlayerProfileCache {
    private final Map<String, GameProfile> field_152661_c = new HashMap<>();

    public PlayerProfileCache(MinecraftServer server) {
    }

    public void func_152649_a(GameProfile profile) {
        if (profile != null && profile.getName() != null) field_152661_c.put(profile.getName().toLowerCase(), profile);
    }

    public GameProfile func_152652_a(UUID id) {
        for (GameProfile profile : field_152661_c.values()) {
            if (id != null && id.equals(profile.getId())) return profile;
        }
        return null;
    }

    public String[] func_152654_a() {
        String[] names = new String[field_152661_c.size()];
        int i = 0;
        for (GameProfile profile : field_152661_c.values()) names[i++] = profile.getName();
        return names;
    }

    public GameProfile func_152655_a(String name) {
        return name == null ? null : field_152661_c.get(name.toLowerCase());
    }
}
