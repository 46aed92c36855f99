package com.talvatra.mc17101.client.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.example.ClientFixture;
import com.talvatra.mc17101.network.MessageCanvasOp;
import cpw.mods.fml.common.gameevent.TickEvent;
import java.util.zip.Deflater;
import net.minecraft.client.entity.EntityClientPlayerMP;
import org.junit.jupiter.api.Test;

/** The stream of canvas ops the server sends, applied in order to the client's copy of a canvas. */
class ClientCanvasManagerClientTest {

    /** A pixel region as the server packs it: RGB bytes, deflated. */
    private static byte[] region(int... rgb) {
        byte[] raw = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) {
            raw[i * 3] = (byte) (rgb[i] >> 16);
            raw[i * 3 + 1] = (byte) (rgb[i] >> 8);
            raw[i * 3 + 2] = (byte) rgb[i];
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] out = new byte[raw.length + 64];
        int n = deflater.deflate(out);
        byte[] packed = new byte[n];
        System.arraycopy(out, 0, packed, 0, n);
        return packed;
    }

    @Test
    void opsApplyInOrderDuplicatesAreDroppedAndAGapAsksForAReload() {
        EntityClientPlayerMP player = ClientFixture.player("CanvasCarla");
        EntityCanvas entity = new EntityCanvas(player.field_70170_p, 8, 64, 8, 0, 1, 1);
        player.field_70170_p.func_72838_d(entity);
        // First sight of a never-painted canvas: blank at once, at seq 0.
        ClientCanvas canvas = ClientCanvasManager.canvasFor(entity);
        assertEquals(0, canvas.seq());

        ClientFixture.receive(MessageCanvasOp.region(canvas.id, 1, 2, 3, 2, 1, region(0xFF0000, 0x00FF00)));
        assertEquals(1, canvas.seq());
        assertEquals(0xFFFF0000, canvas.image.get(2, 3));
        assertEquals(0xFF00FF00, canvas.image.get(3, 3));

        // The same op again changes nothing.
        ClientFixture.receive(MessageCanvasOp.region(canvas.id, 1, 2, 3, 1, 1, region(0x0000FF)));
        assertEquals(0xFFFF0000, canvas.image.get(2, 3));
        assertFalse(canvas.resyncDue);

        // Op 3 without op 2: something was lost, the canvas is reloaded instead.
        ClientFixture.receive(MessageCanvasOp.region(canvas.id, 3, 2, 3, 1, 1, region(0x0000FF)));
        assertEquals(1, canvas.seq());
        assertEquals(0xFFFF0000, canvas.image.get(2, 3));
        assertTrue(canvas.resyncDue);
    }

    @Test
    void aReloadForANewerSavedSeqIsNotTurnedBackByTheEntitysOlderOne() {
        EntityClientPlayerMP player = ClientFixture.player("CanvasCarla");
        EntityCanvas entity = new EntityCanvas(player.field_70170_p, 24, 64, 8, 0, 1, 1);
        entity.setCanvasId(77_101L);
        player.field_70170_p.func_72838_d(entity);
        ClientCanvas canvas = ClientCanvasManager.canvasFor(entity);
        assertEquals(0, canvas.seq());
        // The server has saved seq 5; the entity drawn before the next tick still reports 0.
        ClientFixture.receive(MessageCanvasOp.saved(canvas.id, 5, 0L));
        ClientCanvasManager.canvasFor(entity);
        ClientCanvasManager.INSTANCE.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // The reload fetches seq 5 rather than settling on the blank seq 0 again.
        assertFalse(canvas.isReady());
        assertEquals(5, canvas.lastKnownSavedSeq);
    }
}
