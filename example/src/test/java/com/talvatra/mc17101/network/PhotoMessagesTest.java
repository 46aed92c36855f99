/*
 * Drives the server side of the camera controls and photo transfers as sent by two players through
 * the test fixture. A snap action on a camera makes the server send Pia a snap message with a
 * fresh photo id, and only such an id lets her chunked upload be stored; uploads are checked for
 * their chunks, format and image before saving, and a text chunk added to the PNG is not kept. A
 * stored photo is downloaded in chunks by whoever asks, and an unknown one gets a single empty
 * reply. Aiming and the timer work only from within sixteen blocks, and the timer snaps after
 * about sixty camera ticks.
 */
package com.talvatra.mc17101.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.ServerPhotoManager;
import com.talvatra.mc17101.entity.passive.EntityCamera;
import com.talvatra.mc17101.example.ModFixture;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The camera's controls and the photo uploads and downloads, sent over the mod's channel. */
class PhotoMessagesTest {

    /**
     * Shared by all the tests in the class; removeCamera puts Pia back where camera() expects her.
     */
    private final EntityPlayerMP pia = ModFixture.console().player("PhotoPia");
    private final EntityPlayerMP paul = ModFixture.console().player("PhotoPaul");
    private EntityCamera camera;

    @AfterEach
    void removeCamera() {
        // Takes out any camera spawned by camera() so it does not remain in the shared world for
        // later tests.
        if (camera != null) pia.field_70170_p.field_72996_f.remove(camera);
        pia.func_70080_a(0.5, 64, 0.5, 0, 0);
    }

    /** A camera three blocks in front of Pia. */
    private EntityCamera camera() {
        pia.func_70080_a(0.5, 64, 0.5, 0, 0);
        camera = new EntityCamera(pia.field_70170_p);
        // Pia stands at z 0.5 and the camera at z 3.5, three blocks away, turned by 180 to face
        // her.
        camera.func_70080_a(0.5, 64, 3.5, 180, 0);
        pia.field_70170_p.func_72838_d(camera);
        return camera;
    }

    /** A PNG of noise (so it takes several chunks), with a text chunk after its header when asked. */
    private static byte[] png(int size, boolean withText) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        // Seeded with the size, so the same call always yields the same bytes.
        Random random = new Random(size);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setRGB(x, y, 0xFF000000 | random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        byte[] png = out.toByteArray();
        if (!withText) return png;
        byte[] text = "Comment\0hidden".getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update("tEXt".getBytes(StandardCharsets.ISO_8859_1));
        crc.update(text);
        // A PNG starts with its 8-byte signature, then the IHDR chunk of 4 length, 4 type, 13 data
        // and 4 checksum bytes, 25 in all; the text chunk goes right after it.
        int afterHeader = 8 + 25;
        // The inserted chunk is its length, the tEXt type, the keyword and text, and a CRC-32 over
        // type and data, adding 12 bytes plus the text.
        return ByteBuffer.allocate(png.length + 12 + text.length).put(png, 0, afterHeader).putInt(text.length)
                .put("tEXt".getBytes(StandardCharsets.ISO_8859_1)).put(text).putInt((int) crc.getValue())
                .put(png, afterHeader, png.length - afterHeader).array();
    }

    /** Sends the photo up from Pia's client in chunks of 24000 bytes, as the client does; waits for the save. */
    private void upload(long photoId, byte[] photo) {
        // Ceiling division, so a final partial chunk still counts; 50000 bytes give 3 chunks,
        // 48000 give 2.
        int total = (photo.length + 23999) / 24000;
        for (int i = 0; i < total; i++) {
            byte[] chunk = Arrays.copyOfRange(photo, i * 24000, Math.min(photo.length, (i + 1) * 24000));
            ModFixture.deliver(4, new MessageUploadPhotoChunk(photoId, i, total, chunk), pia);
        }
        // Saving is waited on for up to 5000, so the stored photo can be checked right away.
        ServerPhotoManager.flush(5000);
    }

