/*
 * Sends one list of short string keys to the client, tagged with a kind byte that picks which
 * ClientSkyCache setter receives it. The star list can be split over several packets, one per kind
 * from KIND_STAR to KIND_STAR_PART_FIVE, and each part goes to its own setter. Reading caps the
 * list at 256 entries and each key at 64 characters. Writing sends every key as given.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.network.NetworkThreadUtil;
import com.talvatra.mc17101.handler.achievement.ClientSkyCache;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;

public final class MessageSyncSky implements IMessage {

    /**
     * The handler compares these values with the decoded byte; a kind with no matching branch is
     * decoded but ignored.
     */
    public static final byte KIND_DISCOVERY = 0;
    public static final byte KIND_EXPERIENCE = 1;
    public static final byte KIND_STAR = 2;
    /** Further parts of the star list, each sent as its own packet. */
    public static final byte KIND_STAR_PART_TWO = 3;

    public static final byte KIND_STAR_PART_THREE = 4;

    public static final byte KIND_STAR_PART_FOUR = 5;

    public static final byte KIND_STAR_PART_FIVE = 6;

    private static final int MAX_ENTRIES = 256;
    private static final int MAX_KEY_CHARS = 64;

    private byte kind;
    private String[] keys;

    public MessageSyncSky() {}

    public MessageSyncSky(byte kind, String[] keys) {
        this.kind = kind;
        this.keys = keys;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        this.kind = buf.readByte();
        int length = buf.readInt();
        // An out-of-range count yields an empty key array and leaves the rest of the buffer
        // unread, so a list of 300 keys sent by toBytes arrives empty.
        if (length < 0 || length > MAX_ENTRIES) {
            this.keys = new String[0];
            return;
        }
        this.keys = new String[length];
        for (int i = 0; i < length; i++) {
            // When bytes run out early, the array is shortened to the keys already read; a count
            // of 5 with only 3 strings present gives 3 keys.
            if (!buf.isReadable()) {
                this.keys = Arrays.copyOf(this.keys, i);
                return;
            }
            String key = ByteBufUtils.readUTF8String(buf);
            this.keys[i] = key.length() > MAX_KEY_CHARS ? key.substring(0, MAX_KEY_CHARS) : key;
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(this.kind);
        // toBytes has no cap of its own, so the 256-entry and 64-character limits take effect only
        // on the receiving side.
        buf.writeInt(this.keys.length);
        for (String k : this.keys) {
            ByteBufUtils.writeUTF8String(buf, k);
        }
    }

    public static final class Handler implements IMessageHandler<MessageSyncSky, IMessage> {
        @Override public IMessage onMessage(MessageSyncSky msg, MessageContext ctx) {
            // Only the client side acts; on the server the message is ignored.
            if (ctx.side.isClient()) {
                if (!NetworkThreadUtil.allowClientIngress(
                        MessageSyncSky.class, 64, 10_000L)) {
                    return null;
                }
                NetworkThreadUtil.scheduleClient(() -> {
                    if (msg.kind == KIND_DISCOVERY) {
                        ClientSkyCache.setDiscovered(msg.keys);
                    } else if (msg.kind == KIND_STAR) {
                        ClientSkyCache.setCartographed(msg.keys);
                    } else if (msg.kind == KIND_STAR_PART_TWO) {
                        ClientSkyCache.setCartographedPartTwo(msg.keys);
                    } else if (msg.kind == KIND_STAR_PART_THREE) {
                        ClientSkyCache.setCartographedPartThree(msg.keys);
                    } else if (msg.kind == KIND_STAR_PART_FOUR) {
                        ClientSkyCache.setCartographedPartFour(msg.keys);
                    } else if (msg.kind == KIND_STAR_PART_FIVE) {
                        ClientSkyCache.setCartographedPartFive(msg.keys);
                    } else if (msg.kind == KIND_EXPERIENCE) {
                        ClientSkyCache.setExperienced(msg.keys);
                    }
                });
            }
            return null;
        }
    }
}
