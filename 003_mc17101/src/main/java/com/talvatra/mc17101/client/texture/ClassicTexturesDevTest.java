/*
 * Runs a scripted in-game check of the classic and style texture options, doing at most one step
 * per client tick and skipping ticks while wait counts down. It is registered on the FML bus only
 * when the marker file exists. It then waits on the main menu, creates a creative world and builds
 * a scene on the server side. Next it flips ModConfig flags, reloads resources and compares what
 * OnePointSevenStylePack serves and what ClassicFx reports against the expected result. The config
 * values captured when the instance is created are written back by finish, which also writes the
 * report, deletes the marker and shuts the game down.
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
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Dev test for the classic textures. Runs only while
 * {@code btb_classic_devtest.txt} exists in the game directory: creates a flat
 * creative world, builds a scene, and checks the pack with the classic options
 * off and on:
 *
 * <ul>
 *   <li>classic off: Beta's files are withdrawn and nothing is drawn live;
 *   <li>classic on: Beta's files are served and water, fire, portal are driven.
 * </ul>
 *
 * A screenshot is taken of each state. Results land in {@code btb_classic_report.txt},
 * then the game shuts down.
 */
@SideOnly(Side.CLIENT)
public final class ClassicTexturesDevTest {

    /**
     * Looked up in the game directory (mc.field_71412_D) at startup; the report is written to the
     * same directory.
     */
    private static final String MARKER = "btb_classic_devtest.txt";
    private static final String REPORT = "btb_classic_report.txt";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();

    /**
     * Both snapshots are taken in field initialisers, before any step changes a flag, so finish
     * restores the player's own settings. The classicWas order follows classic(), and finish reads
     * indices 0 to 6 in that order.
     */
    private final boolean[] styleWas = ModConfig.styleForTest();
    private final boolean[] classicWas = classic();

    /**
     * Index of the next case in advance; finish sets it to -1, which stops onClientTick from doing
     * anything more.
     */
    private int step;
    /**
     * Number of ticks to skip before advance runs again, set by next.
     */
    private int wait;
    /**
     * Counts only ticks spent on the main menu, so the 40-tick delay in step 0 restarts nowhere
     * but also never advances on other screens.
     */
    private int menuTicks;
    private int passed;
    private int failed;

