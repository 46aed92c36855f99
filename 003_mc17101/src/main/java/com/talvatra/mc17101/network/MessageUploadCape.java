/*
 * Carries a cape image of up to 8192 bytes from a client to the server, where ServerCapeManager
 * stores it. The new cape is then broadcast as MessageBroadcastCape to every listed player, the
 * sender included. An empty payload asks for removal. An invalid length is flagged as rejected
 * during decoding, so it is not mistaken for a removal. A broadcast goes out only when the manager
 * reports that it removed or accepted a cape.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.ServerCapeManager;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

public final class MessageUploadCape implements IMessage {

    /**
     * toBytes writes this array's length as an int prefix, then the bytes.
     */
    public byte[] pngBytes = new byte[0];
    /**
     * Set only by fromBytes. It separates a bad length from an intentional empty payload.
     */
    private boolean rejected;

    public MessageUploadCape() {}

    public MessageUploadCape(byte[] pngBytes) {
        this.pngBytes = pngBytes;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // For example, a prefix of 9000, of -1, or of 100 with only 50 bytes readable all mark the
        // message as rejected.
        int len = buf.readInt();
        // Reject oversized payloads before allocating the byte array.
        if (len < 0 || len > 8192 || len > buf.readableBytes()) {
            this.pngBytes = new byte[0];
            this.rejected = true;
            return;
        }
        this.pngBytes = new byte[len];
        buf.readBytes(this.pngBytes);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(this.pngBytes.length);
        buf.writeBytes(this.pngBytes);
    }

    public static final class Handler implements IMessageHandler<MessageUploadCape, IMessage> {

        @Override
        public IMessage onMessage(final MessageUploadCape message, final MessageContext ctx) {
            if (!NetworkThreadUtil.allowServerIngress(ctx, MessageUploadCape.class, 10, 10_000L)) {
                return null;
            }
            NetworkThreadUtil.scheduleServer(ctx, sender -> process(message, sender));
            return null;
        }

        private static void process(MessageUploadCape message, EntityPlayerMP sender) {
            // Checked first, because a rejected message also holds an empty array and would
            // otherwise remove the cape.
            if (message.rejected) {
                return;
            }
            UUID senderId = sender.func_110124_au();

            if (message.pngBytes == null || message.pngBytes.length == 0) {
                // Empty payload removes the cape.
                boolean removed = ServerCapeManager.removeCape(senderId);
                if (!removed) {
                    return;
                }
                // An empty array tells every client that this player's cape was removed.
                broadcastToAll(sender, new byte[0]);
                return;
            }

            boolean accepted = ServerCapeManager.setCape(senderId, message.pngBytes);
            if (!accepted) {
                return;
            }

            // Broadcast the stored payload so every client sees exactly what was stored.
            byte[] stored = ServerCapeManager.getCape(senderId);
            if (stored != null) {
                broadcastToAll(sender, stored);
            }
        }

        private static void broadcastToAll(EntityPlayerMP owner, byte[] pngBytes) {
            MinecraftServer server = MinecraftServer.func_71276_C();
            // Without a running server instance, nothing is sent.
            if (server == null) {
                return;
            }

            for (Object obj : server.func_71203_ab().field_72404_b) {
                // Each entry that is an EntityPlayerMP gets its own message keyed by the owner's
                // UUID.
                if (!(obj instanceof EntityPlayerMP)) {
                    continue;
                }
                EntityPlayerMP recipient = (EntityPlayerMP) obj;
                NetworkHandler.sendTo(new MessageBroadcastCape(owner.func_110124_au(), pngBytes), recipient);
            }
        }
    }
}
