/*
 * Scans the loaded-entity list of every world DimensionManager returns and turns it into chat
 * reports: a per-type tally, per-chunk clusters for one type or for all entities, or a removal
 * pass. The first argument picks the mode, and anything else falls back to the tally. The find and
 * hotspots modes share tallyChunk, which buckets entities by dimension and chunk, and
 * reportClusters, which ranks those buckets and prints their centres. Type matching and protection
 * rules come from EntitySweep, and no state is kept between calls.
 */
package com.talvatra.mc17101.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/**
 * Counts, locates and mass-kills loaded entities across every loaded world.
 */
public final class CommandMobs extends CommandBaseFix {

    /**
     * Number of chunks hotspots lists when no valid count is given; find uses its own default of
     * 5.
     */
    private static final int DEFAULT_TOP = 8;

    @Override public String func_71517_b() { return "mobs"; }

    @Override public String func_71518_a(ICommandSender sender) {
        return "/mobs [find <type> [n] | kill <type> [radius] [force] | hotspots [n]]";
    }

    /**
     * Requires permission level 2, so ordinary players cannot run it.
     */
    @Override public int func_82362_a() { return 2; }

    @Override public void func_71515_b(ICommandSender sender, String[] args) {
        // Sub-command names are matched ignoring case, and an unknown name or no arguments shows
        // the tally instead of an error.
        if (args.length >= 1) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if ("find".equals(sub) || "locate".equals(sub)) {
                this.find(sender, args);
                return;
            }
            if ("kill".equals(sub)) {
                this.kill(sender, args);
                return;
            }
            if ("hotspots".equals(sub) || "hotspot".equals(sub)) {
                this.hotspots(sender, args);
                return;
            }
        }
        this.count(sender);
    }

    private void count(ICommandSender sender) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        // Total counts every entity, while the listing below shows at most 12 types, so the listed
        // numbers can sum to less than the total.
        long total = 0;
        for (WorldServer world : DimensionManager.getWorlds()) {
            for (Object obj : world.field_72996_f) {
                if (!(obj instanceof Entity)) continue;
                String name = EntitySweep.typeName((Entity) obj);
                counts.put(name, counts.getOrDefault(name, 0) + 1);
                total++;
            }
        }
        sender.func_145747_a(new ChatComponentText(
            "§6[Mobs] §f" + total + " loaded entities - top types:"));
        // Sorts by count, highest first; types with equal counts come out in no fixed order
        // because the source is a HashMap.
        counts.entrySet().stream()
            .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
            .limit(12)
            .forEach(e -> sender.func_145747_a(new ChatComponentText(
                "§e  " + e.getValue() + "§7× §f" + e.getKey())));
        sender.func_145747_a(new ChatComponentText(
            "§7/mobs find <type>§8 = locate   §7/mobs kill <type> [radius]§8 = clear"));
    }

    private void find(ICommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.func_145747_a(new ChatComponentText("§cUsage: /mobs find <type> [topN]"));
            return;
        }
        String query = args[1];
        EntitySweep.TypeQuery type = EntitySweep.type(query);
        // The optional third argument caps the clusters shown; a missing, non-numeric or
        // non-positive value gives 5.
        int topN = parsePositiveInt(args, 2, 5);

        Map<String, int[]> perChunk = new HashMap<String, int[]>();
        int total = 0;
        for (WorldServer world : DimensionManager.getWorlds()) {
            int dim = world.field_73011_w.field_76574_g;
            for (Object obj : world.field_72996_f) {
                if (!(obj instanceof Entity)) continue;
                Entity ent = (Entity) obj;
                if (!type.matches(ent)) continue;
                total++;
                tallyChunk(perChunk, dim, ent.field_70176_ah, ent.field_70164_aj);
            }
        }
        if (total == 0) {
            sender.func_145747_a(new ChatComponentText("§cNo loaded entities match \"" + query + "\"."));
            return;
        }
        sender.func_145747_a(new ChatComponentText(
            "§6[Mobs] §f" + total + " §6\"" + query + "\"§f in " + perChunk.size() + " chunks - top clusters:"));
        this.reportClusters(sender, perChunk, topN);
    }

    private void kill(ICommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.func_145747_a(new ChatComponentText("§cUsage: /mobs kill <type> [radius] [force]"));
            return;
        }
        String query = args[1];
        EntitySweep.TypeQuery type = EntitySweep.type(query);
        boolean force = EntitySweep.hasForce(args, 2);

        // -1 means no radius, so every matching entity in every world is removed. A third argument
        // of "force" is taken as the flag, not as a radius.
        double radius = -1;
        if (args.length >= 3 && !"force".equalsIgnoreCase(args[2])) {
            try { radius = Double.parseDouble(args[2]); }
            catch (NumberFormatException ex) {
                sender.func_145747_a(new ChatComponentText("§cInvalid radius."));
                return;
            }
            // Parsing accepts text such as "-5", "NaN" or "Infinity", so those values are rejected
            // here instead.
            if (radius <= 0 || Double.isNaN(radius) || Double.isInfinite(radius)) {
                sender.func_145747_a(new ChatComponentText("§cRadius must be a finite positive number."));
                return;
            }
        }
        EntityPlayerMP player = sender instanceof EntityPlayerMP ? (EntityPlayerMP) sender : null;
        // A radius is measured from the sender's position, so a console or other non-player sender
        // cannot use one.
        if (radius > 0 && player == null) {
            sender.func_145747_a(new ChatComponentText("§cA radius requires running this as a player."));
            return;
        }
        // Squared distance avoids a square root. For example, radius 10 gives 100, and an entity 6
        // across and 8 along is at exactly 100, so it is still removed.
        double r2 = radius * radius;

        int killed = 0;
        int spared = 0;
        for (WorldServer world : DimensionManager.getWorlds()) {
            // With a radius, only the sender's own dimension is scanned.
            if (radius > 0 && world.field_73011_w.field_76574_g != player.field_71093_bK) continue;
            // Iterates over an array copy, so the loop does not run over the live list while
            // entities are being marked dead.
            Entity[] snapshot = (Entity[]) world.field_72996_f.toArray(new Entity[0]);
            for (Entity ent : snapshot) {
                // Players are never removed, even with force.
                if (ent instanceof EntityPlayer) continue;
                if (!type.matches(ent)) continue;
                if (radius > 0) {
                    double dx = ent.field_70165_t - player.field_70165_t;
                    double dy = ent.field_70163_u - player.field_70163_u;
                    double dz = ent.field_70161_v - player.field_70161_v;
                    if (dx * dx + dy * dy + dz * dz > r2) continue;
                }
                // Protection is checked last, so spared counts only entities that already matched
                // the type and the radius.
                if (!force && EntitySweep.isProtected(ent)) {
                    spared++;
                    continue;
                }
                // Marks the entity dead; the world drops it during its own update rather than
                // here.
                ent.func_70106_y();
                killed++;
            }
        }

        // The radius is cast to int for the message, so 12.7 reads as "within 12m".
        String scope = radius > 0 ? " within " + (int) radius + "m" : "";
        sender.func_145747_a(new ChatComponentText(
            "§a[Mobs] Removed §f" + killed + "§a \"" + query + "\"" + scope + "."));
        EntitySweep.reportSpared(sender, spared);
    }

    private void hotspots(ICommandSender sender, String[] args) {
        // The count argument sits at index 1 here because hotspots takes no type.
        int topN = parsePositiveInt(args, 1, DEFAULT_TOP);
        Map<String, int[]> perChunk = new HashMap<String, int[]>();
        for (WorldServer world : DimensionManager.getWorlds()) {
            int dim = world.field_73011_w.field_76574_g;
            for (Object obj : world.field_72996_f) {
                if (!(obj instanceof Entity)) continue;
                Entity ent = (Entity) obj;
                tallyChunk(perChunk, dim, ent.field_70176_ah, ent.field_70164_aj);
            }
        }
        // An empty map means no entity was loaded in any world.
        if (perChunk.isEmpty()) {
            sender.func_145747_a(new ChatComponentText("§7No loaded entities."));
            return;
        }
        sender.func_145747_a(new ChatComponentText("§6[Mobs] Entity hotspots - busiest chunks:"));
        this.reportClusters(sender, perChunk, topN);
    }

    private static void tallyChunk(Map<String, int[]> perChunk, int dim, int chunkX, int chunkZ) {
        // The string key merges entities from the same dimension and chunk. The array holds
        // dimension, chunkX, chunkZ and a running count in slot 3, so reportClusters reads the
        // coordinates back without parsing the key.
        String key = dim + ":" + chunkX + ":" + chunkZ;
        int[] v = perChunk.get(key);
        if (v == null) {
            v = new int[]{dim, chunkX, chunkZ, 0};
            perChunk.put(key, v);
        }
        v[3]++;
    }

    private void reportClusters(ICommandSender sender, Map<String, int[]> perChunk, int topN) {
        List<int[]> cells = new ArrayList<int[]>(perChunk.values());
        // Sorts by the count in slot 3, highest first; counts are bounded by the number of
        // entities, so the subtraction cannot overflow.
        cells.sort((a, b) -> b[3] - a[3]);

        EntityPlayerMP player = sender instanceof EntityPlayerMP ? (EntityPlayerMP) sender : null;
        int shown = Math.min(topN, cells.size());
        for (int i = 0; i < shown; i++) {
            int[] c = cells.get(i);
            // Chunk index times 16 plus 8 is the chunk's centre block; for example, chunk -3 gives
            // -40.
            int blockX = c[1] * 16 + 8;
            int blockZ = c[2] * 16 + 8;
            String suffix = "";
            // Distance and direction are added only for a player sender in that chunk's dimension;
            // the distance is horizontal and floored.
            if (player != null && player.field_71093_bK == c[0]) {
                double dx = blockX - player.field_70165_t;
                double dz = blockZ - player.field_70161_v;
                int dist = MathHelper.func_76128_c(Math.sqrt(dx * dx + dz * dz));
                suffix = " §7- " + dist + "m " + compass(dx, dz);
            }
            sender.func_145747_a(new ChatComponentText(
                "§e  #" + (i + 1) + ": " + c[3] + "§7× §fdim " + c[0]
                    + " x=" + blockX + " z=" + blockZ + suffix));
        }
    }

    private static int parsePositiveInt(String[] args, int idx, int def) {
        // Returns def for a missing argument, a non-number, or a value of 0 or less; for example,
        // "0" and "abc" both give def.
        if (args.length <= idx) return def;
        try {
            int v = Integer.parseInt(args[idx]);
            return v > 0 ? v : def;
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    private static String compass(double dx, double dz) {
        // atan2(dx, -dz) puts 0 degrees at north (-Z) and 90 at east (+X), and negative results
        // are shifted into 0-360.
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        if (angle < 0) angle += 360;
        String[] dirs = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Adding 22.5 centres each 45-degree slice on its point, and % 8 wraps the top slice back
        // to N: 350 gives floor(372.5/45) = 8, which becomes index 0.
        return dirs[(int) Math.floor((angle + 22.5) / 45.0) % 8];
    }
}
