package com.talvatra.mc17101.handler.admin;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;

/**
 * A server-side list of players who have left the Discord. Listed players are refused on join
 * with the configured message. Each entry keeps a dated history of notes.
 */
public final class LeftDiscordList {
    public static final String FILE = "btb_left_discord.json";
    /** Longest note kept, in characters. */
    private static final int MAX_NOTE = 200;

    public static final class Note {
        public String text;
        public String by;
        public String date;

        Note() {
        }

        Note(String text, String by, String date) {
            this.text = text;
            this.by = by;
            this.date = date;
        }
    }

    public static final class Entry {
        public String name;
        public String uuid;
        public String added;
        public String by;
        /** Notes about the player, oldest first. Null until first needed. */
        public List<Note> notes;
        /** Older single note; folded into {@link #notes} on load. */
        public String note;

        public List<Note> notes() {
            if (notes == null) {
                notes = new ArrayList<Note>();
            }
            return notes;
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static List<Entry> entries;

    private LeftDiscordList() {
    }

    /** Re-reads the file on next access. */
    public static synchronized void resetSession() {
        entries = null;
    }

    private static File file() {
        return MinecraftServer.func_71276_C().func_71209_f(FILE);
    }

    private static synchronized List<Entry> entries() {
        if (entries != null) {
            return entries;
        }
        entries = new ArrayList<Entry>();
        File file = file();
        if (!file.isFile()) {
            return entries;
        }
        try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            List<Entry> read = GSON.fromJson(in, new TypeToken<List<Entry>>() {}.getType());
            if (read != null) {
                for (Entry e : read) {
                    if (e != null && e.name != null) {
                        entries.add(e);
                    }
                }
            }
        } catch (Exception e) {
            OnePointSevenMod.LOG.error("Could not read {}: {}", FILE, e.toString());
        }
        // A single older note becomes the first entry of the history so nothing already
        // written gets lost.
        boolean moved = false;
        for (Entry e : entries) {
            if (e.note != null) {
                e.notes().add(0, new Note(e.note, e.by, e.added));
                e.note = null;
                moved = true;
            }
        }
        if (moved) {
            save();
        }
        return entries;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    private static String trim(String text) {
        text = text.trim();
        return text.length() > MAX_NOTE ? text.substring(0, MAX_NOTE) : text;
    }

    /**
     * Appends a note without touching when or by whom the player was listed. Blank text adds
     * nothing. Returns null for a name that is not on the list.
     */
    public static synchronized Entry addNote(String name, String by, String text) {
        Entry e = findByName(name);
        if (e == null || text == null || text.trim().isEmpty()) {
            return e;
        }
        e.notes().add(new Note(trim(text), by, today()));
        save();
        AdminLog.log("DISCORD", "note on " + e.name + " by " + by + ": " + trim(text));
        return e;
    }

    /**
     * Removes one note by its 1-based position. Returns the removed note, or null if the player
     * is not listed or there is no such note.
     */
    public static synchronized Note removeNote(String name, String by, int number) {
        Entry e = findByName(name);
        if (e == null || number < 1 || number > e.notes().size()) {
            return null;
        }
        Note gone = e.notes().remove(number - 1);
        save();
        AdminLog.log("DISCORD", "note " + number + " on " + e.name + " removed by " + by
                + ": " + gone.text);
        return gone;
    }

    private static synchronized void save() {
        File file = file();
        File temporary = new File(file.getPath() + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(temporary), "UTF-8")) {
            GSON.toJson(entries(), out);
        } catch (Exception e) {
            OnePointSevenMod.LOG.error("Could not write {}: {}", FILE, e.toString());
            return;
        }
        if ((file.exists() && !file.delete()) || !temporary.renameTo(file)) {
            OnePointSevenMod.LOG.error("Could not replace {}", FILE);
        }
    }

    public static synchronized List<Entry> list() {
        return Collections.unmodifiableList(new ArrayList<Entry>(entries()));
    }

    /** UUID first (a renamed account stays matched), falling back to the name. */
    public static synchronized Entry find(GameProfile profile) {
        if (profile == null) {
            return null;
        }
        String uuid = profile.getId() == null ? null : profile.getId().toString();
        for (Entry e : entries()) {
            if (uuid != null && e.uuid != null) {
                if (uuid.equalsIgnoreCase(e.uuid)) {
                    return e;
                }
            } else if (profile.getName() != null && profile.getName().equalsIgnoreCase(e.name)) {
                return e;
            }
        }
        return null;
    }

    public static synchronized Entry findByName(String name) {
        for (Entry e : entries()) {
            if (e.name.equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Adds, or re-adds - re-listing someone refreshes who listed them and when, and keeps their
     * note history. A non-blank note is appended to that history.
     */
    public static synchronized Entry add(GameProfile profile, String by, String note) {
        Entry old = findByName(profile.getName());
        if (old != null) {
            entries().remove(old);
        }
        Entry e = new Entry();
        e.name = profile.getName();
        e.uuid = profile.getId() == null ? null : profile.getId().toString();
        e.added = today();
        e.by = by;
        if (old != null) {
            e.notes = old.notes; // carries the history over
        }
        boolean noted = note != null && !note.trim().isEmpty();
        if (noted) {
            e.notes().add(new Note(trim(note), by, e.added));
        }
        entries().add(e);
        save();
        AdminLog.log("DISCORD", e.name + " on the left-Discord list (by " + by
                + (noted ? ", " + trim(note) : "") + ")");
        return e;
    }

    public static synchronized Entry remove(String name, String by) {
        Entry e = findByName(name);
        if (e == null) {
            return null;
        }
        entries().remove(e);
        save();
        AdminLog.log("DISCORD", e.name + " off the left-Discord list (by " + by + ")");
        return e;
    }

    /**
     * The join check: the message to show the player, or null to let them in. A hit is logged
     * and announced to online players with permission level 2, along with the latest note.
     */
    public static String refusal(GameProfile profile) {
        Entry e = find(profile);
        if (e == null) {
            return null;
        }
        AdminLog.log("DISCORD", profile.getName() + " tried to join; left Discord on " + e.added);
        SecurityLog.leftDiscord(profile, e.added);
        MinecraftServer server = MinecraftServer.func_71276_C();
        for (Object o : server.func_71203_ab().field_72404_b) {
            EntityPlayerMP op = (EntityPlayerMP) o;
            if (op.func_70003_b(2, "btb")) {
                op.func_145747_a(new ChatComponentTranslation("commands.btb.discord.tried",
                        profile.getName(), e.added));
                if (!e.notes().isEmpty()) {
                    Note last = e.notes().get(e.notes().size() - 1);
                    op.func_145747_a(new ChatComponentTranslation("commands.btb.discord.tried_note",
                            last.text, last.date, last.by));
                }
            }
        }
        StringBuilder text = new StringBuilder();
        for (String line : ModConfig.leftDiscordMessage) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
        return text.toString();
    }
}
