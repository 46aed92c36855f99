/*
 * Opens the mod's options screen the way FML's mod list does and exercises it. The gui factory
 * class named in the mod's annotation is built by reflection, initialised with the game, and asked
 * for its config screen class, which is constructed with a parent screen. One test checks that
 * leaving returns exactly that parent. The other clicks a cycle row forward and back through the
 * rows the screen lays out, which the helper reaches by reflection. It also checks that each
 * change is saved to the config file.
 */
package com.talvatra.mc17101.client.gui.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.example.ClientFixture;
import cpw.mods.fml.client.IModGuiFactory;
import cpw.mods.fml.common.Mod;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import org.junit.jupiter.api.Test;

/** The BTB options screen, opened as FML's mod list opens a mod's config screen through its gui factory. */
class GuiBtbOptionsClientTest {

    /** The config screen the mod's {@code @Mod(guiFactory)} names, built with its parent as FML builds it. */
    private static GuiScreen openFromModList(GuiScreen parent) throws Exception {
        // The factory must have a public no-argument constructor and be initialised before
        // mainConfigGuiClass is asked for, matching the order FML uses.
        String factoryName = OnePointSevenMod.class.getAnnotation(Mod.class).guiFactory();
        IModGuiFactory factory = (IModGuiFactory) Class.forName(factoryName).getDeclaredConstructor().newInstance();
        factory.initialize(Minecraft.func_71410_x());
        // The config screen class must have a constructor taking its parent GuiScreen; the screen
        // returned is whatever the fixture ends up showing.
        return ClientFixture.open(factory.mainConfigGuiClass().getConstructor(GuiScreen.class).newInstance(parent));
    }

    @Test
    void opensFromTheModListAndReturnsToIt() throws Exception {
        ClientFixture.folder();
        GuiScreen modList = new GuiMainMenu();
        GuiScreen options = openFromModList(modList);
        assertTrue(options instanceof GuiBtbOptions, String.valueOf(options));
        // Exactly two buttons; the option rows are not buttons but are clicked through
        // clickForTest.
        assertEquals(2, ClientFixture.buttons(options).size());
        // Button 0 must hand back the very parent passed in, not a new title screen.
        assertSame(modList, ClientFixture.click(0));
    }

    @Test
    void aClickOnACycleRowStepsItRoundAndSavesTheConfig() throws Exception {
        ClientFixture.folder();
        // A null parent is enough here because this test never leaves the screen.
        GuiBtbOptions options = (GuiBtbOptions) openFromModList(null);
        int before = ModConfig.betaDarkness;
        clickRow(options, "betaDarkness", true);
        // betaDarkness cycles through four positions, 0 to 3, so a forward step from 3 wraps to 0.
        assertEquals((before + 1) % 4, ModConfig.betaDarkness);
        // The click alone must write the file, with the new value as a betaDarkness=value line.
        String saved = new String(Files.readAllBytes(new File(ClientFixture.folder(), "config/mc17101.cfg").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(saved.contains("betaDarkness=" + ModConfig.betaDarkness), saved);
        // The left half steps back, round past 0 to the last position.
        for (int i = 0; i <= (before + 1) % 4; i++) clickRow(options, "betaDarkness", false);
        assertEquals(3, ModConfig.betaDarkness);
        // ModConfig fields are static and shared by every test, so the original value is put back.
        ModConfig.betaDarkness = before;
    }

    /** Clicks the right (forward) or left (back) half of the option's control, where the screen draws it. */
    private static void clickRow(GuiBtbOptions gui, String id, boolean forward) throws Exception {
        // Rows are found through the screen's private rows list; rows without an option are
        // skipped, and the match is on the option's id.
        Field rowsField = GuiBtbOptions.class.getDeclaredField("rows");
        rowsField.setAccessible(true);
        for (Object row : (List<?>) rowsField.get(gui)) {
            Field optionField = row.getClass().getDeclaredField("option");
            optionField.setAccessible(true);
            BtbOption option = (BtbOption) optionField.get(row);
            if (option == null || !option.id.equals(id)) continue;
            Method rowTop = GuiBtbOptions.class.getDeclaredMethod("rowTop", row.getClass());
            Method controlX = GuiBtbOptions.class.getDeclaredMethod("controlX", BtbOption.class);
            Method controlWidth = GuiBtbOptions.class.getDeclaredMethod("controlWidth", BtbOption.class);
            rowTop.setAccessible(true);
            controlX.setAccessible(true);
            controlWidth.setAccessible(true);
            int x = (Integer) controlX.invoke(gui, option);
            int w = (Integer) controlWidth.invoke(gui, option);
            // The click lands three quarters or one quarter across the control, e.g. x = 100 and w
            // = 80 give 160 forward and 120 back, at a fixed offset below the row's top.
            gui.clickForTest(forward ? x + w * 3 / 4 : x + w / 4, (Integer) rowTop.invoke(gui, row) + 13);
            return;
        }
        // A missing id fails loudly instead of letting the test pass without clicking.
        throw new IllegalArgumentException("no row " + id);
    }
}
