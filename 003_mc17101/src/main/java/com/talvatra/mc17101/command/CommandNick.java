package com.talvatra.mc17101.command;

import com.talvatra.mc17101.core.NicknameRegistry;
import com.talvatra.mc17101.core.config.PlayerPerks;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentTranslation;

/**
 * /nick &lt;name&gt; sets the sender's display nickname (chat and tab list); /nick reset, or /nick
 * with no name, clears it. Needs the cosmetics perk. A nickname may not be another real
 * player's name or a nickname someone else already uses.
 */
public final class CommandNick extends CommandBaseFix {

    @Override
    public String func_71517_b() {
        return "nick";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/nick <name>  |  /nick reset";
    }

    @Override
    public int func_82362_a() {
        // Anyone may run it; the perk check is done inside.
        return 0;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (!PlayerPerks.canUseCosmetics(sender, func_71517_b())) {
            sender.func_145747_a(new ChatComponentTranslation("commands.common.noPerk"));
            return;
        }
        // Throws the vanilla "players only" error for the console.
        EntityPlayerMP player = func_71521_c(sender);
        if (args.length == 0 || (args.length == 1 && "reset".equalsIgnoreCase(args[0]))) {
            NicknameRegistry.set(player, null);
            sender.func_145747_a(new ChatComponentTranslation("commands.mc17101.nick.cleared"));
            return;
        }
        // A nickname may hold spaces, so every argument is part of it.
        String nickname = String.join(" ", args).trim();
        if (nickname.length() > NicknameRegistry.MAX_LENGTH) {
            sender.func_145747_a(new ChatComponentTranslation(
                    "commands.common.tooLong", NicknameRegistry.MAX_LENGTH, nickname.length()));
            return;
        }
        String realName = player.func_70005_c_();
        if (NicknameRegistry.impersonatesRealPlayer(nickname, realName)
                || NicknameRegistry.nicknameInUse(nickname, realName)) {
            sender.func_145747_a(new ChatComponentTranslation("commands.mc17101.nick.taken", nickname));
            return;
        }
        NicknameRegistry.set(player, nickname);
        sender.func_145747_a(new ChatComponentTranslation("commands.mc17101.nick.set", nickname));
    }
}
