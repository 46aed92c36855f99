/*
 * Drives a scripted test from the client tick as a numbered step machine: each END tick either
 * counts down wait or runs the current step, and next moves to the following step and sets the
 * pause before it. The steps open a world from the main menu, set up the player, fire two arrows
 * and then take five screenshots under different view settings and rotations. Work on the server
 * player is queued onto the integrated server thread and writes into the same report list and
 * fields the client steps use, so report is a synchronized list. A throw, or reaching the last
 * step, ends in finish, which writes the report, removes the marker and quits.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.core.MinecartHelmet;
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
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Checks the minecart-as-helmet feature in a real world: that a minecart
 * fits the helmet slot but not the chest slot, what an arrow at the head
 * and one at the body do, and screenshots of the worn cart from the front,
 * turned, sneaking, from behind and in first person.
 *
 * Runs when btb_cart_devtest.txt is in the game directory; writes
 * btb_cart_report.txt there, next to the screenshots, then quits.
 */
@SideOnly(Side.CLIENT)
public final class MinecartHelmetDevTest {

    private static final String MARKER = "btb_cart_devtest.txt";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Filled from both the client thread and the server thread. finish holds the list's lock while
     * copying it out, because iterating a synchronized list is not itself synchronized.
     */
    private final List<String> report = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Index of the next step to run. finish sets it to -1, which makes the tick handler ignore
     * every later tick.
     */
    private int step;
    /**
     * END ticks still to skip before the next step runs; next sets it.
     */
    private int wait;
    /**
     * Written by the server task in step 2 and read by the server task in step 3, so both accesses
     * happen on the server thread.
     */
    private EntityArrow headArrow;
    private float healthBefore;

