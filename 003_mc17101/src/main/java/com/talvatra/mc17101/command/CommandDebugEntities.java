/*
 * With no arguments, counts every loaded entity in each world that DimensionManager returns,
 * grouped by simple class name. It prints the total and the ten largest groups. With "kill
 * <type>", it walks the same worlds and matches entities through EntitySweep's type query. Players
 * are skipped, and entities EntitySweep marks as protected are spared unless a force flag appears
 * from the third argument on. Everything else that matches is marked dead, and the killed and
 * spared counts are reported.
 */
package com.talvatra.mc17101.command;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/** OP tool: /debugentities — per-type entity census across all loaded worlds (top 10),
 *  or kill one type. Players are never killed; protected entities are spared unless
 *  "force" is given, and the spared count is reported. */
public final class CommandDebugEntities extends CommandBaseFix {

    @Override
    public String func_71517_b() {
        return "debugentities";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/debugentities [kill <ClassName> [force]]";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // Fewer than two arguments, or a first word other than kill (any case), falls through to
        // the census.
        if (args.length >= 2 && args[0].equalsIgnoreCase("kill")) {
            EntitySweep.TypeQuery type = EntitySweep.type(args[1]);
            boolean force = EntitySweep.hasForce(args, 2);
            int killed = 0, spared = 0;
            for (WorldServer world : DimensionManager.getWorlds()) {
                // Iterates a copy, so changes to the world's list during the sweep do not disturb
                // the loop.
                Entity[] snapshot = (Entity[]) world.field_72996_f.toArray(new Entity[0]);
                for (Entity ent : snapshot) {
                    if (ent instanceof EntityPlayer) continue;
                    if (!type.matches(ent)) continue;
                    if (!force && EntitySweep.isProtected(ent)) { spared++; continue; }
                    ent.func_70106_y();
                    killed++;
                }
            }
            sender.func_145747_a(new ChatComponentText(
                "§a[DebugEntities] Killed §f" + killed + "§a entities matching §f\"" + args[1] + "\""));
            EntitySweep.reportSpared(sender, spared);
            return;
        }

        sender.func_145747_a(new ChatComponentText("§e[DebugEntities] Scanning entities..."));

        long totalEntities = 0;
        Map<String, Integer> counts = new HashMap<>();

        for (WorldServer world : DimensionManager.getWorlds()) {
            // Iterates the live list directly; this branch only reads and never kills.
            for (Object obj : world.field_72996_f) {
                if (obj instanceof Entity) {
                    Entity ent = (Entity) obj;
                    // Classes with the same simple name in different packages are merged into one
                    // row.
                    String name = ent.getClass().getSimpleName();
                    counts.put(name, counts.getOrDefault(name, 0) + 1);
                    totalEntities++;
                }
            }
        }

        sender.func_145747_a(new ChatComponentText("§aTotal Entities: " + totalEntities));

        counts.entrySet().stream()
            .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
            .limit(10)
            .forEach(entry ->
                sender.func_145747_a(new ChatComponentText("§7- " + entry.getKey() + ": §f" + entry.getValue()))
            );
    }
}
