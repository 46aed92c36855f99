package com.talvatra.mc17101.network;

import com.talvatra.mc17101.canvas.CanvasOp;
import com.talvatra.mc17101.core.ServerCanvasManager;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Client → server: one canvas paint op, handed to the server canvas manager.
 */
public class MessageCanvasPaint implements IMessage {

    public int entityId;
    public CanvasOp op;
    /** Sender-supplied tag passed along with the op. */
    public int tag;

    public MessageCanvasPaint() {}

    public MessageCanvasPaint(int entityId, CanvasOp op, int tag) {
        this.entityId = entityId;
        this.op = op;
        this.tag = tag;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        entityId = buf.readInt();
        tag = buf.readInt();
        // Field order must match toBytes: entityId, tag, then op. A null op is treated by the
        // handler as unreadable.
        op = CanvasOp.read(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(entityId);
        buf.writeInt(tag);
        // Assumes op is non-null, because it is dereferenced unconditionally.
        op.write(buf);
    }

    public static final class Handler implements IMessageHandler<MessageCanvasPaint, IMessage> {

        @Override
        public IMessage onMessage(MessageCanvasPaint message, MessageContext ctx) {
            // This check runs before the rate limiter is consulted, so an unreadable op is dropped
            // without calling it.
            if (message.op == null) return null; // op could not be read
            // Generous cadence: this only curbs floods, far above any legitimate paint rate.
            if (!com.talvatra.mc17101.core.network.NetworkThreadUtil.allowServerIngress(
                    ctx, MessageCanvasPaint.class, 600, 10_000L)) return null;
            com.talvatra.mc17101.core.network.NetworkThreadUtil.scheduleServer(ctx,
                    (EntityPlayerMP player) -> {
                        player.func_143004_u(); // player acted → reset AFK countdown
                        ServerCanvasManager.paint(player, message.entityId, message.op, message.tag);
                    });
            return null;
        }
    }
}
