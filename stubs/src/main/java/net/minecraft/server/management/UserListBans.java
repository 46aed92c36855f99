// Stand-in for Minecraft 1.7.10: net.minecraft.server.management.UserListBans (no registry serves it); only what this mod uses.
package net.minecraft.server.management;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

/** The banned player profiles by name, kept in banned-players.json in the server's folder and read back at start. */
public class UserListBans {
    private final Map<String, GameProfile> entries = new LinkedHashMap<>();
    private final File file;

    public UserListBans(File file) {
        this.file = file;
        for (GameProfile profile : PlayerProfileCache.read(file)) entries.put(profile.getName().toLowerCase(), profile);
    }

    /** Bans the profile and writes the file (/ban). */
    public void func_152687_a(GameProfile profile) {
        entries.put(profile.getName().toLowerCase(), profile);
        PlayerProfileCache.write(file, entries.values());
    }

    /** Lifts the profile's ban and writes the file (/pardon). */
    public void func_152684_c(GameProfile profile) {
        entries.remove(profile.getName().toLowerCase());
        PlayerProfileCache.write(file, entries.values());
    }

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
