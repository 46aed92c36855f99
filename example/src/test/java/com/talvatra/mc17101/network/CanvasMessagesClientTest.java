/*
 * Checks how the client fills its copy of a painted canvas from the server's canvas data messages.
 * A helper hangs a painted canvas entity with a given id and gets its client canvas, which starts
 * out not ready. A full picture is decoded away from the delivery, so the test keeps driving the
 * canvas manager's client tick until it turns ready. A reply with no chunks makes the canvas ready
 * at once, filled with its plain bottom color.
 */
package com.talvatra.mc17101.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.canvas.CanvasImage;
import com.talvatra.mc17101.client.canvas.ClientCanvas;
import com.talvatra.mc17101.client.canvas.ClientCanvasManager;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.example.ClientFixture;
import com.talvatra.mc17101.example.ModFixture;

import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Arrays;

import net.minecraft.client.entity.EntityClientPlayerMP;

import org.junit.jupiter.api.Test;

/** A canvas picture the server sends on request, loaded into the client's copy. */
class CanvasMessagesClientTest {

    /**
     * Builds a painted canvas entity carrying the id, so the manager hands back a canvas that
     * still waits for its picture; the assertion proves nothing is ready before any data arrives.
     */
    private static ClientCanvas loading(EntityClientPlayerMP player, long id) {
        EntityCanvas entity = new EntityCanvas(player.field_70170_p, 8, 64, 8, 0, 1, 1);
        entity.setCanvasId(id);
        entity.setPainted(true);
        ClientCanvas canvas = ClientCanvasManager.canvasFor(entity);
        assertFalse(canvas.isReady());
        return canvas;
    }

    @Test
    void aPictureArrivesAsItsPngAndAnUnknownOneAsTheBareCanvas() throws Exception {
        EntityClientPlayerMP player = ClientFixture.player("CanvasCleo");
        ClientCanvas painted = loading(player, 77_001L);
        // A white 128 by 128 picture with one red pixel; the index is y * 128 + x, so 3 * 128 + 2
        // is the pixel read back below as get(2, 3).
        int[] pixels = new int[128 * 128];
        Arrays.fill(pixels, 0xFFFFFFFF);
        pixels[3 * 128 + 2] = 0xFFFF0000;
        ModFixture.deliver(30, new MessageCanvasData(77_001L, 5, 0, 1, CanvasImage.encodePng(128, 128, pixels)), null);
        // The PNG is decoded off the delivering thread and applied on a client tick, so this polls
        // up to 250 times with 20 ms pauses, about five seconds, and stops as soon as the canvas
        // is ready.
        for (int i = 0; i < 250 && !painted.isReady(); i++) {
            Thread.sleep(20);
            ClientCanvasManager.INSTANCE.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
        assertTrue(painted.isReady());
        assertEquals(5, painted.seq());
        assertEquals(0xFFFF0000, painted.image.get(2, 3));

        ClientCanvas bare = loading(player, 77_002L);
        // A sequence of -1 with zero chunks and no bytes is the reply for a canvas the server does
        // not have; it is checked right after delivery, with no ticking.
        ModFixture.deliver(30, new MessageCanvasData(77_002L, -1, 0, 0, new byte[0]), null);
        assertTrue(bare.isReady());
        // The centre pixel shows the bare canvas is filled with its bottom color rather than left
        // blank.
        assertEquals(bare.bottomColor, bare.image.get(64, 64));
    }
}
