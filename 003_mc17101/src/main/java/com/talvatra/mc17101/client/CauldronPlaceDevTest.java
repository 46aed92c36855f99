/*
 * Runs a scripted client-side test of placing blocks against cauldrons, but only when a marker
 * file sits in the game directory. Each client tick can advance the script by one step: it creates
 * a creative world with seed 8181, builds two cauldrons, and alternates between right-clicks made
 * on the client thread and checks queued on the server thread. The step counter and per-step waits
 * set the order, so a server check runs only after a click has had time to take effect. Results
 * gather in two lists, because server-thread checks cannot touch the client-only report. finish
 * merges them, writes the report file, deletes the marker and shuts the game down.
 */
package com.talvatra.mc17101.client;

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
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.Vec3;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Tests block placement against cauldrons, end to end:
 * <ul>
 *   <li>standing in the cauldron and clicking its top with stone places nothing above it</li>
 *   <li>standing beside it and clicking its side with stone places nothing beside it</li>
 *   <li>from outside, stone still goes on top of the cauldron</li>
 *   <li>a water cauldron still washes stained glass, and places none</li>
 * </ul>
 * Runs only when btb_cauldronplace_devtest.txt exists; the results are written to
 * btb_cauldronplace_report.txt and the game then shuts down.
 */
@SideOnly(Side.CLIENT)
public final class CauldronPlaceDevTest {

    /**
     * Checked for only once, at registration; finish deletes it, so a later launch runs normally.
     */
    private static final String MARKER = "btb_cauldronplace_devtest.txt";
    private static final String REPORT = "btb_cauldronplace_report.txt";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<>();
    /**
     * Written from the server thread by check and by server's exception handler, so it uses a
     * copy-on-write list; report is touched only on the client thread.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Index of the current script step; -1 means finished, and onClientTick then ignores every
     * tick.
     */
    private int step;
    /**
     * Number of client ticks to skip before the next advance, set through next.
     */
    private int wait;
    private int menuTicks;
    /**
     * Incremented inside the synchronized check on the server thread and read by finish on the
     * client thread.
     */
    private int passed;
    private int failed;
    /**
     * Written once by the server task in step 1 and read by client-side clicks in later steps,
     * hence volatile.
     */
    private volatile int x, y, z;

