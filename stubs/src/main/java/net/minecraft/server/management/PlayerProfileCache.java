// Stand-in for Minecraft 1.7.10: net.minecraft.server.management.PlayerProfileCache (no registry serves it); only what this mod uses.
package net.minecraft.server.management;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

/**
 * The profiles of the players seen, by name, kept in usercache.json in the server's folder (beside the world) and
 * read back at start; the stand-in asks no account service.
 */
public class PlayerProfileCache {
    private final Map<String, GameProfile> field_152661_c = new HashMap<>();
    private final File file;

    public PlayerProfileCache(MinecraftServer server) {
        this.file = server.func_71209_f("usercache.json");
        for (GameProfile profile : read(file)) put(profile);
    }

    /** Keeps the profile and writes the cache file. */
    public void func_152649_a(GameProfile profile) {
        if (profile == null || profile.getName() == null || profile.getId() == null) return;
        put(profile);
        write(file, field_152661_c.values());
    }

    /** The profiles in a JSON file of {name, uuid} entries (no uuid when it is not known); none without the file. */
    static List<GameProfile> read(File file) {
        List<GameProfile> profiles = new ArrayList<>();
        if (!file.isFile()) return profiles;
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            for (JsonElement entry : new JsonParser().parse(json).getAsJsonArray()) {
                JsonObject profile = entry.getAsJsonObject();
                UUID id = profile.has("uuid") ? UUID.fromString(profile.get("uuid").getAsString()) : null;
                profiles.add(new GameProfile(id, profile.get("name").getAsString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return profiles;
    }

    /** Writes the profiles to the file, as read() reads them. */
    static void write(File file, Collection<GameProfile> profiles) {
        JsonArray entries = new JsonArray();
        for (GameProfile profile : profiles) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", profile.getName());
            if (profile.getId() != null) entry.addProperty("uuid", profile.getId().toString());
            entries.add(entry);
        }
        try {
            Files.write(file.toPath(), entries.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void put(GameProfile profile) {
        field_152661_c.put(profile.getName().toLowerCase(), profile);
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
