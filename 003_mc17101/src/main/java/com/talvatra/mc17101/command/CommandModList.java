package com.talvatra.mc17101.command;

import com.talvatra.mc17101.core.network.AdminQueryTracker;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageRequestModList;

import java.util.List;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;

/** Asks a player's client for its Forge mod list by sending it a request packet;
 *  the pending query is tracked so the answer can be routed back to the requester. */
public final class CommandModList extends CommandBaseFix {

    @Override public String func_71517_b() { return "modlist"; }

    @Override public String func_71518_a(ICommandSender sender) { return "/modlist <player>"; }

    @Override public int func_82362_a() { return 2; }

    @Override public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length < 1) {
            reply(sender, new ChatComponentTranslation("commands.common.usage", new Object[]{func_71518_a(sender)}));
            return;
        }
        EntityPlayerMP target = MinecraftServer.func_71276_C().func_71203_ab()
            .func_152612_a(args[0]);
        if (target == null) {
            reply(sender, new ChatComponentTranslation("commands.common.playerNotFound", new Object[]{args[0]}));
            return;
        }
        // Checked before anything is registered or sent, so a refused sender leaves no pending
        // query.
        if (!AdminQueryTracker.canRequest(sender)) {
            reply(sender, new ChatComponentTranslation("commands.common.playersOrConsoleOnly", new Object[0]));
            return;
        }
        // -1 marks a requester that is not a player, such as the console.
        int requesterId = sender instanceof EntityPlayerMP ? ((EntityPlayerMP) sender).func_145782_y() : -1;
        reply(sender, new ChatComponentTranslation("commands.modlist.querying",
            new Object[]{target.func_70005_c_()}));
        // Registered before the request goes out, so the pending entry exists when the answer
        // arrives.
        AdminQueryTracker.register(target, sender, AdminQueryTracker.Type.MOD_LIST);
        NetworkHandler.sendTo(new MessageRequestModList(requesterId), target);
    }

    @Override public List<String> func_71516_a(ICommandSender sender, String[] args) {
        if (args.length == 1) {
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        }
        return null;
    }

    /**
     * Argument 0 is the player name.
     */
    @Override public boolean func_82358_a(String[] args, int index) { return index == 0; }
}
