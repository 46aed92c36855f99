package com.talvatra.mc17101.command;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

/**
 * CommandBase subclass whose permission check lets commands with required permission level
 * {@code 0} through without calling the base implementation.
 */
public abstract class CommandBaseFix extends CommandBase {

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        // At level 0, every sender passes without the base check. Any other level is decided
        // entirely by the base class.
        if (func_82362_a() == 0) return true;
        return super.func_71519_b(sender);
    }

    /** Send a chat message to the sender, stripping colour codes for non-player senders. */
    protected static void reply(ICommandSender sender, IChatComponent message) {
        if (sender instanceof EntityPlayer) {
            sender.func_145747_a(message);
        } else {
            // Non-player senders get a new plain-text component, so the original message's
            // formatting is not carried over.
            sender.func_145747_a(new ChatComponentText(
                EnumChatFormatting.func_110646_a(message.func_150260_c())));
        }
    }
}
