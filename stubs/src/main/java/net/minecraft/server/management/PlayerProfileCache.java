// Stand-in for Minecraft 1.7.10: net.minecraft.server.management.PlayerProfileCache (no registry serves it); only what this mod uses.
package net.minecraft.server.management;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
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
        if (!file.isFile()) return;
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            for (JsonElement entry : new JsonParser().parse(json).getAsJsonArray()) {
                JsonObject profile = entry.getAsJsonObject();
                put(new GameProfile(UUID.fromString(profile.get("uuid").getAsString()), profile.get("name").getAsString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps the profile and writes the cache file. */
    public void func_152649_a(GameProfile profile) {
        if (profile == null || profile.getName() == null || profile.getId() == null) return;
        put(profile);
        JsonArray profiles = new JsonArray();
        for (GameProfile seen : field_152661_c.values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", seen.getName());
            entry.addProperty("uuid", seen.getId().toString());
            profiles.add(entry);
        }
        try {
            Files.write(file.toPath(), profiles.toString().getBytes(StandardCharsets.UTF_8));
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
