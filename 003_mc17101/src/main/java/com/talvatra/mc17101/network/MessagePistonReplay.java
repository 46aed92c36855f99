/*
 * Carries a batch of piston block operations for one dimension to the client, where the handler
 * schedules PistonReplayClient.play with them. Each operation is an int array whose first four
 * values are type, x, y and z, followed by values whose count depends on the type. toBytes packs
 * each operation into a compact byte layout, and fromBytes rebuilds the same arrays from it. A
 * batch that is too large or cut short decodes to null ops, and the handler drops it before the
 * ingress check and before any scheduling.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.client.PistonReplayClient;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/** Batch of piston block operations handed to PistonReplayClient on the client. */
public final class MessagePistonReplay implements IMessage {

    private int dimension;
    private int[][] ops; // each op: {type, x, y, z, ...type-specific values}; type is 0, 1 or 2

    public MessagePistonReplay() {
    }

    public MessagePistonReplay(int dimension, int[][] ops) {
        this.dimension = dimension;
        this.ops = ops;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        this.dimension = buf.readInt();
        int n = buf.readUnsignedShort();
        // More than 512 operations rejects the whole packet, and toBytes never writes more than
        // 512.
        if (n > 512) {
            this.ops = null;
            buf.skipBytes(buf.readableBytes());
            return;
        }
        int[][] out = new int[n][];
        for (int i = 0; i < n; i++) {
            // Ten bytes is the fixed head of every operation: one for the type, four for x, one
            // for y and four for z.
            if (buf.readableBytes() < 10) {
                this.ops = null;
                buf.skipBytes(buf.readableBytes());
                return;
            }
            int kind = buf.readUnsignedByte();
            int x = buf.readInt(), y = buf.readUnsignedByte(), z = buf.readInt();
            if (kind == 0 && buf.readableBytes() >= 3) {           // type 0: short + byte
                // Only the low four bits of the byte after the short are kept, so a value of 0x1F
                // reads back as 15.
                out[i] = new int[] { kind, x, y, z, buf.readUnsignedShort(), buf.readUnsignedByte() & 0xF };
            } else if (kind == 1 && buf.readableBytes() >= 1) {    // type 1: byte
                out[i] = new int[] { kind, x, y, z, buf.readUnsignedByte() & 0xF };
            } else if (kind == 2 && buf.readableBytes() >= 5) {    // type 2: short + three bytes
                out[i] = new int[] { kind, x, y, z, buf.readUnsignedShort(), buf.readUnsignedByte() & 0xF,
                        buf.readUnsignedByte(), buf.readUnsignedByte() };
            } else {
                // An unknown type, or a known type without enough bytes left for its tail,
                // discards every operation decoded so far, not just the current one.
                this.ops = null;
                buf.skipBytes(buf.readableBytes());
                return;
            }
        }
        this.ops = out;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(dimension);
        int n = Math.min(512, ops.length);
        buf.writeShort(n);
        for (int i = 0; i < n; i++) {
            int[] o = ops[i];
            buf.writeByte(o[0]);
            buf.writeInt(o[1]);
            buf.writeByte(o[2]);
            buf.writeInt(o[3]);
            if (o[0] == 0) {
                buf.writeShort(o[4]);
                buf.writeByte(o[5]);
            } else if (o[0] == 1) {
                buf.writeByte(o[4]);
            } else {
                buf.writeShort(o[4]);
                buf.writeByte(o[5]);
                buf.writeByte(o[6]);
                buf.writeByte(o[7]);
            }
        }
    }

    public static final class Handler implements IMessageHandler<MessagePistonReplay, IMessage> {
        @Override
        public IMessage onMessage(MessagePistonReplay m, MessageContext ctx) {
            // A truncated/abusive packet must not build a replay the client then tries to render.
            if (m.ops == null) {
                return null;
            }
            if (!NetworkThreadUtil.allowClientIngress(MessagePistonReplay.class, 4000, 10000L)) {
                return null;
            }
            NetworkThreadUtil.scheduleClient(() -> PistonReplayClient.play(m.dimension, m.ops));
            return null;
        }
    }
}
