/*
 * Covers /wikisync, which is run by the console or by the player named in
 * WikiStatsConfig.maintenanceOperator, and /canvas, which reads, clears or counts canvases a
 * player looks at or owns. A canvas is hung with hang(player, width, height) and then moved into a
 * player's view. ServerCanvasManager.describeSession reports the server-side session state for a
 * canvas id. Changed config values, op rights and hung canvases are restored or removed in finally
 * blocks.
 */
package com.talvatra.mc17101.command;

import static com.talvatra.mc17101.command.ServerCommandsTest.hang;
import static com.talvatra.mc17101.command.ServerCommandsTest.player;
import static com.talvatra.mc17101.example.ModFixture.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.ServerCanvasManager;
import com.talvatra.mc17101.core.config.WikiStatsConfig;
import com.talvatra.mc17101.entity.item.EntityCanvas;

import java.io.File;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.common.DimensionManager;

import org.junit.jupiter.api.Test;

/** /wikisync and /canvas: who may run the maintenance command, its words, and the canvas looked at or owned. */
class MaintenanceCommandsTest {

    @Test
    void wikiSyncIsForTheConsoleAndTheNamedOperatorOnly() {
        // maintenanceOperator is a static setting, so it is saved here and restored in finally for
        // the other tests.
        String before = WikiStatsConfig.maintenanceOperator;
        run("/op MaOps");
        try {
            // Being op is not enough: MaOps is not the named operator.
            assertTrue(run("as MaOps /wikisync").contains("[to MaOps] commands.generic.permission"));
            // Lower-case "maeve" lets MaEve in although she was never opped, so the name check
            // ignores case.
            WikiStatsConfig.maintenanceOperator = "maeve";
            assertTrue(run("as MaEve /wikisync status").contains("[to MaEve] Background sampling off, probes 0"));
            WikiStatsConfig.maintenanceOperator = "";
            assertTrue(run("as MaEve /wikisync status").contains("[to MaEve] commands.generic.permission"));
        } finally {
            WikiStatsConfig.maintenanceOperator = before;
            run("/deop MaOps");
        }
    }

    @Test
    void wikiSyncAnswersAnUnknownWordWithItsUsage() {
        // An unknown word prints the usage, trace needs a known player, and probe from the console
        // is told to name a player.
        assertTrue(run("/wikisync dance").contains("\u00a7cUsage: /wikisync <status|sampling on|off|"));
        assertTrue(run("/wikisync trace MaNobody").contains("commands.generic.player.notFound"));
        assertTrue(run("/wikisync probe ahead").contains("You must specify which player"));
    }

    @Test
    void canvasInfoAndClearActOnTheCanvasThePlayerLooksAt() {
        EntityPlayerMP ada = player("MaAda");
        // At yaw 180 she faces -z, so the canvas moved to z 7997.5 hangs three blocks in front of
        // her.
        ada.func_70012_b(8000.5, 64, 8000.5, 180, 0);
        EntityCanvas canvas = hang(ada, 2, 1);
        canvas.setTitle("Sunset");
        canvas.setSigned(true);
        canvas.func_70107_b(8000.5, 64, 7997.5);
        run("/op MaAda");
        try {
            // The info line gives size, owner, title, the signed flag, save number, id and session
            // state; no session exists before the clear.
            String info = run("as MaAda /canvas info");
            assertTrue(info.contains("[to MaAda] \u00a76Canvas 2x1 \u00a77by MaAda, \"Sunset\", signed, save 0, id "
                    + canvas.canvasId() + ", no session"), info);
            assertTrue(run("as MaAda /canvas clear").contains("[to MaAda] \u00a7aCanvas cleared."));
            // Clearing opens a server session for the canvas, so its state is no longer "no
            // session".
            assertNotEquals("no session", ServerCanvasManager.describeSession(canvas.canvasId()));
            // Turning to yaw 0 faces away from the canvas, leaving nothing in view.
            ada.func_70012_b(8000.5, 64, 8000.5, 0, 0);
            assertTrue(run("as MaAda /canvas info").contains("[to MaAda] \u00a7cLook at a canvas first."));
        } finally {
            run("/deop MaAda");
            canvas.func_70106_y();
        }
        // The console is refused because it cannot look at anything.
        assertTrue(run("/canvas info").contains("\u00a7cOnly a player can look at a canvas."));
    }

    @Test
    void aClearWhileAnUnreadablePictureLoadsMakesTheCanvasEditableAgain() throws Exception {
        EntityPlayerMP cy = player("MaCy");
        cy.func_70012_b(9000.5, 64, 9000.5, 180, 0);
        EntityCanvas canvas = hang(cy, 1, 1);
        canvas.func_70107_b(9000.5, 64, 8997.5);
        // An empty file at the canvas's picture path cannot be read as an image, so loading it
        // fails.
        File picture = new File(DimensionManager.getCurrentSaveRootDirectory(), "btb_paintings/" + canvas.canvasId() + ".png");
        assertTrue(picture.getParentFile().isDirectory() || picture.getParentFile().mkdirs());
        assertTrue(picture.createNewFile());
        run("/op MaCy");
        try {
            assertTrue(run("as MaCy /canvas clear").contains("[to MaCy] \u00a7aCanvas cleared."));
            // Polls up to 200 times, 20 ms apart (about 4 s), until the session no longer reports
            // loading.
            for (int i = 0; i < 200 && ServerCanvasManager.describeSession(canvas.canvasId()).contains("loading"); i++) {
                Thread.sleep(20);
            }
            String session = ServerCanvasManager.describeSession(canvas.canvasId());
            // After the failed load the session must be neither loading nor read-only, so the
            // canvas can be edited again.
            assertFalse(session.contains("loading") || session.contains("READ-ONLY"), session);
        } finally {
            run("/deop MaCy");
            canvas.func_70106_y();
        }
    }

    @Test
    void canvasBudgetFindsOfflinePlayersByTheirLastName() {
        EntityPlayerMP ben = player("MaBen");
        EntityCanvas canvas = hang(ben, 1, 2);
        run("quit MaBen");
        try {
            // Lower-case maben finds the offline owner, and a 1x2 canvas counts as two of the 96
            // budget blocks.
            assertTrue(run("/canvas budget maben").contains("maben has 2 canvas blocks placed (budget: 96)."));
            assertTrue(run("/canvas budget MaNobody").contains("commands.generic.player.notFound"));
            // A missing name and an unknown word such as paint both print the usage.
            assertTrue(run("/canvas budget").contains("\u00a7cUsage: /canvas <clear|info|budget <player>>"));
            assertTrue(run("/canvas paint").contains("\u00a7cUsage: /canvas <clear|info|budget <player>>"));
        } finally {
            canvas.func_70106_y();
        }
    }
}
