package com.talvatra.mc17101.client.gui.options;

import com.talvatra.mc17101.client.ClientFeatures;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiOptions;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.ScreenShotHelper;

/** Scripted pass over the BTB options menu, run only when the marker file exists in the
 *  game directory. It drives the screen tick by tick, takes screenshots, restores the
 *  settings it changed, writes a report file and then quits the game. */
@SideOnly(Side.CLIENT)
public final class OptionsDevTest {
    /**
     * The test runs only if this file is in the game directory. finish() deletes it, so one marker
     * gives one run.
     */
    private static final String MARKER = "btb_options_devtest.txt";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();
    /**
     * Filled before the first click and used by finish() to put every value back. An option listed
     * under two tabs keeps one entry, and the insertion order follows the tabs.
     */
    private final Map<BtbOption, Double> before = new LinkedHashMap<BtbOption, Double>();

    private GuiScreen menu;
    private GuiBtbOptions screen;
    /**
     * The index of the scripted step. A value of -1 means finished and every tick is ignored, and
     * 99 falls through to default, which calls finish().
     */
    private int step;
    private int wait;
    private int tabShots;
    private int menuTicks;

    private OptionsDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new OptionsDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so at most one step runs per tick. The handler stays
        // registered after finish(), so step < 0 is what stops it.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        // next(10) skips 10 ticks, and the step after it runs on the 11th, so the screen has time
        // to draw before the next screenshot.
        if (wait > 0) { wait--; return; }
        try {
            advance();
        } catch (Throwable failure) {
            report.add("EXCEPTION at step " + step + ": " + failure);
            for (StackTraceElement frame : failure.getStackTrace()) report.add("    at " + frame);
            step = 99;
        }
    }

    private void advance() {
        switch (step) {

        // wait on the title screen, note every value, then open the vanilla options
        case 0: {
            if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
            // Runs for 40 ticks on the title screen before anything starts. The count is never
            // reset, so ticks on other screens just pause it.
            if (++menuTicks < 40) return;
            // Kept as the parent for every options screen the test opens.
            menu = mc.field_71462_r;
            for (BtbOptions.Tab tab : BtbOptions.tabs())
                for (BtbOption o : tab.options) before.put(o, o.get());
            report.add("language=" + mc.field_71474_y.field_74363_ab + " options=" + before.size());
            // rows whose text is still a raw translation key
            for (BtbOptions.Tab tab : BtbOptions.tabs())
                for (BtbOption o : tab.options)
                    if (o.name().startsWith("btb.options.") || o.desc().startsWith("btb.options."))
                        report.add("  MISSING TEXT: " + o.id);
            mc.func_147108_a(new GuiOptions(menu, mc.field_71474_y));
            next(10); break;
        }

        case 1: {
            shot("opt01_options_button");
            mc.func_147108_a(new GuiIngameMenu());
            next(10); break;
        }

        case 2: {
            shot("opt02_pause_button");
            screen = new GuiBtbOptions(menu);
            mc.func_147108_a(screen);
            // Parks the test pointer in a corner away from the rows, so no tooltip appears in the
            // screenshots.
            screen.testMouseX = 1; screen.testMouseY = 1;
            tabShots = 0;
            next(10); break;
        }

        // every tab, reached with Tab
        case 3: {
            // This step repeats without next(). Each pass takes one screenshot and presses Tab, so
            // with 5 tabs it takes shots tab0 to tab4 and makes 4 presses.
            BtbOptions.Tab tab = BtbOptions.tabs().get(screen.tabForTest());
            shot("opt03_tab" + tabShots + "_" + tab.id);
            report.add("tab " + tab.id + ": " + screen.rowCountForTest() + " rows");
            if (++tabShots < BtbOptions.tabs().size()) {
                screen.func_73869_a('\t', NEI_TAB);
                wait = 8;
                return;
            }
            // hover a row for its tooltip
            int[] row = screen.rowForTest("fogWeatherEnabled");
            // row[0] and row[1] are the row's position. The point 60 left of it and 8 down is
            // where the tooltip check hovers.
            screen.testMouseX = row[0] - 60;
            screen.testMouseY = row[1] + 8;
            next(20); break;
        }

        case 4: {
            shot("opt08_tooltip");
            // and the locked state, forced
            screen.testMouseX = 1;
            screen.testMouseY = 1;
            // Undone at the start of the next step, before any row is edited.
            screen.forceRemoteForTest(true);
            next(5); break;
        }

        case 5: {
            shot("opt09_locked");
            screen.forceRemoteForTest(false);
            // move to the hud tab for the editing work below
            for (int i = 0; i < 12 && !"hud".equals(BtbOptions.tabs()
                    .get(screen.tabForTest()).id); i++) screen.func_73869_a('\t', NEI_TAB);
            next(8); break;
        }

        // a toggle click: applied at once, written to the file, no longer default
        case 6: {
            BtbOption clock = BtbOptions.byId("clockHudEnabled");
            boolean was = ModConfig.clockHudEnabled;
            int[] row = screen.rowForTest("clockHudEnabled");
            screen.func_73864_a(row[0] + 12, row[1] + 13, 0);
            // Checks the static field, the config property and the file text. The file check uses
            // the new value, so it is true only after a save.
            report.add("toggle clockHudEnabled: " + was + " -> " + ModConfig.clockHudEnabled
                    + " property=" + ModConfig.cfg.getCategory("client").get("clockHudEnabled").getBoolean()
                    + " in file=" + cfgFileHas("B:clockHudEnabled=" + ModConfig.clockHudEnabled)
                    + " default=" + clock.isDefault());
            screen.testMouseX = row[0] - 60;
            screen.testMouseY = row[1] + 8;
            next(20); break;
        }

        case 7: {
            // the arrow: back to default, not "off"
            shot("opt10_toggle_changed");
            int[] row = screen.rowForTest("clockHudEnabled");
            screen.func_73864_a(row[0] - 10, row[1] + 13, 0);
            report.add("reset arrow: clockHudEnabled=" + ModConfig.clockHudEnabled
                    + " default=" + BtbOptions.byId("clockHudEnabled").isDefault());
            screen.testMouseX = 1; screen.testMouseY = 1;
            screen.func_73869_a('\t', NEI_TAB);
            next(8); break;
        }

        // a slider: press, drag, release, then the keyboard
        case 8: {
            int[] row = screen.rowForTest("voiceVolume");
            int y = row[1] + 13;
            // row[3] is used as the track length. With 200 the press lands at x+4+50 and the drag
            // goes to x+4+150.
            screen.func_73864_a(row[0] + 4 + row[3] / 4, y, 0);
            // Read after the press and before the drag, so it shows what the press alone set.
            float atPress = ModConfig.voiceVolume;
            screen.func_146273_a(row[0] + 4 + row[3] * 3 / 4, y, 0, 100L);
            screen.func_146286_b(row[0] + 4 + row[3] * 3 / 4, y, 0);
            report.add("slider voiceVolume: press=" + atPress + " release=" + ModConfig.voiceVolume
                    + " property=" + ModConfig.cfg.getCategory("client").get("voiceVolume").getString()
                    + " shown=" + BtbOptions.byId("voiceVolume").display());
            // the End key
            screen.func_73869_a((char) 0, 207);
            next(15); break;
        }

        // a cycling row: one click on the right, two on the left
        case 9: {
            int[] hud = screen.rowForTest("voiceHudPosition");
            int corner = ModConfig.voiceHudPosition;
            // 6 in from the right edge steps forward and 6 in from the left steps back. One right
            // and two left should end one position before the start.
            screen.func_73864_a(hud[0] + hud[2] - 6, hud[1] + 13, 0);
            int forward = ModConfig.voiceHudPosition;
            screen.func_73864_a(hud[0] + 6, hud[1] + 13, 0);
            screen.func_73864_a(hud[0] + 6, hud[1] + 13, 0);
            report.add("cycle voiceHudPosition: " + corner + " -> right " + forward
                    + " -> left x2 " + ModConfig.voiceHudPosition
                    + " shown=" + BtbOptions.byId("voiceHudPosition").display());
            next(8); break;
        }

        // a button row that is not an option, and its screen behind it
        case 10: {
            shot("opt11_voice_changed");
            int[] panel = screen.rowForTest("openVoicePanel");
            screen.func_73864_a(panel[0] + panel[2] / 2, panel[1] + 13, 0);
            report.add("voice panel opened: " + name(mc.field_71462_r));
            next(10); break;
        }

        case 11: {
            shot("opt12_voice_panel");
            // Escape should go back to the options screen
            pressEscape(mc.field_71462_r);
            next(5); break;
        }

        case 12: {
            report.add("after Esc in the voice panel: " + name(mc.field_71462_r)
                    + " same=" + (mc.field_71462_r == screen));
            // the search: typing goes into the field, not to the rows
            String query = mc.field_71474_y.field_74363_ab.startsWith("sv") ? "röst" : "voice";
            for (char c : query.toCharArray()) screen.func_73869_a(c, 0);
            report.add("typed '" + query + "': " + screen.rowCountForTest() + " rows (headers included)");
            next(8); break;
        }

        case 13: {
            shot("opt13_search");
            // Key code 1 is Escape. Here it clears the previous query, so "zzqx" starts from an
            // empty field.
            screen.func_73869_a((char) 0, 1);
            for (char c : "zzqx".toCharArray()) screen.func_73869_a(c, 0); // nothing matches
            next(5); break;
        }

        case 14: {
            shot("opt14_no_results");
            // escape with an active search clears it first
            screen.func_73869_a((char) 0, 1);
            report.add("Esc with a search clears it: still open=" + (mc.field_71462_r == screen));
            screen.func_73869_a('\t', NEI_TAB);
            screen.func_73869_a('\t', NEI_TAB);
            next(6); break;
        }

        // the first click on the reset button only arms it
        case 15: {
            int[] sky = screen.rowForTest("customSkyEnabled");
            // Turning the sky off first lets the reset show an effect.
            screen.func_73864_a(sky[0] + 12, sky[1] + 13, 0); // sky off, so the reset has done something
            GuiButton reset = screen.resetButtonForTest();
            screen.func_73864_a(reset.field_146128_h + 4, reset.field_146129_i + 4, 0);
            report.add("sky off: " + !ModConfig.customSkyEnabled + ", reset armed: " + reset.field_146126_j);
            next(4); break;
        }

        case 16: {
            shot("opt15_reset_armed");
            GuiButton reset = screen.resetButtonForTest();
            screen.func_73864_a(reset.field_146128_h + 4, reset.field_146129_i + 4, 0);
            report.add("reset confirmed: customSkyEnabled=" + ModConfig.customSkyEnabled
                    + " label=" + reset.field_146126_j);
            next(5); break;
        }

        // reopen the screen if it closed, then go to the classic tab
        case 17: {
            shot("opt16_after_reset");
            // A replacement screen starts on its own tab, so the tab search below is still needed.
            if (mc.field_71462_r != screen) {
                report.add("the screen had closed (typing did not reach the search field): opened again");
                screen = new GuiBtbOptions(menu);
                mc.func_147108_a(screen);
            }
            // Stays 0 if no tab is called "classic". The loop is bounded at 8 presses either way.
            int classic = 0;
            for (int i = 0; i < BtbOptions.tabs().size(); i++)
                if ("classic".equals(BtbOptions.tabs().get(i).id)) classic = i;
            for (int i = 0; i < 8 && screen.tabForTest() != classic; i++)
                screen.func_73869_a('\t', NEI_TAB);
            next(6); break;
        }

        // the classic preset
        case 18: {
            presetChecks();
            next(8); break;
        }

        case 19: {
            shot("opt17_preset");
            screen.func_73869_a((char) 0, 1);
            report.add("Esc closes to: " + name(mc.field_71462_r));
            next(5); break;
        }

        default: finish();
        }
    }

    private void presetChecks() {
        BtbOption preset = BtbOptions.byId("classicPreset");
        List<BtbOption> covered = new ArrayList<BtbOption>();
        for (BtbOptions.Tab tab : BtbOptions.tabs())
            if ("classic".equals(tab.id)) covered.addAll(tab.options);
        // The preset row is not one of its own targets.
        covered.remove(preset);
        // these sound rows are set by the preset too
        for (String sound : new String[] {"styleLiquidSoundsEnabled", "classicExplosionSoundEnabled",
                "classicHurtSoundEnabled", "classicFootstepsEnabled", "classicMobSoundsEnabled"})
            covered.add(BtbOptions.byId(sound));
        report.add("preset: covers " + covered.size() + " rows, starts at " + preset.display());

        int[] row = screen.rowForTest("classicPreset");
        int clicks = 0;
        // At most 4 clicks. The checks below assume the cycle goes 2 (all on), then off, then
        // default.
        while (Math.round(preset.get()) != 2 && clicks++ < 4)
            screen.func_73864_a(row[0] + row[2] - 6, row[1] + 13, 0); // step right until it reads 2
        presetResult("all on", preset, covered, 1);

        screen.func_73864_a(row[0] + row[2] - 6, row[1] + 13, 0); // right again: off
        presetResult("all off", preset, covered, 0);

        screen.func_73864_a(row[0] + row[2] - 6, row[1] + 13, 0); // right again: default
        presetResult("default", preset, covered, -1);

        // one value changed by hand: the preset reads "custom" from the value itself
        int[] lava = screen.rowForTest("styleLavaEnabled");
        // Changing one covered row by hand should make the preset read 3.
        screen.func_73864_a(lava[0] + 12, lava[1] + 13, 0);
        report.add("PRESET " + (Math.round(preset.get()) == 3 ? "PASS" : "FAIL")
                + " one row by hand reads " + preset.display());
        screen.func_73864_a(row[0] + 6, row[1] + 13, 0); // left from there
        presetResult("left from own choice: all on", preset, covered, 1);
        // and the choice is saved to the file
        report.add("PRESET " + (cfgFileHas("B:classicWaterEnabled=true") ? "PASS" : "FAIL")
                + " saved to the .cfg file (classicWaterEnabled=true)");
    }

    /** Every covered row, not the first: a value the preset only half set must fail. */
    private void presetResult(String what, BtbOption preset, List<BtbOption> covered, int want) {
        List<String> wrong = new ArrayList<String>();
        for (BtbOption o : covered) {
            // want -1 means default, 0 means off and 1 means on.
            boolean ok = want < 0 ? o.isDefault() : o.on() == (want == 1);
            if (!ok) wrong.add(o.id);
        }
        report.add("PRESET " + (wrong.isEmpty() ? "PASS" : "FAIL") + " " + what + ": shown "
                + preset.display() + (wrong.isEmpty() ? "" : " wrong " + wrong));
    }

    /** Escape, the same method a keypress calls, looked up by its deobfuscated and its
     *  obfuscated name so it works in both environments. */
    private void pressEscape(GuiScreen gui) {
        for (String name : new String[] {"keyTyped", "func_73869_a"}) {
            try {
                // invoke dispatches to the screen's override, so the panel's own Escape handling
                // runs.
                Method m = GuiScreen.class.getDeclaredMethod(name, char.class, int.class);
                m.setAccessible(true);
                m.invoke(gui, (char) 0, 1);
                return;
            } catch (NoSuchMethodException e) {
                // the next name
            } catch (Exception e) {
                report.add("Esc failed: " + e);
                return;
            }
        }
    }

    /**
     * The key code sent with '\t' for every Tab press.
     */
    private static final int NEI_TAB = 15;

    private static boolean cfgFileHas(String line) {
        try {
            // Rereads the whole file on each call. A read error counts as "not found" instead of
            // throwing.
            String text = new String(Files.readAllBytes(
                ModConfig.cfg.getConfigFile().toPath()), "UTF-8");
            return text.contains(line);
        } catch (Exception e) {
            return false;
        }
    }

    private static String name(Object screen) {
        return screen == null ? "none" : screen.getClass().getSimpleName();
    }

    /** Saves a screenshot under the given name and notes it in the report. */
    private void shot(String name) {
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png",
            mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    private void next(int ticks) {
        // A step that returns without calling this runs again on the next tick.
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first, so no later tick re-enters the script.
        step = -1;
        int restored = 0;
        for (Map.Entry<BtbOption, Double> e : before.entrySet()) {
            // rows that only drive other rows have no value of their own to restore
            if (e.getKey().virtual != null && e.getKey().virtual.coversOtherRows()) continue;
            // Comparing with a tolerance means a value that only went through float and back is
            // not counted as changed.
            if (Math.abs(e.getKey().get() - e.getValue()) > 1e-9) {
                e.getKey().set(e.getValue());
                restored++;
            }
        }
        // Writes the file only if a restore changed something.
        if (ModConfig.cfg.hasChanged()) ModConfig.cfg.save();
        ClientFeatures.applyFromConfig(); // bring the features back in line with the restored config
        report.add("restored " + restored + " settings");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(new File(mc.field_71412_D, "btb_options_report.txt")), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception e) {
            // the report is optional
        }
        // Removed last, so an aborted run leaves the marker for another try. The delete result is
        // ignored.
        marker.delete();
        mc.func_71400_g(); // quit the game
    }
}
