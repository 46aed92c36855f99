/*
 * Delivers Beta climate and edge messages to the client handlers through ModFixture.deliver, with
 * discriminator 34 for climate and 35 for edges, then inspects the client state. The client holds
 * both climate and edges in static state, so clear() resets both after each test.
 */
package com.talvatra.mc17101.world.beta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talvatra.mc17101.client.BetaClimateClient;
import com.talvatra.mc17101.client.BetaEdgeClient;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.network.MessageBetaClimate;
import com.talvatra.mc17101.network.MessageBetaEdges;

import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Beta climate and region edges the server sends, taken in by the client's handlers. */
class BetaMessagesTest {

    @AfterEach
    void clear() {
        BetaClimateClient.clear();
        BetaEdgeClient.clear();
    }

    private static BetaEdge edge(int centerX) {
        // Builds an edge from a wavy shape centred at (centerX, 0) with a zero-filled ring of
        // BetaEdge.RING bytes. It only needs to be valid and to carry a distinct centre.
        return BetaEdge.ringed(RegionShape.wavy(centerX, 0, 300, new double[] {0.1, 0.2, 0.3}), new byte[BetaEdge.RING]);
    }

    @Test
    void theAnnouncedClimateIsBuiltOnTheClientAndAnAbsentOneRemoved() {
        ModFixture.console();
        // A present flag with seed 77 builds a client climate with that seed; an absent flag
        // removes it.
        ModFixture.deliver(34, new MessageBetaClimate(true, 77L), null);
        assertEquals(77L, BetaClimate.client().seed());
        ModFixture.deliver(34, new MessageBetaClimate(false, 0L), null);
        assertNull(BetaClimate.client());
    }

    @Test
    void theNearestEdgesReachTheClientAndMoreThanNineOrABrokenOneAreDropped() {
        ModFixture.console();
        BetaEdge[] twelve = new BetaEdge[12];
        // Twelve edges, centred at x = 0, 1000, … 11000.
        for (int i = 0; i < twelve.length; i++) twelve[i] = edge(i * 1000);
        // The sender keeps to nine.
        ModFixture.deliver(35, new MessageBetaEdges(twelve), null);
        assertEquals(9, BetaEdgeClient.edgesForTest().length);
        // The ninth edge kept is centred at 8000, so the first nine arrive in order.
        assertEquals(8000, BetaEdgeClient.edgesForTest()[8].centerX);

        // A hand-written packet (discriminator, count 10, ten edges) gets past the sender's limit
        // of nine.
        ByteBuf ten = Unpooled.buffer().writeByte(35).writeByte(10);
        for (BetaEdge edge : Arrays.copyOf(twelve, 10)) edge.write(ten);
        ModFixture.deliver(35, new FMLProxyPacket(ten, "mc17101"), null);
        ByteBuf broken = Unpooled.buffer().writeByte(35).writeByte(2);
        edge(5).write(broken);
        // The second edge is replaced by five bytes that do not make up a whole edge.
        broken.writeByte(1).writeInt(0);
        ModFixture.deliver(35, new FMLProxyPacket(broken, "mc17101"), null);
        // Both raw packets are rejected as a whole, so the nine edges from before remain.
        assertEquals(9, BetaEdgeClient.edgesForTest().length);
    }
}
