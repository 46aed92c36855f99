/*
 * Lets a client ask the server to make a camera entity either snap or start its timer. The message
 * holds an entity id and an action byte. The handler drops unknown actions, applies
 * allowServerIngress and defers process through scheduleServer. process looks the id up in the
 * player's world, requires a live EntityCamera within MAX_DISTANCE_SQ, then calls trySnap or
 * startTimer.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.network.NetworkThreadUtil;
import com.talvatra.mc17101.entity.passive.EntityCamera;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;

public final class MessageCameraAction implements IMessage
{
    public static final byte ACTION_SNAP = 0;
    public static final byte ACTION_TIMER = 1;
    /**
     * 256.0 is 16 × 16, compared against func_70068_e between the player and the camera.
     */
    private static final double MAX_DISTANCE_SQ = 256.0D;

    private int entityId;
    private byte action;

    public MessageCameraAction()
    {
    }

    public MessageCameraAction(int entityId, byte action)
    {
        this.entityId = entityId;
        this.action = action;
    }

    @Override
    public void fromBytes(ByteBuf buf)
    {
        entityId = buf.readInt();
        action = buf.readByte();
    }

    @Override
    public void toBytes(ByteBuf buf)
    {
        buf.writeInt(entityId);
        buf.writeByte(action);
    }

    public static final class Handler implements IMessageHandler<MessageCameraAction, IMessage>
    {
        @Override
        public IMessage onMessage(MessageCameraAction message, MessageContext ctx)
        {
            // Only 0 and 1 are valid; other values return before allowServerIngress is called.
            if (message.action != ACTION_SNAP && message.action != ACTION_TIMER)
            {
                return null;
            }
            if (!NetworkThreadUtil.allowServerIngress(ctx, MessageCameraAction.class, 4, 1_000L))
            {
                return null;
            }
            NetworkThreadUtil.scheduleServer(ctx, player -> process(message, player));
            return null;
        }

        private static void process(MessageCameraAction message, EntityPlayerMP player)
        {
            Entity entity = player.field_70170_p.func_73045_a(message.entityId);
            // A missing id, an entity that is not a camera, or one with field_70128_L set all end
            // the request.
            if (!(entity instanceof EntityCamera) || entity.field_70128_L)
            {
                return;
            }
            if (player.func_70068_e(entity) > MAX_DISTANCE_SQ)
            {
                return;
            }
            EntityCamera camera = (EntityCamera) entity;
            if (message.action == ACTION_SNAP)
            {
                camera.trySnap(player);
            }
            else if (message.action == ACTION_TIMER)
            {
                camera.startTimer(player);
            }
        }
    }
}
