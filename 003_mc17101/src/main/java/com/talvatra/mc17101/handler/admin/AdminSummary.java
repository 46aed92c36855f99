/*
 * Builds a chat summary of admin log entries from recent days for one command sender. It reads raw
 * lines from AdminLog and keeps only those matching a bracketed timestamp and category. From those
 * it counts events per category and per acting player, and collects flagged XRAY and GRIEF lines.
 * It then sends a total line, a category breakdown, up to five busiest players and the kept flags,
 * or a single message when nothing matched.
 */
package com.talvatra.mc17101.handler.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.command.ICommandSender;
import net.minecraft.util.ChatComponentText;

public final class AdminSummary {

    private AdminSummary() {}

    private static  final int MAX_DAYS = 14;
    private static  final int TOP_PLAYERS = 5;
    private static  final int MAX_CALLOUTS = 20;

    private static final Pattern LOG_LINE =
        Pattern.compile("^\\[(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})\\] \\[([^\\]]+)\\] (.*)$");

    // Categories whose messages begin with the acting player's name.
    private static final Set<String> PLAYER_LEADING = new HashSet<>(Arrays.asList(
        "DIAMOND", "VALUABLE", "BREAK", "XRAY", "CMD", "POS", "GRIEF", "LOGIN", "LOGOUT"
    ));

    public static void print(ICommandSender sender, int requestedDays) {
        // Clamps the window to 1 to 14 days: a request of 0 becomes 1, and 30 becomes 14.
        int days = Math.max(1, Math.min(MAX_DAYS, requestedDays));

        // A TreeMap, so categories print in alphabetical order.
        Map<String, Integer> perCategory = new TreeMap<>();
        Map<String, Integer> perPlayer = new HashMap<>();
        List<String> callouts = new ArrayList<>();
        int total = 0;

        for (String raw : AdminLog.readRecentDays(days)) {
            Matcher m = LOG_LINE.matcher(raw);
            if (!m.matches()) {
                continue;
            }
            String category = m.group(2);
            String message = m.group(3);
            total++;
            perCategory.merge(category, 1, Integer::sum);

            // Messages starting with "Unknown " carry no player name, so they are kept out of
            // player counts and grief flags.
            boolean unknownActor = message.startsWith("Unknown ");
            if (PLAYER_LEADING.contains(category) && !unknownActor) {
                int sp = message.indexOf(' ');
                // The actor is the first word; a message with no space counts as the name whole,
                // and an empty message gives an empty name that is skipped.
                String name = sp > 0 ? message.substring(0, sp) : message;
                if (!name.isEmpty()) {
                    perPlayer.merge(name, 1, Integer::sum);
                }
            }

            // XRAY lines are always flagged; GRIEF lines only when they mention "destroyed" and
            // name an actor.
            if ("XRAY".equals(category) || ("GRIEF".equals(category) && message.contains("destroyed") && !unknownActor)) {
                callouts.add("§c[" + category + "] §f" + message);
                // Caps the list at 20: when a 21st flag arrives, the earliest one read is dropped.
                if (callouts.size() > MAX_CALLOUTS) {
                    callouts.remove(0);
                }
            }
        }

        if (total == 0) {
            sender.func_145747_a(new ChatComponentText(
                "§6[Summary] §7No logged events in the last " + days + " day(s)."));
            return;
        }

        sender.func_145747_a(new ChatComponentText(
            "§6[Summary] §f" + total + " events §7over the last " + days + " day(s):"));

        StringBuilder cats = new StringBuilder("§7Categories: ");
        boolean first = true;
        for (Map.Entry<String, Integer> e : perCategory.entrySet()) {
            if (!first) {
                cats.append("§7, ");
            }
            cats.append("§e").append(e.getKey()).append(" §f").append(e.getValue());
            first = false;
        }
        sender.func_145747_a(new ChatComponentText(cats.toString()));

        if (!perPlayer.isEmpty()) {
            List<Map.Entry<String, Integer>> top = new ArrayList<>(perPlayer.entrySet());

            // Sorts by count, highest first; players with equal counts keep HashMap order, which
            // is not fixed.
            Collections.sort(top, new Comparator<Map.Entry<String, Integer>>() {
                @Override public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                    return Integer.compare(b.getValue(), a.getValue());
                }
            });

            StringBuilder sb = new StringBuilder("§7Busiest: ");
            // Shows at most five names; with three players, all three appear.
            for (int i = 0; i < Math.min(TOP_PLAYERS, top.size()); i++) {
                if (i > 0) {
                    sb.append("§7, ");
                }
                sb.append("§f").append(top.get(i).getKey())
                    .append(" §7(").append(top.get(i).getValue()).append(")");
            }
            sender.func_145747_a(new ChatComponentText(sb.toString()));
        }

        if (!callouts.isEmpty()) {
            sender.func_145747_a(new ChatComponentText(
                "§cFlags (" + callouts.size() + "):"));
            for (String c : callouts) {
                sender.func_145747_a(new ChatComponentText(c));
            }
        }
    }
}
