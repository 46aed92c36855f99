/*
 * Carries a client request to move one item out of a container slot and applies it on the server.
 * The client encodes the window id and the slot as two shorts. The handler checks
 * allowServerIngress and then schedules process through NetworkThreadUtil. process compares the
 * player's open container with the message before it calls QuickMoves.moveOne and then
 * func_75142_b on that container.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.QuickMoves;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;

/**
 * Asks the server to move one item out of a slot of the open container.
 */
public final class MessageMoveOne implements IMessage {

    private int windowId;
    private int slot;

    public MessageMoveOne() {
    }

    public MessageMoveOne(int windowId, int slot) {
        this.windowId = windowId;
        this.slot = slot;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // With fewer than the four bytes of two shorts, both fields are set to -1 and nothing past
        // the end is read.
        if (buf.readableBytes() < 4) {
            this.windowId = -1;
            this.slot = -1;
            return;
        }
        // readShort sign-extends, so the values written by toBytes come back as signed 16-bit
        // numbers.
        this.windowId = buf.readShort();
        this.slot = buf.readShort();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeShort(this.windowId);
        buf.writeShort(this.slot);
    }

    public static final class Handler implements IMessageHandler<MessageMoveOne, IMessage> {
        @Override
        public IMessage onMessage(MessageMoveOne message, MessageContext ctx) {
            if (!NetworkThreadUtil.allowServerIngress(ctx, MessageMoveOne.class, 40, 1000L)) {
                return null;
            }
            NetworkThreadUtil.scheduleServer(ctx, player -> process(message, player));
            return null;
        }

        private static void process(MessageMoveOne message, EntityPlayerMP player) {
            Container container = player.field_71070_bA;
            if (container == null) {
                return;
            }
            // No item moves when the client's window id differs from the open container's, or when
            // func_70445_o() on field_71071_by is non-null; both cases take the same path.
            if (container.field_75152_c != message.windowId || player.field_71071_by.func_70445_o() != null) {
                player.func_71120_a(container); // desync → resend the container to the client
                return;
            }
            QuickMoves.moveOne(container, player, message.slot);
            container.func_75142_b();
        }
    }
}
