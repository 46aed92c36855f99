package com.talvatra.mc17101.areas;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;

import java.io.File;

import org.dynmap.DynmapCommonAPI;
import org.dynmap.DynmapCommonAPIListener;
import org.dynmap.markers.MarkerAPI;

import org.junit.jupiter.api.Test;

/** With Dynmap's web folder missing at its start, the page is installed once, 600 ticks later (AreaWebInstaller.RetryLater). */
class AreaWebRetryTest {

    private static final DynmapCommonAPI DYNMAP = new DynmapCommonAPI() {
        @Override
        public MarkerAPI getMarkerAPI() {
            return null;
        }

        @Override
        public String getDynmapCoreVersion() {
            return "3.7";
        }
    };

    private static void delete(File file) {
        File[] inside = file.listFiles();
        if (inside != null) for (File f : inside) delete(f);
        file.delete();
    }

    @Test
    void theWebPageIsInstalledOnceSixHundredTicksAfterAStartWithoutTheWebFolder() {
        File web = new File(ModFixture.folder(), "dynmap/web/js");
        File page = new File(web, "btbareas.main.js");
        boolean hadWeb = web.isDirectory();
        delete(web);
        DynmapCommonAPIListener.apiInitialized(DYNMAP);
        try {
            assertTrue(web.mkdirs());
            for (int i = 0; i < 599; i++) ModFixture.console().tick();
            assertFalse(page.isFile());
            ModFixture.console().tick();
            assertTrue(page.isFile());

            assertTrue(page.delete());
            for (int i = 0; i < 700; i++) ModFixture.console().tick();
            assertFalse(page.isFile());
        } finally {
            DynmapCommonAPIListener.apiTerminated(DYNMAP);
            if (hadWeb) AreaWebInstaller.install();
            else delete(web);
        }
    }
}
