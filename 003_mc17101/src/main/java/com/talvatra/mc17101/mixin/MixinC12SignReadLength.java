package com.talvatra.mc17101.mixin;

import net.minecraft.network.play.client.C12PacketUpdateSign;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * {@link C12PacketUpdateSign#readPacketData} caps every sign line read from a client at 15
 * characters; this raises that read limit to 90 so longer lines are not cut off on the server.
 */
@Mixin(C12PacketUpdateSign.class)
public abstract class MixinC12SignReadLength {

    /**
     * Every int 15 constant in readPacketData is replaced, not only the line cap. Any other 15
     * there changes too.
     */
    @ModifyConstant(method = "readPacketData", constant = @Constant(intValue = 15))
    private int btb$acceptLongerSignLines(int vanillaLimit) {
        return 90;
    }
}
