package com.talvatra.mc17101.areas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dynmap.DynmapCommonAPI;
import org.dynmap.DynmapCommonAPIListener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * /btb area: map keys and grants, the areas drawn through Dynmap's web chat with a key, their list, history, undo,
 * backups and restore, and the web files.
 */
class AreaCommandTest {

    private static int token;
    private String key;

    @BeforeEach
    void opWithAKey() {
        ModFixture.run("/op AcAda");
        key = keyIn(ModFixture.run("as AcAda /btb area key"));
    }

    @AfterEach
    void deop() {
        ModFixture.run("/deop AcAda");
    }

    private static String keyIn(String said) {
        Matcher m = Pattern.compile("Your map key: §f(\\S+) ").matcher(said);
        assertTrue(m.find(), said);
        return m.group(1);
    }

    /** Sends a one-line request in Dynmap's web chat, as the map page does; returns the answer's code and detail. */
    private static String web(String key, String json) {
        return web(key, "1/1", json);
    }

    private static String web(String key, String part, String json) {
        String t = "t" + ++token;
        ModFixture.console().run("web Page !btbarea " + key + " " + t + " " + part + " " + json);
        for (AreaService.Answer a : AreaService.answersSnapshot()) {
            if (a.token.equals(t)) return a.code + (a.detail == null ? "" : " " + a.detail);
        }
        return "none";
    }

    private static String add(String key, String id, String label, String level, String parent, String x) {
        return web(key, "{\"op\":\"add\",\"id\":\"" + id + "\",\"label\":\"" + label + "\",\"world\":\"world\",\"level\":\""
                + level + "\"" + (parent == null ? "" : ",\"parent\":\"" + parent + "\"") + ",\"x\":[" + x
                + "],\"z\":[0,10,10],\"color\":\"ff8800\"}");
    }

