/*
 * Sends the second command word to handlers that read or change map areas, per-player map keys,
 * the edit history and dated backups, and the web map setup, and replies in chat in the configured
 * area language. handle lowercases that word, falls back to status when it is missing and to the
 * usage text when it is unknown, and each branch checks its own argument count. Many reply lines
 * carry a click action that suggests or runs the next command: a listed area leads to delete, a
 * history line to undo, a key entry to revoke, a restore preview to confirm. allowedWithoutOp
 * decides access below op level, and tabOptions offers completions for the same words.
 */
package com.talvatra.mc17101.command;

import com.talvatra.mc17101.areas.Area;
import com.talvatra.mc17101.areas.AreaBackups;
import com.talvatra.mc17101.areas.AreaHistory;
import com.talvatra.mc17101.areas.AreaKeys;
import com.talvatra.mc17101.areas.AreaRequest;
import com.talvatra.mc17101.areas.AreaService;
import com.talvatra.mc17101.areas.AreaStore;
import com.talvatra.mc17101.areas.AreaWebInstaller;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.handler.admin.AdminLog;
import com.talvatra.mc17101.util.ServerLang;
import com.mojang.authlib.GameProfile;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.event.ClickEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IChatComponent;

/**
 * The /btb area subcommands:
 *
 *   /btb area status
 *   /btb area key | newkey
 *   /btb area keys | grant <name> | revoke <name>
 *   /btb area list | delete <id>
 *   /btb area history | undo <#> [force]
 *   /btb area backups | backup | restore <day> [confirm]
 *   /btb area redraw | install
 */
final class AreaCommand {

    /**
     * Every member is static, so no instance is ever made.
     */
    private AreaCommand() {}

    /** Chat text in the configured area chat language. */
    private static IChatComponent text(String key, Object... args) {
        // The language setting is read on every call, so a changed setting applies to the next
        // message without a restart.
        return ServerLang.text(ModConfig.dynmapAreasChatLanguage, key, args);
    }

    /** The same words as a plain String. */
    private static String plain(String key, Object... args) {
        return ServerLang.tr(ModConfig.dynmapAreasChatLanguage, key, args);
    }

    /**
     * Whether a command is available below op level.
     * Only a player's own map key, and only for granted players.
     */
    static boolean allowedWithoutOp(ICommandSender sender, String[] args) {
        // Console senders, a missing second word and a disabled area service all return false,
        // which leaves the usual op requirement in place.
        if (!(sender instanceof EntityPlayerMP) || args.length < 2 || !AreaService.enabled()) return false;
        // The word is lowercased first, so "KEY" or "NewKey" qualify as well; no other subcommand
        // is ever open below op level.
        String sub = args[1].toLowerCase(Locale.ROOT);
        if (!sub.equals("key") && !sub.equals("newkey")) return false;
        // Grants are looked up by the player's UUID string, not by name, so a renamed player keeps
        // access.
        return AreaService.keys().isGranted(
                ((EntityPlayerMP) sender).func_110124_au().toString());
    }

    static void handle(ICommandSender sender, String[] args) {
        // Both the config switch and the service must be on; otherwise every subcommand, status
        // included, only gets the "off" message.
        if (!ModConfig.dynmapAreasEnabled || !AreaService.enabled()) {
            sender.func_145747_a(text("commands.btb.area.off"));
            return;
        }
        AreaStore store = AreaService.store();
        // With fewer than two words the status report is shown, so the bare area command works as
        // a summary.
        String sub = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "status";

        if (sub.equals("status")) {
            status(sender, store);
            return;
        }

        if (sub.equals("key") || sub.equals("newkey")) {
            if (!(sender instanceof EntityPlayerMP)) {
                sender.func_145747_a(text("commands.btb.area.key_player_only"));
                return;
            }
            EntityPlayerMP player = (EntityPlayerMP) sender;
            AreaKeys keys = AreaService.keys();
            String uuid = player.func_110124_au().toString();
            // newkey goes through newKeyFor and key through keyFor, each given the UUID and the
            // current player name; only newkey adds the extra notice line before the key.
            String key = sub.equals("newkey")
                    ? keys.newKeyFor(uuid, player.func_70005_c_())
                    : keys.keyFor(uuid, player.func_70005_c_());
            if (sub.equals("newkey")) sender.func_145747_a(text("commands.btb.area.key_new"));
            IChatComponent link = text("commands.btb.area.key", key);
            // Clicking the key line puts the key into the chat input, so the player can copy it
            // instead of retyping it.
            link.func_150256_b().func_150241_a(
                    new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, key));
            sender.func_145747_a(link);
            return;
        }