    /** The photo id of the snap the camera sent Pia after the first {@code before}; a staged frame sends it a few ticks late. */
    private long snapSince(int before) {
        // A snap may come a few ticks late, so the camera is ticked up to six times until a new
        // snap message appears.
        for (int i = 0; i < 6 && ModFixture.sentTo(pia, MessageCameraSnap.class).size() == before; i++) {
            camera.func_70071_h_();
        }
        List<MessageCameraSnap> snaps = ModFixture.sentTo(pia, MessageCameraSnap.class);
        assertEquals(before + 1, snaps.size());
        ByteBuf wire = Unpooled.buffer();
        snaps.get(before).toBytes(wire);
        // The serialised snap starts with the camera's entity id, followed by the photo id that is
        // returned.
        assertEquals(camera.func_145782_y(), wire.readInt());
        return wire.readLong();
    }

    /** The chunks of that photo the server has sent Paul so far. */
    private List<MessageDownloadPhotoChunk> downloaded(long photoId) throws InterruptedException {
        // Ticks the console until Paul has the last chunk, or up to 250 times with 20 ms pauses;
        // Math.max(0, ...) makes an empty reply with zero chunks count as its own last chunk.
        for (int i = 0; i < 250; i++) {
            if (ModFixture.sentTo(paul, MessageDownloadPhotoChunk.class).stream().anyMatch(c -> c.photoId == photoId
                    && c.chunkIndex == Math.max(0, c.totalChunks - 1))) break;
            Thread.sleep(20);
            ModFixture.console().tick();
        }
        // Keeps chunks for this id only, in the order they were sent, since Paul's list holds
        // messages from other tests too.
        return ModFixture.sentTo(paul, MessageDownloadPhotoChunk.class).stream().filter(c -> c.photoId == photoId)
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    void aSnapAuthorisesAnUploadWhichIsStoredCleanAndSentToWhoeverAsks() throws Exception {
        int before = ModFixture.sentTo(pia, MessageCameraSnap.class).size();
        ModFixture.deliver(17, new MessageCameraAction(camera().func_145782_y(), MessageCameraAction.ACTION_SNAP), pia);
        long photoId = snapSince(before);

        byte[] photo = png(160, true);
        upload(photoId, photo);
        byte[] stored = ServerPhotoManager.readForTest(photoId);
        // The stored bytes must not contain the inserted text chunk, while the image itself
        // survives, as the corner pixel check shows.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("tEXt"));
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(photo));
        BufferedImage kept = ImageIO.read(new ByteArrayInputStream(stored));
        assertEquals(sent.getRGB(159, 159), kept.getRGB(159, 159));

        ModFixture.deliver(2, new MessageRequestPhoto(photoId), paul);
        List<MessageDownloadPhotoChunk> chunks = downloaded(photoId);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (MessageDownloadPhotoChunk chunk : chunks) joined.write(chunk.data);
        assertTrue(chunks.size() > 1);
        // The chunks Paul gets join to exactly the bytes the server stored, not the bytes Pia
        // sent.
        assertArrayEquals(stored, joined.toByteArray());
    }

    @Test
    void aPhotoNobodyHasIsAnsweredWithAnEmptyReply() throws InterruptedException {
        ModFixture.deliver(2, new MessageRequestPhoto(4_000_001L), paul);
        List<MessageDownloadPhotoChunk> reply = downloaded(4_000_001L);
        // An unknown photo gets a single reply with zero chunks and no data.
        assertEquals(1, reply.size());
        assertEquals(0, reply.get(0).totalChunks);
        assertEquals(0, reply.get(0).data.length);
    }

    @Test
    void uploadsWithoutASnapOrBadChunksOrNotAPngAreNotStored() throws IOException {
        byte[] photo = png(160, false);
        // This id was never given by a snap, so the upload is dropped.
        upload(4_000_002L, photo);
        assertFalse(ServerPhotoManager.hasPhotoForTest(4_000_002L));

        long[] ids = {4_000_003L, 4_000_004L, 4_000_005L, 4_000_006L, 4_000_007L, 4_000_008L};
        // Each id is authorised for Pia directly, so every failure below comes from the chunks
        // themselves.
        for (long id : ids) assertTrue(ServerPhotoManager.authorizeUpload(pia.func_110124_au(), id));
        // Chunks out of their count, too many chunks, an over-long chunk, or a count changed halfway.
        ModFixture.deliver(4, new MessageUploadPhotoChunk(ids[0], 1, 1, photo), pia);
        ModFixture.deliver(4, new MessageUploadPhotoChunk(ids[1], 0, 101, new byte[10]), pia);
        ModFixture.deliver(4, new MessageUploadPhotoChunk(ids[2], 0, 2, new byte[24_501]), pia);
        ModFixture.deliver(4, new MessageUploadPhotoChunk(ids[3], 0, 3, Arrays.copyOf(photo, 24000)), pia);
        // The same photo first said three chunks and now says two.
        ModFixture.deliver(4, new MessageUploadPhotoChunk(ids[3], 1, 2, new byte[10]), pia);
        // Another player's chunks for Pia's photo are ignored; a JPEG is refused.
        ModFixture.deliver(4, new MessageUploadPhotoChunk(ids[4], 0, 1, photo), paul);
        BufferedImage rgb = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", jpeg);
        upload(ids[5], jpeg.toByteArray());
        ServerPhotoManager.flush(5000);
        for (long id : ids) assertFalse(ServerPhotoManager.hasPhotoForTest(id), "" + id);
    }

