/*
 * Checks the options screen's difficulty button and the /difficulty command, driven by client
 * ticks and chat messages once a marker file exists. registerIfRequested reads the marker to
 * choose single-player or server mode and registers one instance on two buses. One bus delivers
 * ticks, which walk advance through loading, opening the options, inspecting the button, sending
 * the command and judging the reply. The other delivers chat, which only sets the two flags that
 * step 5 reads. check tallies results, and finish restores the client's difficulty option, writes
 * the report with a summary line first, removes the marker and shuts the client down.
 */
package com.talvatra.mc17101.client;

import cpw.mods.fml.client.FMLClientHandler;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.ReflectionHelper;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiOptionButton;
import net.minecraft.client.gui.GuiOptions;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Client-side half of the dev integration test for the difficulty button.
 *
 * <p>A marker file in the run dir starts the test; if it contains "server", the
 * test runs in server mode. In single-player mode a creative test world is
 * opened; in server mode the client connects to a server at
 * {@code 127.0.0.1:25565}. Then the options screen is opened, the button state
 * checked, and a {@code /difficulty} command sent against the mode-specific
 * expectation. Results are written to {@code btb_difficulty_report.txt} in the
 * run dir. Does nothing unless the marker exists.
 */
@SideOnly(Side.CLIENT)
public final class DifficultyButtonDevTest {

    private static final String MARKER = "btb_difficulty_devtest.txt";
    private static final String REPORT = "btb_difficulty_report.txt";

    private final Minecraft mc;
    private final File marker;
    /**
     * True when the marker's text contains "server".
     */
    private final boolean serverMode;
    private final List<String> report = new ArrayList<>();

    private int step;
    private int wait;
    private int menuTicks;
    /**
     * Server connection attempts, capped at 30 by step 1.
     */
    private int joinTries;
    private int passed;
    private int failed;
    /**
     * The client's own difficulty option from before the test forces HARD. It is captured only on
     * the first pass so a retry cannot record the forced value, and finish puts it back.
     */
    private EnumDifficulty savedDifficulty;
    /**
     * Set by onChat and read by step 5. Step 4 clears both flags just before sending the command,
     * so earlier messages do not count.
     */
    private volatile boolean refusedSeen;
    private volatile boolean successSeen;

    private DifficultyButtonDevTest(File marker, boolean serverMode) {
        this.mc = Minecraft.func_71410_x();
        this.marker = marker;
        this.serverMode = serverMode;
    }

