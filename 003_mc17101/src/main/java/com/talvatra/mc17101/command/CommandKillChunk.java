/*
 * Works on the chunk under the sending player. It collects the non-player entities in the player's
 * current world whose floored x and z fall in that chunk. With no arguments it lists them by class
 * name; with a type or "all" it kills the matching ones. Type matching, the force flag, protection
 * and the spared report come from EntitySweep, as in CommandDebugEntities.
 */
package com.talvatra.mc17101.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/** OP tool: /killchunk [type|all] [force] — without args lists the non-player entities in
 *  the chunk the player stands in; with a type (or "all") kills the matching ones.
 *  Protected entities are spared unless "force" is given; players are always safe. */
public final class CommandKillChunk extends CommandBaseFix {

    @Override
    public String func_71517_b() {
        return "killchunk";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/killchunk [<type>|all] [force]";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (!(sender instanceof EntityPlayerMP)) {
            sender.func_145747_a(new ChatComponentText("§cMust be run by a player (uses your current chunk)."));
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP) sender;
        World world = player.field_70170_p;
        // Flooring, then shifting by 4, divides by 16 rounding down. x = -0.5 floors to -1 and
        // lands in chunk -1, where a plain cast would give chunk 0.
        int cx = MathHelper.func_76128_c(player.field_70165_t) >> 4;
        int cz = MathHelper.func_76128_c(player.field_70161_v) >> 4;

        // Copy of the world's list, so the kill loop below never walks the live list.
        List<Entity> loadedEntities = new ArrayList<>(world.field_72996_f);
        List<Entity> inChunk = new ArrayList<>();
        for (Entity e : loadedEntities) {
            if (e instanceof EntityPlayer) continue;
            // Only x and z are compared, so an entity at any height in the chunk column counts.
            if ((MathHelper.func_76128_c(e.field_70165_t) >> 4) != cx) continue;
            if ((MathHelper.func_76128_c(e.field_70161_v) >> 4) != cz) continue;
            inChunk.add(e);
        }

        if (args.length < 1) {
            if (inChunk.isEmpty()) {
                sender.func_145747_a(new ChatComponentText(
                        "§e[KillChunk] §7No (non-player) entities in chunk §f" + cx + ", " + cz + "§7."));
                return;
            }
            // TreeMap lists the class names alphabetically.
            Map<String, Integer> counts = new TreeMap<>();
            for (Entity e : inChunk) {
                String name = e.getClass().getSimpleName();
                counts.put(name, counts.getOrDefault(name, 0) + 1);
            }
            sender.func_145747_a(new ChatComponentText(
                    "§e[KillChunk] §fChunk " + cx + ", " + cz + " §7(run with a name, or §fall§7):"));
            for (Map.Entry<String, Integer> en : counts.entrySet()) {
                sender.func_145747_a(new ChatComponentText("§7  - §f" + en.getKey() + "§7: " + en.getValue()));
            }
            return;
        }

        // Lower-cased so "ALL" works; the kill report still echoes args[0] as typed.
        String target = args[0].toLowerCase(Locale.ROOT);
        boolean killAll = target.equals("all") || target.equals("*");
        // type stays null for all; the killAll check comes first in the loop, so type.matches is
        // never called on it.
        EntitySweep.TypeQuery type = killAll ? null : EntitySweep.type(target);
        // The force flag is searched from the second argument on, e.g. /killchunk all force.
        boolean force = EntitySweep.hasForce(args, 1);
        int killed = 0;
        int spared = 0;
        for (Entity e : inChunk) {
            if (!killAll && !type.matches(e)) continue;
            if (!force && EntitySweep.isProtected(e)) {
                spared++;
                continue;
            }
            e.func_70106_y();
            killed++;
        }
        sender.func_145747_a(new ChatComponentText(
                "§a[KillChunk] Killed §f" + killed + "§a "
                        + (killAll ? "entities" : "entities matching §f\"" + args[0] + "\"§a")
                        + " in chunk §f" + cx + ", " + cz + "§a."));
        // Spared entities are reported separately so that a kill count of 0 still explains what
        // was left.
        EntitySweep.reportSpared(sender, spared);
    }
}
