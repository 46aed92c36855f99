/*
 * Drives a scripted screenshot run from client ticks, and only when a marker file exists in the
 * game directory at registration. From the main menu it creates a creative world and runs three
 * chat commands. Then, for each name in HELD, it puts that item in hotbar slot 0 and takes three
 * screenshots, one with field_74320_O at each of 0, 2 and 1. Finally it deletes the marker and
 * calls func_71400_g. step selects the stage and wait counts the ticks to skip before it, and
 * next() sets both together; step -1 stops all further handling.
 */
package com.talvatra.mc17101.client.render.item;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/** Screenshot checks for held items. Enabled only by a btb_hand_devtest.txt marker in the game directory. */
@SideOnly(Side.CLIENT) public final class HeldItemDevTest {
    private static final String MARKER = "btb_hand_devtest.txt";
    private static final String[] HELD = {"mc17101:enderman_head", "minecraft:pumpkin"};
    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private int step;
    private int wait;
    /**
     * Index into HELD of the item being photographed. It survives across ticks, so stages 2 to 5
     * repeat once per entry.
     */
    private int held;
    private HeldItemDevTest(File marker) { this.marker = marker; }
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        // Without the marker, no handler is registered and the rest of this class never runs.
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new HeldItemDevTest(marker));
    }
    @SubscribeEvent public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END-phase ticks advance the run, so each tick counts once. A negative step means
        // the run has finished.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        // Each skipped tick counts the delay down; for example, next(40) leaves 40 idle ticks
        // before the next stage.
        if (wait > 0) { wait--; return; }
        switch (step) {
            case 0:
                // Stage 0 simply polls until the main menu is the current screen, and only then
                // creates the world.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                mc.func_71371_a("btbhandtest", "btbhandtest", new WorldSettings(4242L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c).func_77166_b());
                next(0); return;
            case 1:
                // Waits until both the world and the player fields are set and no screen is open,
                // because the commands below are sent through the player.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                for (String command : new String[]{"/time set 6000", "/weather clear", "/gamerule doDaylightCycle false"})
                    mc.field_71439_g.func_71165_d(command);
                next(40); return;
            case 2:
                Item item = (Item)Item.field_150901_e.func_82594_a(HELD[held]);
                // Overwrites slot 0 and selects it, so the listed item is the one held whatever
                // the inventory held before.
                mc.field_71439_g.field_71071_by.field_70462_a[0] = new ItemStack(item);
                mc.field_71439_g.field_71071_by.field_70461_c = 0;
                mc.field_71474_y.field_74320_O = 0;
                mc.field_71439_g.field_70125_A = 10.0F; mc.field_71439_g.field_70127_C = 10.0F;
                next(20); return;
            // Each shot stage captures first and only then changes field_74320_O for the next
            // shot, waiting 20 ticks in between. The file names pair 0 with first_person, 2 with
            // front and 1 with back.
            case 3: shot("hand" + held + "_first_person"); mc.field_71474_y.field_74320_O = 2; next(20); return;
            case 4: shot("hand" + held + "_front"); mc.field_71474_y.field_74320_O = 1; next(20); return;
            case 5:
                shot("hand" + held + "_back");
                // This loops back to stage 2 with no wait. With two names, held runs 0, then 1,
                // then reaches 2 and falls through to cleanup.
                if (++held < HELD.length) { step = 2; return; }
                mc.field_71474_y.field_74320_O = 0; step = -1;
                // Removing the marker stops the next launch from repeating the run. If delete
                // fails, the file is queued for deletion at JVM exit.
                if (!marker.delete()) marker.deleteOnExit();
                mc.func_71400_g();
        }
    }
    /**
     * The PNG is written under field_71412_D, the same directory in which the marker is looked up.
     */
    private void shot(String name) { ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()); }
    private void next(int ticks) { step++; wait = ticks; }
}
