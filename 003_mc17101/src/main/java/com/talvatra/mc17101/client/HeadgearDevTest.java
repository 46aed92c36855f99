/*
 * Runs a scripted in-game test of headgear worn as armour, but only when a marker file sits in the
 * game directory. Each client tick moves a small state machine one step: it opens a survival
 * world, sets quiet game rules, then presses the sneak and use keys to test the chestplate swap.
 * Item changes and checks are queued as server tasks, which write PASS/FAIL lines into a shared
 * thread-safe list that the client tick drains into the report. After the armour damage checks,
 * the report is written as UTF-8, the marker is deleted and the game is stopped.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.block.ModBlocks;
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
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.common.ForgeHooks;

/**
 * Game-level test of headgear as armour, driven from the CLIENT of an integrated server.
 * <p>
 * Runs only when <tt>btb_headgear_devtest.txt</tt> exists in the Minecraft directory. It opens
 * a fresh survival world, checks the sneak-click swap and the armour values of worn headgear,
 * writes the results to <tt>btb_headgear_report.txt</tt> and shuts the game down.
 */
@SideOnly(Side.CLIENT)
public final class HeadgearDevTest {

    private static final String MARKER = "btb_headgear_devtest.txt";
    private static final String REPORT = "btb_headgear_report.txt";
    private static final String WORLD = "btbheadgeartest";

    /**
     * Indexes into the armour array field_70460_b; every armour test writes only these two slots.
     */
    private static final int HEAD_SLOT = 3, CHEST_SLOT = 2;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();
    /**
     * Server tasks append here through check while the client tick drains it, so a copy-on-write
     * list lets both threads use it without a lock.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();
    /**
     * step is the state-machine position, and -1 means finished so the tick handler ignores all
     * later ticks; wait counts the ticks still to skip before the next step.
     */
    private int step, wait, menuTicks, passed, failed;

