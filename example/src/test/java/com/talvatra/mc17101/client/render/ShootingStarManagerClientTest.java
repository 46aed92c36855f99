package com.talvatra.mc17101.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvatra.mc17101.example.ClientFixture;
import com.talvatra.mc17101.network.MessageShootingStar;
import cpw.mods.fml.common.gameevent.TickEvent;
import org.junit.jupiter.api.Test;

/** Sky events the server sends ({@code MessageShootingStar}) show in the client's sky on its next tick. */
class ShootingStarManagerClientTest {

    /** A client tick of the manager the client proxy registered (the whole bus would reach the display's handlers). */
    private static void clientTick() {
        ShootingStarManager.INSTANCE.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Test
    void aStarFromTheServerAppearsAndAnUnknownTypeIsIgnored() {
        ClientFixture.player("SkyStella");
        clientTick();
        int before = ShootingStarManager.transientCountForTest();
        ClientFixture.receive(new MessageShootingStar(42L, MessageShootingStar.TYPE_STAR, 90f, 30f));
        ClientFixture.receive(new MessageShootingStar(44L, (byte) 9, 0f, 0f));
        clientTick();
        assertEquals(before + 1, ShootingStarManager.transientCountForTest());
    }
}