    public static void registerIfRequested() {
        Minecraft mc = Minecraft.func_71410_x();
        File marker = new File(mc.field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        boolean server = false;
        try {
            // If reading the marker fails, the test stays in single-player mode.
            server = new String(Files.readAllBytes(marker.toPath()), "UTF-8").contains("server");
        } catch (Exception ignored) {}
        DifficultyButtonDevTest test = new DifficultyButtonDevTest(marker, server);
        FMLCommonHandler.instance()
            .bus()
            .register(test);
        // The Forge bus is the one that delivers ClientChatReceivedEvent to onChat.
        MinecraftForge.EVENT_BUS.register(test);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement frame : t.getStackTrace()) {
                report.add("    at " + frame);
            }
            // Restore the options and exit.
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0 -> { // title menu: set the client option, open a world or join a server
                if (mc.field_71462_r instanceof GuiMainMenu) {
                    if (++menuTicks >= 40) {
                        if (savedDifficulty == null) {
                            savedDifficulty = mc.field_71474_y.field_74318_M;
                        }
                        // Force a known client option so the button label tells which one it displays.
                        mc.field_71474_y.field_74318_M = EnumDifficulty.HARD;
                        if (serverMode) {
                            // Counts this attempt toward the limit of 30 checked in step 1.
                            joinTries++;
                            FMLClientHandler.instance()
                                .setupServerList();
                            FMLClientHandler.instance()
                                .connectToServer(new GuiMainMenu(), new ServerData("dev server", "127.0.0.1:25565"));
                        } else {
                            mc.func_71371_a(
                                "btbdifficulty",
                                "btbdifficulty",
                                new WorldSettings(5151L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c)
                                    .func_77166_b());
                        }
                        next(0);
                    }
                }
            }
            case 1 -> { // wait for the game to load
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null) {
                    next(40); // let the join messages settle
                } else if (serverMode && mc.field_71462_r instanceof GuiDisconnected) {
                    // After 30 failed attempts the report gets a line and the test ends with no
                    // checks run.
                    if (joinTries >= 30) {
                        report.add("could not connect after " + joinTries + " tries");
                        finish();
                        return;
                    }
                    // Not connected: back to the menu and retry.
                    mc.func_147108_a(new GuiMainMenu());
                    step = 0;
                    wait = 40;
                    menuTicks = 100;
                }
            }
            case 2 -> { // open the options screen, the way a player does it
                // The options screen is opened with no parent screen and the live settings, so the
                // button reflects the real option.
                mc.func_147108_a(new GuiOptions(null, mc.field_71474_y));
                next(5);
            }
            case 3 -> { // check the button
                GuiOptionButton button = difficultyButton(mc.field_71462_r);
                // Localized name of HARD, which is matched against the end of the button label.
                String hard = I18n.func_135052_a(EnumDifficulty.HARD.func_151526_b(), new Object[0]);
                if (button == null) {
                    check("the options screen has a difficulty button", false, "none found");
                } else if (serverMode) {
                    // On a server the expected label uses the world difficulty as the client
                    // received it.
                    String server = I18n
                        .func_135052_a(mc.field_71441_e.field_73013_u.func_151526_b(), new Object[0]);
                    // Whether a press at the button's centre registers. It is checked separately
                    // from the enabled flag.
                    boolean clickable = button.func_146116_c(
                        mc,
                        button.field_146128_h + button.field_146120_f / 2,
                        button.field_146129_i + button.field_146121_g / 2);
                    // Passes only if the button is disabled and unclickable, its label ends with
                    // the server's difficulty, it does not mention HARD unless the server is on
                    // HARD, and the client option is still HARD. For example, a server on Normal
                    // with a label ending in ": Normal" passes.
                    check(
                        "on a server the button shows the server's difficulty, not the client's own, and cannot be clicked",
                        !button.field_146124_l && !clickable
                            && button.field_146126_j.endsWith(": " + server)
                            && (mc.field_71441_e.field_73013_u == EnumDifficulty.HARD
                                || !button.field_146126_j.contains(hard))
                            && mc.field_71474_y.field_74318_M == EnumDifficulty.HARD,
                        "shows \"" + button.field_146126_j
                            + "\" (server "
                            + server
                            + ", client option "
                            + I18n.func_135052_a(
                                mc.field_71474_y.field_74318_M.func_151526_b(),
                                new Object[0])
                            + "), enabled "
                            + button.field_146124_l
                            + ", clickable "
                            + clickable);
                } else {
                    // Since step 0 forced the option to HARD, a working button must end its label
                    // with HARD's name.
                    check(
                        "in single player the button works as in vanilla: it shows the option and can be clicked",
                        button.field_146124_l && button.field_146126_j.endsWith(": " + hard),
                        "shows \"" + button.field_146126_j + "\", enabled " + button.field_146124_l);
                }
                // Close without clicking — the option must stay untouched.
                mc.func_147108_a(null);
                next(5);
            }
            case 4 -> { // run the command, the way a player does it
                refusedSeen = false;
                successSeen = false;
                // Server mode sends level 3 and single player sends level 2. The 40-tick wait
                // gives the reply time to arrive.
                mc.field_71439_g.func_71165_d(serverMode ? "/difficulty 3" : "/difficulty 2");
                next(40);
            }
            case 5 -> { // check what came back
                if (serverMode) {
                    check(
                        "on a dedicated server /difficulty is refused with where to set it",
                        refusedSeen && !successSeen,
                        "refusal line " + refusedSeen + ", success line " + successSeen);
                } else {
                    check(
                        "in single player /difficulty still works",
                        successSeen && !refusedSeen,
                        "success line " + successSeen + ", refusal line " + refusedSeen);
                }
                next(5);
            }
            default -> finish();
        }
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        if (step < 0) {
            return;
        }
        // Matches translation keys rather than text, so the result does not depend on the client's
        // language.
        if (hasKey(event.message, "btb.difficulty.configOnly")) {
            refusedSeen = true;
        }
        if (hasKey(event.message, "commands.difficulty.success")) {
            successSeen = true;
        }
    }

    /**
     * Depth-first search through the component and its siblings for a translation component with
     * this key. A translation's arguments are not searched.
     */
    private static boolean hasKey(IChatComponent component, String key) {
        if (component instanceof ChatComponentTranslation
            && key.equals(((ChatComponentTranslation) component).func_150268_i())) {
            return true;
        }
        for (Object sibling : component.func_150253_a()) {
            if (sibling instanceof IChatComponent && hasKey((IChatComponent) sibling, key)) {
                return true;
            }
        }
        return false;
    }

    private static GuiOptionButton difficultyButton(GuiScreen screen) {
        if (!(screen instanceof GuiOptions)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<Object> buttons = (List<Object>) ReflectionHelper.getPrivateValue(
            GuiScreen.class,
            (GuiScreen) screen,
            "buttonList",
            "field_146292_n");
        for (Object entry : buttons) {
            // Returns the first option button bound to DIFFICULTY; if there is none, null is
            // returned.
            if (entry instanceof GuiOptionButton
                && ((GuiOptionButton) entry).func_146136_c() == GameSettings.Options.DIFFICULTY) {
                return (GuiOptionButton) entry;
            }
        }
        return null;
    }

    /**
     * Counts the result and adds a PASS or FAIL line with the detail in parentheses.
     */
    private void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        report.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * Setting step to -1 silences both handlers. The summary goes to index 0 so it heads the file;
     * after an exception it counts only the checks made so far. A marker that cannot be deleted
     * now is deleted at JVM exit.
     */
    private void finish() {
        step = -1;
        if (savedDifficulty != null) {
            mc.field_71474_y.field_74318_M = savedDifficulty;
        }
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {}
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }
}
