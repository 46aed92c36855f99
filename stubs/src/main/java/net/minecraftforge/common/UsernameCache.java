// Stand-in for Minecraft Forge: net.minecraftforge.common.UsernameCache (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The last known name of each player id, kept in usernamecache.json in the server's folder and read back at start. */
public class UsernameCache {
    private static final Map<UUID, String> map = new HashMap<>();
    private static File file;

    /** Reads the names kept in the file, which later names are written to; the server does it at start. */
    public static void load(File saved) {
        file = saved;
        if (!saved.isFile()) return;
        try {
            String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
            for (Map.Entry<String, JsonElement> entry : new JsonParser().parse(json).getAsJsonObject().entrySet()) {
                map.put(UUID.fromString(entry.getKey()), entry.getValue().getAsString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Remembers a player's name and writes the file; Forge does it when the player joins. */
    public static void setUsername(UUID uuid, String username) {
        map.put(uuid, username);
        if (file == null) return;
        JsonObject names = new JsonObject();
        for (Map.Entry<UUID, String> entry : map.entrySet()) names.addProperty(entry.getKey().toString(), entry.getValue());
        try {
            Files.write(file.toPath(), names.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Map<UUID, String> getMap() {
        return Collections.unmodifiableMap(new HashMap<>(map));
    }
}
