/*
 * After the full HUD overlay is drawn, puts a day-and-time line in the top-right corner. The line
 * is worked out from the world time by readout. The text turns blue when bedWorks says sleeping is
 * possible. Worlds without a surface show a fixed "unknown" string instead. Drawing is skipped
 * when the config turns it off, when the HUD is hidden, or when a clock is required and none is
 * carried. The x position leaves room for the voice chips through rightInset.
 */
package com.talvatra.mc17101.client.gui;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.voice.VoiceClientController;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

import org.lwjgl.opengl.GL11;

/** Draws the current Minecraft day and time in the top-right HUD corner. */
@SideOnly(Side.CLIENT)
public final class ClockHudHandler extends Gui {

    private static final int MARGIN = 4;
    private static final int TIME_COLOR = 0xFFFFFF;
    private static final int SLEEP_COLOR = 0x8FC8FF;
    private static final long TICKS_PER_DAY = 24_000L;
    private static final long TICKS_PER_HOUR = 1_000L;
    private static final long MINUTES_PER_HOUR = 60L;
    private static final long HOURS_PER_DAY = 24L;
    private static final long SUNRISE_HOUR = 6L;
    private static final int NIGHT_SKYLIGHT_SUBTRACTED = 4;

    @SubscribeEvent
    public void onRenderGameOverlayPost(RenderGameOverlayEvent.Post event) {
        // Only the ALL element is handled, so the clock is drawn once per frame and not once for
        // each overlay element.
        if (event.type != RenderGameOverlayEvent.ElementType.ALL) return;
        if (!ModConfig.clockHudEnabled) return;

        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.field_71466_p == null) return;

        // Nothing is drawn while the player has the HUD hidden.
        if (mc.field_71474_y.field_74330_P) return;
        if (ModConfig.clockHudRequiresClockItem && !isCarryingClock(mc.field_71439_g.field_71071_by)) return;

        World world = mc.field_71441_e;
        String text;
        int color;

        // Dimensions that are not surface worlds get the unknown text instead of a time.
        if (world.field_73011_w.func_76569_d()) {
            text = readout(world.func_72820_D());
            color = bedWorks(world) ? SLEEP_COLOR : TIME_COLOR;
        } else {
            text = StatCollector.func_74838_a("mc17101.hud.clock.unknown");
            color = TIME_COLOR;
        }

        ScaledResolution resolution = event.resolution;
        // Right-aligned: the scaled screen width, minus the inset, minus the text width in pixels.
        int x = resolution.func_78326_a() - rightInset() - mc.field_71466_p.func_78256_a(text);
        // The pushed attributes undo the blend and colour changes below, even if drawing throws,
        // so later overlay drawing sees the old state.
        GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT);
        try {
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            mc.field_71466_p.func_78261_a(text, x, MARGIN, color);
        } finally {
            GL11.glPopAttrib();
        }
    }

    /**
     * Horizontal space needed to keep the clock clear of the voice chips in the top-right corner.
     * When a chip is showing, the clock moves in beside it instead of drawing on top of it.
     */
    public static int rightInset() {
        int chips = VoiceClientController.topRightChipSpan();
        // A 50-pixel chip span gives an inset of 54; with no chips the inset is just the 4-pixel
        // margin.
        return chips > 0 ? chips + MARGIN : MARGIN;
    }

    /** World tick 0 is sunrise, shown as 06:00. */
    public static String readout(long worldTime) {
        // The double modulo keeps ticks within 0 to 23999 even for negative world time. For
        // example, -1000 becomes 23000.
        long ticks = ((worldTime % TICKS_PER_DAY) + TICKS_PER_DAY) % TICKS_PER_DAY;
        // Negative world time counts as day 0.
        long day = Math.max(0L, worldTime / TICKS_PER_DAY);
        // Tick 18000 gives (18 + 6) % 24 = 0, shown as 00:00. Tick 13500 gives hour 19 and minute
        // 500 * 60 / 1000 = 30, shown as 19:30.
        long hour = (ticks / TICKS_PER_HOUR + SUNRISE_HOUR) % HOURS_PER_DAY;
        long minute = (ticks % TICKS_PER_HOUR) * MINUTES_PER_HOUR / TICKS_PER_HOUR;
        return StatCollector.func_74837_a(
            "mc17101.hud.clock.line",
            String.format(Locale.ROOT, "%d", day),
            String.format(Locale.ROOT, "%02d:%02d", hour, minute));
    }

    /** Vanilla's bed-sleep requirement: at least four skylight levels are subtracted at night. */
    public static boolean bedWorks(World world) {
        return world.func_72967_a(1.0F) >= NIGHT_SKYLIGHT_SUBTRACTED;
    }

    private static boolean isCarryingClock(InventoryPlayer inventory) {
        // Checks every main inventory slot; armour slots are not checked.
        for (int slot = 0; slot < inventory.field_70462_a.length; slot++) {
            if (isClock(inventory.field_70462_a[slot])) return true;
        }
        // Also checks the stack held on the mouse cursor, so a clock being moved between slots
        // still counts.
        return isClock(inventory.func_70445_o());
    }

    private static boolean isClock(ItemStack stack) {
        return stack != null && stack.func_77973_b() == Items.field_151113_aN;
    }
}
