package com.talvatra.mc17101.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ClientFixture;
import cpw.mods.fml.common.FMLCommonHandler;
import java.io.File;
import org.junit.jupiter.api.Test;

/** The dev-test trigger: the listed dev tests are loaded, and one arms only when its marker file is there. */
class DevTestsClientTest {

    @Test
    void aDevTestArmsOnlyWithItsMarkerFile() throws Exception {
        File marker = new File(ClientFixture.folder(), "btb_ui_devtest.txt");
        // The client proxy's init asked every listed test; no marker, so none armed.
        assertFalse(FMLCommonHandler.instance().bus().isRegistered(UiDevTest.class));

        assertTrue(marker.createNewFile());
        try {
            DevTests.call("registerIfRequested");
            assertTrue(FMLCommonHandler.instance().bus().isRegistered(UiDevTest.class));
            assertFalse(FMLCommonHandler.instance().bus().isRegistered(BoatDevTest.class));
        } finally {
            marker.delete();
        }
    }
}
