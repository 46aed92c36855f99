/*
 * Truncates an open-window packet's title to 32 characters just before the packet is written,
 * changing the stored field itself rather than only the written copy.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.S2DPacketOpenWindow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clamps {@link S2DPacketOpenWindow} titles to the vanilla 32-character limit
 * before the packet is written.
 */
@Mixin(S2DPacketOpenWindow.class)
public abstract class MixinS2DWindowTitleClamp {

    private static final int VANILLA_TITLE_LIMIT = 32;

    @Shadow
    private String field_148908_c;

    @Inject(method = "writePacketData", at = @At("HEAD"))
    private void btb$clampTitleForWire(PacketBuffer data, CallbackInfo ci) {
        // A null title, or one of 32 characters or fewer, is left as is; a 40-character title
        // keeps its first 32.
        if (field_148908_c != null && field_148908_c.length() > VANILLA_TITLE_LIMIT) {
            field_148908_c = field_148908_c.substring(0, VANILLA_TITLE_LIMIT);
        }
    }
}
