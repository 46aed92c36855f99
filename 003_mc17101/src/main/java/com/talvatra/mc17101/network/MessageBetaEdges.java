/*
 * Sends up to nine BetaEdge records to the client in one packet. toBytes writes a count byte, then
 * edges until MAX_EDGES or the BUDGET byte cap is reached. fromBytes reads the count and each edge
 * through BetaEdge.read, and a bad count or an unreadable edge leaves edges null. The handler
 * drops null results before the ingress check and otherwise queues BetaEdgeClient.apply on the
 * client.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.client.BetaEdgeClient;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;
import com.talvatra.mc17101.world.beta.BetaEdge;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

public final class MessageBetaEdges implements IMessage
{
    private static final int MAX_EDGES = 9;
    private static final int BUDGET = 30_000;

    private BetaEdge[] edges;

    public MessageBetaEdges()
    {
    }

    public MessageBetaEdges(BetaEdge[] edges)
    {
        this.edges = edges;
    }

    @Override
    public void fromBytes(ByteBuf buf)
    {
        // Read unsigned, so the count is 0..255; anything above MAX_EDGES discards the rest of the
        // buffer.
        int count = buf.readUnsignedByte();
        if (count > MAX_EDGES)
        {
            this.edges = null;
            buf.skipBytes(buf.readableBytes());
            return;
        }
        List<BetaEdge> read = new ArrayList<BetaEdge>(count);
        for (int i = 0; i < count; ++i)
        {
            BetaEdge edge = BetaEdge.read(buf);
            if (edge == null)
            {
                this.edges = null;
                buf.skipBytes(buf.readableBytes());
                return;
            }
            read.add(edge);
        }
        this.edges = read.toArray(new BetaEdge[read.size()]);
    }

    @Override
    public void toBytes(ByteBuf buf)
    {
        // Count byte is a placeholder, patched once we know how many edges fit the budget
        int start = buf.writerIndex();
        buf.writeByte(0);
        int written = 0;
        // written is incremented only when an iteration finishes, so a break leaves it equal to
        // the number of edges actually kept.
        for (int i = 0; i < this.edges.length && written < MAX_EDGES; ++i, ++written)
        {
            int mark = buf.writerIndex();
            this.edges[i].write(buf);
            // Size is measured from start, so the count byte counts toward BUDGET. An edge that
            // crosses it is rewound away: if the third edge ends 30 010 bytes past start, the
            // buffer is cut back to the end of the second and written stays 2.
            if (buf.writerIndex() - start > BUDGET)
            {
                buf.writerIndex(mark);
                break;
            }
        }
        // Overwrites the placeholder in place, so the count always matches the edges left in the
        // buffer.
        buf.setByte(start, written);
    }

    public static final class Handler implements IMessageHandler<MessageBetaEdges, IMessage>
    {
        @Override
        public IMessage onMessage(MessageBetaEdges message, MessageContext ctx)
        {
            // A failed decode is dropped here, before it can count against allowClientIngress.
            if (message.edges == null)
            {
                return null;
            }
            if (!NetworkThreadUtil.allowClientIngress(MessageBetaEdges.class, 8, 10_000L))
            {
                return null;
            }
            NetworkThreadUtil.scheduleClient(() -> BetaEdgeClient.apply(message.edges));
            return null;
        }
    }
}
