/*
 * Checks the server's handling of cape uploads and requests sent by two players through the test
 * fixture. An upload is stored under the sender's id and broadcast to every online player, and the
 * latest broadcast each player received is read back to check who it is for and what bytes it
 * holds. An empty upload removes the stored cape and is broadcast as an empty cape. Uploads
 * refused for size, format or a broken file must leave both the stored cape and the broadcast
 * count unchanged.
 */
package com.talvatra.mc17101.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.ServerCapeManager;
import com.talvatra.mc17101.example.ModFixture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.Test;

/** Cape uploads, requests and broadcasts over the mod's channel, and the checks on an uploaded cape. */
class CapeMessagesTest {

    private final EntityPlayerMP cora = ModFixture.console().player("CapeCora");
    private final EntityPlayerMP carl = ModFixture.console().player("CapeCarl");

    /**
     * Draws one colored pixel on an otherwise empty image of the given size and writes it in the
     * given format; PNG gets an alpha channel, while the RGB type is used otherwise.
     */
    private static byte[] image(int width, int height, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height,
                format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /**
     * Returns null when the player has had no cape broadcast yet, instead of failing on an empty
     * list.
     */
    private static MessageBroadcastCape last(EntityPlayerMP player) {
        List<MessageBroadcastCape> sent = ModFixture.sentTo(player, MessageBroadcastCape.class);
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /**
     * Rebuilds the cape owner's id from the two halves the broadcast carries.
     */
    private static UUID owner(MessageBroadcastCape cape) {
        return new UUID(cape.uuidMsb, cape.uuidLsb);
    }

    @Test
    void anUploadedCapeIsStoredShownToEveryoneGivenOnRequestAndRemovedWithAnEmptyOne() throws IOException {
        byte[] cape = image(64, 32, "png");
        ModFixture.deliver(10, new MessageUploadCape(cape), cora);
        byte[] stored = ServerCapeManager.getCape(cora.func_110124_au());
        assertTrue(stored != null && stored.length > 0);
        // Both the uploader and the other player get the same broadcast with the stored bytes.
        for (EntityPlayerMP online : new EntityPlayerMP[] {cora, carl}) {
            assertEquals(cora.func_110124_au(), owner(last(online)));
            assertArrayEquals(stored, last(online).pngBytes);
        }

        // Counted before the request for Cora's cape, so the expected total below is one more: the
        // answer for Cora and nothing for the unknown id.
        int before = ModFixture.sentTo(carl, MessageBroadcastCape.class).size();
        ModFixture.deliver(11, new MessageRequestCape(cora.func_110124_au()), carl);
        assertArrayEquals(stored, last(carl).pngBytes);
        // Nobody online by that id: no answer.
        ModFixture.deliver(11, new MessageRequestCape(UUID.randomUUID()), carl);
        assertEquals(before + 1, ModFixture.sentTo(carl, MessageBroadcastCape.class).size());

        ModFixture.deliver(10, new MessageUploadCape(new byte[0]), cora);
        assertNull(ServerCapeManager.getCape(cora.func_110124_au()));
        // Removal reaches other players as a broadcast with zero bytes.
        assertEquals(0, last(carl).pngBytes.length);
    }

    @Test
    void capesTooLargeOrNotAPngAreRefusedAndNeverTakenForARemoval() throws IOException {
        // A 1024 by 512 PNG is accepted, and is the cape the refused uploads below must not
        // replace.
        byte[] cape = image(1024, 512, "png");
        ModFixture.deliver(10, new MessageUploadCape(cape), carl);
        byte[] stored = ServerCapeManager.getCape(carl.func_110124_au());
        assertTrue(stored != null);
        int before = ModFixture.sentTo(cora, MessageBroadcastCape.class).size();

        byte[] broken = image(8, 8, "png");
        // The last twelve bytes of a PNG are its end chunk, so the byte just before them is the
        // last byte of the preceding chunk's checksum; bumping it breaks that checksum while the
        // file keeps its shape.
        broken[broken.length - 13]++;
        // A PNG one pixel taller than 512, a JPEG, the file with the broken checksum, and an
        // 8193-byte array that is not a PNG; none of them is empty, so none may count as a
        // removal.
        for (byte[] refused : new byte[][] {image(64, 513, "png"), image(8, 8, "jpg"), broken, new byte[8193]}) {
            ModFixture.deliver(10, new MessageUploadCape(refused), carl);
        }
        assertArrayEquals(stored, ServerCapeManager.getCape(carl.func_110124_au()));
        assertEquals(before, ModFixture.sentTo(cora, MessageBroadcastCape.class).size());
    }
}
