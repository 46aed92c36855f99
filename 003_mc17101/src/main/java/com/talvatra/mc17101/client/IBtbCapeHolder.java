package com.talvatra.mc17101.client;

import net.minecraft.util.ResourceLocation;

/**
 * Per-player cape queries. The texture getter covers only players meant to show one.
 */
public interface IBtbCapeHolder {
    /** Returns the cape texture if this player should show one. */
    ResourceLocation btb$getCapeTexture();

    /** Whether this player currently has a cape. */
    boolean btb$hasCape();
}
