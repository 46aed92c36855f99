/*
 * Lets a sender set or clear the colour code stored against a player's UUID in NameColorManager,
 * then refreshes that player's display name and notifies them. Checks run in a fixed order:
 * cosmetic perk, argument count, target lookup, then the self-or-operator rule. The colour is
 * validated and saved only after all of them pass.
 */
package com.talvatra.mc17101.command;

import com.talvatra.mc17101.core.config.NameColorManager;
import com.talvatra.mc17101.core.config.PlayerPerks;

import java.util.List;

import net.minecraft.command.ICommandSender;
import net.minecraft.command.PlayerNotFoundException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;

public final class CommandNameColor extends CommandBaseFix {

    @Override
    public String func_71517_b() {
        return "namecolor";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/namecolor <player> <colorcode> | Color code is a single character e.g. 'c' for red. Use 'reset' to clear.";
    }

    @Override
    public int func_82362_a() {
        // Level 0 leaves access control to the perk check and the self-only rule in the execute
        // method.
        return 0;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // The perk gate runs first, so a sender without the perk gets no usage hint either.
        if (!PlayerPerks.canUseCosmetics(sender, this.func_71517_b())) {
            sender.func_145747_a(new ChatComponentTranslation("commands.common.noPerk", new Object[0]));
            return;
        }
        
        if (args.length < 2) {
            sender.func_145747_a(new ChatComponentTranslation("commands.common.usage", new Object[] { EnumChatFormatting.RED + this.func_71518_a(sender) }));
            return;
        }

        String playerName = args[0];
        String colorStr = args[1];

        EntityPlayerMP target = this.func_82359_c(sender, playerName);

        if (target == null) {
            throw new PlayerNotFoundException();
        }

        // target themselves, or operator(e.g. server console)
        if (!sender.func_70003_b(2, this.func_71517_b()) && target != sender) {
            sender.func_145747_a(new ChatComponentTranslation("commands.common.selfOnly", new Object[0]));
            return;
        }

        // "reset" and "clear" both pass null, which removes the stored colour; both are matched
        // ignoring case.
        if (colorStr.equalsIgnoreCase("reset") || colorStr.equalsIgnoreCase("clear")) {
            NameColorManager.setColor(target.func_110124_au(), null);
            sender.func_145747_a(new ChatComponentTranslation("commands.namecolor.cleared", new Object[] { target.func_70005_c_() }));
        } else {
            // Any other argument longer than one character is refused here.
            if (colorStr.length() > 1) {
                sender.func_145747_a(new ChatComponentTranslation("commands.namecolor.singleChar", new Object[0]));
                return;
            }

            char c = colorStr.charAt(0);
            boolean valid = false;
            // Accepts the character only if it exactly equals the code of a formatting value that
            // is a colour, so style codes such as bold are rejected.
            for (EnumChatFormatting format : EnumChatFormatting.values()) {
                if (format.func_96298_a() == c && format.func_96302_c()) {
                    valid = true;
                    break;
                }
            }

            if (!valid) {
                sender.func_145747_a(new ChatComponentTranslation("commands.namecolor.invalidChar", new Object[] { c }));
                return;
            }

            NameColorManager.setColor(target.func_110124_au(), c);
            sender.func_145747_a(new ChatComponentTranslation("commands.namecolor.set", new Object[] { target.func_70005_c_(), c }));
        }

        // refresh the display name so the new colour shows
        target.refreshDisplayName();

        // let the target know their name colour changed
        target.func_145747_a(new ChatComponentTranslation("commands.namecolor.notify", new Object[0]));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> func_71516_a(ICommandSender sender, String[] args) {
        // The first argument completes from online usernames and the second offers only "reset";
        // null means no suggestions.
        if (args.length == 1) {
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        } else if (args.length == 2) {
            return func_71530_a(args, new String[] {"reset"});
        }
        return null;
    }

    @Override
    public boolean func_82358_a(String[] args, int index) {
        // Marks argument 0 as the player-name argument for the command framework.
        return index == 0;
    }
}
