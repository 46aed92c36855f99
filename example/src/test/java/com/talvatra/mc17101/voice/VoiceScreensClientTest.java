/*
 * Drives the voice screens through ClientFixture.open and click, where click returns the screen
 * shown after pressing the button with that id. The first test walks from the pause menu to the
 * settings and devices screens and back, checks that the mode cycles, and reads the mode back from
 * the config file on disk. The second narrows the display width and checks that settings button 10
 * opens the players screen.
 */
package com.talvatra.mc17101.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.example.ClientFixture;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiScreen;
import org.junit.jupiter.api.Test;

/** The voice screens, opened from the pause menu's voice button and from each other. */
class VoiceScreensClientTest {

    @Test
    void pauseMenuButtonOpensSettingsAndDevicesThatSaveTheMode() throws Exception {
        ClientFixture.player("VoiceScreenVera");
        GuiScreen pause = ClientFixture.open(new GuiIngameMenu());
        // 9713 is the id of the voice button on the pause menu.
        GuiScreen settings = ClientFixture.click(9713);
        assertTrue(settings instanceof GuiVoiceSettings, String.valueOf(settings));
        assertSame(pause, ((GuiVoiceSettings) settings).parentForTest());

        int mode = ModConfig.voiceMode;
        ClientFixture.click(3);
        // Button 3 steps the mode through three values and wraps, so from 2 it goes to 0.
        assertEquals((mode + 1) % 3, ModConfig.voiceMode);
        GuiScreen devices = ClientFixture.click(4);
        assertTrue(devices instanceof GuiVoiceDevices, String.valueOf(devices));
        // The device list always offers the system default; leaving the settings saved the mode.
        assertTrue(ClientFixture.buttons(devices).stream().anyMatch(b -> b.field_146127_k == 100));
        String saved = new String(Files.readAllBytes(new File(ClientFixture.folder(), "config/mc17101.cfg").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(saved.contains("voiceMode=" + ModConfig.voiceMode), saved);
        // Button 0 on the devices screen returns to the same settings instance, and button 9 on
        // the settings screen returns to the pause menu object.
        assertSame(settings, ClientFixture.click(0));
        ClientFixture.click(9);
        assertSame(pause, Minecraft.func_71410_x().field_71462_r);
        // Restores the mode in memory only; the file written earlier still holds the stepped mode.
        ModConfig.voiceMode = mode;
    }

    @Test
    void narrowSettingsOpenThePlayersScreen() {
        ClientFixture.player("VoiceScreenVera");
        Minecraft mc = Minecraft.func_71410_x();
        int width = mc.field_71443_c;
        try {
            // A display width of 300 makes the settings screen narrow.
            mc.field_71443_c = 300;
            ClientFixture.open(new GuiVoiceSettings());
            GuiScreen players = ClientFixture.click(10);
            assertTrue(players instanceof GuiVoicePlayers, String.valueOf(players));
        } finally {
            mc.field_71443_c = width;
        }
    }
}
