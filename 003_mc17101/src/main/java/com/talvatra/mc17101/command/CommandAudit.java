/*
 * Builds a one-page, time-ordered activity report for a player from three sources and sends it to
 * the command sender. Recent admin.log lines that mention the player are gathered first. Login and
 * grief entries are then added, but only those older than the admin.log cutoff, so the sources
 * cover separate periods. The combined list is sorted oldest first and trimmed to the newest count
 * events, and each event is sent as one chat line.
 */
package com.talvatra.mc17101.command;

import com.talvatra.mc17101.handler.admin.AdminLog;
import com.talvatra.mc17101.handler.admin.GriefLogger;
import com.talvatra.mc17101.handler.admin.LoginLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

/** /audit &lt;player&gt; [count] - one-page recent activity for a player (online or not). */
public final class CommandAudit extends CommandBaseFix {

    /**
     * Used when no count argument is given.
     */
    private static final int DEFAULT_COUNT = 20;

    /**
     * Upper bound for the count argument, and also the limit passed to each logger query, so login
     * and grief each supply at most 50 entries before the cutoff filter.
     */
    private static final int MAX_COUNT = 50;

    // Number of recent days of admin.log read by the scan.
    private static final int ADMINLOG_DAYS = 3;

    // admin.log line: [yyyy-MM-dd HH:mm:ss] [LEVEL] text
    private static final Pattern LOG_LINE =
        Pattern.compile("^\\[(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})\\] \\[([^\\]]+)\\] (.*)$");

    @Override
    public String func_71517_b() {
        return "audit";
    }

    public String func_71518_a(ICommandSender sender) {
        return "/audit <player> [count]";
    }

    @Override
    public int func_82362_a() {
        // Required level 2 is nonzero, so CommandBaseFix defers to the base permission check.
        return 2;
    }

    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText("§cUsage: " + func_71518_a(sender)));
            return;
        }
        String player = args[0];
        int count = DEFAULT_COUNT;
        // A count that does not parse aborts the command, while numbers outside the range are
        // clamped: "0" becomes 1 and "80" becomes 50.
        if (args.length >= 2) {
            try {
                count = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                sender.func_145747_a(new ChatComponentText("§cInvalid count: " + args[1]));
                return;
            }
            if (count < 1) {
                count = 1;
            }
            if (count > MAX_COUNT) {
                count = MAX_COUNT;
            }
        }

        List<Event> events = new ArrayList<Event>();
        collectAdminLogEvents(player, events);
        // The cutoff is computed once and shared by both logger scans, so they filter against the
        // same instant.
        long adminLogCutoff = adminLogScanCutoff();
        collectLoginEvents(player, events, adminLogCutoff);
        collectGriefEvents(player, events, adminLogCutoff);

        if (events.isEmpty()) {
            sender.func_145747_a(new ChatComponentText("§7No logged events found for §e" + player));
            return;
        }
        // Sorting follows collection, so the order of the collect calls does not matter.
        // Collections.sort is stable, so events with equal timestamps keep their collection order:
        // admin.log, then login, then grief.
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event a, Event b) {
                return Long.compare(a.timestamp, b.timestamp);
            }
        });
        // Keeps the tail of the sorted list, which holds the newest events. For example, 35 events
        // with count 20 keep indices 15 to 34.
        if (events.size() > count) {
            events = events.subList(events.size() - count, events.size());
        }

        sender.func_145747_a(new ChatComponentText(
            "§6[Audit] §f" + player + " §7- " + events.size() + " events, newest last:"));
        // The shown time has no year, and it uses the JVM default time zone.
        SimpleDateFormat timeFmt = new SimpleDateFormat("MM-dd HH:mm");
        for (Event event : events) {
            sender.func_145747_a(new ChatComponentText(
                "§7" + timeFmt.format(new Date(event.timestamp)) + " " + event.text));
        }
    }

    public List<String> func_71516_a(ICommandSender sender, String[] args) {
        // Only the first argument is completed; any other position returns null.
        if (args.length == 1) {
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        }
        return null;
    }

    public boolean func_82358_a(String[] args, int index) {
        // Only argument position 0 returns true.
        return index == 0;
    }

    /**
     * Immutable pairing of epoch milliseconds with an already colour-formatted chat line.
     */
    private static final class Event {

        final long timestamp;
        final String text;

        Event(long timestamp, String text) {
            this.timestamp = timestamp;
            this.text = text;
        }
    }

    // scan recent admin.log files for lines mentioning the player (case-insensitive word match).
    private static void collectAdminLogEvents(String player, List<Event> events) {
        // Quoting makes regex characters in the name literal, and the word boundaries stop "Bob"
        // from matching "Bobby".
        Pattern namePattern = Pattern.compile("\\b" + Pattern.quote(player) + "\\b", Pattern.CASE_INSENSITIVE);
        SimpleDateFormat parseFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (String raw : AdminLog.readRecentDays(ADMINLOG_DAYS)) {
            Matcher line = LOG_LINE.matcher(raw);
            // Skips lines that do not match the log format. The name is searched only in the
            // message text, not in the level.
            if (!line.matches() || !namePattern.matcher(line.group(3)).find()) {
                continue;
            }
            long timestamp;
            try {
                // Parsed in the default time zone. A line with an unparseable timestamp is dropped
                // rather than failing the command.
                timestamp = parseFmt.parse(line.group(1)).getTime();
            } catch (ParseException e) {
                continue;
            }
            events.add(new Event(timestamp, "§6[" + line.group(2) + "] §f" + line.group(3)));
        }
    }

    // Start of the oldest day read from admin.log. Login and grief entries are only taken from
    // before this point, so they fill in older history without overlapping the admin.log scan.
    private static long adminLogScanCutoff() {
        Calendar cal = Calendar.getInstance();
        // With ADMINLOG_DAYS at 3, this moves back 2 days and then to midnight. Run on the 10th at
        // 15:00, it returns the 8th at 00:00.
        cal.add(Calendar.DAY_OF_MONTH, -(ADMINLOG_DAYS - 1));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static void collectLoginEvents(String player, List<Event> events, long adminLogCutoff) {
        for (LoginLogger.LoginEntry entry : LoginLogger.INSTANCE.getByPlayer(player, MAX_COUNT)) {
            // Entries at or after the cutoff are skipped.
            if (entry.timestamp >= adminLogCutoff) {
                continue;
            }
            // LOGIN is shown in green, and any other action in red.
            String color = "LOGIN".equals(entry.action) ? "§a" : "§c";
            events.add(new Event(entry.timestamp, color + "[" + entry.action + "] §f" + entry.player));
        }
    }

    private static void collectGriefEvents(String player, List<Event> events, long adminLogCutoff) {
        for (GriefLogger.LogEntry entry : GriefLogger.INSTANCE.getByPlayer(player, MAX_COUNT)) {
            // Same cutoff filter as the login scan.
            if (entry.timestamp >= adminLogCutoff) {
                continue;
            }
            events.add(new Event(entry.timestamp,
                "§c[GRIEF] §f" + entry.player + " " + entry.action + " at "
                + entry.x + ", " + entry.y + ", " + entry.z
                + " (" + AdminLog.dimName(entry.dimension) + ")"));
        }
    }
}
