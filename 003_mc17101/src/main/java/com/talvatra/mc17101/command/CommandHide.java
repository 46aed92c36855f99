/*
 * Sets or toggles the sender's visibility on the Dynmap map through DynmapBridge, keyed by the
 * player's name. A null answer from isVisible means the bridge cannot answer, and the command
 * stops there. Otherwise the wanted state is worked out from the argument and written with
 * setVisible. A false result from setVisible is reported as failed.
 */
package com.talvatra.mc17101.command;

import com.talvatra.mc17101.util.DynmapBridge;

import java.util.List;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentTranslation;

/**
 * /hide [on|off] — hides or shows the issuer on the Dynmap web map; with no
 * argument it toggles. Reports when Dynmap is not available.
 */
public final class CommandHide extends CommandBaseFix {

    @Override
    public String func_71517_b() {
        return "hide";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        // Returns a translation key, not literal text; the invalid-argument branch sends the same
        // key.
        return "commands.hide.usage";
    }

    @Override
    public int func_82362_a() {
        // Level 0, so any player can hide themselves.
        return 0;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (!(sender instanceof EntityPlayerMP)) {
            sender.func_145747_a(new ChatComponentTranslation("commands.hide.player_only"));
            return;
        }
        String name = sender.func_70005_c_();
        Boolean visible = DynmapBridge.isVisible(name);
        if (visible == null) {
            sender.func_145747_a(new ChatComponentTranslation("commands.hide.no_dynmap"));
            return;
        }
        boolean hide;
        if (args.length == 0) {
            // visible true gives hide true; visible false gives hide false, which shows the player
            // again.
            hide = visible; // bare command toggles
        } else if ("on".equalsIgnoreCase(args[0]) || "hide".equalsIgnoreCase(args[0])) {
            hide = true;
        } else if ("off".equalsIgnoreCase(args[0]) || "show".equalsIgnoreCase(args[0])) {
            hide = false;
        } else {
            sender.func_145747_a(new ChatComponentTranslation("commands.hide.usage"));
            return;
        }
        // setVisible takes visibility, the opposite of hide, hence the negation.
        if (!DynmapBridge.setVisible(name, !hide)) {
            sender.func_145747_a(new ChatComponentTranslation("commands.hide.failed", name));
            return;
        }
        sender.func_145747_a(new ChatComponentTranslation(
                hide ? "commands.hide.hidden" : "commands.hide.shown"));
    }

    @Override
    public List<String> func_71516_a(ICommandSender sender, String[] args) {
        return args.length == 1 ? func_71530_a(args, new String[]{"on", "off"}) : null;
    }
}
