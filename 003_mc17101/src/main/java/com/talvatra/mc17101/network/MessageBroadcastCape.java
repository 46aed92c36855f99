/*
 * Carries a player's UUID, split into two longs, and a PNG byte array to clients. On the wire it
 * is msb, lsb, a four-byte length and then the bytes. fromBytes accepts at most 8192 bytes and
 * falls back to an empty array otherwise. The handler rebuilds the UUID and queues
 * ClientCapeManager.receiveCape with it on the client.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.client.ClientCapeManager;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

public final class MessageBroadcastCape implements IMessage
{
    public long uuidMsb;
    public long uuidLsb;
    /**
     * Starts empty, so toBytes writes a zero length when no image is set through the no-argument
     * constructor.
     */
    public byte[] pngBytes = new byte[0];

    public MessageBroadcastCape()
    {
    }

    public MessageBroadcastCape(UUID owner, byte[] pngBytes)
    {
        this.uuidMsb = owner.getMostSignificantBits();
        this.uuidLsb = owner.getLeastSignificantBits();
        this.pngBytes = pngBytes;
    }

    @Override
    public void fromBytes(ByteBuf buf)
    {
        uuidMsb = buf.readLong();
        uuidLsb = buf.readLong();
        int len = buf.readInt();
        // A length that is negative, over 8192 or larger than what remains gives an empty image
        // instead of a failed read; for example, len 9000 yields new byte[0].
        if (len < 0 || len > 8192 || len > buf.readableBytes())
        {
            this.pngBytes = new byte[0];
            return;
        }
        this.pngBytes = new byte[len];
        buf.readBytes(this.pngBytes);
    }

    @Override
    public void toBytes(ByteBuf buf)
    {
        buf.writeLong(uuidMsb);
        buf.writeLong(uuidLsb);
        buf.writeInt(pngBytes.length);
        buf.writeBytes(pngBytes);
    }

    public static final class Handler implements IMessageHandler<MessageBroadcastCape, IMessage>
    {
        @Override
        public IMessage onMessage(MessageBroadcastCape message, MessageContext ctx)
        {
            if (!NetworkThreadUtil.allowClientIngress(MessageBroadcastCape.class, 512, 10_000L))
            {
                return null;
            }
            // Built here, so the scheduled task captures a finished UUID.
            UUID owner = new UUID(message.uuidMsb, message.uuidLsb);
            NetworkThreadUtil.scheduleClient(() -> ClientCapeManager.INSTANCE.receiveCape(owner, message.pngBytes));
            return null;
        }
    }
}
