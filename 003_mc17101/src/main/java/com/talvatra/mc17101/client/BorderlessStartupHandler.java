package com.talvatra.mc17101.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

/**
 * Applies the stored fullscreen choice as borderless once the game window is up. The first client
 * tick after start calls {@link BorderlessFullscreen#applyStartupState()} once; until then the
 * fullscreen toggle is swallowed.
 */
@SideOnly(Side.CLIENT)
public final class BorderlessStartupHandler {

    private boolean applied;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (applied || event.phase != TickEvent.Phase.END) return;
        applied = true;
        BorderlessFullscreen.applyStartupState();
    }
}
