/*
 * Carries one chunk of canvas data to the client: a canvas id, a sequence number, this chunk's
 * index, the total chunk count and up to MAX_CHUNK_BYTES of payload. fromBytes caps the payload
 * and substitutes an empty array for a bad length. After allowClientIngress, the handler queues
 * the whole message for ClientCanvasManager.receiveData.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.client.canvas.ClientCanvasManager;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

public class MessageCanvasData implements IMessage
{
    /**
     * Upper bound that fromBytes enforces on a single chunk's payload.
     */
    public static final int MAX_CHUNK_BYTES = 26_000;

    public long canvasId;
    public int seq;
    public int chunkIndex;
    public int totalChunks;
    public byte[] data;

    public MessageCanvasData()
    {
    }

    public MessageCanvasData(long canvasId, int seq, int chunkIndex, int totalChunks, byte[] data)
    {
        this.canvasId = canvasId;
        this.seq = seq;
        this.chunkIndex = chunkIndex;
        this.totalChunks = totalChunks;
        this.data = data;
    }

    @Override
    public void fromBytes(ByteBuf buf)
    {
        this.canvasId = buf.readLong();
        this.seq = buf.readInt();
        this.chunkIndex = buf.readInt();
        this.totalChunks = buf.readInt();
        int length = buf.readInt();
        // A length that is negative, over 26 000 or longer than the bytes left makes data empty
        // but keeps the header fields already read; for example, length 30 000 still leaves
        // canvasId and seq set.
        if (length < 0 || length > MAX_CHUNK_BYTES || length > buf.readableBytes())
        {
            this.data = new byte[0];
            return;
        }
        this.data = new byte[length];
        buf.readBytes(this.data);
    }

    @Override
    public void toBytes(ByteBuf buf)
    {
        buf.writeLong(this.canvasId);
        buf.writeInt(this.seq);
        buf.writeInt(this.chunkIndex);
        buf.writeInt(this.totalChunks);
        // The length prefix lets fromBytes size and check the array before copying.
        buf.writeInt(this.data.length);
        buf.writeBytes(this.data);
    }

    public static final class Handler implements IMessageHandler<MessageCanvasData, IMessage>
    {
        @Override
        public IMessage onMessage(MessageCanvasData message, MessageContext ctx)
        {
            if (!NetworkThreadUtil.allowClientIngress(MessageCanvasData.class, 4_096, 10_000L))
            {
                return null;
            }
            NetworkThreadUtil.scheduleClient(() -> ClientCanvasManager.receiveData(message));
            return null;
        }
    }
}
