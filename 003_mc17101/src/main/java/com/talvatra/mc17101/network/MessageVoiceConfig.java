/*
 * Delivers the server's voice settings, an enabled flag and a radius, to the client. The handler
 * applies a client-side rate check, then hands both values to VoiceClientController.onServerConfig
 * on the client thread through scheduleClient.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.network.NetworkThreadUtil;
import com.talvatra.mc17101.voice.VoiceClientController;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

public final class MessageVoiceConfig implements IMessage {

    private boolean enabled;
    private int radius;

    public MessageVoiceConfig() {}

    public MessageVoiceConfig(boolean enabled, int radius) {
        this.enabled = enabled;
        this.radius = radius;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        enabled = buf.readBoolean();
        // The radius is not range-checked during decoding, so any int, including a negative one,
        // reaches onServerConfig unchanged.
        radius = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeBoolean(enabled);
        buf.writeInt(radius);
    }

    public static final class Handler implements IMessageHandler<MessageVoiceConfig, IMessage> {

        @Override
        public IMessage onMessage(final MessageVoiceConfig message, final MessageContext ctx) {
            // The client check takes no MessageContext, unlike the server ingress checks used by
            // the upload messages.
            if (!NetworkThreadUtil.allowClientIngress(MessageVoiceConfig.class, 16, 10_000L)) {
                return null;
            }
            NetworkThreadUtil.scheduleClient(
                    () -> VoiceClientController.onServerConfig(message.enabled, message.radius));
            return null;
        }
    }
}
