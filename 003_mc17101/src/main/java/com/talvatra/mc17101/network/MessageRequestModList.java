/*
 * Sent from server to client with only an int id; the client answers by listing every active mod
 * and returning the list in a MessageModListResponse that carries the same id. onMessage gates the
 * packet with allowClientIngress and defers sendResponse through scheduleClient, so the mod list
 * is read in that scheduled task rather than inside onMessage.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.ModContainer;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.List;

/**
 * Server → Client: ask a player's client to send their Forge mod list
 * back to the server.  The reply arrives as {@link MessageModListResponse}.
 */
public final class MessageRequestModList implements IMessage {

    private int requesterId;   // echoed back in the response

    public MessageRequestModList() {}

    public MessageRequestModList(int requesterId) {
        this.requesterId = requesterId;
    }

    @Override
    public void fromBytes(ByteBuf buf) { requesterId = buf.readInt(); }

    @Override
    public void toBytes(ByteBuf buf)   { buf.writeInt(requesterId); }

    public static final class Handler implements IMessageHandler<MessageRequestModList, IMessage> {

        @Override
        public IMessage onMessage(MessageRequestModList message, MessageContext ctx) {
            if (!NetworkThreadUtil.allowClientIngress(MessageRequestModList.class, 16, 30000L)) {
                return null;
            }
            NetworkThreadUtil.scheduleClient(() -> sendResponse(message));
            return null;
        }

        private static void sendResponse(MessageRequestModList message) {
            List<ModContainer> mods = Loader.instance().getActiveModList();

            StringBuilder sb = new StringBuilder();
            // Each entry is name (version), joined by comma and space; mods A 1.0 and B 2.0 give A
            // (1.0), B (2.0), and an empty mod list gives an empty string with a count of 0.
            for (int i = 0; i < mods.size(); i++) {
                ModContainer mc = mods.get(i);
                if (i > 0) sb.append(", ");
                sb.append(mc.getName()).append(" (").append(mc.getVersion()).append(")");
            }

            // Send back to the server with the original requester id
            NetworkHandler.sendToServer(
                new MessageModListResponse(message.requesterId, mods.size(), sb.toString()));
        }
    }
}
