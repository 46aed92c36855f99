/*
 * Runs the loot subcommands: handle picks near, tables or reroll from the second argument, and
 * tabOptions offers the matching completions. near lists the marked containers around a player,
 * nearest first, and classifies each with LootChests.state. tables and reroll read or bump the
 * per-category versions held in the overworld's LootTableVersions, while the untouched counts span
 * every loaded world. Reroll only raises version numbers; the contents are refilled later, when a
 * player opens a stale container and LootChests.refresh runs.
 */
package com.talvatra.mc17101.world.loot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.IInventory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.world.WorldServer;

/**
 * The {@code /btb loot} commands: {@code near [radius]} and
 * {@code reroll <category|all> [apply]}.
 */
public final class LootChestCommand {

    /**
     * Search radius in blocks when none is given; any given radius is clamped to 1..MAX_RADIUS.
     */
    private static final int DEFAULT_RADIUS = 48;
    private static final int MAX_RADIUS = 160;
    /**
     * Cap on per-container lines, so a crowded area does not flood chat.
     */
    private static final int MAX_LINES = 15;

    private LootChestCommand() {}

    public static void handle(ICommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("near")) {
            if (!(sender instanceof EntityPlayerMP)) {
                sender.func_145747_a(new ChatComponentTranslation("commands.btb.loot_player_only"));
                return;
            }
            int radius = DEFAULT_RADIUS;
            if (args.length >= 3) {
                try {
                    radius = Integer.parseInt(args[2]);
                } catch (NumberFormatException notANumber) {
                    sender.func_145747_a(new ChatComponentTranslation("commands.btb.loot_usage"));
                    return;
                }
            }
            // Clamping example: "500" becomes 160, and "0" or "-3" becomes 1.
            near((EntityPlayerMP) sender, Math.max(1, Math.min(MAX_RADIUS, radius)));
        } else if (args.length >= 2 && args[1].equalsIgnoreCase("reroll")) {
            // A bare "reroll" changes nothing and only lists the tables.
            if (args.length == 2) {
                tables(sender);   // version numbers and loaded counts, read-only
            } else if (args.length >= 4 && !args[3].equalsIgnoreCase("apply")) {
                sender.func_145747_a(new ChatComponentTranslation("commands.btb.loot_usage"));
            } else {
                reroll(sender, args[2], args.length >= 4);
            }
        } else {
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.loot_usage"));
        }
    }

    public static List<String> tabOptions(String[] args) {
        List<String> options = new ArrayList<String>();
        // args.length includes the word being typed, so a length of 2 is the subcommand slot.
        if (args.length == 2) {
            options.add("near");
            options.add("reroll");
        } else if (args.length == 3 && args[1].equalsIgnoreCase("reroll")) {
            options.add("all");
            options.addAll(LootChests.knownCategories());
        } else if (args.length == 4 && args[1].equalsIgnoreCase("reroll")) {
            options.add("apply");
        }
        return options;
    }

    // ---- near -----------------------------------------------------------

    private static void near(EntityPlayerMP player, final int radius) {
        final double px = player.field_70165_t;
        final double py = player.field_70163_u;
        final double pz = player.field_70161_v;

        List<IInventory> found = new ArrayList<IInventory>();
        for (IInventory inv : LootChests.loaded(player.func_71121_q())) {
            // Squared distances skip the square root. At the default radius of 48, a container
            // counts when its distance squared is at most 2304.
            if (distanceSq(inv, px, py, pz) <= (double) radius * radius) found.add(inv);
        }
        if (found.isEmpty()) {
            player.func_145747_a(new ChatComponentTranslation("commands.btb.loot_none", radius));
            return;
        }
        // distanceSq is recomputed on every comparison; the player coordinates are final so the
        // anonymous comparator can capture them.
        Collections.sort(found, new Comparator<IInventory>() {
            public int compare(IInventory a, IInventory b) {
                return Double.compare(distanceSq(a, px, py, pz), distanceSq(b, px, py, pz));
            }
        });

        player.func_145747_a(new ChatComponentTranslation("commands.btb.loot_near_header", radius, found.size()));
        int untouched = 0, opened = 0, changed = 0, shown = 0;
        // The pattern is formatted in the server's default time zone.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (IInventory inv : found) {
            // loaded only returns inventories that have a mark, so mark is not null here.
            LootMark mark = LootChests.markOf(inv);
            LootChests.State state = LootChests.state(inv, mark);
            if (state == LootChests.State.UNTOUCHED) untouched++;
            else if (state == LootChests.State.OPENED) opened++;
            else changed++;
            // Every container is counted toward the summary, but only the first 15 get a line.
            // With 20 found, 15 lines are printed, followed by "loot_more" with 5.
            if (shown++ >= MAX_LINES) continue;

            int[] at = LootChests.positionOf(inv);
            if (state == LootChests.State.OPENED) {
                player.func_145747_a(new ChatComponentTranslation("commands.btb.loot_line_opened",
                        mark.category(), at[0], at[1], at[2],
                        mark.openedName(), date.format(new Date(mark.openedAt()))));
            } else {
                String key = state == LootChests.State.UNTOUCHED
                        ? "commands.btb.loot_line_untouched" : "commands.btb.loot_line_changed";
                player.func_145747_a(new ChatComponentTranslation(key, mark.category(), at[0], at[1], at[2]));
            }
        }
        if (found.size() > MAX_LINES) {
            player.func_145747_a(new ChatComponentTranslation("commands.btb.loot_more", found.size() - MAX_LINES));
        }
        player.func_145747_a(new ChatComponentTranslation("commands.btb.loot_summary", untouched, opened, changed));
    }

    // ---- tables / reroll ------------------------------------------------

    private static void tables(ICommandSender sender) {
        // Versions come from dimension 0's storage, while untouchedLoaded counts containers in all
        // worlds.
        LootTableVersions versions = LootTableVersions.get(overworld());
        sender.func_145747_a(new ChatComponentTranslation("commands.btb.loot_tables_header"));
        for (String category : LootChests.knownCategories())
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.loot_table_line",
                    category, versions.version(category), untouchedLoaded(category)));
    }

    private static void reroll(ICommandSender sender, String which, boolean apply) {
        Set<String> known = LootChests.knownCategories();
        List<String> chosen = new ArrayList<String>();
        // "all" matches case-insensitively and selects every known category, special ones
        // included.
        if (which.equalsIgnoreCase("all")) {
            chosen.addAll(known);
        } else {
            // Match case-insensitively, keep the registered spelling.
            for (String category : known)
                if (category.equalsIgnoreCase(which)) chosen.add(category);
        }
        if (chosen.isEmpty()) {
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.loot_reroll_unknown", which));
            return;
        }

        LootTableVersions versions = LootTableVersions.get(overworld());
        int untouched = 0;
        // Counted before any bump, so the preview and the done message report the same number.
        for (String category : chosen) untouched += untouchedLoaded(category);

        boolean all = which.equalsIgnoreCase("all");
        // For "all", the message shows how many categories were chosen; otherwise it shows the
        // single matched name. The suffix picks the matching translation key.
        Object named = all ? Integer.valueOf(chosen.size()) : chosen.get(0);
        String suffix = all ? "_all" : "";
        if (apply) {
            // Each bump marks the saved data dirty. Existing marks become stale, and refresh acts
            // on them only when a container is opened.
            for (String category : chosen) versions.bump(category);
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.loot_reroll_done" + suffix, named, untouched));
        } else {
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.loot_reroll_preview" + suffix, named, untouched));
        }
    }

    private static int untouchedLoaded(String category) {
        int count = 0;
        // Walks the server's world array; null entries are skipped.
        for (WorldServer world : MinecraftServer.func_71276_C().field_71305_c) {
            if (world == null) continue;
            for (IInventory inv : LootChests.loaded(world)) {
                LootMark mark = LootChests.markOf(inv);
                // An exact, case-sensitive match is used here, because callers pass the registered
                // spelling.
                if (mark.category().equals(category)
                        && LootChests.state(inv, mark) == LootChests.State.UNTOUCHED) count++;
            }
        }
        return count;
    }

    private static WorldServer overworld() {
        // Dimension 0, the overworld, holds the one shared version table.
        return MinecraftServer.func_71276_C().func_71218_a(0);
    }

    private static double distanceSq(IInventory inv, double x, double y, double z) {
        int[] at = LootChests.positionOf(inv);
        // Adding 0.5 measures to the block centre. A block at x=10 with the player at x=10.5 gives
        // dx=0; entity positions are floored first, so they are centred too.
        double dx = at[0] + 0.5 - x, dy = at[1] + 0.5 - y, dz = at[2] + 0.5 - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
