/*
 * Checks the title screen's splash line and the holiday date helpers. Opening a fresh main menu
 * must change the splash text from the one its constructor set, and the helpers must return month
 * and day (Easter) or June day (Midsommarafton) for sample years.
 */
package com.talvatra.mc17101.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.talvatra.mc17101.example.ClientFixture;
import java.lang.reflect.Field;
import net.minecraft.client.gui.GuiMainMenu;
import org.junit.jupiter.api.Test;

/** The title screen's splash line: the mod's own, and its holiday dates. */
class OnePointSevenSplasherClientTest {

    @Test
    void titleScreenShowsTheModsSplash() throws Exception {
        ClientFixture.folder();
        GuiMainMenu menu = new GuiMainMenu();
        Field splash = GuiMainMenu.class.getDeclaredField("field_73975_c");
        splash.setAccessible(true);
        // The value the constructor set is captured before opening, so the inequality shows that
        // opening the screen replaced it.
        String vanilla = (String) splash.get(menu);
        ClientFixture.open(menu);
        assertNotEquals(vanilla, splash.get(menu));
    }

    @Test
    void easterAndMidsommarFallOnTheirDays() {
        // Easter Sunday by the Gregorian computus, early and late.
        assertArrayEquals(new int[] {3, 31}, OnePointSevenSplasher.computeEaster(2024));
        assertArrayEquals(new int[] {4, 20}, OnePointSevenSplasher.computeEaster(2025));
        // The result array is month then day, and 25 April is the latest date Easter can fall on.
        assertArrayEquals(new int[] {4, 25}, OnePointSevenSplasher.computeEaster(2038));
        // Midsommarafton: the Friday from 19 to 25 June.
        assertEquals(20, OnePointSevenSplasher.computeMidsommaraftonDay(2025));
        // 2026 and 2027 hit both ends of the 19 to 25 June window.
        assertEquals(19, OnePointSevenSplasher.computeMidsommaraftonDay(2026));
        assertEquals(25, OnePointSevenSplasher.computeMidsommaraftonDay(2027));
    }
}
