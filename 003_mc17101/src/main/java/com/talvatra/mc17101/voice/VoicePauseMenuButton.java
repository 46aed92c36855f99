package com.talvatra.mc17101.voice;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.resources.I18n;
import net.minecraftforge.client.event.GuiScreenEvent;

/**
 * Adds a discreet voice-settings button to the pause menu. The in-game settings
 * keybind stays as-is; this just exposes the same GUI from the pause menu without
 * replacing any vanilla button.
 */
@SideOnly(Side.CLIENT)
public final class VoicePauseMenuButton {
    public static final VoicePauseMenuButton INSTANCE = new VoicePauseMenuButton();

    /**
     * Clicks are matched by this id alone, so it must differ from every other button id on the
     * pause menu.
     */
    private static final int BUTTON_ID = 9713;
    private static final int BUTTON_W = 40;
    private static final int BUTTON_H = 20;

    private VoicePauseMenuButton() { }

    @SubscribeEvent
    public void onInitGui(GuiScreenEvent.InitGuiEvent.Post event) {
        if (!(event.gui instanceof GuiIngameMenu)) return;
        if (!ModConfig.voiceChatClientEnabled) return; // no button at all when voice chat is off
        // Top-right corner with a 6 px margin, clear of the centred vanilla column.
        int x = event.gui.field_146294_l - BUTTON_W - 6;
        // The button is 40x20 and sits 6 px from both the top and the right edge.
        int y = 6;
        event.buttonList.add(new GuiButton(BUTTON_ID, x, y, BUTTON_W, BUTTON_H,
                I18n.func_135052_a("btb.voice.pause_button")));
    }

    @SubscribeEvent
    public void onActionPerformed(GuiScreenEvent.ActionPerformedEvent.Pre event) {
        // Only the pause menu is handled; other screens may reuse the same id for their own
        // buttons.
        if (!(event.gui instanceof GuiIngameMenu)) return;
        if (event.button == null || event.button.field_146127_k != BUTTON_ID) return;
        Minecraft.func_71410_x().func_147108_a(new GuiVoiceSettings(event.gui));
        // Cancelling keeps the pause menu's own action handling from also processing this click.
        event.setCanceled(true);
    }
}
