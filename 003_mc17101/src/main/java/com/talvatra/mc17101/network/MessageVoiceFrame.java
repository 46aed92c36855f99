/*
 * Carries one Opus frame and an end-of-stream flag from a client to the server's voice handling.
 * writeBody is static so other code can write the same body layout without building a message. The
 * handler checks the sender's rate, then calls VoiceServer.handleFrame directly on the thread that
 * delivered the message, not through scheduleServer.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.network.NetworkThreadUtil;
import com.talvatra.mc17101.voice.VoiceServer;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

public final class MessageVoiceFrame implements IMessage {

    private byte[] opusData;
    private boolean end;

    public MessageVoiceFrame() {}

    public MessageVoiceFrame(byte[] opusData, boolean end) {
        this.opusData = opusData;
        this.end = end;
    }

    /**
     * The layout is boolean end, int length, then the bytes, which is the order fromBytes reads.
     * opusData must be non-null.
     */
    public static void writeBody(ByteBuf buf, byte[] opusData, boolean end) {
        buf.writeBoolean(end);
        buf.writeInt(opusData.length);
        buf.writeBytes(opusData);
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        end = buf.readBoolean();
        int length = buf.readInt();
        // A length over 512, negative, or past the readable end gives an empty frame. The end flag
        // is read first and kept, so a stream-ending frame still reaches handleFrame.
        if (length < 0 || length > 512 || length > buf.readableBytes()) {
            opusData = new byte[0];
            return;
        }
        opusData = new byte[length];
        buf.readBytes(opusData);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        writeBody(buf, opusData, end);
    }

    public static final class Handler implements IMessageHandler<MessageVoiceFrame, IMessage> {

        @Override
        public IMessage onMessage(final MessageVoiceFrame message, final MessageContext ctx) {
            if (!NetworkThreadUtil.allowServerIngress(ctx, MessageVoiceFrame.class, 140, 2_000L)) {
                return null;
            }
            // The sender comes from the server-side net handler, and a message with no player is
            // dropped.
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            if (player == null) {
                return null;
            }
            VoiceServer.handleFrame(player, message.opusData, message.end);
            return null;
        }
    }
}
