/*
 * Payload-free request from the client. If allowServerIngress permits, the server looks at what
 * the sending player is riding. When that is an EntityChestBoat, it is passed to func_71007_a;
 * otherwise nothing happens.
 */
package com.talvatra.mc17101.network;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/**
 * Cliente -> servidor: abre el inventario de la
 * {@link com.talvatra.mc17101.entity.item.EntityChestBoat} en la que va
 * montado el jugador.
 */
public class MessageOpenBoatChest implements IMessage {

    /**
     * Both directions write and read nothing, so the message is only a signal, and the client
     * never names the boat.
     */
    @Override
    public void fromBytes(ByteBuf buf) {}

    @Override
    public void toBytes(ByteBuf buf) {}

    public static final class Handler implements IMessageHandler<MessageOpenBoatChest, IMessage> {

        @Override
        public IMessage onMessage(final MessageOpenBoatChest message, MessageContext ctx) {
            if (!com.talvatra.mc17101.core.network.NetworkThreadUtil.allowServerIngress(ctx, MessageOpenBoatChest.class, 40, 10000L)) {
                return null;
            }
            com.talvatra.mc17101.core.network.NetworkThreadUtil.scheduleServer(ctx, Handler::open);
            return null;
        }

        private static void open(net.minecraft.entity.player.EntityPlayerMP player) {
            // A player riding anything else, or nothing, fails the instanceof test and is ignored.
            if (player.field_70154_o instanceof com.talvatra.mc17101.entity.item.EntityChestBoat) {
                player.func_71007_a(
                        (com.talvatra.mc17101.entity.item.EntityChestBoat) player.field_70154_o);
            }
        }
    }
}
