/*
 * Carries one chunk of a photo upload from a client to the server, identified by photo id, chunk
 * index and total chunk count. After a per-class ingress rate check, the handler passes the whole
 * message to ServerPhotoManager.receiveUploadChunk on the server thread, which does all reassembly
 * and checking.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.ServerPhotoManager;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

public final class MessageUploadPhotoChunk implements IMessage {

    public long photoId;
    public int chunkIndex;
    public int totalChunks;
    public byte[] data;

    public MessageUploadPhotoChunk() {}

    public MessageUploadPhotoChunk(long photoId, int chunkIndex, int totalChunks, byte[] data) {
        this.photoId = photoId;
        this.chunkIndex = chunkIndex;
        this.totalChunks = totalChunks;
        this.data = data;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Wire order is long id, int index, int total, int length, then the bytes. toBytes must
        // keep the same order.
        this.photoId = buf.readLong();
        this.chunkIndex = buf.readInt();
        this.totalChunks = buf.readInt();
        int length = buf.readInt();
        // A length over 26000, negative, or past the readable end gives an empty data array. The
        // id, index and total already read are kept, so receiveUploadChunk still gets those values
        // with zero bytes of data.
        if (length < 0 || length > 26_000 || length > buf.readableBytes()) {
            this.data = new byte[0];
            return;
        }
        this.data = new byte[length];
        buf.readBytes(this.data);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(this.photoId);
        buf.writeInt(this.chunkIndex);
        buf.writeInt(this.totalChunks);
        // Requires data to be non-null when encoding.
        buf.writeInt(this.data.length);
        buf.writeBytes(this.data);
    }

    public static final class Handler implements IMessageHandler<MessageUploadPhotoChunk, IMessage> {

        @Override
        public IMessage onMessage(final MessageUploadPhotoChunk message, final MessageContext ctx) {
            if (!NetworkThreadUtil.allowServerIngress(ctx, MessageUploadPhotoChunk.class, 512, 10_000L)) {
                return null;
            }
            // The sending player is supplied by scheduleServer, not read from the message.
            NetworkThreadUtil.scheduleServer(ctx, player -> ServerPhotoManager.receiveUploadChunk(message, player));
            return null;
        }
    }
}