    private ClassicTexturesDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        // Without the marker nothing is registered, so a normal launch never runs any of this.
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new ClassicTexturesDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each tick advances at most once.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // Fixed view for the screenshots
        if (mc.field_71439_g != null && step >= 3) {
            // This runs before the wait countdown, so the view stays pinned through every waiting
            // tick before a screenshot. Each angle is written to two fields: 0 and 18.
            EntityClientPlayerMP player = mc.field_71439_g;
            mc.field_71439_g.field_70126_B = 0;
            player.field_70177_z = 0;
            EntityClientPlayerMP playerRef = mc.field_71439_g;
            mc.field_71439_g.field_70127_C = 18;
            playerRef.field_70125_A = 18;
        }
        // Example: next(80) sets wait to 80, so 80 ticks are skipped and advance runs on the 81st.
        if (wait > 0) {
            wait--;
            return;
        }
        // Any Throwable from a step is written with its stack trace, and finish still runs, so the
        // options are restored and the game closes instead of hanging at that step.
        try {
            advance();
        } catch (Throwable failure) {
            report.add("EXCEPTION at step " + step + ": " + failure);
            for (StackTraceElement frame : failure.getStackTrace()) {
                report.add("    at " + frame);
            }
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0:
                // Step 0 returns without calling next until the main menu has been on screen for
                // 40 ticks, so advance is retried every tick until then.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    return;
                }
                if (++menuTicks < 40) {
                    return;
                }
                // Creates a world named btbclassic with seed 6161 in creative mode, using the
                // world type the class description calls flat.
                mc.func_71371_a("btbclassic", "btbclassic",
                        new WorldSettings(6161L, WorldSettings.GameType.CREATIVE, false, false,
                                WorldType.field_77138_c).func_77166_b());
                // next(0) lets step 1 start polling on the very next tick.
                next(0);
                break;
            case 1:
                // Step 1 waits until the world and the player exist and no screen is open, so the
                // commands below go to a loaded world.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                for (String command : new String[] {
                        "/gamerule doMobSpawning false",
                        "/gamerule doDaylightCycle false",
                        "/gamerule doFireTick false",
                        "/time set 6000",
                        "/weather clear" }) {
                    // Each command is sent as the player. Disabling mob spawning, daylight cycle
                    // and fire tick, fixing the time and clearing the weather keep the scene, and
                    // the fire block, unchanged between the two screenshots.
                    mc.field_71439_g.func_71165_d(command);
                }
                // Set here for the test and cleared again in finish.
                mc.field_71474_y.field_74319_N = true;
                // The scene is built on the server world through ServerThreadUtil; the 40-tick
                // wait gives it time before step 2 reads anything.
                ServerThreadUtil.addScheduledTask(this::buildScene);
                next(40);
                break;
            case 2:
                // The parts check runs first, while the classic flags still hold the player's
                // values. The gravel flag is set separately because setClassic does not touch it.
                partsCheck();
                setClassic(false);
                ModConfig.classicGravelTextureEnabled = false;
                // Resources are reloaded after each group of flag changes, and 80 ticks pass
                // before step 3 reads the results.
                mc.func_110436_a();
                next(80);
                break;
            case 3:
                String off = ClassicFx.describeForTest();
                // The "off" state counts as correct when the ClassicFx description has no "px" and
                // none of the three Beta files is served.
                boolean nothingDriven = !off.contains("px");
                boolean betaWithdrawn = !served("textures/blocks/iron_block.png")
                        && !served("textures/items/dye_powder_brown.png")
                        && !served("textures/blocks/wool_colored_red.png");
                // The screenshot is taken before the flags are turned on. The check below is
                // recorded after the switch but uses the values read before it.
                shot("cls01_vanilla");
                setClassic(true);
                ModConfig.classicGravelTextureEnabled = true;
                mc.func_110436_a();
                check("with the classic options off, Beta's files stay out and nothing is drawn live",
                        nothingDriven && betaWithdrawn,
                        off + "; Beta files withdrawn " + betaWithdrawn);
                next(120);
                break;
            case 4:
                String driven = ClassicFx.describeForTest();
                // Any "not driven" entry in the description means at least one of water, fire or
                // portal is missing.
                boolean allDriven = !driven.contains("not driven");
                boolean betaServed = served("textures/blocks/iron_block.png")
                        && served("textures/items/dye_powder_brown.png")
                        && served("textures/blocks/wool_colored_red.png");
                check("with the classic options on, water, fire and the portal are drawn live",
                        allDriven, driven);
                check("with Classic water, dyed cauldron water is drawn live with it",
                        driven.contains("+ dyed cauldron"),
                        driven + "; dyed sprite " + ClassicFx.maskStateForTest);
                check("with the classic options on, Beta's iron block, cocoa and wool are served",
                        betaServed, "");
                shot("cls02_classic");
                report.add("cocoa item: " + cocoaWhere());
                TickEvent.ClientTickEvent tick = new TickEvent.ClientTickEvent(TickEvent.Phase.END);
                // Times 200 direct calls of the ClassicFx tick handler. Dividing the total
                // nanoseconds by 200 (long division) and then by 1000.0 gives microseconds per
                // call. Example: 3,000,000 ns gives 15000 ns, which reports 15.0 us.
                long start = System.nanoTime();
                for (int i = 0; i < 200; i++) {
                    ClassicFx.INSTANCE.onClientTick(tick);
                }
                report.add(String.format("ClassicFx per tick: %.1f us",
                        (System.nanoTime() - start) / 200 / 1000.0));
                // After 5 ticks the default case runs finish.
                next(5);
                break;
            default:
                finish();
                break;
        }
    }

    private void buildScene() {
        WorldServer world = MinecraftServer.func_71276_C().func_71218_a(0);
        // Uses the first player in the server's list, which is the single local player in this
        // world.
        EntityPlayerMP player = (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
        int x = MathHelper.func_76128_c(player.field_70165_t);
        int z = MathHelper.func_76128_c(player.field_70161_v);
        // y is the height value at the player's column, so the blocks at y - 1 replace the ground
        // surface.
        int y = world.func_72825_h(x, z);

        // A 3x3 pool of water sunk into the ground.
        for (int dx = 2; dx <= 4; dx++) {
            for (int dz = 2; dz <= 4; dz++) {
                world.func_147449_b(x + dx, y - 1, z + dz, Blocks.field_150355_j);
            }
        }

        // A dug trench with flowing water at its far end.
        for (int dz = 2; dz <= 7; dz++) {
            // Clears six blocks from z+2 to z+7 in column x-2. The last of them is then filled
            // with flowing water, which runs back along the trench.
            world.func_147468_f(x - 2, y - 1, z + dz);
        }
        world.func_147449_b(x - 2, y - 1, z + 7, Blocks.field_150358_i);

        // Fire burning on netherrack.
        world.func_147449_b(x, y, z + 5, Blocks.field_150424_aL);
        // The netherrack under the fire is what keeps it burning, with fire tick already switched
        // off.
        world.func_147449_b(x, y + 1, z + 5, Blocks.field_150480_ab);

        // An obsidian frame filled with portal blocks.
        int px = x - 2, pz = z + 11;
        for (int dy = 0; dy <= 4; dy++) {
            // The frame is 4 wide and 5 tall in the x-y plane at z+11: columns px and px+3, rows y
            // and y+4.
            world.func_147449_b(px, y + dy, pz, Blocks.field_150343_Z);
            world.func_147449_b(px + 3, y + dy, pz, Blocks.field_150343_Z);
        }
        for (int dx = 1; dx <= 2; dx++) {
            world.func_147449_b(px + dx, y, pz, Blocks.field_150343_Z);
            world.func_147449_b(px + dx, y + 4, pz, Blocks.field_150343_Z);
            for (int dy = 1; dy <= 3; dy++) {
                // Portal blocks are set with metadata 1 and flag 2, not with the plain setter used
                // for the frame, filling the 2x3 inside.
                world.func_147465_d(px + dx, y + dy, pz, Blocks.field_150427_aO, 1, 2);
            }
        }

        // Iron block and gravel side by side.
        world.func_147449_b(x + 2, y, z + 6, Blocks.field_150339_S);
        world.func_147449_b(x + 3, y, z + 6, Blocks.field_150351_n);

        // Wool colours 1 to 14 in a row.
        for (int meta = 1; meta <= 14; meta++) {
            // Example: meta 1 lands at x+7 and meta 14 at x-6, so the row runs toward -x as the
            // colour index rises.
            world.func_147465_d(x + 8 - meta, y, z + 9, Blocks.field_150325_L, meta, 3);
        }

        EntityItem cocoa = new EntityItem(world, x + 0.5, y + 0.2, z + 2.5,
                new ItemStack(Items.field_151100_aR, 1, 3));
        // Motion is zeroed so the item stays where it spawned for the screenshots.
        cocoa.field_70159_w = 0;
        cocoa.field_70181_x = 0;
        cocoa.field_70179_y = 0;
        cocoa.field_145804_b = 32767; // keeps the item from being picked up
        cocoa.lifespan = 72000; // outlives the test
        world.func_72838_d(cocoa);
    }

    private void partsCheck() {
        // Every style part is turned on first. Each part is then switched off alone and turned
        // back on, so one part cannot affect the next probe; finish later restores the original
        // values.
        ModConfig.setStyleForTest(true);
        boolean lapisOn = served("textures/blocks/lapis_block.png");
        ModConfig.styleBlocksEnabled = false;
        boolean lapisOff = !served("textures/blocks/lapis_block.png");
        // The apple (food part) and the splash sound (sound part) must stay served while the
        // blocks part is off.
        boolean appleStays = served("textures/items/apple.png");
        boolean soundStays = served("sounds/liquid/splash.ogg");
        ModConfig.styleBlocksEnabled = true;
        ModConfig.styleLiquidSoundsEnabled = false;
        boolean soundOff = !served("sounds/liquid/splash.ogg");
        ModConfig.styleLiquidSoundsEnabled = true;
        check("the old texture pack comes in parts: one off withdraws only its own files",
                lapisOn && lapisOff && appleStays && soundStays && soundOff,
                "lapis on " + lapisOn + ", off " + lapisOff
                        + ", apple stays " + appleStays
                        + ", sound stays " + soundStays
                        + ", sound off " + soundOff);
    }

    private String cocoaWhere() {
        // Position of the first dye item relative to the player.
        for (Object obj : mc.field_71441_e.field_72996_f) {
            if (obj instanceof EntityItem
                    && ((EntityItem) obj).func_92059_d().func_77973_b() == Items.field_151100_aR) {
                EntityItem item = (EntityItem) obj;
                return String.format("%.2f %.2f %.2f from the player, in water %s",
                        item.field_70165_t - mc.field_71439_g.field_70165_t,
                        item.field_70163_u - mc.field_71439_g.field_70163_u,
                        item.field_70161_v - mc.field_71439_g.field_70161_v,
                        item.func_70090_H());
            }
        }
        // Returned when no dye item is loaded, for example after it has despawned or been picked
        // up.
        return "gone";
    }

    private static boolean served(String path) {
        // Asks the built-in pack directly, so the answer depends only on its option flags and
        // bundled files, not on player packs.
        return OnePointSevenStylePack.INSTANCE.func_110589_b(
                new ResourceLocation("minecraft", path));
    }

    private static boolean[] classic() {
        // The gravel flag is captured here but setClassic leaves it out, so the callers set it
        // themselves.
        return new boolean[] {ModConfig.classicIronBlockEnabled, ModConfig.classicCocoaEnabled,
                ModConfig.classicWoolEnabled, ModConfig.classicWaterEnabled,
                ModConfig.classicFireEnabled, ModConfig.classicPortalEnabled,
                ModConfig.classicGravelTextureEnabled};
    }

    private static void setClassic(boolean on) {
        ModConfig.classicIronBlockEnabled = on;
        ModConfig.classicCocoaEnabled = on;
        ModConfig.classicWoolEnabled = on;
        ModConfig.classicWaterEnabled = on;
        ModConfig.classicFireEnabled = on;
        ModConfig.classicPortalEnabled = on;
    }

    private void shot(String name) {
        // Saved as name.png using the window size and the main framebuffer; only the name is
        // written to the report.
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png",
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    private void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        // Example line: "PASS with Classic water, ... (detail)". The detail may be empty, which
        // gives "()".
        report.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // step is cleared first so no later tick can enter advance again while or after finish
        // runs.
        step = -1;
        mc.field_71474_y.field_74319_N = false;
        ModConfig.restoreStyleForTest(styleWas);
        ModConfig.classicIronBlockEnabled = classicWas[0];
        ModConfig.classicCocoaEnabled = classicWas[1];
        ModConfig.classicWoolEnabled = classicWas[2];
        ModConfig.classicWaterEnabled = classicWas[3];
        ModConfig.classicFireEnabled = classicWas[4];
        ModConfig.classicPortalEnabled = classicWas[5];
        ModConfig.classicGravelTextureEnabled = classicWas[6];
        // The summary goes in at index 0, so it is the first line of the report file.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        // Deleting the marker stops the next launch from running the test again. If deletion
        // fails, it is retried when the JVM exits.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g(); // shuts the game down
    }
}
