/*
 * Carries a climate flag and a seed from server to client: toBytes writes a boolean then a long,
 * and fromBytes reads them back in that order. When NetworkThreadUtil.allowClientIngress accepts
 * the message, the handler queues BetaClimateClient.apply with both values through scheduleClient
 * instead of calling it directly.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.client.BetaClimateClient;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

public final class MessageBetaClimate implements IMessage
{
    private boolean present;
    private long climateSeed;

    public MessageBetaClimate()
    {
    }

    public MessageBetaClimate(boolean present, long climateSeed)
    {
        this.present = present;
        this.climateSeed = climateSeed;
    }

    @Override
    public void fromBytes(ByteBuf buf)
    {
        // Read order must mirror toBytes: one boolean byte followed by an eight-byte long, nine
        // bytes in total.
        present = buf.readBoolean();
        climateSeed = buf.readLong();
    }

    @Override
    public void toBytes(ByteBuf buf)
    {
        buf.writeBoolean(present);
        buf.writeLong(climateSeed);
    }

    public static final class Handler implements IMessageHandler<MessageBetaClimate, IMessage>
    {
        @Override
        public IMessage onMessage(MessageBetaClimate message, MessageContext ctx)
        {
            // A refused message is dropped with no reply, and the accepted path also returns null,
            // so this message never answers.
            if (!NetworkThreadUtil.allowClientIngress(MessageBetaClimate.class, 8, 10_000L))
            {
                return null;
            }
            NetworkThreadUtil.scheduleClient(() -> BetaClimateClient.apply(message.present, message.climateSeed));
            return null;
        }
    }
}