    /** The number of the newest history entry about the label. */
    private static int change(String label) {
        Matcher m = Pattern.compile("§e#(\\d+) [^\n]*: \\w+ " + label + "\n").matcher(ModFixture.run("/btb area history"));
        assertTrue(m.find(), label);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void areasDrawnWithAnOpsKeyAreListedAndCountedPerLevel() {
        String before = ModFixture.run("/btb area status");
        String[] code = new String[1];
        String told = ModFixture.printed(() -> code[0] = add(key, "norrland", "Norrland", "country", "world", "0,100,0"));
        assertEquals("ADDED Norrland", code[0]);
        assertTrue(told.contains("[to AcAda] §7[Areas] AcAda added Norrland (world)."), told);
        assertTrue(told.contains("[dynmap] area marker created: btb.countries norrland \"Norrland\" in world, 3 corners"),
                told);
        assertEquals("ADDED Lappland", add(key, "lappland", "Lappland", "region", "norrland", "0,50,50"));
        assertEquals("BAD_PARENT", add(key, "kiruna", "Kiruna", "place", "norrland", "0,5,5"));

        String list = ModFixture.run("/btb area list");
        assertTrue(list.contains("§eNorrland §7(norrland) country, world, 3 corners"), list);
        assertTrue(list.contains("§eLappland §7(lappland) region in Norrland, world, 3 corners"), list);
        assertFalse(list.contains("kiruna"), list);
        String after = ModFixture.run("/btb area status");
        assertEquals(count(before, 0) + 1, count(after, 0), after);
        assertEquals(count(before, 1) + 1, count(after, 1), after);
        String deleted = ModFixture.run("/btb area delete lappland");
        assertTrue(deleted.contains("[dynmap] area marker deleted: btb.regions lappland \"Lappland\""), deleted);
        ModFixture.run("/btb area delete norrland");
    }

    /** The status line's count of countries (0), regions (1) or places (2). */
    private static int count(String status, int level) {
        Matcher m = Pattern.compile("§6Areas: §f(\\d+) §7countries, §f(\\d+) §7regions, §f(\\d+) §7places").matcher(status);
        assertTrue(m.find(), status);
        return Integer.parseInt(m.group(level + 1));
    }

    @Test
    void deleteAndUndoPutAnAreaBackAndALaterChangeNeedsForce() {
        add(key, "gotland", "Gotland", "region", null, "0,20,20");
        assertTrue(ModFixture.run("/btb area delete GOTLAND").contains("§aArea Gotland deleted."));
        assertTrue(ModFixture.run("/btb area delete gotland").contains("§cNo area with id \"gotland\"."));
        int deleted = change("Gotland");
        String undone = ModFixture.run("/btb area undo #" + deleted);
        assertTrue(undone.contains("§aChange #" + deleted + " (Gotland) undone as change #" + (deleted + 1) + "."), undone);
        assertTrue(ModFixture.run("/btb area list").contains("§eGotland §7(gotland) region"));
        assertTrue(ModFixture.run("/btb area history").contains("(undone by #" + (deleted + 1) + ")"));

        add(key, "gotland", "Gotland", "region", null, "0,30,30");
        String clash = ModFixture.run("/btb area undo " + deleted);
        assertTrue(clash.contains("§eGotland was changed later by AcAda at "), clash);
        assertTrue(clash.contains("Click to undo #" + deleted + " anyway (force)."), clash);
        assertTrue(ModFixture.run("/btb area undo " + deleted + " FORCE").contains("§aChange #" + deleted + " (Gotland) undone"));
        ModFixture.run("/btb area delete gotland");
    }

    @Test
    void undoRefusesAMissingOrUnknownNumber() {
        String usage = "§cUsage: /btb area [status|";
        assertTrue(ModFixture.run("/btb area undo").contains(usage));
        assertTrue(ModFixture.run("/btb area undo last").contains(usage));
        assertTrue(ModFixture.run("/btb area undo 0").contains(usage));
        assertTrue(ModFixture.run("/btb area undo 99999").contains("§cThere is no change #99999 to undo."));
        assertTrue(ModFixture.run("/btb area fold").contains(usage));
    }

    @Test
    void restoreShowsWhatTheBackupChangesAndPutsItBackOnConfirm() {
        add(key, "oland", "Oland", "region", null, "0,40,40");
        String made = ModFixture.run("/btb area backup");
        Matcher m = Pattern.compile("§aBackup (\\S+) made \\((\\d+) areas\\)\\.").matcher(made);
        assertTrue(m.find(), made);
        String day = m.group(1);
        assertTrue(ModFixture.run("/btb area backups").contains("§e" + day + " §7" + m.group(2) + " areas"));
        assertTrue(ModFixture.run("/btb area restore " + day).contains("The map already matches the backup of " + day));
        ModFixture.run("/btb area delete oland");
        add(key, "skane", "Skane", "region", null, "0,60,60");

        String preview = ModFixture.run("/btb area restore " + day);
        assertTrue(preview.contains("§eRestoring " + day + " changes 0 areas, brings back 1 and removes 1."), preview);
        assertTrue(ModFixture.run("/btb area list").contains("(skane)"));
        String restored = ModFixture.run("/btb area restore " + day + " confirm");
        assertTrue(restored.contains("§aBackup " + day + " restored as change #"), restored);
        assertTrue(restored.contains("(2 areas)."), restored);
        String list = ModFixture.run("/btb area list");
        assertTrue(list.contains("(oland)") && !list.contains("(skane)"), list);
        assertTrue(ModFixture.run("/btb area restore 1999-01-01").contains("§cNo backup for 1999-01-01."));
        ModFixture.run("/btb area delete oland");
    }

    @Test
    void aGrantedPlayerGetsAKeyWithoutOpUntilRevokedAndANewKeyRetiresTheOld() {
        assertTrue(ModFixture.run("as AcBo /btb area key").contains("[to AcBo] §cOnly operators can use this."));
        String granted = ModFixture.run("/btb area grant acbo");
        assertTrue(granted.contains("§aAcBo may now edit map areas"), granted);
        assertTrue(granted.contains("[to AcBo] §aServer let you edit the map areas."), granted);
        String first = keyIn(ModFixture.run("as AcBo /btb area key"));
        assertEquals("ADDED Bohus", add(first, "bohus", "Bohus", "region", null, "0,70,70"));
        String keys = ModFixture.run("/btb area keys");
        assertTrue(keys.contains("§eAcBo §7granted "), keys);
        assertTrue(keys.contains(" by Server"), keys);

        String renewed = ModFixture.run("as AcBo /btb area newkey");
        assertTrue(renewed.contains("§eYour old map key no longer works."), renewed);
        assertEquals("WRONG_KEY wrong key", add(first, "bohus", "Bohus", "region", null, "0,71,71"));
        String second = keyIn(renewed);

        assertTrue(ModFixture.run("/btb area revoke ACBO").contains("§aMap key of ACBO revoked."));
        assertTrue(ModFixture.run("as AcBo /btb area key").contains("[to AcBo] §cOnly operators can use this."));
        assertEquals("WRONG_KEY wrong key", add(second, "bohus", "Bohus", "region", null, "0,72,72"));
        assertTrue(ModFixture.run("/btb area revoke AcBo").contains("§cAcBo has no map key."));
        ModFixture.run("/btb area delete bohus");
    }

    @Test
    void keysAreForPlayersAndGrantsForKnownPlayers() {
        assertTrue(ModFixture.run("/btb area key").contains("§cOnly a player has a map key."));
        assertTrue(ModFixture.run("/btb area grant AcNobody").contains("§cUnknown player \"AcNobody\"."));
        assertTrue(ModFixture.run("/btb area grant").contains("§cUsage: /btb area"));
        ModFixture.run("/deop AcAda");
        assertEquals("NOT_OP", add(key, "halland", "Halland", "region", null, "0,80,80"));
    }

    @Test
    void requestsSplitOverTwoLinesAreJoinedAndBadShapesRefused() {
        String json = "{\"op\":\"add\",\"id\":\"dalarna\",\"label\":\"Dalarna\",\"world\":\"world\","
                + "\"x\":[0,10,10],\"z\":[0,0,10],\"color\":\"ff8800\"}";
        assertTrue(DynmapCommonAPIListener.fireWebChatEvent("web", "Page", "!btbareaX " + key + " s 1/1 {}"));
        // The word alone is a request too short to read: taken from the chat, not shown.
        assertFalse(DynmapCommonAPIListener.fireWebChatEvent("web", "Page", "!btbarea"));
        assertFalse(DynmapCommonAPIListener.fireWebChatEvent("web", "Page", "!btbarea " + key + " s 2/2 " + json.substring(40)));
        assertFalse(DynmapCommonAPIListener.fireWebChatEvent("web", "Page", "!btbarea " + key + " s 1/2 " + json.substring(0, 40)));
        assertTrue(ModFixture.run("/btb area list").contains("§eDalarna §7(dalarna) region"));
        assertEquals("BAD bad part numbers", web(key, "3/2", json));
        assertEquals("BAD flat shape", web(key, json.replace("[0,0,10]", "[0,0,0.5]")));
        assertEquals("BAD bad id", web(key, json.replace("dalarna", "Dalarna!")));
        ModFixture.run("/btb area delete dalarna");
    }

    @Test
    void installWritesTheWebFilesOnceDynmapsWebFolderIsThereAndRedrawNeedsDynmap() {
        File web = new File(ModFixture.folder(), "dynmap/web/js");
        for (File file : web.listFiles()) assertTrue(file.delete());
        assertTrue(web.delete());
        assertTrue(ModFixture.run("/btb area install").contains("§7Web files: not written: no "));
        assertTrue(web.mkdirs());
        String installed = ModFixture.run("/btb area install");
        assertTrue(installed.contains("§7Web files: written to "), installed);
        assertTrue(installed.contains("[btbareas.js, btbareas.main.js]"), installed);
        assertTrue(ModFixture.run("/btb area status").contains("§7Web files: §ayes"));

        add(key, "vastergotland", "Vastergotland", "region", null, "0,90,90");
        List<Area> all = AreaService.store().all();
        assertTrue(ModFixture.run("/btb area redraw").contains("§aRedrew " + all.size() + " areas on the map."));
        DynmapCommonAPI dynmap = DynmapCommonAPIListener.dynmapapi;
        DynmapCommonAPIListener.apiTerminated(dynmap);
        try {
            assertTrue(ModFixture.run("/btb area redraw").contains("§cDynmap is not installed, so nothing is drawn."));
        } finally {
            DynmapCommonAPIListener.apiInitialized(dynmap);
            ModFixture.run("/btb area delete vastergotland");
        }
    }
}