    @Test
    void overLargeOrBrokenImagesAreRefused() throws IOException {
        ServerPhotoManager.authorizeUpload(pia.func_110124_au(), 4_000_010L);
        ServerPhotoManager.authorizeUpload(pia.func_110124_au(), 4_000_011L);
        // One pixel wider than 1024, with PNG as its format; it must be refused.
        BufferedImage wide = new BufferedImage(1025, 4, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        ImageIO.write(wide, "png", big);
        upload(4_000_010L, big.toByteArray());
        byte[] badCrc = png(16, false);
        // Breaks the last checksum byte of the chunk before the final twelve-byte end chunk.
        badCrc[badCrc.length - 13]++;
        upload(4_000_011L, badCrc);
        assertFalse(ServerPhotoManager.hasPhotoForTest(4_000_010L));
        assertFalse(ServerPhotoManager.hasPhotoForTest(4_000_011L));
    }

    @Test
    void theCameraIsAimedAndItsTimerStartedFromWithinSixteenBlocks() {
        EntityCamera camera = camera();
        ModFixture.deliver(16, new MessageCameraAim(camera.func_145782_y(), 90f, 80f), pia);
        camera.func_70071_h_();
        // The pitch of 80 asked for comes back capped at the camera's maximum.
        assertEquals(90f, camera.field_70177_z);
        assertEquals(EntityCamera.MAX_AIM_PITCH, camera.field_70125_A);
        // Angles that are not numbers, or an aim from too far, change nothing.
        ModFixture.deliver(16, new MessageCameraAim(camera.func_145782_y(), Float.NaN, 0f), pia);
        // At z 20.5 Pia is seventeen blocks from the camera at z 3.5, past the sixteen allowed, so
        // both the aim and the timer below are ignored.
        pia.func_70080_a(0.5, 64, 20.5, 0, 0);
        ModFixture.deliver(16, new MessageCameraAim(camera.func_145782_y(), 10f, 0f), pia);
        ModFixture.deliver(17, new MessageCameraAction(camera.func_145782_y(), MessageCameraAction.ACTION_TIMER), pia);
        camera.func_70071_h_();
        assertEquals(90f, camera.field_70177_z);

        int before = ModFixture.sentTo(pia, MessageCameraSnap.class).size();
        pia.func_70080_a(0.5, 64, 0.5, 0, 0);
        ModFixture.deliver(17, new MessageCameraAction(camera.func_145782_y(), MessageCameraAction.ACTION_TIMER), pia);
        // Fifty-nine ticks pass with no snap; snapSince then ticks up to six more, so the snap is
        // due in the sixtieth to sixty-fifth tick.
        for (int i = 0; i < 59; i++) camera.func_70071_h_();
        assertEquals(before, ModFixture.sentTo(pia, MessageCameraSnap.class).size());
        snapSince(before);
        // An unknown action, or an entity that is not a camera, takes no photo.
        ModFixture.deliver(17, new MessageCameraAction(camera.func_145782_y(), (byte) 7), pia);
        // Pia's own entity id is sent where a camera id belongs.
        ModFixture.deliver(17, new MessageCameraAction(pia.func_145782_y(), MessageCameraAction.ACTION_SNAP), pia);
        // Only the timer's snap was added, so neither message took a photo.
        assertEquals(before + 1, ModFixture.sentTo(pia, MessageCameraSnap.class).size());
    }
}
