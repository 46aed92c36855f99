package com.talvatra.mc17101.client.modernjava;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ClientFixture;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * The modern-Java notice opens in place of the first title screen when there is something to tell (only on 64-bit
 * Windows, where the switch works). It runs first among the client tests: only the first title screen shows it.
 */
@Order(1)
class GuiModernJavaClientTest {

    @Test
    void noticeReplacesTheFirstTitleScreen() {
        ClientFixture.folder();
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        try {
            System.setProperty("os.name", "Windows 11");
            System.setProperty("os.arch", "amd64");
            ModernJava.get().notice = ModernJava.NOTICE_AUTO;
            GuiScreen notice = ClientFixture.open(new GuiMainMenu());
            assertTrue(notice instanceof GuiModernJava, String.valueOf(notice));
            assertTrue(!ClientFixture.buttons(notice).isEmpty());
            GuiScreen next = ClientFixture.open(new GuiMainMenu());
            assertTrue(next instanceof GuiMainMenu, String.valueOf(next));
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("os.arch", arch);
            ModernJava.get().notice = null;
        }
    }
}
