/*
 * Scripts three visits to a fixed-seed creative world to check the join and leave message
 * commands. Chat commands set and remove messages, and ServerMessageData is read back for the
 * first player on the integrated server. The client tick handler runs advance one step at a time,
 * with next setting a tick delay before the following step. Steps that wait for the menu or the
 * world simply return until the condition holds. When the steps run out, or any step throws,
 * finish writes the report, removes the marker and calls func_71400_g.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.core.config.ServerMessageData;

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
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Dev-only check for the join and leave message commands.
 * Inert unless {@code btb_joinmsg_devtest.txt} exists in the run directory.
 */
@SideOnly(Side.CLIENT)
public final class JoinMessageDevTest {

    /**
     * The test runs only while this file exists; finish deletes it, or defers deletion to JVM exit
     * if that fails.
     */
    private static final String MARKER = "btb_joinmsg_devtest.txt";
    /**
     * The same world name is used for all three joins, so the later visits reopen the save that
     * holds the stored messages.
     */
    private static final String WORLD = "btbjoinmsgtest";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();
    /**
     * Index into advance; -1 after finish stops the handler.
     */
    private int step;
    private int wait;

    private JoinMessageDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new JoinMessageDevTest(marker));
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
        } catch (Throwable failure) {
            report.add("EXCEPTION at step " + step + ": " + failure);
            // An exception ends the run at once, writing whatever the report holds so far.
            finish();
        }
    }

    /**
     * Joins the world three times: first to set messages and read them back,
     * then to check they survived the rejoin and remove the own join message,
     * and last to check the state after that.
     */
    private void advance() {
        switch (step) {
            // Steps 0, 4 and 8 wait for the main menu and then open the world; next(0) lets steps
            // 1, 5 and 9 start polling on the next tick.
            case 0 :
            case 4 :
            case 8 :
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    return;
                }
                report.add("--- joining the world (step " + step + ")");
                mc.func_71371_a(
                        WORLD,
                        WORLD,
                        new WorldSettings(4242L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c)
                                .func_77166_b());
                next(0);
                return;
            case 1 :
                if (!inWorld()) {
                    return;
                }
                // Sets a join message for everyone, an own join message and a leave message, then
                // tries a player name that matches nobody; 20 ticks pass before step 2 reads them
                // back.
                chat("/setjoinmsg -all Shared hello %player%");
                chat("/setjoinmsg Own hi from %player%!");
                chat("/setleavemsg %player% walked off");
                // a nickname that matches nobody
                chat("/setjoinmsg -p NoSuchPlayer123 test");
                next(20);
                return;
            case 2 :
                // String.valueOf turns a null message into the text "null" in the report.
                report.add("after setting: join = " + joinFor() + " | leave = " + leaveFor());
                next(0);
                return;
            case 3 :
            case 7 :
                // Steps 3 and 7 leave; the 40-tick wait comes before steps 4 and 8 look for the
                // main menu.
                leaveWorld();
                next(40);
                return;
            case 5 :
            case 9 :
                if (!inWorld()) {
                    return;
                }
                report.add("rejoined: join = " + joinFor() + " | leave = " + leaveFor());
                // Only the second visit sends /setjoinmsg without arguments, and step 6 then reads
                // the join message again; the third visit only reads.
                if (step == 5) {
                    chat("/setjoinmsg");
                }
                next(20);
                return;
            case 6 :
                report.add("own message removed: join = " + joinFor());
                next(0);
                return;
            default :
                // Reached at step 10, after the third read.
                finish();
                return;
        }
    }

    private boolean inWorld() {
        return mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null;
    }

    private void chat(String command) {
        mc.field_71439_g.func_71165_d(command);
    }

    /** The first player online on the integrated server, or null. */
    private static EntityPlayerMP serverPlayer() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        // Returns null when there is no integrated server or its player list is empty; otherwise
        // the first entry is cast to EntityPlayerMP.
        if (server == null || server.func_71203_ab().field_72404_b.isEmpty()) {
            return null;
        }
        return (EntityPlayerMP) server.func_71203_ab().field_72404_b.get(0);
    }

    private static String joinFor() {
        return String.valueOf(ServerMessageData.joinMessageFor(serverPlayer()));
    }

    private static String leaveFor() {
        return String.valueOf(ServerMessageData.leaveMessageFor(serverPlayer()));
    }

    private void leaveWorld() {
        report.add("--- leaving the world");
        mc.field_71441_e.func_72882_A();
        mc.func_71403_a(null);
        mc.func_147108_a(new GuiMainMenu());
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        step = -1;
        try {
            PrintWriter out = new PrintWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(new File(mc.field_71412_D, "btb_joinmsg_report.txt")),
                            "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {}
        // If the marker cannot be deleted now, it is deleted when the JVM exits, so the test is
        // not registered again.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }
}
