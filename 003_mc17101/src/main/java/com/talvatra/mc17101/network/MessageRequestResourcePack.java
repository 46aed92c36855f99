/*
 * Sent from server to client with an int requester id. The client replies with a
 * MessageResourcePackResponse that holds the same id and a comma-separated list of its selected
 * resource pack names. onMessage gates the packet with allowClientIngress, then schedules the
 * reply through scheduleClient.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.ResourcePackRepository;

/**
 * Server -> Client: request a player's active resource pack(s).
 */
public final class MessageRequestResourcePack implements IMessage {

    private int requesterId;

    public MessageRequestResourcePack() {}

    public MessageRequestResourcePack(int requesterId) {
        this.requesterId = requesterId;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        requesterId = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(requesterId);
    }

    public static final class Handler implements IMessageHandler<MessageRequestResourcePack, IMessage> {

        @Override
        public IMessage onMessage(MessageRequestResourcePack message, MessageContext ctx) {
            if (!NetworkThreadUtil.allowClientIngress(MessageRequestResourcePack.class, 16, 30000L)) {
                return null;
            }
            // getResourcePackName is called inside the scheduled lambda, so the pack list is read
            // when the task runs, not when the packet arrives.
            NetworkThreadUtil.scheduleClient(() -> NetworkHandler.sendToServer(
                    new MessageResourcePackResponse(message.requesterId, getResourcePackName())));
            return null;
        }

        /**
         * Client-only. Returns Default when the client instance or the object from func_110438_M
         * is null, or when func_110613_c gives an empty list; otherwise it joins each entry's
         * func_110515_d() with comma and space, so packs P and Q give P, Q.
         */
        @SideOnly(Side.CLIENT)
        private static String getResourcePackName() {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc != null && mc.func_110438_M() != null) {
                List<ResourcePackRepository.Entry> packs = mc.func_110438_M().func_110613_c();
                if (packs.isEmpty()) return "Default";

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < packs.size(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(packs.get(i).func_110515_d());
                }
                return sb.toString();
            }
            return "Default";
        }
    }
}
