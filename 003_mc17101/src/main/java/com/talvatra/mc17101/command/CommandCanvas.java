/*
 * Handles a "canvas" command with three subcommands. "clear" and "info" act on the canvas entity
 * the calling player is looking at, found by casting a ray from the eyes up to REACH blocks.
 * "budget" resolves a player name to a UUID and reports that UUID's placed area from
 * CanvasRegistry next to the configured budget. Execution dispatches on the first argument. Budget
 * is checked first and works for any sender, while clear and info require an EntityPlayerMP.
 */
package com.talvatra.mc17101.command;

import com.talvatra.mc17101.canvas.CanvasRegistry;
import com.talvatra.mc17101.core.ServerCanvasManager;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.entity.item.EntityCanvas;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraftforge.common.UsernameCache;

/**
 * Moderator tools for canvases: clear or inspect the canvas the player
 * is looking at, or read a player's placed canvas area against the
 * configured budget.
 */
public final class CommandCanvas extends CommandBaseFix {

    /**
     * Length of the look ray in blocks, also used to stretch the entity search box along the look
     * direction.
     */
    private static final double REACH = 8.0D;

    @Override
    public String func_71517_b() {
        return "canvas";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/canvas <clear|info|budget <player>>";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.func_145747_a(new ChatComponentTranslation("commands.canvas.usage"));
            return;
        }

        // Budget is handled before the player check, so non-player senders can use it. Arguments
        // beyond the second are ignored.
        if (args[0].equalsIgnoreCase("budget")) {
            if (args.length < 2) {
                sender.func_145747_a(new ChatComponentTranslation("commands.canvas.usage"));
                return;
            }
            budget(sender, args[1]);
            return;
        }

        boolean clear = args[0].equalsIgnoreCase("clear");
        boolean info = args[0].equalsIgnoreCase("info");

        if (!clear && !info) {
            sender.func_145747_a(new ChatComponentTranslation("commands.canvas.usage"));
            return;
        }
        // Clear and info need a look ray, so they are refused for senders that are not players,
        // but only after the subcommand itself is validated.
        if (!(sender instanceof EntityPlayerMP)) {
            sender.func_145747_a(new ChatComponentTranslation("commands.canvas.player_only"));
            return;
        }

        EntityCanvas canvas = lookedAt((EntityPlayerMP) sender);

        if (canvas == null) {
            sender.func_145747_a(new ChatComponentTranslation("commands.canvas.none"));
            return;
        }

        if (clear) {
            ServerCanvasManager.clearByAdmin(canvas);
            sender.func_145747_a(new ChatComponentTranslation("commands.canvas.cleared"));
        } else {
            // Signed is tested before locked, so a canvas that is both signed and locked reports
            // as signed.
            String state = canvas.isSigned() ? "commands.canvas.state.signed"
                    : canvas.isLocked() ? "commands.canvas.state.locked"
                            : "commands.canvas.state.open";
            // The canvas id is passed as a decimal string rather than as a Long argument.
            sender.func_145747_a(new ChatComponentTranslation("commands.canvas.info",
                    new Object[] { canvas.blocksWide(),
                            canvas.blocksHigh(),
                            canvas.artistName(), canvas.title(),
                            new ChatComponentTranslation(state),
                            canvas.savedSeq(),
                            Long.toString(canvas.canvasId()),
                            ServerCanvasManager.describeSession(canvas.canvasId()) }));
        }
    }

    private static void budget(ICommandSender sender, String name) {
        CanvasRegistry registry = CanvasRegistry.get();

        // With no registry available the command ends silently, sending no message.
        if (registry == null) {
            return;
        }

        UUID id = null;
        EntityPlayerMP online = MinecraftServer.func_71276_C().func_71203_ab()
                .func_152612_a(name);

        // An online player's UUID is preferred. Otherwise the name is looked up in the Forge
        // username cache.
        if (online != null) {
            id = online.func_110124_au();
        } else {
            // The match ignores case and the loop never breaks, so if several UUIDs share the name
            // the last one in map iteration order wins.
            for (Map.Entry<UUID, String> known : UsernameCache.getMap().entrySet()) {
                if (known.getValue().equalsIgnoreCase(name)) {
                    id = known.getKey();
                }
            }
        }

        if (id == null) {
            sender.func_145747_a(new ChatComponentTranslation("commands.generic.player.notFound"));
            return;
        }

        // A budget of zero or below is shown as "-" instead of a number.
        sender.func_145747_a(new ChatComponentTranslation("commands.canvas.budget",
                new Object[] { name, registry.placedArea(id),
                        ModConfig.canvasAreaBudget > 0
                                ? Integer.toString(ModConfig.canvasAreaBudget) : "-" }));
    }

    /** The nearest canvas the player's look ray hits within reach. */
    private static EntityCanvas lookedAt(EntityPlayerMP player) {
        // The ray starts at eye level, which is the feet y plus the eye height.
        Vec3 eyes = Vec3.func_72443_a(player.field_70165_t,
                player.field_70163_u + player.func_70047_e(), player.field_70161_v);
        Vec3 look = player.func_70676_i(1.0F);
        Vec3 end = eyes.func_72441_c(look.field_72450_a * REACH, look.field_72448_b * REACH,
                look.field_72449_c * REACH);
        // The player's box is extended by the full look vector, then grown by one block each way,
        // so the entity query covers the whole ray. Only canvases inside this box are tested.
        AxisAlignedBB sweep = player.field_70121_D
                .func_72321_a(look.field_72450_a * REACH, look.field_72448_b * REACH,
                        look.field_72449_c * REACH).func_72314_b(1.0D, 1.0D, 1.0D);
        EntityCanvas best = null;
        double bestDistance = Double.MAX_VALUE;

        for (Object object : player.field_70170_p.func_72872_a(EntityCanvas.class, sweep)) {
            EntityCanvas canvas = (EntityCanvas) object;
            // Each canvas box is padded by 0.05 on every side so grazing rays still hit. A null
            // result means the ray misses.
            MovingObjectPosition mop = canvas.field_70121_D.func_72314_b(0.05D, 0.05D, 0.05D)
                    .func_72327_a(eyes, end);

            if (mop == null) {
                continue;
            }

            double distance = eyes.func_72438_d(mop.field_72307_f);

            // Strict less-than keeps the nearest hit, so a canvas behind another is not chosen. On
            // equal distances the first one found is kept.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = canvas;
            }
        }
        return best;
    }

    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        if (args.length == 1) {
            return func_71530_a(args, new String[] { "clear", "info", "budget" });
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("budget")) {
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        }
        // Other argument positions offer no suggestions.
        return null;
    }
}
