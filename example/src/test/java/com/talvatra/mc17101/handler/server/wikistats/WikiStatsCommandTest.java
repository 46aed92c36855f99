/*
 * Runs each /wikistats sub-command at the console against a StandInWiki HTTP server that the mod
 * reaches on 127.0.0.1. BeforeAll writes three players' statistics files under their offline UUIDs
 * and has each join and quit once. BeforeEach starts a new wiki and writes a config that logs in
 * with its bot account; AfterEach stops it. AfterAll writes an empty config, so later test classes
 * find publishing unconfigured. Answers that arrive after the command are read with runUntil up to
 * a phrase. Tests then check the console text, the wiki's pages and its edit count. The static
 * helpers are package-visible because WikiStatsSchedulerTest reuses them.
 */
package com.talvatra.mc17101.handler.server.wikistats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.config.WikiStatsConfig;
import com.talvatra.mc17101.example.ModFixture;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import wiki.StandInWiki;

/**
 * Each {@code /wikistats} sub-command typed at the console, against a stand-in wiki started on a free port, over a
 * world with three players' statistics files; checked by what the wiki then holds and what the console is told.
 */
class WikiStatsCommandTest {

    /**
     * The mod only writes a page that holds this text, and the pages it creates start with it.
     */
    static final String MARKER = "<!-- BTB-WIKISTATS:MANAGED -->";

    private StandInWiki wiki;

