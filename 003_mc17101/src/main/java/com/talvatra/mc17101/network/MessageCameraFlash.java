/*
 * Tells the client to play a camera flash effect, either a normal flash or a flashbang, chosen by
 * one boolean. The handler passes allowClientIngress and queues the matching CameraController
 * method through scheduleClient.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.client.render.CameraController;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

public final class MessageCameraFlash implements IMessage
{
    private boolean flashbang;

    public MessageCameraFlash()
    {
    }

    public MessageCameraFlash(boolean flashbang)
    {
        this.flashbang = flashbang;
    }

    @Override
    public void fromBytes(ByteBuf buf)
    {
        // An empty payload is accepted and reads as false, so it gives a plain flash instead of a
        // read error.
        this.flashbang = buf.isReadable() && buf.readBoolean();
    }

    @Override
    public void toBytes(ByteBuf buf)
    {
        buf.writeBoolean(this.flashbang);
    }

    public static final class Handler implements IMessageHandler<MessageCameraFlash, IMessage>
    {
        @Override
        public IMessage onMessage(MessageCameraFlash message, MessageContext ctx)
        {
            if (!NetworkThreadUtil.allowClientIngress(MessageCameraFlash.class, 128, 10_000L))
            {
                return null;
            }
            // The method reference is picked here from the decoded flag, before scheduling.
            NetworkThreadUtil.scheduleClient(message.flashbang
                    ? CameraController::triggerFlashbang
                    : CameraController::triggerFlash);
            return null;
        }
    }
}
