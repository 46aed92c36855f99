/*
 * Carries a single long photo id from client to server, where it is forwarded with the sending
 * player to ServerPhotoManager.handlePhotoRequest. The handler gates the message with
 * allowServerIngress, then defers the call through scheduleServer. It never replies directly, so
 * any answer comes from the photo manager.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.ServerPhotoManager;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Client → Server: requests a photo by its ID.
 */
public final class MessageRequestPhoto implements IMessage {

    public long photoId;

    public MessageRequestPhoto() {}

    public MessageRequestPhoto(long photoId) {
        this.photoId = photoId;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        photoId = buf.readLong();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(photoId);
    }

    public static final class Handler implements IMessageHandler<MessageRequestPhoto, IMessage> {
        @Override
        public IMessage onMessage(MessageRequestPhoto message, MessageContext ctx) {
            if (!NetworkThreadUtil.allowServerIngress(ctx, MessageRequestPhoto.class, 1024, 10000L)) {
                return null;
            }
            // The id goes through as received; any range or existence check is up to
            // handlePhotoRequest.
            NetworkThreadUtil.scheduleServer(ctx, (EntityPlayerMP player) ->
                ServerPhotoManager.handlePhotoRequest(message.photoId, player));
            return null;
        }
    }
}