    /** Writes a player's statistics file, world/stats/UUID.json, under the player's offline UUID. */
    static void statsFile(String name, String json) throws IOException {
        // nameUUIDFromBytes over "OfflinePlayer:" plus the name gives the name-based UUID an
        // offline server assigns to that name, so the file belongs to the player who joins under
        // it.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        File dir = new File(ModFixture.folder(), "world/stats");
        // Creates world/stats when the world has no statistics yet; its return value is ignored,
        // so an existing folder is no problem.
        dir.mkdirs();
        Files.write(new File(dir, id + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes config/mc17101_wikistats.properties and loads it, as the server's start does. */
    static void config(String lines) throws IOException {
        File dir = new File(ModFixture.folder(), "config");
        Files.write(new File(dir, "mc17101_wikistats.properties").toPath(), lines.getBytes(StandardCharsets.UTF_8));
        // Loading at once means the very next command already uses the new lines.
        WikiStatsConfig.load(dir);
    }

    /** The config lines that point the mod at this wiki with its bot account and this password. */
    static String login(StandInWiki wiki, String password) {
        return "apiUrl=http://127.0.0.1:" + wiki.port() + "/w/api.php\nbotUsername=" + StandInWiki.DEFAULT_USER
                + "\nbotPassword=" + password + "\n";
    }

    @BeforeAll
    static void threePlayersWithStatistics() throws IOException {
        // WikiAda has 5 deaths, 40 jumps and an achievement whose progress lists two biomes.
        // WikiBo and Wiki__Cy tie at 3 deaths for the shared rank. Wiki__Cy's double underscore is
        // checked for escaping, and its one entityKilledBy entry is the only kill statistic here.
        statsFile("WikiAda", "{\"stat.deaths\":5,\"stat.jump\":40,\"stat.mineBlock.1\":12,"
                + "\"achievement.exploreAllBiomes\":{\"value\":0,\"progress\":[\"Plains\",\"Desert\"]}}");
        statsFile("WikiBo", "{\"stat.deaths\":3,\"stat.jump\":7}");
        statsFile("Wiki__Cy", "{\"stat.deaths\":3,\"stat.entityKilledBy.Zombie\":1}");
        // Each has played here once, so the server knows the name behind the file.
        for (String name : new String[] {"WikiAda", "WikiBo", "Wiki__Cy"}) {
            ModFixture.run("as " + name + " /tps");
            ModFixture.run("quit " + name);
        }
    }

    @BeforeEach
    void startWiki() throws IOException {
        // Port 0 with the default account; a new wiki for each test, so pages and the edit count
        // start empty.
        wiki = new StandInWiki(0, StandInWiki.DEFAULT_USER, StandInWiki.DEFAULT_PASSWORD);
        wiki.start();
        // Written again before every test because several tests point the config elsewhere.
        config(login(wiki, StandInWiki.DEFAULT_PASSWORD));
    }

    @AfterEach
    void stopWiki() {
        wiki.stop();
    }

    @AfterAll
    static void noWiki() throws IOException {
        // No apiUrl is left behind, so publishing stays unconfigured after this class.
        config("");
    }

    @Test
    void testLogsInAsTheBot() {
        // runUntil keeps reading output until the phrase shows up, because the login answer comes
        // after the command has returned.
        String text = ModFixture.runUntil("/wikistats test", "Connected to the wiki");
        assertTrue(text.contains("Connected to the wiki as WikiBot (create pages: yes, upload: yes, replace uploads: yes)"),
                text);
    }

    @Test
    void testReportsAWrongPasswordAndAnAddressThatIsNotHttp() throws IOException {
        // Same address, wrong password: the wiki refuses the login and the failure is reported.
        config(login(wiki, "wrong"));
        String refused = ModFixture.runUntil("/wikistats test", "failed");
        assertTrue(refused.contains("Wiki statistics failed: Wiki login failed"), refused);
        // An ftp address is answered at once, so plain run suffices; apiUrl is followed by a line
        // end, so no other field is listed after it even with an odd bot name.
        config("apiUrl=ftp://wiki/api.php\nbotUsername=Account@Bot\nbotPassword=x\n");
        String address = ModFixture.run("/wikistats test");
        assertTrue(address.contains("not set up: apiUrl\n"), address);
    }

    @Test
    void pushWritesTheDeathsBoardOnceToTheExistingDataPage() {
        // Only a page the wiki's admin made and marked is written.
        String missing = ModFixture.runUntil("/wikistats push", "failed");
        // Without the page the push fails and creates nothing.
        assertTrue(missing.contains("Wiki statistics failed"), missing);
        assertNull(wiki.page("Serverstatistik/Data"));

        // adminEdit creates the page holding only the marker, as the wiki's admin would.
        wiki.adminEdit("Serverstatistik/Data", MARKER);
        String text = ModFixture.runUntil("/wikistats push", "Published the overview");
        assertTrue(text.contains("Published the overview with"), text);
        String page = wiki.page("Serverstatistik/Data");
        // Most deaths first; equal counts share a rank; "__" is kept from reading as wiki markup.
        assertTrue(page.contains("|-\n| 1 || WikiAda || 5\n|-\n| 2 || Wiki_&#95;Cy || 3\n|-\n| 2 || WikiBo || 3\n"), page);
        // The edit count before a second push; an overview that did not change must add no edit.
        int edits = wiki.edits();
        String again = ModFixture.runUntil("/wikistats push", "already up to date");
        assertTrue(again.contains("The overview page is already up to date."), again);
        assertEquals(edits, wiki.edits());
    }

    @Test
    void pushAllPublishesEveryStatisticPerPlayer() {
        // Writes the Serverstatistik page, which this test's wiki did not have beforehand, unlike
        // the marked Data page the overview push needs.
        String text = ModFixture.runUntil("/wikistats push all", "All statistics published");
        assertTrue(text.contains("All statistics published:"), text);
        String page = wiki.page("Serverstatistik");
        // The first 200 characters are shown if the page does not start with the marker.
        assertTrue(page.startsWith(MARKER), page.substring(0, 200));
        // Rows end in the player's link, "||" and the value: 40 and 7 are the jump counts written
        // for WikiAda and WikiBo.
        assertTrue(page.contains("'''Hopp'''"));
        assertTrue(page.contains("WikiAda]]||40\n") && page.contains("WikiBo]]||7\n"));
        // An achievement's progress counts the parts done (two biomes of those the achievement lists).
        assertTrue(page.contains("'''Explore All Biomes'''"));
        // WikiAda's progress list has two entries, so the cell starts with 2/.
        assertTrue(page.contains("WikiAda]]||2/"));
    }

    @Test
    void pushAllLeavesABannedPlayerOut() {
        // The ban is lifted in finally so WikiBo stays on the page for other tests.
        ModFixture.run("/ban WikiBo");
        try {
            ModFixture.runUntil("/wikistats push all", "All statistics published");
            String page = wiki.page("Serverstatistik");
            // WikiBo must not appear anywhere on the page, not only in the rows.
            assertTrue(page.contains("WikiAda]]") && !page.contains("WikiBo"), page);
        } finally {
            ModFixture.run("/pardon WikiBo");
        }
    }

    @Test
    void scanCountsTheSavedStatisticsAndSkipsBrokenFiles() throws IOException {
        File broken = new File(ModFixture.folder(), "world/stats/broken.json");
        // A JSON object cut off after its first key, which cannot be parsed; it is deleted in
        // finally so later scans see only the three players.
        Files.write(broken.toPath(), "{\"stat.jump\":".getBytes(StandardCharsets.UTF_8));
        try {
            // Waits until the output reaches the Kills part of the report.
            String text = ModFixture.runUntil("/wikistats scan", "Kills");
            assertTrue(text.contains("1 files skipped."), text);
            assertTrue(text.contains("killed by 1 / 1"), text);
        } finally {
            broken.delete();
        }
    }

    @Test
    void iconsSetupUploadsTheSpriteAndTemplatesOnce() {
        // The second run below must find the upload and templates unchanged and make no edit.
        String text = ModFixture.runUntil("/wikistats icons setup", "icon templates");
        assertTrue(text.contains("Uploaded BTB-WikiStats-Icons-v3.png with"), text);
        assertTrue(wiki.page("Template:BTBI").contains(MARKER), wiki.page("Template:BTBI"));
        // The style sheet page must exist; its content is not checked.
        assertTrue(wiki.page("Template:Serverikon/styles.css") != null);
        int edits = wiki.edits();
        String again = ModFixture.runUntil("/wikistats icons setup", "already up to date");
        assertTrue(again.contains("is already up to date"), again);
        assertEquals(edits, wiki.edits());
    }

    @Test
    void autoOnPublishesAtOnceAndIsSavedAutoOffStops() throws IOException {
        wiki.adminEdit("Serverstatistik/Data", MARKER);
        // The Data page is marked first because turning daily publishing on publishes at once.
        String on = ModFixture.runUntil("/wikistats auto on", "Daily statistics published");
        assertTrue(on.contains("Daily publishing is on, at 4:00."), on);
        assertTrue(wiki.page("Serverstatistik").startsWith(MARKER));
        // The status line's last-run date is compared with today in the Europe/Stockholm zone.
        String today = LocalDate.now(ZoneId.of("Europe/Stockholm")).toString();
        String status = ModFixture.run("/wikistats auto status");
        assertTrue(status.contains("Daily publishing: on, at 4:00, last run " + today + "."), status);
        // saved reads the properties file back, showing the switch was written to disk and not
        // only set in memory.
        assertTrue(saved().contains("enabled=true"), saved());

        String off = ModFixture.run("/wikistats auto off");
        assertTrue(off.contains("Daily publishing is off."), off);
        assertTrue(saved().contains("enabled=false"), saved());
    }

    @Test
    void aliasesAddListAndRemoveAndRefuseChains() throws IOException {
        String added = ModFixture.run("/wikistats alias add WikiOldAda WikiAda");
        assertTrue(added.contains("Statistics of WikiOldAda now count as WikiAda."), added);
        // An alias may not point at an old name, nor give a current name an alias of its own.
        assertTrue(ModFixture.run("/wikistats alias add WikiAda WikiAdaNew").contains("Cannot add that alias"));
        // wikioldada is already an old name, in other case, so it cannot be the target of a new
        // alias.
        assertTrue(ModFixture.run("/wikistats alias add WikiOlder wikioldada").contains("Cannot add that alias"));

        // Loading the file again before listing shows the alias was saved.
        WikiStatsConfig.load(new File(ModFixture.folder(), "config"));
        String list = ModFixture.run("/wikistats alias list");
        // Old names are kept in lower case: they match whatever the case.
        assertTrue(list.contains("Aliases: wikioldada=WikiAda"), list);
        assertTrue(ModFixture.run("/wikistats alias remove wikioldada").contains("Alias wikioldada removed."));
        // After removal, asking again by the mixed-case name reports that there is none.
        assertTrue(ModFixture.run("/wikistats alias remove WikiOldAda").contains("There is no alias WikiOldAda."));
        assertTrue(ModFixture.run("/wikistats alias list").contains("No aliases set."));
    }

    private static String saved() throws IOException {
        // Reads the whole properties file as UTF-8 text.
        return new String(Files.readAllBytes(new File(ModFixture.folder(), "config/mc17101_wikistats.properties").toPath()),
                StandardCharsets.UTF_8);
    }
}
