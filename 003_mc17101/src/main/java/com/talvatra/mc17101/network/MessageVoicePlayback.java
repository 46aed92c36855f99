/*
 * Carries one Opus frame, with the speaker id, position and end flag, for client-side playback.
 * The fields are public and there is no explicit constructor, so senders set the fields or call
 * the static writeBody. After a client-side rate check, the handler passes the decoded message
 * object itself to VoicePlayback.enqueue, without scheduling it on the client thread.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.network.NetworkThreadUtil;
import com.talvatra.mc17101.voice.VoicePlayback;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

public final class MessageVoicePlayback implements IMessage {

    public int speakerId;
    public float x;
    public float y;
    public float z;
    public byte[] opusData;
    public boolean end;

    /**
     * The layout is int speaker, three floats for x, y and z, boolean end, int length, then the
     * bytes. fromBytes reads in this order, and opusData must be non-null.
     */
    public static void writeBody(
            ByteBuf buf, int speakerId, float x, float y, float z, byte[] opusData, boolean end) {
        buf.writeInt(speakerId);
        buf.writeFloat(x);
        buf.writeFloat(y);
        buf.writeFloat(z);
        buf.writeBoolean(end);
        buf.writeInt(opusData.length);
        buf.writeBytes(opusData);
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        speakerId = buf.readInt();
        x = buf.readFloat();
        y = buf.readFloat();
        z = buf.readFloat();
        end = buf.readBoolean();
        int length = buf.readInt();
        // Uses the same 512-byte cap as MessageVoiceFrame. An oversized or truncated length gives
        // an empty frame but keeps the header fields already read.
        if (length < 0 || length > 512 || length > buf.readableBytes()) {
            opusData = new byte[0];
            return;
        }
        opusData = new byte[length];
        buf.readBytes(opusData);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        writeBody(buf, speakerId, x, y, z, opusData, end);
    }

    public static final class Handler implements IMessageHandler<MessageVoicePlayback, IMessage> {

        @Override
        public IMessage onMessage(final MessageVoicePlayback message, final MessageContext ctx) {
            // This allowance is far higher than the one for the server-side voice check, and
            // messages over it are dropped before enqueueing.
            if (!NetworkThreadUtil.allowClientIngress(MessageVoicePlayback.class, 2600, 2_000L)) {
                return null;
            }
            VoicePlayback.enqueue(message);
            return null;
        }
    }
}
