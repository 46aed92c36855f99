/*
 * Sends a client's requested yaw and pitch for a camera entity to the server. After rejecting
 * non-finite angles and passing allowServerIngress, the handler defers process through
 * scheduleServer. process finds the entity by id in the player's world and, if it is a live
 * EntityCamera within MAX_DISTANCE_SQ, forwards both angles to aimCamera.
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

public final class MessageCameraAim implements IMessage
{
    /**
     * Same 256.0 limit (16 × 16) as MessageCameraAction, compared with func_70068_e.
     */
    private static final double MAX_DISTANCE_SQ = 256.0D;

    private int entityId;
    private float yaw;
    private float pitch;

    public MessageCameraAim()
    {
    }

    public MessageCameraAim(int entityId, float yaw, float pitch)
    {
        this.entityId = entityId;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public void fromBytes(ByteBuf buf)
    {
        entityId = buf.readInt();
        yaw = buf.readFloat();
        pitch = buf.readFloat();
    }

    @Override
    public void toBytes(ByteBuf buf)
    {
        buf.writeInt(entityId);
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);
    }

    public static final class Handler implements IMessageHandler<MessageCameraAim, IMessage>
    {
        @Override
        public IMessage onMessage(MessageCameraAim message, MessageContext ctx)
        {
            // NaN or infinite floats are dropped before the ingress check; finite values of any
            // size pass on unchanged, since this class clamps nothing.
            if (Float.isNaN(message.yaw) || Float.isInfinite(message.yaw)
                    || Float.isNaN(message.pitch) || Float.isInfinite(message.pitch))
            {
                return null;
            }
            if (!NetworkThreadUtil.allowServerIngress(ctx, MessageCameraAim.class, 12, 1_000L))
            {
                return null;
            }
            NetworkThreadUtil.scheduleServer(ctx, player -> process(message, player));
            return null;
        }

        private static void process(MessageCameraAim message, EntityPlayerMP player)
        {
            Entity entity = player.field_70170_p.func_73045_a(message.entityId);
            // The id is resolved only when process runs, so a camera removed after the message
            // arrived is skipped.
            if (!(entity instanceof EntityCamera) || entity.field_70128_L)
            {
                return;
            }
            if (player.func_70068_e(entity) > MAX_DISTANCE_SQ)
            {
                return;
            }
            ((EntityCamera) entity).aimCamera(message.yaw, message.pitch);
        }
    }
}
