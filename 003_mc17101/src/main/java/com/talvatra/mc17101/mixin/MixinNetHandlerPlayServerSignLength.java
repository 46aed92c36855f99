package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.SignText;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.client.C12PacketUpdateSign;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Allows longer sign lines in {@code processUpdateSign}.
 *
 * <p>The line length limit of 15 in {@code processUpdateSign} is raised to
 * {@link #BTB_MAX_SIGN_LINE_LENGTH}. Lines longer than that, or with more than
 * {@link #BTB_MAX_SIGN_VISIBLE_LENGTH} visible characters, are replaced with {@code "!?"}.</p>
 */
@Mixin(NetHandlerPlayServer.class)
public abstract class MixinNetHandlerPlayServerSignLength {

    /**
     * Maximum raw line length and maximum visible line length accepted from a sign packet.
     */
    private static final int BTB_MAX_SIGN_LINE_LENGTH = 90;
    /**
     * Example: a 40-character line with 25 visible characters passes. One with 35 visible
     * characters, or one of 91 characters, becomes "!?".
     */
    private static final int BTB_MAX_SIGN_VISIBLE_LENGTH = 30;

    /**
     * Replaces every {@code 15} in {@code processUpdateSign} with the longer line limit.
     */
    @ModifyConstant(method = "processUpdateSign", constant = @Constant(intValue = 15))
    private int btb$allowLongerSignLines(int vanillaLimit) {
        // Every int 15 in processUpdateSign is replaced, so any other 15 there is raised to 90 as
        // well.
        return BTB_MAX_SIGN_LINE_LENGTH;
    }

    /**
     * Before the packet is processed, replaces each line that is too long, or has too many visible
     * characters, with {@code "!?"}.
     */
    @Inject(method = "processUpdateSign", at = @At("HEAD"))
    private void btb$refuseLinesTooLongToSee(C12PacketUpdateSign packet, CallbackInfo ci) {
        final String[] lines = packet.func_149589_f();
        if (lines == null) {
            return;
        }
        // Runs at HEAD, before the raised length check. "!?" is 2 characters, so a replaced line
        // always passes that check.
        for (int i = 0; i < lines.length; i++) {
            final String line = lines[i];
            // Null entries are left as they are.
            if (line != null && (line.length() > BTB_MAX_SIGN_LINE_LENGTH
                    || SignText.visibleLength(line) > BTB_MAX_SIGN_VISIBLE_LENGTH)) {
                lines[i] = "!?";
            }
        }
    }
}
