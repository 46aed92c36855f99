/*
 * Sends two lists of biome names, visited and rare, to the client, where the handler stores them
 * in ClientBiomeCache on the client thread. Each list is written as an int count followed by UTF-8
 * strings. Counts are capped at 1000 and names at 256 characters on both write and read. When
 * decoding fails, visitedBiomes becomes an empty array and rareBiomes stays null. A packet with no
 * second list also leaves rareBiomes null.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.network.NetworkThreadUtil;
import com.talvatra.mc17101.handler.achievement.ClientBiomeCache;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

public final class MessageSyncBiomes implements IMessage {

    private static final int MAX_PACKET_BYTES = 65_536;
    private static final int MAX_BIOME_ENTRIES = 1_000;
    private static final int MAX_BIOME_NAME_CHARS = 256;

    private String[] visitedBiomes;
    private String[] rareBiomes;

    public MessageSyncBiomes() {}

    public MessageSyncBiomes(String[] visitedBiomes, String[] rareBiomes) {
        this.visitedBiomes = visitedBiomes;
        this.rareBiomes = rareBiomes;
    }

    @Override public void fromBytes(ByteBuf buf) {
        // A buffer over 65536 bytes, or one too short to hold the first count, is discarded whole.
        if (buf.readableBytes() > MAX_PACKET_BYTES || buf.readableBytes() < Integer.BYTES) {
            buf.skipBytes(buf.readableBytes()); visitedBiomes = new String[0]; return;
        }
        visitedBiomes = readList(buf);
        if (visitedBiomes == null) { visitedBiomes = new String[0]; return; }
        if (buf.readableBytes() >= 4) rareBiomes = readList(buf);
    }

    private static String[] readList(ByteBuf buf) {
        int length = buf.readInt();
        // A negative count or one above 1000 abandons the list and empties the buffer, so a
        // following list is not read either.
        if (length < 0 || length > MAX_BIOME_ENTRIES) {
            buf.skipBytes(buf.readableBytes()); return null;
        }
        String[] names = new String[length];
        try {
            for (int index = 0; index < length; index++) {
                String name = ByteBufUtils.readUTF8String(buf);
                names[index] = name.length() > MAX_BIOME_NAME_CHARS
                        ? name.substring(0, MAX_BIOME_NAME_CHARS) : name;
            }
            return names;
        } catch (RuntimeException malformedPacket) {
            buf.skipBytes(buf.readableBytes());
            return null;
        }
    }

    @Override public void toBytes(ByteBuf buf) {
        writeList(buf, visitedBiomes); writeList(buf, rareBiomes);
    }

    private static void writeList(ByteBuf buf, String[] names) {
        // A null array is written as an empty list; for example, an array of 1500 names writes a
        // count of 1000 and only the first 1000 names.
        int length = names == null ? 0 : Math.min(names.length, MAX_BIOME_ENTRIES);
        buf.writeInt(length);
        for (int index = 0; index < length; index++) {
            String name = names[index] == null ? "" : names[index];
            ByteBufUtils.writeUTF8String(buf, name.length() > MAX_BIOME_NAME_CHARS
                    ? name.substring(0, MAX_BIOME_NAME_CHARS) : name);
        }
    }

    public static final class Handler implements IMessageHandler<MessageSyncBiomes, IMessage> {
        @Override public IMessage onMessage(MessageSyncBiomes msg, MessageContext ctx) {
            // Only the client side acts; on the server the message is ignored.
            if (ctx.side.isClient()) {
                if (!NetworkThreadUtil.allowClientIngress(MessageSyncBiomes.class, 16, 10_000L)) {
                    return null;
                }
                NetworkThreadUtil.scheduleClient(() -> {
                    ClientBiomeCache.setVisitedBiomes(msg.visitedBiomes);
                    ClientBiomeCache.setRareBiomes(msg.rareBiomes);
                });
            }
            return null;
        }
    }
}
