/*
 * Runs a one-off scripted check of the classic lava on the client, registered only when the marker
 * file exists in the game directory. Each END client tick first burns down the wait counter, then
 * calls advance, whose switch on step performs one stage and calls next to move on and set the
 * next wait. The stages open a creative world, build a lava scene on the server thread, and take
 * screenshots around texture reloads that change anisotropy and the lava style flag, with a timing
 * of the lava tick in between. Every stage appends lines to report, which finish writes out before
 * it turns the style flag on, deletes the marker and shuts the game down.
 */
package com.talvatra.mc17101.client.texture;

import com.talvatra.mc17101.core.config.ModConfig;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Dev check (opt-in via {@code btb_lava_devtest.txt} in the game directory):
 * creates a creative world, builds a small lava scene, takes screenshots across
 * an anisotropic reload and a style toggle off and on, times the lava tick, then
 * writes {@code btb_lava_report.txt}, removes the marker and shuts the game down.
 */
@SideOnly(Side.CLIENT)
public final class ClassicLavaDevTest {

    /**
     * Its presence opts in, and finish deletes it, so only the launch that finds it runs the
     * check.
     */
    private static final String MARKER = "btb_lava_devtest.txt";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<>();
    /**
     * Index of the stage advance performs next; finish sets it to -1, which stops all further
     * ticks.
     */
    private int step;
    /**
     * END ticks still to skip before advance is called again.
     */
    private int wait;

    private ClassicLavaDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new ClassicLavaDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END ticks count; step below zero means the run has finished.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        if (wait > 0) {
            wait--;
            return;
        }
        // Any Throwable, errors included, is logged with its step and stack trace and ends the
        // run, so the game closes instead of staying half-way through.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement frame : t.getStackTrace()) {
                report.add("    at " + frame);
            }
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0:
                // Wait for the main menu before starting.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                report.add("at the main menu: " + ClassicLava.describeForTest());
                // Commands enabled, for the setup commands below.
                WorldSettings settings = new WorldSettings(4242L, WorldSettings.GameType.CREATIVE,
                        false, false, WorldType.field_77138_c);
                mc.func_71371_a("btblavatest", "btblavatest", settings.func_77166_b());
                // A wait of 0 means stage 1 starts polling on the very next tick.
                next(0);
                break;
            case 1:
                // Polled each tick until the world and player exist and no screen is open, meaning
                // the world has finished loading.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                // Sent as player chat commands; fixing time, weather, mobs and fire keeps the
                // screenshots comparable and stops lava from burning the scene.
                for (String command : new String[]{"/time set 6000", "/weather clear",
                        "/gamerule doDaylightCycle false", "/gamerule doMobSpawning false",
                        "/gamerule doFireTick false"}) {
                    mc.field_71439_g.func_71165_d(command);
                }
                // The scene is built on the server thread.
                ServerThreadUtil.addScheduledTask(new Runnable() {

                    @Override
                    public void run() {
                        buildScene();
                    }
                });
                // Previous and current yaw and pitch are both set so the view does not interpolate
                // from the old angle; yaw 0 faces positive z, where the scene is built.
                mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z = 0.0F;
                mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A = 35.0F;
                // Hide the GUI for the screenshots.
                mc.field_71474_y.field_74319_N = true;
                next(160); // let the pool and the pillar arrive
                break;
            case 2:
                shot("lava01");
                next(6); // the lava should have visibly moved by the next shot
                break;
            case 3:
                shot("lava02_6_ticks_later");
                // Runs before any reload, so it times the sprites as first stitched.
                timeTicks();
                // Anisotropic filtering widens the sprite border.
                reload("anisotropic x4", 4, true);
                next(20);
                break;
            case 4:
                shot("lava03_anisotropic");
                reload("anisotropic back off", mc.field_71474_y.field_151443_J, true);
                next(5);
                break;
            case 5:
                // With the style off, vanilla lava returns.
                reload("style off", mc.field_71474_y.field_151443_J, false);
                next(20);
                break;
            case 6:
                shot("lava04_style_off");
                reload("style on again", mc.field_71474_y.field_151443_J, true);
                next(20);
                break;
            case 7:
                shot("lava05_style_on_again");
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    private void buildScene() {
        // Uses the first player of the integrated server, which in this single-player world is the
        // test player; runs on the server thread via the scheduled task.
        EntityPlayerMP player = (EntityPlayerMP) MinecraftServer.func_71276_C()
                .func_71203_ab().field_72404_b.get(0);
        World world = player.field_70170_p;
        int px = MathHelper.func_76128_c(player.field_70165_t);
        int py = MathHelper.func_76128_c(player.field_70163_u);
        int pz = MathHelper.func_76128_c(player.field_70161_v);
        // A small pool of still lava in front of the player.
        for (int x = -2; x <= 1; x++) {
            for (int z = 3; z <= 6; z++) {
                // x from -2 to 1 and z from 3 to 6 give a 4 by 4 pool of 16 blocks one level below
                // the player's feet.
                world.func_147449_b(px + x, py - 1, pz + z, Blocks.field_150353_l);
            }
        }
        // A two-tall stone pillar with flowing lava on top.
        world.func_147449_b(px + 3, py, pz + 9, Blocks.field_150348_b);
        world.func_147449_b(px + 3, py + 1, pz + 9, Blocks.field_150348_b);
        world.func_147449_b(px + 3, py + 2, pz + 9, Blocks.field_150356_k);
    }

    private void timeTicks() {
        // Calls ClassicLava's tick handler 200 times directly with a synthetic END event, each
        // call stepping and uploading both pools; for example 40,000,000 ns elapsed gives
        // 40,000,000 / 200 / 1000 = 200.0 us per tick.
        TickEvent.ClientTickEvent tick = new TickEvent.ClientTickEvent(TickEvent.Phase.END);
        long start = System.nanoTime();
        for (int i = 0; i < 200; i++) {
            ClassicLava.INSTANCE.onClientTick(tick);
        }
        report.add(String.format("ClassicLava per tick: %.1f us",
                (System.nanoTime() - start) / 200 / 1000.0));
    }

    private void reload(String label, int anisotropy, boolean style) {
        // Set before the reload so ClassicLava's stitch handler sees the new value when it
        // re-attaches its sprites; only the reload call itself is timed.
        ModConfig.styleLavaEnabled = style;
        ((TextureMap) mc.func_110434_K().func_110581_b(TextureMap.field_110575_b))
                .func_147632_b(anisotropy);
        long start = System.nanoTime();
        mc.func_110436_a();
        report.add(String.format("%s: reload %.0f ms; %s", label,
                (System.nanoTime() - start) / 1e6, ClassicLava.describeForTest()));
    }

    private void shot(String name) {
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png",
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name + " (" + ClassicLava.describeForTest() + ")");
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first so no further tick reaches advance even if writing the report fails; write
        // errors are ignored.
        step = -1;
        mc.field_71474_y.field_74319_N = false;
        ModConfig.styleLavaEnabled = true;
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, "btb_lava_report.txt")), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        // If the file cannot be deleted now, deletion is left to JVM exit so the next launch does
        // not rerun the check.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g();
    }
}
