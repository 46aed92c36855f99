/*
 * Sends a player's list of eaten food names from server to client and passes it to
 * ClientDietCache.setEatenFoods. The wire form is an int count followed by that many UTF-8 strings
 * written by ByteBufUtils. Both directions cap the list at 1000 entries and each name at 256
 * chars. On an oversized, short or malformed buffer, fromBytes falls back to an empty array
 * instead of throwing.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.network.NetworkThreadUtil;
import com.talvatra.mc17101.handler.achievement.ClientDietCache;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/**
 * Server -> Client: sync the player's eaten-foods list.
 */
public final class MessageSyncDiet implements IMessage {

    private static final int MAX_PACKET_BYTES = 65_536;

    private static final int MAX_FOOD_ENTRIES = 1_000;

    private static final int MAX_FOOD_NAME_CHARS = 256;

    private String[] eatenFoods;

    public MessageSyncDiet() {}

    public MessageSyncDiet(String[] eatenFoods) {
        this.eatenFoods = eatenFoods;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // A buffer over 65536 bytes, or too short for the 4-byte count, is discarded whole and
        // leaves an empty list.
        if (buf.readableBytes() > MAX_PACKET_BYTES || buf.readableBytes() < Integer.BYTES) {
            buf.skipBytes(buf.readableBytes());
            eatenFoods = new String[0];
            return;
        }

        int len = buf.readInt();
        if (len < 0 || len > MAX_FOOD_ENTRIES) {
            buf.skipBytes(buf.readableBytes());
            eatenFoods = new String[0];
            return;
        }

        String[] decodedFoods = new String[len];
        // Any RuntimeException while reading a string, such as reading past the end, discards the
        // partial array, so no half-filled list with null slots is kept.
        try {
            for (int i = 0; i < len; i++) {
                String s = ByteBufUtils.readUTF8String(buf);
                decodedFoods[i] = s.length() > MAX_FOOD_NAME_CHARS
                        ? s.substring(0, MAX_FOOD_NAME_CHARS)
                        : s;
            }
        } catch (RuntimeException malformedPacket) {
            buf.skipBytes(buf.readableBytes());
            eatenFoods = new String[0];
            return;
        }

        eatenFoods = decodedFoods;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        // A null array is written as count 0 and null entries as empty strings, so the receiver
        // gets no nulls from this side.
        int len = eatenFoods == null ? 0 : Math.min(eatenFoods.length, MAX_FOOD_ENTRIES);
        buf.writeInt(len);
        for (int i = 0; i < len; i++) {
            String s = eatenFoods[i] == null ? "" : eatenFoods[i];
            if (s.length() > MAX_FOOD_NAME_CHARS) {
                s = s.substring(0, MAX_FOOD_NAME_CHARS);
            }
            ByteBufUtils.writeUTF8String(buf, s);
        }
    }

    public static final class Handler implements IMessageHandler<MessageSyncDiet, IMessage> {

        @Override
        public IMessage onMessage(MessageSyncDiet message, MessageContext ctx) {
            // Only the client side acts; on the server the message is ignored.
            if (ctx.side.isClient()) {
                if (!NetworkThreadUtil.allowClientIngress(MessageSyncDiet.class, 16, 10000L)) {
                    return null;
                }
                NetworkThreadUtil.scheduleClient(() -> ClientDietCache.setEatenFoods(message.eatenFoods));
            }
            return null;
        }
    }
}