    private CauldronPlaceDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Registers the tick handler only if the marker exists, so a normal launch never runs the
     * script.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new CauldronPlaceDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, in the END phase, and stops after finish has set step to -1.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable from a client-side step aborts the run, and finish still writes the report
        // with the stack trace; failures inside server tasks are caught in server instead.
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
            case 0: {
                // menuTicks counts only ticks with the main menu showing, and the world is created
                // on the 40th such tick.
                if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) {
                    return;
                }
                mc.func_71371_a("btbcauldronplace", "btbcauldronplace",
                        new WorldSettings(8181L, WorldSettings.GameType.CREATIVE, false, false,
                                WorldType.field_77138_c).func_77166_b());
                // With no delay, step 1 is tried on the next tick, but it returns until the world
                // and player exist and no screen is open.
                next(0);
                break;
            }
            case 1: {
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                // These commands keep the world still during the test: no mob spawning, a fixed
                // time, clear weather.
                mc.field_71439_g.func_71165_d("/gamerule doMobSpawning false");
                mc.field_71439_g.func_71165_d("/time set 6000");
                mc.field_71439_g.func_71165_d("/weather clear 100000");
                // On the server thread, takes block coordinates from the player's position,
                // shifted 3 blocks in z. It places the empty cauldron there and the second
                // cauldron 4 blocks along x with metadata 3, puts 64 stone in the selected slot 0,
                // and moves the player into the first cauldron with feet 5/16 above its base.
                server(() -> {
                    EntityPlayerMP player = player();
                    WorldServer world = (WorldServer) player.field_70170_p;
                    x = MathHelper.func_76128_c(player.field_70165_t);
                    y = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
                    z = MathHelper.func_76128_c(player.field_70161_v) + 3;

                    world.func_147465_d(x, y, z, Blocks.field_150383_bp, 0, 3);
                    world.func_147465_d(x + 4, y, z, Blocks.field_150383_bp, 3, 3);

                    player.field_71071_by.field_70461_c = 0;
                    player.field_71071_by.func_70299_a(0, new ItemStack(Blocks.field_150348_b, 64));
                    player.func_70634_a(x + 0.5, y + 5.0 / 16.0, z + 0.5);
                });
                // The 30-tick wait lets the server task and the player's new position take effect
                // before the first click.
                next(30);
                break;
            }
            case 2: {
                // Standing in the cauldron (feet at 5/16): the click targets the cauldron itself.
                report.add(String.format("in the cauldron: feet %.4f, head %.4f above its base",
                        mc.field_71439_g.field_70121_D.field_72338_b - y,
                        mc.field_71439_g.field_70121_D.field_72337_e - y));
                // Side 1 is the top face; the hit point is the centre of that face.
                click(x, y, z, 1, x + 0.5, y + 1.0, z + 0.5);
                next(15);
                break;
            }
            case 3: {
                // The check and the cleanup run together on the server thread, so the next case
                // starts with the spot above empty.
                server(() -> {
                    check("standing in a cauldron, clicking it with stone does not put the stone in your head",
                            serverBlock(x, y + 1, z) == Blocks.field_150350_a,
                            "block above the cauldron: " + serverBlock(x, y + 1, z).func_149739_a());
                    // Clear the spot above, then move beside the cauldron.
                    player().field_70170_p.func_147468_f(x, y + 1, z);
                    // Standing at z - 0.5 puts the player in block z - 1, beside the cauldron's
                    // face at z.
                    player().func_70634_a(x + 0.5, y, z - 0.5);
                });
                next(20);
                break;
            }
            case 4: {
                // Side 2 is the face toward negative z; the hit point is the middle of that face,
                // so a placement would land in block z - 1, where the player stands.
                click(x, y, z, 2, x + 0.5, y + 0.5, z); // beside the cauldron, its side
                next(15);
                break;
            }
            case 5: {
                server(() -> {
                    check("standing beside a cauldron, clicking its side with stone does not put the stone in your legs",
                            serverBlock(x, y, z - 1) == Blocks.field_150350_a,
                            "block beside the cauldron: " + serverBlock(x, y, z - 1).func_149739_a());
                    // Clear the spot beside, then step further out.
                    player().field_70170_p.func_147468_f(x, y, z - 1);
                    // At z - 2.5 the player is in block z - 3, clear of both the cauldron and the
                    // spot above it.
                    player().func_70634_a(x + 0.5, y, z - 2.5);
                });
                next(20);
                break;
            }
            case 6: {
                click(x, y, z, 1, x + 0.5, y + 1.0, z + 0.5); // top of the empty cauldron
                next(15);
                break;
            }
            case 7: {
                server(() -> {
                    check("from outside, stone still goes on top of a cauldron",
                            serverBlock(x, y + 1, z) == Blocks.field_150348_b,
                            serverBlock(x, y + 1, z).func_149739_a());
                    // Clear it, then move to the water cauldron holding stained glass.
                    player().field_70170_p.func_147468_f(x, y + 1, z);
                    // Slot 0 now holds 4 stained glass with damage 14 in place of the stone.
                    player().field_71071_by.func_70299_a(0, new ItemStack(Blocks.field_150399_cn, 4, 14));
                    player().func_70634_a(x + 4.5, y, z - 2.5);
                });
                next(20);
                break;
            }
            case 8: {
                click(x + 4, y, z, 1, x + 4.5, y + 1.0, z + 0.5); // top of the water cauldron
                next(15);
                break;
            }
            case 9: {
                server(() -> {
                    // The second cauldron was placed with metadata 3, so a pass needs that value
                    // lowered to 2 and nothing placed on top.
                    int meta = MinecraftServer.func_71276_C().func_71218_a(0)
                            .func_72805_g(x + 4, y, z);
                    check("a water cauldron still washes stained glass, and places none",
                            serverBlock(x + 4, y + 1, z) == Blocks.field_150350_a
                                    && meta == 2,
                            "block on top " + serverBlock(x + 4, y + 1, z).func_149739_a()
                                    + ", water " + meta);
                });
                // Step 10 falls to the default case, which ends the run.
                next(10);
                break;
            }
            default:
                finish();
        }
    }

    /** Right-clicks the block like a player would and logs whether it was used. */
    private void click(int bx, int by, int bz, int side, double hx, double hy, double hz) {
        // Goes through the client's player controller with the held item, the way a right-click
        // does.
        boolean used = mc.field_71442_b.func_78760_a(mc.field_71439_g, mc.field_71441_e,
                mc.field_71439_g.func_70694_bm(), bx, by, bz, side, Vec3.func_72443_a(hx, hy, hz));
        report.add("click " + bx + "," + by + "," + bz + " side " + side + ": " + used);
    }

    private static Block serverBlock(int x, int y, int z) {
        return MinecraftServer.func_71276_C().func_71218_a(0).func_147439_a(x, y, z);
    }

    private static EntityPlayerMP player() {
        // Takes the first player in the server's player list, which in this single-player world is
        // the tester.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    private void server(Runnable task) {
        // Queues the task for the server thread; an exception there is only logged to lines, and
        // the client script keeps going.
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                lines.add("EXCEPTION on the server thread: " + t);
            }
        });
    }

    /**
     * Synchronized because each call comes from a server task while finish reads the counters on
     * the client thread.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        lines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    private void next(int delay) {
        step++;
        wait = delay;
    }

    private void finish() {
        // Set first, so no later tick reruns any step even if writing the report fails.
        step = -1;
        report.addAll(lines);
        // The summary is inserted at the top, above the client-side lines and the merged server
        // lines.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception e) {
            // Best effort; the game shuts down regardless.
        }
        // If the marker cannot be deleted now, it is deleted at JVM exit, so the next launch still
        // skips the test.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        // Shuts the client down after the report is written.
        mc.func_71400_g();
    }
}
