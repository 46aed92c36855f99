/*
 * Drives the server side of the canvas messages through the test fixture, as if two players'
 * clients had sent them. Each test hangs a fresh canvas near both players with a random
 * non-negative id and Olga as its owner, and takes it down again after closing Olga's screen.
 * Painting is checked through the server's stored image for that id, opening through the open
 * messages sent back to the player, and fetching by joining the data chunks sent to Otto. A
 * painter has to open the canvas before a paint message is taken, which is why most tests open it
 * first.
 */
package com.talvatra.mc17101.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.canvas.CanvasImage;
import com.talvatra.mc17101.canvas.CanvasOp;
import com.talvatra.mc17101.core.ServerCanvasManager;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.example.ModFixture;

import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Opening, painting, titling and fetching canvases over the mod's channel, and the checks on what a client sends. */
class CanvasMessagesTest {

    /**
     * Both players come from the fixture's console and are shared by every test in the class; hang
     * moves them next to the canvas each time.
     */
    private final EntityPlayerMP olga = ModFixture.console().player("CanvasOlga");
    private final EntityPlayerMP otto = ModFixture.console().player("CanvasOtto");
    private EntityCanvas canvas;

    @BeforeEach
    void hang() {
        olga.func_70080_a(0.5, 70, 1.5, 0, 0);
        otto.func_70080_a(1.5, 70, 1.5, 0, 0);
        canvas = new EntityCanvas(olga.field_70170_p, 0, 70, 0, 0, 1, 1);
        canvas.func_70107_b(0.5, 70.5, 0.06);
        // Masking with Long.MAX_VALUE clears the sign bit, so the random id is never negative and
        // cannot collide with the -1 style values used for missing data.
        canvas.setCanvasId(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        canvas.setOwner(olga.func_110124_au(), olga.func_70005_c_());
        olga.field_70170_p.func_72838_d(canvas);
        // Sets a flag on Olga's player that takeDown clears again, so it does not carry into other
        // test classes that share the player.
        olga.field_71075_bZ.field_75098_d = true;
    }

    @AfterEach
    void takeDown() {
        // Closes Olga's screen before the entity goes, so the next test starts with no canvas held
        // open by her.
        ModFixture.deliver(25, new MessageCanvasAction(canvas.func_145782_y(), MessageCanvasAction.CLOSE, ""), olga);
        canvas.func_70106_y();
        olga.field_71075_bZ.field_75098_d = false;
    }

    private void action(EntityPlayerMP who, int action, String text) {
        ModFixture.deliver(25, new MessageCanvasAction(canvas.func_145782_y(), action, text), who);
    }

    /**
     * A single-point pixel op with both begin and end set, so the server sees a complete stroke in
     * one message; the color is given without alpha.
     */
    private static CanvasOp dot(int x, int y, int color) {
        CanvasOp op = new CanvasOp();
        op.reset(CanvasOp.PIXEL, color, 1, 0xFF);
        op.begin = true;
        op.end = true;
        op.addPoint(x, y);
        return op;
    }

    /**
     * Reads the server's stored picture for the canvas id, not the entity, so it shows only what a
     * paint message really changed.
     */
    private int pixel(int x, int y) {
        return ServerCanvasManager.imageForTest(canvas.canvasId()).get(x, y);
    }

    @Test
    void theOwnerOpensTitlesAndLocksTheirCanvas() {
        action(olga, MessageCanvasAction.OPEN, "");
        // The newest open message is the one this action produced; earlier ones may come from
        // other tests sharing the player.
        List<MessageCanvasOpen> opened = ModFixture.sentTo(olga, MessageCanvasOpen.class);
        MessageCanvasOpen screen = opened.get(opened.size() - 1);
        assertEquals(canvas.func_145782_y(), screen.entityId);
        assertTrue(screen.owner && !screen.readOnly);

        // The title a client sends is cut to 32 characters.
        action(olga, MessageCanvasAction.RENAME, "  " + "T".repeat(40));
        assertEquals("T".repeat(30), canvas.title());
        action(olga, MessageCanvasAction.UNLOCK, "");
        assertFalse(canvas.isLocked());
        // Someone else may not retitle it, even when it is open to them.
        action(otto, MessageCanvasAction.OPEN, "");
        action(otto, MessageCanvasAction.RENAME, "Mine");
        action(otto, MessageCanvasAction.LOCK, "");
        assertEquals("T".repeat(30), canvas.title());
        assertFalse(canvas.isLocked());
        // Otto closes his own screen here, since takeDown closes only Olga's.
        action(otto, MessageCanvasAction.CLOSE, "");
    }

    @Test
    void aPaintedDotLandsOnThePictureAndBadOpsDoNot() {
        action(olga, MessageCanvasAction.OPEN, "");
        ModFixture.deliver(27, new MessageCanvasPaint(canvas.func_145782_y(), dot(3, 4, 0xFF0000), 1), olga);
        // The dot was sent as 0xFF0000 and is read back with full alpha, 0xFFFF0000.
        assertEquals(0xFFFF0000, pixel(3, 4));

        // Read before the bad ops so each of them can be shown to leave this pixel alone.
        int before = pixel(5, 5);
        CanvasOp fill = dot(5, 5, 0x00FF00);
        fill.type = CanvasOp.FILL;
        fill.addPoint(6, 6);
        // Off the picture, a fill with two points, a cut-off op, or a painter who has not opened it.
        ModFixture.deliver(27, new MessageCanvasPaint(canvas.func_145782_y(), dot(128, 5, 0x00FF00), 2), olga);
        ModFixture.deliver(27, new MessageCanvasPaint(canvas.func_145782_y(), fill, 3), olga);
        ByteBuf cut = Unpooled.buffer();
        new MessageCanvasPaint(canvas.func_145782_y(), dot(5, 5, 0x00FF00), 4).toBytes(cut);
        // The packet is a leading byte followed by the serialised paint message with its final
        // byte left off, so decoding runs out of data.
        ByteBuf packet = Unpooled.buffer().writeByte(27).writeBytes(cut, cut.readableBytes() - 1);
        // The decoded message comes back with a null op rather than a partly read one.
        assertNull(ModFixture.<MessageCanvasPaint>deliver(27, new FMLProxyPacket(packet, "mc17101"), olga).op);
        // Unlocks the canvas so Otto's paint can only be refused for not having it open, not for a
        // lock.
        canvas.setLocked(false);
        ModFixture.deliver(27, new MessageCanvasPaint(canvas.func_145782_y(), dot(5, 5, 0x00FF00), 5), otto);
        assertEquals(before, pixel(5, 5));
    }

    @Test
    void aRequestedCanvasArrivesAsItsPictureInChunksAndAnUnknownOneAsMissing() throws Exception {
        action(olga, MessageCanvasAction.OPEN, "");
        ModFixture.deliver(27, new MessageCanvasPaint(canvas.func_145782_y(), dot(7, 8, 0x0000FF), 1), olga);
        // Otto never opened the canvas; fetching its picture is answered anyway.
        ModFixture.deliver(29, new MessageCanvasRequest(canvas.canvasId()), otto);
        ModFixture.deliver(29, new MessageCanvasRequest(424242L), otto);
        List<MessageCanvasData> data = List.of();
        // The server sends the chunks over ticks, so this ticks the console up to 250 times with
        // 20 ms pauses until at least two messages for the two ids have reached Otto.
        for (int i = 0; i < 250 && data.size() < 2; i++) {
            Thread.sleep(20);
            ModFixture.console().tick();
            data = ModFixture.sentTo(otto, MessageCanvasData.class).stream()
                    .filter(m -> m.canvasId == canvas.canvasId() || m.canvasId == 424242L).collect(Collectors.toList());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The chunks are joined in the order they were sent, which is the order the PNG bytes must
        // be in to decode.
        for (MessageCanvasData chunk : data) if (chunk.canvasId == canvas.canvasId()) png.write(chunk.data);
        // The blue dot was painted as 0x0000FF, so the decoded pixel at (7, 8) carries full alpha,
        // 0xFF0000FF.
        assertEquals(0xFF0000FF, CanvasImage.decodePng(png.toByteArray(), 128, 128).get(7, 8));
        MessageCanvasData missing = data.stream().filter(m -> m.canvasId == 424242L).findFirst().get();
        // An unknown canvas gets one message with zero chunks and sequence -1 instead of no
        // answer.
        assertEquals(0, missing.totalChunks);
        assertEquals(-1, missing.seq);
    }
}
