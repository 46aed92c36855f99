package com.talvatra.mc17101.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDownloadTerrain;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraftforge.client.event.GuiOpenEvent;

/**
 * When a mount carries its rider into a new world, holds the terrain loading screen on arrival until the
 * rider is seen back in the saddle (so he is never visible on foot), or until a time limit runs out (so a
 * failed trip can never soft-lock the client behind "Loading terrain...").
 */
@SideOnly(Side.CLIENT)
public final class MountedPortalArrival {

    public static final MountedPortalArrival INSTANCE = new MountedPortalArrival();

    /** Ticks of "no player riding" tolerated before treating the new level as unmounted arrival. */
    private static final int RIDING_MEMORY_TICKS = 5;
    /** After position arrives, at most this many ticks allowed for the rider to be seen riding. */
    private static final int HOLD_TICKS = 100;
    /** Safety limit: release the screen regardless after this many held ticks, even if never seen riding. */
    private static final int ARRIVAL_LIMIT_TICKS = 600;

    private WorldClient world;
    private WorldClient positionWorld;
    /**
     * Ticks since the player was last seen riding with health left; {@link Integer#MAX_VALUE} until the
     * first riding tick flips it to 0.
     */
    private int ticksSinceRiding = Integer.MAX_VALUE;
    /** {@code -1} = inactive (normal dimension loading), {@code >= 0} = held, waiting for the rider. */
    private int holdTicks = -1;

    private MountedPortalArrival() {}

    /** Called once the transferred position has been applied. */
    public void onPositionArrived() {
        // Remember the level the position arrived in; a world switch into that level only needs the
        // short hold, and a longer running hold is cut down to it.
        positionWorld = Minecraft.func_71410_x().field_71441_e;
        // A long hold that started before the position arrived is cut to the short one. For
        // example, 450 ticks left becomes 100. A hold of 100 or less, or none (-1), is left as it
        // is.
        if (holdTicks > HOLD_TICKS) holdTicks = HOLD_TICKS;
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Forgetting the world here makes the next world count as a first load, so it never holds.
        if (mc.field_71441_e == null || mc.field_71439_g == null) {
            world = null;
            holdTicks = -1;
            return;
        }

        if (mc.field_71441_e != world) {
            // Hold only if the player was riding shortly before this new world appeared; the first load
            // never holds.
            boolean justRode = world != null && ticksSinceRiding <= RIDING_MEMORY_TICKS;
            world = mc.field_71441_e;
            // Short hold if the position already arrived in this world, otherwise the long safety limit.
            holdTicks = justRode ? (mc.field_71441_e == positionWorld ? HOLD_TICKS : ARRIVAL_LIMIT_TICKS) : -1;
            // Open the terrain screen ourselves if none is shown, so the rider is not seen on foot.
            if (justRode && mc.field_71462_r == null) mc.func_147108_a(new GuiDownloadTerrain(mc.func_147114_u()));
        }

        // A rider with no health left does not count, so a dead player neither releases nor arms
        // the hold.
        boolean riding = mc.field_71439_g.field_70154_o != null && mc.field_71439_g.func_110143_aJ() > 0;
        if (riding) {
            ticksSinceRiding = 0;
        } else if (ticksSinceRiding < Integer.MAX_VALUE) {
            ticksSinceRiding++;
        }

        // Counting starts on the tick the world switched. Starting at HOLD_TICKS, 100 decrements
        // reach 0 and the next one gives -1, so release comes on the 101st tick without riding.
        if (holdTicks < 0) return;

        // Release as soon as the rider is back in the saddle, or when we ran out of patience.
        if (riding || --holdTicks < 0) {
            // Clear the hold before closing the screen. onGuiOpen cancels every close while
            // holdTicks is non-negative, so closing first would cancel this close too.
            holdTicks = -1;
            if (mc.field_71462_r instanceof GuiDownloadTerrain) {
                mc.func_147108_a(null);
            }
        }
    }

    /** Keeps the held terrain screen from being closed by anything else. */
    @SubscribeEvent
    public void onGuiOpen(GuiOpenEvent event) {
        // Only a close request (a null screen) is blocked. Opening a different screen passes, and
        // nothing is blocked while no hold runs.
        if (holdTicks < 0 || event.gui != null) return;
        if (!(Minecraft.func_71410_x().field_71462_r instanceof GuiDownloadTerrain)) return;
        event.setCanceled(true);
    }
}
