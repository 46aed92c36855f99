/*
 * Sends one entity id, an append-or-replace flag and up to 16 rows of six floats from server to
 * client, where they are passed to StuckArrowRender.receive through scheduleClient. The factory
 * append wraps a single row, and replace takes a whole array and sets the flag. fromBytes sets
 * hits to null and drains the buffer when the count or any value fails its check. The handler
 * drops a message with null hits before the rate gate runs.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.client.render.StuckArrowRender;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/**
 * Server → Client: one or more arrow impact poses on one entity.
 * At most 16 impacts are sent per packet.
 */
public final class MessageStuckArrows implements IMessage {

    /** Target entity's ID. */
    private int entityId;
    /** Whether the client should replace its existing set instead of appending. */
    private boolean replace;
    /** Each row: six floats describing one impact. */
    private float[][] hits;

    public static MessageStuckArrows append(int id, float[] hit) {
        MessageStuckArrows msg = new MessageStuckArrows();
        msg.entityId = id;
        msg.hits = new float[][] { hit };
        return msg;
    }

    public static MessageStuckArrows replace(int id, float[][] hits) {
        MessageStuckArrows msg = new MessageStuckArrows();
        msg.entityId = id;
        msg.replace = true;
        msg.hits = hits;
        return msg;
    }

    public MessageStuckArrows() {}

    @Override
    public void fromBytes(ByteBuf buf) {
        entityId = buf.readInt();
        replace = buf.readBoolean();
        // The count is one unsigned byte, 0 to 255. Anything above 16, or fewer readable bytes
        // than count × 24 (16 rows need 384), rejects the whole packet.
        int count = buf.readUnsignedByte();
        if (count > 16 || buf.readableBytes() < count * 6 * 4) {
            hits = null;
            buf.skipBytes(buf.readableBytes());
            return;
        }

        hits = new float[count][6];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 6; j++) {
                float value = buf.readFloat();
                // Keep recorded poses finite and within a small absolute bound.
                if (Float.isNaN(value) || Float.isInfinite(value)
                        || Math.abs(value) > 64.0F) {
                    hits = null;
                    buf.skipBytes(buf.readableBytes());
                    return;
                }
                hits[i][j] = value;
            }
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(entityId);
        buf.writeBoolean(replace);
        // Rows past the sixteenth are not written, so the count stays within what fromBytes
        // accepts; each written row is read at indices 0 to 5.
        int count = Math.min(16, hits.length);
        buf.writeByte(count);
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 6; j++) {
                buf.writeFloat(hits[i][j]);
            }
        }
    }

    public static final class Handler implements IMessageHandler<MessageStuckArrows, IMessage> {

        @Override
        public IMessage onMessage(MessageStuckArrows message, MessageContext ctx) {
            if (message.hits == null) return null;
            if (!NetworkThreadUtil.allowClientIngress(MessageStuckArrows.class, 400, 10000L)) {
                return null;
            }
            NetworkThreadUtil.scheduleClient(() -> StuckArrowRender.receive(
                    message.entityId, message.replace, message.hits));
            return null;
        }
    }
}
