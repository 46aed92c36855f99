/*
 * One piece of a photo sent from server to client: the photo id, the piece's index and the piece
 * count, and raw bytes. When allowClientIngress agrees, the client handler schedules
 * ClientPhotoManager.receiveDownloadChunk with the decoded message.
 */
package com.talvatra.mc17101.network;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

public final class MessageDownloadPhotoChunk implements IMessage {
    /**
     * Upper bound on the data length accepted while decoding.
     */
    public static final int MAX_CHUNK_BYTES = 26_000;

    public long photoId;
    public int chunkIndex;
    public int totalChunks;
    public byte[] data;

    public MessageDownloadPhotoChunk() {
    }

    public MessageDownloadPhotoChunk(long photoId, int chunkIndex, int totalChunks, byte[] data) {
        this.photoId = photoId;
        this.chunkIndex = chunkIndex;
        this.totalChunks = totalChunks;
        this.data = data;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        this.photoId = buf.readLong();
        // chunkIndex and totalChunks are taken as read, with no range checks here.
        this.chunkIndex = buf.readInt();
        this.totalChunks = buf.readInt();
        int len = buf.readInt();
        // A negative length, a length above 26000, or one larger than the unread remainder yields
        // an empty array instead of a read past the end or an oversized allocation. For example, a
        // length of 30000 gives zero bytes, and the rest of the buffer is left unread.
        if (len < 0 || len > MAX_CHUNK_BYTES || len > buf.readableBytes()) {
            this.data = new byte[0];
            return;
        }
        this.data = new byte[len];
        buf.readBytes(this.data);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(photoId);
        buf.writeInt(chunkIndex);
        buf.writeInt(totalChunks);
        // data must be non-null here. Its full length is written with no cap, so a piece over
        // MAX_CHUNK_BYTES decodes as empty on the client.
        buf.writeInt(data.length);
        buf.writeBytes(data);
    }

    public static final class Handler implements IMessageHandler<MessageDownloadPhotoChunk, IMessage> {
        @Override
        public IMessage onMessage(final MessageDownloadPhotoChunk message, MessageContext ctx) {
            if (!com.talvatra.mc17101.core.network.NetworkThreadUtil.allowClientIngress(
                    MessageDownloadPhotoChunk.class, 16384, 10000L)) {
                return null;
            }
            com.talvatra.mc17101.core.network.NetworkThreadUtil.scheduleClient(
                    () -> com.talvatra.mc17101.client.ClientPhotoManager.receiveDownloadChunk(message));
            return null;
        }
    }
}
