/*
 * Sends two booleans from server to client, the fog state and whether it applies at once, and
 * hands them to WeatherFx.onServerFog through scheduleClient after the allowClientIngress gate.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.client.weather.WeatherFx;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/** Server -> client: synchronise the current fog state. */
public final class MessageSyncFog implements IMessage {

    private boolean fogging;
    private boolean instant;

    public MessageSyncFog() {}

    public MessageSyncFog(boolean fogging, boolean instant) {
        this.fogging = fogging;
        this.instant = instant;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // A one-byte payload therefore decodes with instant false, while toBytes always writes
        // both bytes.
        fogging = buf.readBoolean();
        // The instant flag is optional; missing means false.
        instant = buf.isReadable() && buf.readBoolean();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeBoolean(fogging);
        buf.writeBoolean(instant);
    }

    public static final class Handler implements IMessageHandler<MessageSyncFog, IMessage> {
        @Override
        public IMessage onMessage(MessageSyncFog message, MessageContext ctx) {
            if (!NetworkThreadUtil.allowClientIngress(MessageSyncFog.class, 64, 10000L)) {
                return null;
            }
            // The fog change is deferred through scheduleClient, so onServerFog is not called from
            // inside onMessage.
            NetworkThreadUtil.scheduleClient(() ->
                    WeatherFx.onServerFog(message.fogging, message.instant));
            return null;
        }
    }
}
