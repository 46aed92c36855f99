/*
 * Handles every /btb discord action by dispatching on the second argument and passing the nick in
 * the third to LeftDiscordList, then reporting each outcome as a translated chat message. The list
 * and note views both print notes through showNotes, whose 1-based numbering is the number delnote
 * expects. Add resolves the nick to a GameProfile before storing it. Remove, note and delnote pass
 * the typed nick and let LeftDiscordList find the entry. tabOptions offers the action words first,
 * then names only for the third word.
 */
package com.talvatra.mc17101.command;

import com.talvatra.mc17101.handler.admin.LeftDiscordList;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;

/**
 * {@code /btb discord} — manages the left-the-Discord list: add/remove by name, view the
 * list, and per-person notes (history).
 */
final class LeftDiscordCommand {

    private LeftDiscordCommand() {}

    /** {@code btb discord [list|add <nick> [note…]|remove <nick>|note <nick> [text…]|delnote <nick> <n>]}. */
    static void handle(ICommandSender sender, String[] args) {
        // With no action the command falls back to list; lowercasing with Locale.ROOT lets "LIST"
        // or "Add" match, while the nick in args[2] keeps its case.
        String sub = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "list";
        MinecraftServer server = MinecraftServer.func_71276_C();

        if (sub.equals("list")) {
            List<LeftDiscordList.Entry> list = LeftDiscordList.list();
            if (list.isEmpty()) {
                sender.func_145747_a(new ChatComponentTranslation("commands.btb.discord.empty"));
                return;
            }
            // The header carries the entry count; each entry's notes are printed directly under
            // it.
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.discord.header", list.size()));
            for (LeftDiscordList.Entry e : list) {
                sender.func_145747_a(new ChatComponentTranslation("commands.btb.discord.entry",
                        e.name, e.added, e.by));
                showNotes(sender, e);
            }
            return;
        }

        // add / remove / note / delnote all need a nick
        if (args.length < 3 || !(sub.equals("add") || sub.equals("remove")
                || sub.equals("note") || sub.equals("delnote"))) {
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.discord.usage"));
            return;
        }
        String name = args[2];

        if (sub.equals("note")) {
            // Words from index 3 on are joined with single spaces, so "discord note Steve left
            // today" stores "left today"; with no text the entry is only looked up, and a null
            // result either way is reported as not listed.
            LeftDiscordList.Entry e = args.length > 3
                    ? LeftDiscordList.addNote(name, sender.func_70005_c_(),
                        String.join(" ", Arrays.copyOfRange(args, 3, args.length)))
                    : LeftDiscordList.findByName(name);
            if (e == null) {
                sender.func_145747_a(new ChatComponentTranslation("commands.btb.discord.not_listed", name));
                return;
            }
            if (args.length > 3) {
                // notes().size() is read after the add, so it is the new count.
                ChatComponentTranslation done = new ChatComponentTranslation("commands.btb.discord.noted", e.name, e.notes().size());
                done.func_150256_b().func_150238_a(EnumChatFormatting.GREEN);
                sender.func_145747_a(done);
            } else {
                sender.func_145747_a(new ChatComponentTranslation("commands.btb.discord.notes_header", e.name));
                // An empty notes list prints no lines, so the no-notes message keeps the header
                // from standing alone.
                if (e.notes().isEmpty()) {
                    sender.func_145747_a(new ChatComponentTranslation("commands.btb.discord.no_notes"));
                }
                showNotes(sender, e);
            }
            return;
        }

        if (sub.equals("delnote")) {
            int number;
            try {
                // A missing number parses "", which throws just like non-numeric text, so both
                // cases end in the usage message.
                number = Integer.parseInt(args.length > 3 ? args[3] : "");
            } catch (NumberFormatException ignored) {
                sender.func_145747_a(new ChatComponentTranslation("commands.btb.discord.usage"));
                return;
            }
            // The number goes through as typed; a null result covers any note that could not be
            // removed and names both the nick and the number.
            LeftDiscordList.Note gone = LeftDiscordList.removeNote(name, sender.func_70005_c_(), number);
            if (gone == null) {
                sender.func_145747_a(new ChatComponentTranslation("commands.btb.discord.no_such_note", name, number));
                return;
            }
            ChatComponentTranslation done = new ChatComponentTranslation("commands.btb.discord.note_removed", number, name, gone.text);
            done.func_150256_b().func_150238_a(EnumChatFormatting.GREEN);
            sender.func_145747_a(done);
            return;
        }

        if (sub.equals("add")) {
            // resolve to a real GameProfile when possible, otherwise a name-only one
            GameProfile profile = server.func_71203_ab().func_152599_k().func_152706_a(name);
            if (profile == null) profile = server.func_152358_ax().func_152655_a(name);
            if (profile == null) profile = new GameProfile(null, name);

            // A null note means the entry is added with nothing after the nick.
            String note = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : null;
            LeftDiscordList.Entry e = LeftDiscordList.add(profile, sender.func_70005_c_(), note);
            ChatComponentTranslation done = new ChatComponentTranslation("commands.btb.discord.added", e.name);
            done.func_150256_b().func_150238_a(EnumChatFormatting.GREEN);
            sender.func_145747_a(done);
            // The check uses e.name, the name the stored entry carries, rather than the typed
            // nick.
            if (server.func_71203_ab().func_152612_a(e.name) != null) {
                sender.func_145747_a(new ChatComponentTranslation("commands.btb.discord.online", e.name));
            }
        } else {
            // Only remove can reach this branch, because the guard admits four actions and note
            // and delnote have already returned.
            LeftDiscordList.Entry e = LeftDiscordList.remove(name, sender.func_70005_c_());
            if (e == null) {
                sender.func_145747_a(new ChatComponentTranslation("commands.btb.discord.not_listed", name));
                return;
            }
            ChatComponentTranslation done = new ChatComponentTranslation("commands.btb.discord.removed", e.name);
            done.func_150256_b().func_150238_a(EnumChatFormatting.GREEN);
            sender.func_145747_a(done);
        }
    }

    /** Prints an entry's numbered notes under it (number is the delnote handle). */
    private static void showNotes(ICommandSender sender, LeftDiscordList.Entry e) {
        List<LeftDiscordList.Note> notes = e.notes();
        // Notes are shown as i + 1, so the first note is number 1.
        for (int i = 0; i < notes.size(); i++) {
            LeftDiscordList.Note n = notes.get(i);
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.discord.note_line",
                    i + 1, n.text, n.date, n.by));
        }
    }

    /**
     * Static tab-complete options for {@code /btb discord}: the actions on the first word,
     * and names only where the argument takes one — otherwise TAB would offer names where
     * an action keyword (or free text) is expected.
     */
    static List<String> tabOptions(String[] args) {
        // Two arguments means the action word is being typed.
        if (args.length == 2) {
            return Arrays.asList("add", "remove", "list", "note", "delnote");
        }
        List<String> names = new ArrayList<>();
        // Existing list names are offered only where the third word names someone already listed.
        if (args.length == 3 && (args[1].equalsIgnoreCase("remove")
                || args[1].equalsIgnoreCase("note") || args[1].equalsIgnoreCase("delnote"))) {
            for (LeftDiscordList.Entry e : LeftDiscordList.list()) names.add(e.name);
        } else if (args.length == 3 && args[1].equalsIgnoreCase("add")) {
            // For add, candidates come from the func_152599_k().func_152685_a() array instead of
            // the list; every other position gets the empty list.
            names.addAll(Arrays.asList(MinecraftServer.func_71276_C()
                    .func_71203_ab().func_152599_k().func_152685_a()));
        }
        return names;
    }
}
