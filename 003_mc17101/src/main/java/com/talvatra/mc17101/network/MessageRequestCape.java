/*
 * Carries a target player's UUID from client to server as two longs and answers with that player's
 * stored cape bytes. onMessage first passes the request through
 * NetworkThreadUtil.allowServerIngress, then hands process to scheduleServer together with the
 * sending player. process rebuilds the UUID, checks that the target is among the server's players,
 * and sends a MessageBroadcastCape back to the requester alone. A target that is not found gets no
 * reply at all, while a found target with no stored cape gets an empty byte array.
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

/**
 * Client -> Server: request a single online player's cape bytes.
 * Server replies with {@link MessageBroadcastCape} (rate-limited per requester).
 */
public final class MessageRequestCape implements IMessage {

    /**
     * The UUID's two halves; fromBytes and toBytes both use most significant first, so the 16-byte
     * wire layout is msb then lsb.
     */
    public long uuidMsb;
    public long uuidLsb;

    /**
     * The no-argument constructor lets the message be created before fromBytes fills the fields.
     */
    public MessageRequestCape() {}

    public MessageRequestCape(UUID targetUUID) {
        this.uuidMsb = targetUUID.getMostSignificantBits();
        this.uuidLsb = targetUUID.getLeastSignificantBits();
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        uuidMsb = buf.readLong();
        uuidLsb = buf.readLong();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(uuidMsb);
        buf.writeLong(uuidLsb);
    }

    public static final class Handler implements IMessageHandler<MessageRequestCape, IMessage> {

        @Override
        public IMessage onMessage(MessageRequestCape message, MessageContext ctx) {
            if (!NetworkThreadUtil.allowServerIngress(ctx, MessageRequestCape.class, 64, 10000L)) {
                return null;
            }
            // Returning null sends no direct reply; the work runs later, with the requester passed
            // to process as an EntityPlayerMP.
            NetworkThreadUtil.scheduleServer(ctx, requester -> process(message, requester));
            return null;
        }

        private static void process(MessageRequestCape message, EntityPlayerMP requester) {
            UUID targetUUID = new UUID(message.uuidMsb, message.uuidLsb);

            if (!isOnline(targetUUID)) {
                return;
            }

            byte[] cape = ServerCapeManager.getCape(targetUUID);
            // A null cape becomes new byte[0], so once the target is found the requester always
            // gets a reply and MessageBroadcastCape is never handed null here.
            NetworkHandler.sendTo(new MessageBroadcastCape(targetUUID, cape != null ? cape : new byte[0]), requester);
        }

        private static boolean isOnline(UUID targetId) {
            MinecraftServer server = MinecraftServer.func_71276_C();
            // With no server, or a null result from func_71203_ab, the target counts as offline
            // and process sends nothing.
            if (server == null || server.func_71203_ab() == null) return false;
            for (Object obj : server.func_71203_ab().field_72404_b) {
                if (obj instanceof EntityPlayerMP
                        && targetId.equals(((EntityPlayerMP) obj).func_110124_au())) {
                    return true;
                }
            }
            return false;
        }
    }
}
