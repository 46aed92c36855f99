package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

public class DebugOverlayEvents {

    @SubscribeEvent
    public void onRenderDebug(RenderGameOverlayEvent.Text event) {
        // Replace the first debug line with a fixed version string plus the fps info
        if (event.left != null && !event.left.isEmpty()) {
            // set(0) would throw on an empty list, hence the guard above.
            String fpsInfo = Minecraft.func_71410_x().field_71426_K;
            event.left.set(0, "Minecraft 1.7.10.5 (" + fpsInfo + ")");
        }
    }
}
