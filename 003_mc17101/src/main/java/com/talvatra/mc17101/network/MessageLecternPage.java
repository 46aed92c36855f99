package com.talvatra.mc17101.network;

import com.talvatra.mc17101.client.LecternClient;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/**
 * Server -> client: the page a lectern's book is open at, sent to everyone watching it. Page -1
 * tells the reader who clicked the lectern to open its book.
 */
public final class MessageLecternPage implements IMessage {

    private int x, y, z, page;

    public MessageLecternPage() {}

    public MessageLecternPage(int x, int y, int z, int page) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.page = page;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        x = buf.readInt();
        y = buf.readInt();
        z = buf.readInt();
        // A signed short, like the page in MessageLecternAction, so -1 comes through.
        page = buf.readShort();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(x);
        buf.writeInt(y);
        buf.writeInt(z);
        buf.writeShort(page);
    }

    public static final class Handler implements IMessageHandler<MessageLecternPage, IMessage> {

        @Override
        public IMessage onMessage(MessageLecternPage message, MessageContext ctx) {
            if (!NetworkThreadUtil.allowClientIngress(MessageLecternPage.class, 60, 10000L)) {
                return null;
            }
            NetworkThreadUtil.scheduleClient(() ->
                    LecternClient.applyPage(message.x, message.y, message.z, message.page));
            return null;
        }
    }
}
