/*
 * Carries one client-to-server canvas command: an entity id, an action code and a text argument.
 * toBytes writes an int, a single byte and a UTF-8 string, and fromBytes reads them back in the
 * same order, cutting the text to 32 characters. The handler first passes the ingress check. It
 * then schedules work on the server thread, where the sending player and the decoded fields go to
 * ServerCanvasManager.action.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.ServerCanvasManager;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Client → server: one canvas action (see the action constants), with an
 * optional text argument.
 */
public class MessageCanvasAction implements IMessage {

    /**
     * The action codes run 0 to 10. They must stay within 0..255 because only one byte carries
     * them on the wire.
     */
    public static final int OPEN = 0, CLOSE = 1, UNDO = 2, CLEAR = 3, LOCK = 4, UNLOCK = 5, RENAME = 6,
            SIGN = 7, REDO = 8, INVITE = 9, UNINVITE = 10;

    public int entityId;
    public int action;
    public String text = "";

    public MessageCanvasAction() {}

    public MessageCanvasAction(int entityId, int action, String text) {
        this.entityId = entityId;
        this.action = action;
        // A null text becomes "" so that toBytes never hands null to writeUTF8String.
        this.text = text == null ? "" : text;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        entityId = buf.readInt();
        // The action is read unsigned, so any value 0..255 arrives. An unlisted code is forwarded
        // unchanged to ServerCanvasManager.
        action = buf.readUnsignedByte();
        String s = ByteBufUtils.readUTF8String(buf);
        // For example, a 40-character name keeps only its first 32 characters.
        text = s.length() > 32 ? s.substring(0, 32) : s; // bound the client-supplied text
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(entityId);
        // writeByte keeps only the low 8 bits, so an action of 256 would arrive as 0.
        buf.writeByte(action);
        ByteBufUtils.writeUTF8String(buf, text);
    }

    public static final class Handler implements IMessageHandler<MessageCanvasAction, IMessage> {

        @Override
        public IMessage onMessage(MessageCanvasAction message, MessageContext ctx) {
            // A denied ingress returns null with no reply and nothing scheduled.
            if (!com.talvatra.mc17101.core.network.NetworkThreadUtil.allowServerIngress(
                    ctx, MessageCanvasAction.class, 60, 10_000L)) return null;
            // The lambda runs later on the server thread with the resolved sender, so the message
            // fields are read there rather than on the network thread.
            com.talvatra.mc17101.core.network.NetworkThreadUtil.scheduleServer(ctx,
                    (EntityPlayerMP player) -> {
                        player.func_143004_u(); // player acted → reset AFK countdown
                        ServerCanvasManager.action(player, message.entityId, message.action, message.text);
                    });
            return null;
        }
    }
}