    private HeadgearDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        // The marker is looked up in field_71412_D, the same directory that finish writes the
        // report to and deletes the marker from.
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new HeadgearDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick advances or waits exactly once.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) report.add("    at " + e);
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0:
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                // menuTicks only grows while the main menu is open, so the world is created after
                // 40 ticks on the menu (about two seconds).
                if (++menuTicks < 40) return;
                mc.func_71371_a(WORLD, WORLD, new WorldSettings(6262L, WorldSettings.GameType.SURVIVAL,
                    false, false, WorldType.field_77138_c).func_77166_b());
                next(0);
                return;
            case 1:
                // Waits until both the world and the player exist and no screen is open, so the
                // commands are sent only once the world is playable.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                // Quiet, fixed conditions for the test.
                for (String cmd : new String[] { "/gamerule doMobSpawning false", "/gamerule doDaylightCycle false",
                    "/time set 6000", "/weather clear 100000", "/difficulty 2" }) mc.field_71439_g.func_71165_d(cmd);
                next(40);
                return;
            case 2:
                // An iron chestplate in the hand and a diamond chestplate worn.
                ServerThreadUtil.addScheduledTask(() -> {
                    EntityPlayerMP p = player();
                    p.field_71071_by.field_70462_a[0] = new ItemStack(Items.field_151030_Z);
                    p.field_71071_by.field_70461_c = 0;
                    p.field_71071_by.field_70460_b[CHEST_SLOT] = new ItemStack(Items.field_151163_ad);
                    p.field_71069_bz.func_75142_b();
                });
                // The client's selected slot is set too, so both sides agree that slot 0 holds the
                // iron chestplate.
                mc.field_71439_g.field_71071_by.field_70461_c = 0;
                // The sneak key stays held through the first two clicks and is released in case 7,
                // or in finish if the run ends early.
                KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), true);
                next(20);
                return;
            case 3:
                look(60f);
                next(5);
                return;
            case 4:
                // The target type and sneak state go into the report to explain a failed swap, for
                // example if the click hit nothing.
                report.add("aimed at: " + (mc.field_71476_x == null ? "nothing" : mc.field_71476_x.field_72313_a)
                    + ", sneaking " + mc.field_71439_g.func_70093_af());
                KeyBinding.func_74507_a(mc.field_71474_y.field_74313_G.func_151463_i());
                next(15);
                return;
            case 5:
                // After one swap, the diamond chestplate should be in the hand and the iron one
                // worn; the second click in case 7 expects the reverse.
                ServerThreadUtil.addScheduledTask(() -> checkSwap("a sneak-click aimed at the ground swaps once",
                    Items.field_151163_ad, Items.field_151030_Z));
                look(-80f); // skyward
                next(10);
                return;
            case 6:
                while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
                report.add("aimed at: " + (mc.field_71476_x == null ? "nothing" : mc.field_71476_x.field_72313_a));
                KeyBinding.func_74507_a(mc.field_71474_y.field_74313_G.func_151463_i());
                next(15);
                return;
            case 7:
                ServerThreadUtil.addScheduledTask(() -> checkSwap(
                    "a sneak-click aimed at the sky swaps once (back)", Items.field_151030_Z, Items.field_151163_ad));
                KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), false);
                next(10);
                return;
            case 8:
                while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
                // Armour checks run on the server thread, because damage() changes the server-side
                // player directly.
                ServerThreadUtil.addScheduledTask(this::armourChecks);
                next(20);
                return;
            default:
                finish();
        }
    }

    private void checkSwap(String what, Item expectHand, Item expectWorn) {
        EntityPlayerMP p = player();
        ItemStack hand = p.field_71071_by.func_70448_g();
        ItemStack worn = p.field_71071_by.field_70460_b[CHEST_SLOT];
        // Passes only if both stacks are present and hold the expected items; the detail names
        // both stacks either way.
        check(what, hand != null && hand.func_77973_b() == expectHand
            && worn != null && worn.func_77973_b() == expectWorn,
            "hand " + name(hand) + ", worn " + name(worn));
    }

    private void armourChecks() {
        EntityPlayerMP p = player();
        // Clears what the swap test left in hand slot 0 and the chest slot, so only the items
        // passed to damage() count as armour.
        p.field_71071_by.field_70462_a[0] = null;
        p.field_71071_by.field_70460_b[CHEST_SLOT] = null;

        float bare = damage(p, null, null, DamageSource.field_76367_g);
        // The expected values follow 10 × (25 − points) / 25: no points gives 10, one point gives
        // 9.6, six give 7.6 and seven give 7.2.
        check("bare head: cactus 10 does 10", near(bare, 10f), fmt(bare));

        float pumpkin = damage(p, new ItemStack(Blocks.field_150423_aK), null, DamageSource.field_76367_g);
        check("pumpkin: cactus 10 does 9.6", near(pumpkin, 9.6f), fmt(pumpkin));

        float jack = damage(p, new ItemStack(Blocks.field_150428_aP), null, DamageSource.field_76367_g);
        check("jack o'lantern: cactus 10 does 9.6", near(jack, 9.6f), fmt(jack));

        float melon = damage(p, new ItemStack(ModBlocks.CARVED_MELON), null, DamageSource.field_76367_g);
        check("carved melon: cactus 10 does 9.6", near(melon, 9.6f), fmt(melon));

        float ender = damage(p, new ItemStack(ModBlocks.ENDERMAN_HEAD), null, DamageSource.field_76367_g);
        check("enderman head: no armour, cactus 10 does 10", near(ender, 10f), fmt(ender));

        float chestOnly = damage(p, null, new ItemStack(Items.field_151030_Z), DamageSource.field_76367_g);
        check("iron chestplate alone: 7.6", near(chestOnly, 7.6f), fmt(chestOnly));

        float both = damage(p, new ItemStack(Blocks.field_150423_aK),
            new ItemStack(Items.field_151030_Z), DamageSource.field_76367_g);
        check("iron chestplate + pumpkin: 7.2, one armour point more", near(both, 7.2f), fmt(both));

        float fall = damage(p, new ItemStack(Blocks.field_150423_aK), null, DamageSource.field_76379_h);
        check("fall damage ignores the pumpkin, as it ignores armour: 10", near(fall, 10f), fmt(fall));

        // The pumpkin is not used up by the hits.
        ItemStack worn = p.field_71071_by.field_70460_b[HEAD_SLOT];
        check("the pumpkin is still whole on the head after the hits",
            worn != null && worn.func_77973_b() == Item.func_150898_a(Blocks.field_150423_aK)
                && worn.field_77994_a == 1, name(worn));

        // And the HUD agrees: chestplate + pumpkin.
        p.field_71071_by.field_70460_b[CHEST_SLOT] = new ItemStack(Items.field_151030_Z);
        int points = ForgeHooks.getTotalArmorValue(p);
        check("the HUD counts iron chestplate + pumpkin as 7", points == 7, String.valueOf(points));

        // Restores an unarmoured player at full health and syncs the container, so the world is
        // left clean.
        p.field_71071_by.field_70460_b[HEAD_SLOT] = null;
        p.field_71071_by.field_70460_b[CHEST_SLOT] = null;
        p.func_70606_j(p.func_110138_aP());
        p.field_71069_bz.func_75142_b();
    }

    private static float damage(EntityPlayerMP p, ItemStack head, ItemStack chest, DamageSource source) {
        p.field_71071_by.field_70460_b[HEAD_SLOT] = head;
        p.field_71071_by.field_70460_b[CHEST_SLOT] = chest;
        // Each call starts from the same full health, so the result is just the health lost to
        // this one hit of 10.
        p.func_70606_j(p.func_110138_aP());
        p.func_110149_m(0f); // no absorption hearts
        p.field_70172_ad = 0; // the i-frames of the last hit would eat this one
        float before = p.func_110143_aJ();
        p.func_70097_a(source, 10f);
        // Health before minus health after: if health drops from 20 to 10.4, the function returns
        // 9.6.
        return before - p.func_110143_aJ();
    }

    private void look(float pitch) {
        // Set the previous rotation too, so nothing is interpolated.
        mc.field_71439_g.field_70126_B = 0f;
        mc.field_71439_g.field_70177_z = 0f;
        mc.field_71439_g.field_70127_C = pitch;
        mc.field_71439_g.field_70125_A = pitch;
    }

    private static EntityPlayerMP player() {
        // Takes the first entry of the integrated server's player list, the one player in this
        // single-player world.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    private static boolean near(float a, float b) {
        // Allows for float rounding: 9.595 passes as 9.6, and 9.58 fails.
        return Math.abs(a - b) < 0.01f;
    }

    private static String fmt(float f) {
        // Locale.ROOT keeps the decimal point a dot in the report whatever the system locale is.
        return String.format(Locale.ROOT, "%.2f", f);
    }

    private static String name(ItemStack s) {
        return s == null ? "empty" : s.field_77994_a + "x " + s.func_82833_r();
    }

    /**
     * Runs on the server thread. The lines reach report through case 6, case 8 or finish.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) passed++;
        else failed++;
        serverLines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    private void next(int ticks) {
        step++;
        // The next advance() runs after this many skipped ticks plus one; next(0) moves on in the
        // very next tick.
        wait = ticks;
    }

    private void finish() {
        // Set before anything can throw, so the tick handler never calls finish twice.
        step = -1;
        KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), false);
        // Adds server lines that no step drained, such as those from armourChecks, before the
        // summary line is put at the top.
        report.addAll(serverLines);
        serverLines.clear();
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {}
        // deleteOnExit is the fallback when the file cannot be deleted now; either way, the next
        // launch will not run the test again.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g();
    }
}
