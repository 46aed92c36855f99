package com.talvatra.mc17101.client;

/**
 * Exposes a single setter for Minecraft's fullscreen flag to other client code.
 */
public interface IBorderlessMinecraft {

    /** Sets Minecraft's fullscreen flag directly. */
    void btb$setFullscreenFlag(boolean fullscreen);
}
