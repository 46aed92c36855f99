package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.core.config.NameColorManager;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.event.entity.player.PlayerEvent;

public final class PlayerNameEventHandler {

    // Color the display name when a name color is stored for the player
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onNameFormat(PlayerEvent.NameFormat event) {
        // Only EntityPlayerMP instances are colored; other player entities keep their name as is.
        if (!(event.entityPlayer instanceof EntityPlayerMP)) return;
        Character colorChar = NameColorManager.getColor(event.entityPlayer.func_110124_au());
        if (colorChar == null) return;

        // Look up the formatting whose code char matches the stored color.
        EnumChatFormatting formatting = null;
        for (EnumChatFormatting f : EnumChatFormatting.values()) {
            if (f.func_96298_a() == colorChar.charValue()) {
                formatting = f;
                break;
            }
        }

        // A stored char that matches no formatting code leaves the name unchanged. The trailing
        // RESET keeps the color from running into the text that follows.
        if (formatting != null) {
            event.displayname = formatting + event.displayname + EnumChatFormatting.RESET;
        }
    }
}
