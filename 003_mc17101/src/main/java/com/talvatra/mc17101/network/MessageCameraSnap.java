/*
 * Tells the client that a camera entity took a photo, carrying the entity id and the photo id. On
 * the wire it is an int then a long. Once allowClientIngress accepts it, the handler queues
 * CameraClient.scheduleSnap with both values through scheduleClient.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.client.render.CameraClient;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

public final class MessageCameraSnap implements IMessage
{
    private int entityId;
    private long photoId;

    public MessageCameraSnap()
    {
    }

    public MessageCameraSnap(int entityId, long photoId)
    {
        this.entityId = entityId;
        this.photoId = photoId;
    }

    @Override
    public void fromBytes(ByteBuf buf)
    {
        // Twelve bytes in all, four for the entity id and eight for the photo id, read in the
        // order toBytes wrote them.
        entityId = buf.readInt();
        photoId = buf.readLong();
    }

    @Override
    public void toBytes(ByteBuf buf)
    {
        buf.writeInt(entityId);
        buf.writeLong(photoId);
    }

    public static final class Handler implements IMessageHandler<MessageCameraSnap, IMessage>
    {
        @Override
        public IMessage onMessage(MessageCameraSnap message, MessageContext ctx)
        {
            if (!NetworkThreadUtil.allowClientIngress(MessageCameraSnap.class, 64, 10_000L))
            {
                return null;
            }
            // Both ids are passed on as received; no check on them is made here.
            NetworkThreadUtil.scheduleClient(() -> CameraClient.scheduleSnap(
                    message.entityId, message.photoId));
            return null;
        }
    }
}
