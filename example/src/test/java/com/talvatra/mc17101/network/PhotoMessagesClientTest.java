/*
 * Checks the client side of the camera and photo messages delivered as if from the server. A snap
 * switches the game's view to the camera until a frame is taken, and gives the view back if no
 * frame comes or the player sneaks out of freecam. Flash effects are read from private static
 * fields of the camera controller by reflection and cleared afterwards. Photo downloads are
 * requested through the client's photo manager, fed back in chunks in reverse order, and polled
 * over client ticks until the texture loads and the file is on disk.
 */
package com.talvatra.mc17101.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.client.ClientPhotoManager;
import com.talvatra.mc17101.client.render.CameraClient;
import com.talvatra.mc17101.client.render.CameraController;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.entity.passive.EntityCamera;
import com.talvatra.mc17101.example.ClientFixture;
import com.talvatra.mc17101.example.ModFixture;

import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.simpleimpl.IMessage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;

import org.junit.jupiter.api.Test;

/** The camera's snap and flash, and photo downloads, as the client takes them from the server. */
class PhotoMessagesClientTest {

    /** A client tick of the camera's handler. */
    private static void tick() {
        // Both phases are sent, so handlers that work on either the start or the end of a tick run
        // once per call.
        CameraClient.INSTANCE.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        CameraClient.INSTANCE.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * The newest message recorded by the client's network handler.
     */
    private static IMessage lastSent() {
        return NetworkHandler.INSTANCE.sent.get(NetworkHandler.INSTANCE.sent.size() - 1).message;
    }

    /**
     * Reads a static field of the camera controller, whatever its numeric type, as a long.
     */
    private static long field(String name) throws ReflectiveOperationException {
        Field field = CameraController.class.getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(null)).longValue();
    }

    @Test
    void aSnapLooksThroughTheCameraUntilItsFrameIsTaken() {
        EntityClientPlayerMP me = ClientFixture.player("SnapSue");
        Minecraft mc = Minecraft.func_71410_x();
        // The game looks through its own player.
        mc.field_71451_h = me;
        EntityCamera camera = new EntityCamera(me.field_70170_p);
        me.field_70170_p.func_72838_d(camera);
        try {
            ModFixture.deliver(1, new MessageCameraSnap(camera.func_145782_y(), 99L), null);
            assertTrue(CameraClient.isSnapCapturePending());
            // A few ticks are needed before the view moves to the camera.
            for (int i = 0; i < 3; i++) tick();
            assertSame(camera, mc.field_71451_h);
            // No frame is drawn here; after twenty ticks without one the snap gives up and the view comes back.
            for (int i = 0; i < 25; i++) tick();
            assertFalse(CameraClient.isSnapCapturePending());
            assertSame(me, mc.field_71451_h);
        } finally {
            // Takes the camera out of the shared world's entity list so later tests do not find
            // it.
            me.field_70170_p.field_72996_f.remove(camera);
        }
    }

    @Test
    void sneakingOutOfFreecamDuringASnapBringsThePlayersOwnViewBack() {
        EntityClientPlayerMP me = ClientFixture.player("SnapSue");
        Minecraft mc = Minecraft.func_71410_x();
        mc.field_71451_h = me;
        EntityCamera camera = new EntityCamera(me.field_70170_p);
        me.field_70170_p.func_72838_d(camera);
        try {
            // Freecam is started first, so the snap arrives while the view is already on the
            // camera.
            CameraClient.startFreecam(camera.func_145782_y());
            tick();
            assertSame(camera, mc.field_71451_h);
            ModFixture.deliver(1, new MessageCameraSnap(camera.func_145782_y(), 98L), null);
            for (int i = 0; i < 3; i++) tick();
            // The player sneaks out of freecam before the snap's frame is taken.
            me.func_70095_a(true);
            tick();
            me.func_70095_a(false);
            assertFalse(CameraClient.isFreecamActive());
            for (int i = 0; i < 25; i++) tick();
            assertFalse(CameraClient.isSnapCapturePending());
            // The pending snap must not put the camera back as the view once freecam has ended.
            assertSame(me, mc.field_71451_h);
        } finally {
            me.field_70170_p.field_72996_f.remove(camera);
        }
    }

    @Test
    void aFlashWhitensTheScreenAndARareFlashbangIsTimedFromNow() throws Exception {
        ClientFixture.player("FlashFred");
        ModFixture.deliver(18, new MessageCameraFlash(false), null);
        // A plain flash sets twelve ticks of whitening.
        assertEquals(12, field("flashTicks"));
        // Taken just before the flashbang message, so a start time after it shows the effect is
        // timed from its arrival.
        long now = System.nanoTime();
        ModFixture.deliver(18, new MessageCameraFlash(true), null);
        assertTrue(field("flashbangVisualStartNanos") > now);
        // Clears the flash state so it does not carry into other tests.
        CameraController.resetTransientEffects();
    }

    @Test
    void aRequestedPhotoArrivesInChunksInAnyOrderAndIsCachedAndShown() throws Exception {
        ClientFixture.player("PhotoPete");
        ClientFixture.connect();
        long id = 5_000_001L;
        ClientPhotoManager.requestPhotoIfMissing(id);
        // The manager sends a request message carrying the photo id.
        assertEquals(id, ((MessageRequestPhoto) lastSent()).photoId);

        BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_ARGB);
        Random random = new Random(3);
        // Random noise barely compresses, so 160 by 160 pixels make a PNG larger than one
        // 24000-byte chunk, as asserted after the wait.
        for (int y = 0; y < 160; y++) for (int x = 0; x < 160; x++) image.setRGB(x, y, 0xFF000000 | random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        byte[] png = out.toByteArray();
        // Ceiling division: for a 50000-byte PNG, (50000 + 23999) / 24000 = 3 chunks.
        int total = (png.length + 23999) / 24000;
        // Chunks are sent last first, so the manager has to place each by its index instead of
        // appending them as they come.
        for (int i = total - 1; i >= 0; i--) {
            byte[] chunk = Arrays.copyOfRange(png, i * 24000, Math.min(png.length, (i + 1) * 24000));
            ModFixture.deliver(3, new MessageDownloadPhotoChunk(id, i, total, chunk), null);
        }
        // The texture is loaded over client ticks after the chunks are joined, so this polls up to
        // 250 times with 20 ms pauses.
        for (int i = 0; i < 250 && !ClientPhotoManager.isTextureLoadedForTest(id); i++) {
            Thread.sleep(20);
            new ClientPhotoManager().onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
        assertTrue(total > 1);
        assertTrue(ClientPhotoManager.isTextureLoadedForTest(id));
        // The finished photo is also written under the client folder as photo_ followed by its id.
        assertTrue(new File(ClientFixture.folder(), "mc17101/photos/photo_" + id + ".png").isFile());
    }

    @Test
    void anEmptyReplyMarksAPhotoMissingSoItIsNotAskedForAgain() {
        ClientFixture.player("PhotoPete");
        ClientFixture.connect();
        long id = 5_000_002L;
        ClientPhotoManager.requestPhotoIfMissing(id);
        // Zero chunks and no bytes is the server's reply for a photo it does not have.
        ModFixture.deliver(3, new MessageDownloadPhotoChunk(id, 0, 0, new byte[0]), null);
        int sent = NetworkHandler.INSTANCE.sent.size();
        ClientPhotoManager.requestPhotoIfMissing(id);
        // No new message is sent, so a photo marked missing is not asked for again.
        assertEquals(sent, NetworkHandler.INSTANCE.sent.size());
    }
}