    private MinecartHelmetDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new MinecartHelmetDevTest(marker));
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
        // A throw from a step's client-side code records the step number and stack and ends the
        // test. Server tasks run later on the other thread, outside this try.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement line : t.getStackTrace()) {
                report.add("    at " + line);
            }
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0:
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    return;
                }
                // Opens a world named btbcarttest with seed 4242 in creative. Step 1 switches to
                // gamemode 0 so the arrows can change health.
                mc.func_71371_a("btbcarttest", "btbcarttest",
                        new WorldSettings(4242L, WorldSettings.GameType.CREATIVE, false, false,
                                WorldType.field_77138_c).func_77166_b());
                next(0);
                break;

            case 1:
                // Waits until the world and player exist and no screen is open, so the commands
                // below reach a running game.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                // Fixed time with the daylight cycle off and no mob spawning keep the lighting and
                // the health readings steady for the later steps.
                for (String cmd : new String[] { "/time set 6000", "/weather clear",
                        "/gamerule doDaylightCycle false", "/gamerule doMobSpawning false",
                        "/difficulty 1", "/gamemode 0" }) {
                    mc.field_71439_g.func_71165_d(cmd);
                }
                // Put the cart straight into the helmet slot on the server.
                onServer(new Runnable() {

                    @Override
                    public void run() {
                        EntityPlayerMP player = serverPlayer();
                        ItemStack cart = new ItemStack(Items.field_151143_au);
                        // isValidArmor is asked about slot 0 and slot 1, which the report calls
                        // helmet and chest. The answers are only recorded; the cart is placed
                        // either way.
                        report.add("helmet slot takes a minecart: "
                                + cart.func_77973_b().isValidArmor(cart, 0, player)
                                + ", chest slot: " + cart.func_77973_b().isValidArmor(cart, 1, player));
                        // Writes index 3 of the armour array directly, without going through the
                        // validity check above.
                        player.field_71071_by.field_70460_b[3] = cart;
                        player.field_71069_bz.func_75142_b();
                    }
                });
                // Sets both fields of each pair to 0, so the first screenshots start from a known
                // facing.
                mc.field_71439_g.field_70126_B = 0F;
                mc.field_71439_g.field_70177_z = 0F;
                mc.field_71439_g.field_70127_C = 0F;
                mc.field_71439_g.field_70125_A = 0F;
                // The 30-tick pause gives the queued server task time to run before step 2 reads
                // the worn state.
                next(30);
                break;

            case 2:
                // Ask for sprinting on both sides, then shoot at the head.
                mc.field_71439_g.func_70031_b(true);
                report.add("client: worn " + MinecartHelmet.isWorn(mc.field_71439_g)
                        + ", sprinting after asking " + mc.field_71439_g.func_70051_ag());
                onServer(new Runnable() {

                    @Override
                    public void run() {
                        EntityPlayerMP player = serverPlayer();
                        player.func_70031_b(true);
                        report.add("server: sprinting after asking " + player.func_70051_ag());
                        healthBefore = player.func_110143_aJ();
                        // Aims 0.2 below the top of the player's bounding box. The arrow is kept
                        // so step 3 can read its motion.
                        headArrow = shoot(player, player.field_70121_D.field_72337_e - 0.2D);
                    }
                });
                next(20);
                break;

            case 3:
                onServer(new Runnable() {

                    @Override
                    public void run() {
                        EntityPlayerMP player = serverPlayer();
                        // The arrow was fired toward -x, so positive x motion means it bounced back.
                        report.add(String.format("arrow at the head: health %.1f -> %.1f, arrow now moving %s",
                                healthBefore, player.func_110143_aJ(),
                                headArrow.field_70159_w > 0D ? "away (bounced)" : "on"));
                        // Reset here so step 4 reports only the body arrow's damage.
                        healthBefore = player.func_110143_aJ();
                        // Aims 0.8 above the bottom of the bounding box. This arrow is not kept;
                        // only the health change is checked.
                        shoot(player, player.field_70121_D.field_72338_b + 0.8D);
                    }
                });
                next(20);
                break;

            case 4:
                onServer(new Runnable() {

                    @Override
                    public void run() {
                        report.add(String.format("arrow at the body: health %.1f -> %.1f",
                                healthBefore, serverPlayer().func_110143_aJ()));
                    }
                });
                // View setting 2 stays in force for the front and turned shots.
                mc.field_71474_y.field_74320_O = 2;
                next(20);
                break;

            case 5:
                shot("cart01_front");
                mc.field_71439_g.field_70126_B = 50F;
                mc.field_71439_g.field_70177_z = 50F;
                next(10);
                break;

            case 6:
                shot("cart02_turned");
                mc.field_71439_g.field_70126_B = 0F;
                mc.field_71439_g.field_70177_z = 0F;
                // Presses the key used for the sneaking shot and holds it through the 10-tick
                // pause; step 7 releases it after the screenshot.
                KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), true);
                next(10);
                break;

            case 7:
                shot("cart03_sneaking");
                KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), false);
                // View setting 1, with the second pair of rotation fields at 30, is used for the
                // shot from behind.
                mc.field_71474_y.field_74320_O = 1;
                mc.field_71439_g.field_70127_C = 30F;
                mc.field_71439_g.field_70125_A = 30F;
                next(10);
                break;

            case 8:
                shot("cart04_back");
                // View setting 0 and zeroed rotation are used for the final first-person shot.
                mc.field_71474_y.field_74320_O = 0;
                mc.field_71439_g.field_70127_C = 0F;
                mc.field_71439_g.field_70125_A = 0F;
                next(10);
                break;

            case 9:
                shot("cart05_first_person");
                finish();
                break;

            default:
                finish();
                break;
        }
    }

    /** Spawns an arrow 6 blocks along +x at height y, flying straight back at the player. */
    private static EntityArrow shoot(EntityPlayerMP player, double y) {
        WorldServer world = (WorldServer) player.field_70170_p;
        EntityArrow arrow = new EntityArrow(world, player.field_70165_t + 6D, y, player.field_70161_v);
        arrow.func_70186_c(-1D, 0D, 0D, 2F, 0F);
        world.func_72838_d(arrow);
        return arrow;
    }

    private static EntityPlayerMP serverPlayer() {
        // Takes the first entry of the server's player list, which in this single-player world is
        // the test player.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    /** Runs the task on the integrated server's thread. */
    private static void onServer(Runnable task) {
        // Queues the task rather than running it now, so its report lines appear only after the
        // server thread has run it.
        ServerThreadUtil.addScheduledTask(task);
    }

    private void shot(String name) {
        // Saves name.png into the game directory at the current window width and height.
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a());
        report.add("screenshot " + name);
    }

    /**
     * Moves to the next step and skips that many END ticks first; 0 means the step runs on the
     * next tick.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * step is set first, so no later tick re-enters the machine even if writing the report fails.
     * The view setting is also returned to 0.
     */
    private void finish() {
        step = -1;
        mc.field_71474_y.field_74320_O = 0;
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, "btb_cart_report.txt")), "UTF-8"));
            synchronized (report) {
                for (String line : report) {
                    out.println(line);
                }
            }
            out.close();
        } catch (Exception ignored) {
        }
        // If the marker cannot be deleted now, it is scheduled for removal when the JVM exits.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }

}
