/*
 * Checks that a Dynmap restart with its web/js folder removed does not write the area page at
 * once, but writes it once after exactly 600 console ticks and never again. The test stops and
 * restarts the fixture's shared Dynmap instance and ticks the shared console. The finally block
 * installs the page again so later tests find it.
 */
package com.talvatra.mc17101.areas;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;

import java.io.File;

import org.dynmap.DynmapCommonAPI;
import org.dynmap.DynmapCommonAPIListener;

import org.junit.jupiter.api.Test;

/** With Dynmap's web folder missing at its start, the page is installed once, 600 ticks later (AreaWebInstaller.RetryLater). */
class AreaWebRetryTest {

    /**
     * Deletes the folder tree depth-first. listFiles returns null for a plain file or a missing
     * path, which ends the recursion there.
     */
    private static void delete(File file) {
        File[] inside = file.listFiles();
        if (inside != null) for (File f : inside) delete(f);
        file.delete();
    }

    @Test
    void theWebPageIsInstalledOnceSixHundredTicksAfterAStartWithoutTheWebFolder() {
        File web = new File(ModFixture.folder(), "dynmap/web/js");
        File page = new File(web, "btbareas.main.js");
        // The start's Dynmap starts again with its web folder gone.
        DynmapCommonAPI dynmap = DynmapCommonAPIListener.dynmapapi;
        DynmapCommonAPIListener.apiTerminated(dynmap);
        delete(web);
        DynmapCommonAPIListener.apiInitialized(dynmap);
        try {
            // The folder is made only after the restart, so the page can only appear through the
            // retry.
            assertTrue(web.mkdirs());
            // After 599 ticks the page is still absent, and the 600th tick writes it.
            for (int i = 0; i < 599; i++) ModFixture.console().tick();
            assertFalse(page.isFile());
            ModFixture.console().tick();
            assertTrue(page.isFile());

            // The page is deleted and 700 more ticks pass with no page, so the retry fires only
            // once.
            assertTrue(page.delete());
            for (int i = 0; i < 700; i++) ModFixture.console().tick();
            assertFalse(page.isFile());
        } finally {
            // Runs even when an assertion fails, so the next tests find the page in place.
            AreaWebInstaller.install();
        }
    }
}
