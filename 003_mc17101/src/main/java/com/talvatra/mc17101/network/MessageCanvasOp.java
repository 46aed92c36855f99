package com.talvatra.mc17101.network;

import com.talvatra.mc17101.canvas.CanvasOp;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/**
 * Servidor -> cliente: un cambio en un lienzo, en uno de tres formatos segun
 * el {@code kind}:
 *
 * <ul>
 * <li>{@code KIND_OP} (0): un solo trazo, con su {@code senderEntityId} y
 *   su {@code tag}.</li>
 * <li>{@code KIND_REGION} (1): rectangulo de pixeles del lienzo comprimido
 *   con deflate.</li>
 * <li>{@code KIND_SAVED} (2): aviso de lienzo guardado, con su {@code crc}.</li>
 * </ul>
 */
public class MessageCanvasOp implements IMessage {

    /**
     * The kind values are written as one byte and read back unsigned, so only 0 to 255 survive the
     * round trip. Any value other than these three carries no fields after seq.
     */
    public static final int KIND_OP = 0;
    public static final int KIND_REGION = 1;
    public static final int KIND_SAVED = 2;

    /** Tamano maximo aceptado para los datos comprimidos de una region. */
    public static final int MAX_REGION_BYTES = 24000;

    /**
     * canvasId, kind and seq come first for every kind. fromBytes reads them in this same order
     * and then branches on kind.
     */
    public long canvasId;
    public int kind;
    public int seq;

    // KIND_OP
    public int senderEntityId;
    public int tag;
    public CanvasOp op;

    // KIND_REGION
    public int regionX, regionY, regionW, regionH;
    public byte[] regionData;

    // KIND_SAVED
    public long crc;

    public MessageCanvasOp() {}

    /** Fabrica conveniente para un trazo (KIND_OP). */
    public static MessageCanvasOp op(long canvasId, int seq, int senderEntityId, int tag, CanvasOp op) {
        MessageCanvasOp m = new MessageCanvasOp();
        m.canvasId = canvasId;
        m.kind = KIND_OP;
        m.seq = seq;
        m.senderEntityId = senderEntityId;
        m.tag = tag;
        m.op = op;
        return m;
    }

    /** Fabrica conveniente para una region cruda ya comprimida. */
    public static MessageCanvasOp region(long canvasId, int seq, int x, int y, int w, int h, byte[] data) {
        MessageCanvasOp m = new MessageCanvasOp();
        m.canvasId = canvasId;
        m.kind = KIND_REGION;
        m.seq = seq;
        m.regionX = x;
        m.regionY = y;
        m.regionW = w;
        m.regionH = h;
        m.regionData = data;
        return m;
    }

    /** Fabrica conveniente para un lienzo ya salvado. */
    public static MessageCanvasOp saved(long canvasId, int seq, long crc) {
        MessageCanvasOp m = new MessageCanvasOp();
        m.canvasId = canvasId;
        m.kind = KIND_SAVED;
        m.seq = seq;
        m.crc = crc;
        return m;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        canvasId = buf.readLong();
        kind = buf.readUnsignedByte();
        seq = buf.readInt();
        if (kind == KIND_OP) {
            senderEntityId = buf.readInt();
            tag = buf.readInt();
            op = CanvasOp.read(buf);
        } else if (kind == KIND_REGION) {
            // Region coordinates and sizes travel as signed shorts. A value above 32767 does not
            // round-trip; for example, 40000 comes back as -25536.
            regionX = buf.readShort();
            regionY = buf.readShort();
            regionW = buf.readShort();
            regionH = buf.readShort();
            int len = buf.readInt();
            // A negative, oversized or truncated length is not treated as an error. It gives an
            // empty regionData, and the claimed bytes stay unread in the buffer.
            if (len < 0 || len > MAX_REGION_BYTES || len > buf.readableBytes()) {
                regionData = new byte[0];
            } else {
                regionData = new byte[len];
                buf.readBytes(regionData);
            }
        } else if (kind == KIND_SAVED) {
            crc = buf.readLong();
        }
    }

    /**
     * The field order must mirror fromBytes exactly for each kind. A kind outside the three
     * constants writes only the common header.
     */
    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(canvasId);
        buf.writeByte(kind);
        buf.writeInt(seq);
        if (kind == KIND_OP) {
            buf.writeInt(senderEntityId);
            buf.writeInt(tag);
            op.write(buf);
        } else if (kind == KIND_REGION) {
            buf.writeShort(regionX);
            buf.writeShort(regionY);
            buf.writeShort(regionW);
            buf.writeShort(regionH);
            buf.writeInt(regionData.length);
            buf.writeBytes(regionData);
        } else if (kind == KIND_SAVED) {
            buf.writeLong(crc);
        }
    }

    /** En el cliente: entrega el mensaje a {@code ClientCanvasManager}. */
    public static final class Handler implements IMessageHandler<MessageCanvasOp, IMessage> {

        @Override
        public IMessage onMessage(final MessageCanvasOp message, MessageContext ctx) {
            // Ingress is checked on the network thread, so a rejected message never reaches the
            // client thread.
            if (!com.talvatra.mc17101.core.network.NetworkThreadUtil.allowClientIngress(
                    MessageCanvasOp.class, 6000, 10000L)) {
                return null;
            }
            // receiveOp runs later through scheduleClient, not on the network thread.
            com.talvatra.mc17101.core.network.NetworkThreadUtil.scheduleClient(
                    () -> com.talvatra.mc17101.client.canvas.ClientCanvasManager.receiveOp(message));
            return null;
        }
    }
}
