// Stand-in for Minecraft 1.7.10: net.minecraft.stats.StatisticsFile (no registry serves it); only what this mod uses.
package net.minecraft.stats;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IJsonSerializable;
import net.minecraft.util.JsonSerializableSet;

/**
 * One player's statistics and their file (world/stats/UUID.json): statistic id to value, or to {"value": n,
 * "progress": [...]}. Entries of statistics the stand-in does not register are written back as they were read.
 */
public class StatisticsFile extends StatFileWriter {
    private final File file;
    private JsonObject entries = new JsonObject();

    public StatisticsFile(MinecraftServer server, File file) {
        this.file = file;
    }

    /** Reads the file, if there is one. */
    public void func_150882_a() {
        if (!file.isFile()) return;
        // Unlike the game, which logs an unreadable or malformed file and goes on, a read error or
        // bad JSON throws here.
        try {
            entries = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            StatBase stat = StatList.func_151177_a(entry.getKey());
            JsonElement value = entry.getValue();
            if (stat != null && value.isJsonObject()) {
                JsonArray list = value.getAsJsonObject().getAsJsonArray("progress");
                if (list != null) {
                    JsonSerializableSet set = new JsonSerializableSet();
                    for (JsonElement name : list) set.add(name.getAsString());
                    progress.put(stat, set);
                }
                value = value.getAsJsonObject().get("value");
            }
            if (stat != null && value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                field_150875_a.put(stat, value.getAsInt());
            }
        }
    }

    /** Writes the statistics to the file. */
    public void func_150883_b() {
        for (Map.Entry<StatBase, Integer> entry : field_150875_a.entrySet()) {
            entries.addProperty(entry.getKey().field_75975_e, entry.getValue());
        }
        for (Map.Entry<StatBase, IJsonSerializable> entry : progress.entrySet()) {
            JsonObject value = new JsonObject();
            value.addProperty("value", func_77444_a(entry.getKey()));
            JsonArray list = new JsonArray();
            for (Object name : (Iterable<?>) entry.getValue()) list.add(new JsonPrimitive(String.valueOf(name)));
            value.add("progress", list);
            entries.add(entry.getKey().field_75975_e, value);
        }
        // A failed write throws here; the game logs it instead.
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), entries.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
