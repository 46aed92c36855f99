/*
 * Runs the cape flow on the client fixture. The own cape is saved and enabled, sent on the first
 * client tick after connecting, and shown locally once decoded. Another player is asked for once
 * per connection when it joins the client world, and a server broadcast shows a cape while an
 * empty one removes it. Outgoing messages are read from the network handler's recorded sent list.
 * Decoding happens off the client thread, so the tests poll with client ticks until the cape
 * appears.
 */
package com.talvatra.mc17101.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.example.ClientFixture;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.network.MessageBroadcastCape;
import com.talvatra.mc17101.network.MessageRequestCape;
import com.talvatra.mc17101.network.MessageUploadCape;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.UUID;
import javax.imageio.ImageIO;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.entity.EntityClientPlayerMP;
import org.junit.jupiter.api.Test;

/** Capes: the own cape goes up once connected and shows locally; another player's cape is asked for when seen. */
class CapesClientTest {

    private static IMessage lastSent() {
        // Returns the most recently recorded outgoing message, and throws if nothing has been sent
        // yet.
        return NetworkHandler.INSTANCE.sent.get(NetworkHandler.INSTANCE.sent.size() - 1).message;
    }

    @Test
    void ownCapeIsUploadedOnConnectAndOthersAreRequested() throws Exception {
        // The session's own player (the offline session is "Player").
        EntityClientPlayerMP player = ClientFixture.player("Player");
        // A 64 by 32 image with one coloured pixel, encoded as PNG, becomes the saved own cape.
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(1, 1, 0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        assertTrue(ClientCapeManager.INSTANCE.saveOwnCape(png.toByteArray()));
        ClientCapeManager.INSTANCE.setOwnCapeEnabled(true);

        // The first end-phase tick after connecting sends the upload, carrying exactly the bytes
        // that were saved.
        ClientFixture.connect();
        CapeClientHandler.INSTANCE.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertTrue(lastSent() instanceof MessageUploadCape, String.valueOf(lastSent()));
        assertArrayEquals(ClientCapeManager.INSTANCE.readOwnCapeBytes(), ((MessageUploadCape) lastSent()).pngBytes);
        // Shown locally at once: decoded in the background, made a texture on a client tick.
        for (int i = 0; i < 100 && !ClientCapeManager.INSTANCE.hasCape(player.func_110124_au()); i++) {
            // Polls at most 100 times with 20 ms sleeps, about two seconds in all, and ticks after
            // each sleep.
            Thread.sleep(20);
            ClientCapeManager.INSTANCE.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
        assertTrue(ClientCapeManager.INSTANCE.hasCape(player.func_110124_au()));

        // The other player's id is the name-based UUID of OfflinePlayer:CapeOtto. Adding that
        // player to the client world sends a request.
        UUID otherId = UUID.nameUUIDFromBytes("OfflinePlayer:CapeOtto".getBytes("UTF-8"));
        player.field_70170_p.func_72838_d(new AbstractClientPlayer(player.field_70170_p, new GameProfile(otherId, "CapeOtto")));
        assertTrue(lastSent() instanceof MessageRequestCape, String.valueOf(lastSent()));
        // The size is recorded before the second join, so any further message would show up as a
        // change.
        int sent = NetworkHandler.INSTANCE.sent.size();
        // Seen again: asked only once per connection.
        player.field_70170_p.func_72838_d(new AbstractClientPlayer(player.field_70170_p, new GameProfile(otherId, "CapeOtto")));
        assertEquals(sent, NetworkHandler.INSTANCE.sent.size());
    }

    @Test
    void aCapeTheServerBroadcastsIsShownAndAnEmptyOneTakesItAway() throws Exception {
        ClientFixture.player("CapeWatcher");
        UUID owner = UUID.nameUUIDFromBytes("OfflinePlayer:CapeBea".getBytes("UTF-8"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png);
        // The broadcast is delivered through the fixture with the same 12 and null arguments both
        // times, and it shows after polling, like the own cape.
        ModFixture.deliver(12, new MessageBroadcastCape(owner, png.toByteArray()), null);
        for (int i = 0; i < 100 && !ClientCapeManager.INSTANCE.hasCape(owner); i++) {
            Thread.sleep(20);
            ClientCapeManager.INSTANCE.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
        assertTrue(ClientCapeManager.INSTANCE.hasCape(owner));
        // An empty byte array removes the cape at once, with no ticks needed.
        ModFixture.deliver(12, new MessageBroadcastCape(owner, new byte[0]), null);
        assertFalse(ClientCapeManager.INSTANCE.hasCape(owner));
    }
}