        if (sub.equals("keys")) {
            java.util.List<AreaKeys.Entry> all = AreaService.keys().all();
            if (all.isEmpty()) {
                sender.func_145747_a(text("commands.btb.area.keys_none"));
                return;
            }
            sender.func_145747_a(text("commands.btb.area.keys_header", all.size()));
            for (AreaKeys.Entry e : all) {
                // Entries with no granter show the day they were made; granted ones show the grant
                // day and who granted it. A time of zero or less prints as "-".
                IChatComponent line = e.grantedBy == null
                        ? text("commands.btb.area.keys_entry", e.name, day(e.made))
                        : text("commands.btb.area.keys_entry_granted", e.name, day(e.granted), e.grantedBy);
                line.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                        "/btb area revoke " + e.name));
                sender.func_145747_a(line);
            }
            return;
        }

        if (sub.equals("revoke")) {
            if (args.length < 3) { sender.func_145747_a(text("commands.btb.area.usage")); return; }
            // The name is passed exactly as typed; only a successful revoke is written to the
            // admin log, but the sender gets a reply either way.
            boolean gone = AreaService.keys().revoke(args[2]);
            if (gone) AdminLog.log("AREA", sender.func_70005_c_()
                    + " took away " + args[2] + "'s area key");
            sender.func_145747_a(text(
                    gone ? "commands.btb.area.revoked" : "commands.btb.area.revoke_unknown", args[2]));
            return;
        }

        if (sub.equals("grant")) {
            if (args.length < 3) { sender.func_145747_a(text("commands.btb.area.usage")); return; }
            grant(sender, args[2]);
            return;
        }

        if (sub.equals("backups")) { backups(sender); return; }

        if (sub.equals("backup")) {
            // The current time is handed to backupNow; a null day means no backup was made, and
            // the area count in the reply comes from the live store at this moment.
            String day = AreaService.backups().backupNow(System.currentTimeMillis());
            sender.func_145747_a(day == null
                    ? text("commands.btb.area.backup_nothing")
                    : text("commands.btb.area.backup_made", day, Integer.valueOf(store.size())));
            return;
        }

        if (sub.equals("restore")) {
            if (args.length < 3) { sender.func_145747_a(text("commands.btb.area.usage")); return; }
            // Only a fourth word equal to "confirm", in any case, makes a real restore; anything
            // else keeps it a preview.
            restore(sender, args[2], args.length >= 4 && args[3].equalsIgnoreCase("confirm"));
            return;
        }

        if (sub.equals("history")) { history(sender); return; }

        if (sub.equals("undo")) {
            int n;
            try {
                // Every "#" is removed before parsing, so "#12" and "12" both give 12; text that
                // is not a number, and any value below 1 such as "#0", ends in the usage reply.
                n = args.length >= 3 ? Integer.parseInt(args[2].replace("#", "")) : -1;
            } catch (NumberFormatException bad) { n = -1; }
            if (n < 1) { sender.func_145747_a(text("commands.btb.area.usage")); return; }
            boolean force = args.length >= 4 && args[3].equalsIgnoreCase("force");
            // The reply has three outcomes: undone, a conflict with a later edit, or anything else
            // shown as an unknown entry.
            AreaService.Reply reply = AreaService.applyAndPublish(
                    AreaRequest.undoing(n, force), sender.func_70005_c_());
            if (reply.result == AreaService.Result.UNDONE) {
                sender.func_145747_a(text("commands.btb.area.undone", n, reply.detail, reply.n));
            } else if (reply.result == AreaService.Result.CONFLICT) {
                IChatComponent clash = text("commands.btb.area.undo_conflict",
                        reply.detail, reply.otherBy == null ? "?" : reply.otherBy,
                        time(reply.otherAt), n);
                // The conflict line suggests the same undo with "force", so overriding the later
                // edit takes a deliberate second command; a missing name of the other editor is
                // shown as "?".
                clash.func_150256_b().func_150241_a(new ClickEvent(
                        ClickEvent.Action.SUGGEST_COMMAND, "/btb area undo " + n + " force"));
                sender.func_145747_a(clash);
            } else {
                sender.func_145747_a(text("commands.btb.area.undo_unknown", n));
            }
            return;
        }

        if (sub.equals("list")) {
            List<Area> all = store.all();
            if (all.isEmpty()) { sender.func_145747_a(text("commands.btb.area.empty")); return; }
            sender.func_145747_a(text("commands.btb.area.header", all.size()));
            for (Area a : all) {
                // A parent id that is no longer in the store shows as "-" in the line instead of
                // failing.
                Area parent = a.parent == null ? null : store.get(a.parent);
                // Countries show label, id, world and corner count; other levels also show a level
                // name from the key built with the level value, plus the parent's label.
                IChatComponent line = a.isCountry()
                        ? text("commands.btb.area.entry_country", a.label, a.id, a.world, Integer.valueOf(a.corners()))
                        : text("commands.btb.area.entry_child", a.label, a.id,
                                plain("commands.btb.area.level_" + a.level),
                                parent == null ? "-" : parent.label, a.world, Integer.valueOf(a.corners()));
                line.func_150256_b().func_150241_a(new ClickEvent(
                        ClickEvent.Action.SUGGEST_COMMAND, "/btb area delete " + a.id));
                sender.func_145747_a(line);
            }
            return;
        }

        if (sub.equals("delete") || sub.equals("remove")) {
            if (args.length < 3) { sender.func_145747_a(text("commands.btb.area.usage")); return; }
            // Ids are lowercased before lookup, and "remove" works as a second word for delete.
            String id = args[2].toLowerCase(Locale.ROOT);
            // The area is read before the deletion is applied, so its label is still at hand for
            // the reply.
            Area gone = store.get(id);
            AreaService.Result result = AreaService.apply(AreaRequest.deletion(id), sender.func_70005_c_());
            if (result == AreaService.Result.DELETED) {
                sender.func_145747_a(text("commands.btb.area.deleted", gone.label));
            } else {
                sender.func_145747_a(text("commands.btb.area.unknown", id));
            }
            return;
        }

        if (sub.equals("redraw")) {
            // Redraw is refused while the renderer is not live; otherwise the value returned by
            // pushAll is shown in the reply.
            if (!AreaService.rendererLive()) {
                sender.func_145747_a(text("commands.btb.area.no_dynmap"));
                return;
            }
            sender.func_145747_a(text("commands.btb.area.redrawn", AreaService.pushAll()));
            return;
        }

        if (sub.equals("install")) {
            // The install result is shown first, then the same config check as in status, so the
            // sender sees at once whether lines must still be pasted.
            sender.func_145747_a(text("commands.btb.area.installed", AreaWebInstaller.install()));
            // Report the config state right after installing.
            configStatus(sender);
            return;
        }

        sender.func_145747_a(text("commands.btb.area.usage"));
    }

    private static void history(ICommandSender sender) {
        // A null history is handled like an empty one, and recent is asked for with a limit of 10.
        List<AreaHistory.Summary> recent = AreaService.history() == null
                ? new ArrayList<AreaHistory.Summary>()
                : AreaService.history().recent(10);
        if (recent.isEmpty()) {
            sender.func_145747_a(text("commands.btb.area.history_empty"));
            return;
        }
        sender.func_145747_a(text("commands.btb.area.history_header"));
        for (AreaHistory.Summary s : recent) {
            // The operation text key is built from the entry's op value and filled with its label,
            // count and the number it undoes.
            String what = plain("commands.btb.area.op_" + s.op, s.label, s.count, s.undoes);
            // An entry whose undoneBy is above zero gets the undone variant, which also shows that
            // number.
            IChatComponent line = text(s.undoneBy > 0
                    ? "commands.btb.area.history_entry_undone"
                    : "commands.btb.area.history_entry",
                    s.n, time(s.t), s.by, what, s.undoneBy);
            line.func_150256_b().func_150241_a(
                    new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/btb area undo " + s.n));
            sender.func_145747_a(line);
        }
    }

    private static void grant(ICommandSender sender, String name) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        // An online player's profile is used first; otherwise the server's profile lookup by name
        // is tried, and no profile or one without an id gives the unknown-name reply.
        EntityPlayerMP online = server.func_71203_ab().func_152612_a(name);
        GameProfile profile = online != null
                ? online.func_146103_bH()
                : server.func_152358_ax().func_152655_a(name);
        if (profile == null || profile.getId() == null) {
            sender.func_145747_a(text("commands.btb.area.grant_unknown", name));
            return;
        }
        // The grant is stored under the UUID string with the name as spelled in the profile, not
        // as typed, and the granter's name is kept with it.
        AreaService.keys().grant(profile.getId().toString(), profile.getName(), sender.func_70005_c_());
        AdminLog.log("AREA", sender.func_70005_c_()
                + " let " + profile.getName() + " draw on the map without being an op");
        sender.func_145747_a(text("commands.btb.area.granted", profile.getName()));
        // A notice goes only to an online player who is not the sender, and clicking it runs the
        // key command at once.
        if (online != null && online != sender) {
            IChatComponent note = text("commands.btb.area.granted_you", sender.func_70005_c_());
            note.func_150256_b().func_150241_a(
                    new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/btb area key"));
            online.func_145747_a(note);
        }
    }

    private static void backups(ICommandSender sender) {
        AreaBackups backups = AreaService.backups();
        List<String> days = backups.days();
        if (days.isEmpty()) {
            sender.func_145747_a(text("commands.btb.area.backups_none"));
            return;
        }
        sender.func_145747_a(text("commands.btb.area.backups_header", days.size()));
        for (String day : days) {
            // Each backup is read in full just to count its areas; one that cannot be read shows
            // "?" instead of a count.
            List<Area> saved = backups.read(day);
            IChatComponent line = text("commands.btb.area.backups_entry",
                    day, saved == null ? "?" : Integer.valueOf(saved.size()));
            line.func_150256_b().func_150241_a(
                    new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/btb area restore " + day));
            sender.func_145747_a(line);
        }
    }

    private static void restore(ICommandSender sender, String day, boolean confirmed) {
        List<Area> saved = AreaService.backups().read(day);
        if (saved == null) {
            sender.func_145747_a(text("commands.btb.area.restore_unknown", day));
            return;
        }
        // The same call serves the preview and the real restore, told apart by the confirmed flag;
        // a total of zero means the backup matches the current areas.
        AreaService.Restore r = AreaService.restore(saved, day, sender.func_70005_c_(), confirmed);
        if (r.total() == 0) {
            sender.func_145747_a(text("commands.btb.area.restore_same", day));
            return;
        }
        if (!confirmed) {
            // Without confirmation the restore is only previewed.
            IChatComponent preview = text("commands.btb.area.restore_preview",
                    day, Integer.valueOf(r.changed), Integer.valueOf(r.back), Integer.valueOf(r.gone));
            preview.func_150256_b().func_150241_a(new ClickEvent(
                    ClickEvent.Action.SUGGEST_COMMAND, "/btb area restore " + day + " confirm"));
            sender.func_145747_a(preview);
        } else if (r.n > 0) {
            sender.func_145747_a(text("commands.btb.area.restored", day, r.n, r.total()));
        } else {
            sender.func_145747_a(text("commands.btb.area.restore_failed", day));
        }
    }

    private static String day(long millis) {
        // Zero or negative times, used for unset values, print as "-".
        return millis <= 0 ? "-" : AreaHistory.dayOf(millis);
    }

    private static String time(long millis) {
        if (millis <= 0) return "-";
        // Times are shown in the history's zone at minute precision, as year-month-day then
        // hour:minute.
        return Instant.ofEpochMilli(millis).atZone(AreaHistory.ZONE)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT));
    }

    private static void status(ICommandSender sender, AreaStore store) {
        // Area.LEVELS must have at least three entries, since three counts are printed; a negative
        // level index is counted with the first level.
        int[] counts = new int[Area.LEVELS.length];
        for (Area a : store.all()) counts[Math.max(0, a.levelIndex())]++;
        sender.func_145747_a(text("commands.btb.area.status", Integer.valueOf(counts[0]),
                Integer.valueOf(counts[1]), Integer.valueOf(counts[2])));
        // Without dynmap only the counts are shown and the three part lines are skipped.
        if (!AreaService.dynmapPresent()) {
            sender.func_145747_a(text("commands.btb.area.no_dynmap"));
            return;
        }
        // One line per part: renderer, web files, config.
        statusLine(sender, "commands.btb.area.part_api", AreaService.rendererLive());
        statusLine(sender, "commands.btb.area.part_web", AreaWebInstaller.installed());
        configStatus(sender);
    }

    /**
     * Whether the web component is configured, and when not, the lines to
     * paste.
     */
    private static void configStatus(ICommandSender sender) {
        // The lines to paste are listed only when the component is not configured, one chat line
        // each.
        boolean configured = AreaWebInstaller.componentConfigured();
        statusLine(sender, "commands.btb.area.part_config", configured);
        if (!configured) {
            sender.func_145747_a(text("commands.btb.area.config_hint"));
            for (String line : AreaWebInstaller.COMPONENT_LINES) {
                sender.func_145747_a(text("commands.btb.area.config_line", line));
            }
        }
    }

    private static void statusLine(ICommandSender sender, String partKey, boolean ok) {
        // The part name and the yes or no word are both turned into plain strings before being
        // placed in the status line.
        sender.func_145747_a(text("commands.btb.area.status_line", plain(partKey),
                plain(ok ? "commands.btb.area.yes" : "commands.btb.area.no")));
    }

    static List<String> tabOptions(String[] args) {
        // The second word always gets this fixed list of subcommand words.
        if (args.length == 2) {
            return Arrays.asList("key", "newkey", "keys", "grant", "revoke", "list",
                    "history", "undo", "delete",
                    "backups", "backup", "restore", "redraw", "install");
        }
        // Third-word completions depend on the subcommand; days, area ids and key names are
        // offered only while the service is enabled, player names for grant come from the online
        // list, and any other position gets an empty list.
        List<String> ids = new ArrayList<String>();
        if (args.length == 3 && args[1].equalsIgnoreCase("grant")) {
            ids.addAll(Arrays.asList(MinecraftServer.func_71276_C().func_71213_z()));
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("restore") && AreaService.enabled()) {
            ids.addAll(AreaService.backups().days());
        }
        if (args.length == 4 && args[1].equalsIgnoreCase("restore")) {
            ids.add("confirm");
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("delete") && AreaService.enabled()) {
            for (Area a : AreaService.store().all()) ids.add(a.id);
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("revoke") && AreaService.enabled()) {
            for (AreaKeys.Entry e : AreaService.keys().all()) ids.add(e.name);
        }
        return ids;
    }
}
