/*
 * Carries one canvas id from client to server. The handler drops the request when
 * allowServerIngress refuses it; otherwise it schedules ServerCanvasManager.request with the
 * sending player and that id.
 */
package com.talvatra.mc17101.network;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/**
 * Cliente -> servidor: pide al servidor el estado de un lienzo por su id.
 */
public class MessageCanvasRequest implements IMessage {

    public long canvasId;

    public MessageCanvasRequest() {}

    public MessageCanvasRequest(long canvasId) {
        this.canvasId = canvasId;
    }

    /**
     * The wire form is exactly eight bytes, the id as a long, in the same order toBytes writes it.
     */
    @Override
    public void fromBytes(ByteBuf buf) {
        canvasId = buf.readLong();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(canvasId);
    }

    public static final class Handler implements IMessageHandler<MessageCanvasRequest, IMessage> {

        @Override
        public IMessage onMessage(final MessageCanvasRequest message, MessageContext ctx) {
            if (!com.talvatra.mc17101.core.network.NetworkThreadUtil.allowServerIngress(ctx, MessageCanvasRequest.class, 128, 10000L)) {
                return null;
            }
            com.talvatra.mc17101.core.network.NetworkThreadUtil.scheduleServer(ctx,
                    player -> com.talvatra.mc17101.core.ServerCanvasManager.request(player, message.canvasId));
            return null;
        }
    }
}
