package com.talvatra.mc17101.handler.server.wikistats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wiki.StandInWiki;

/** The wiki job against the stand-in wiki, and the stats file reading rules it rests on. */
class MediaWikiClientTest {

    private static final String PAGE = "<!-- BTB-WIKISTATS:MANAGED -->\n<!-- BTB-WIKISTATS:HASH:abc -->\nhello\n";

    private StandInWiki wiki;
    private String api;

    @BeforeEach
    void startWiki() throws IOException {
        wiki = new StandInWiki(0, StandInWiki.DEFAULT_USER, StandInWiki.DEFAULT_PASSWORD);
        wiki.start();
        api = "http://127.0.0.1:" + wiki.port() + "/w/api.php";
    }

    @AfterEach
    void stopWiki() {
        wiki.stop();
    }

    @Test
    void wrongBotPasswordIsRefused() {
        IOException failure = assertThrows(IOException.class,
                () -> new MediaWikiClient(api).testLogin(StandInWiki.DEFAULT_USER, "wrong"));
        assertTrue(failure.getMessage().startsWith("Wiki login failed"));
        assertFalse(MediaWikiClient.isTransientFailure(failure));
    }

    @Test
    void identicalSecondPublishLeavesThePageUnchanged() throws IOException {
        MediaWikiClient client = new MediaWikiClient(api);
        assertTrue(client.testLogin(StandInWiki.DEFAULT_USER, StandInWiki.DEFAULT_PASSWORD).canCreatePages());
        assertTrue(client.publishFullStatisticsPage(StandInWiki.DEFAULT_USER, StandInWiki.DEFAULT_PASSWORD,
                "Serverstatistik", PAGE, "abc").isChanged());
        MediaWikiClient.PublishResult second = new MediaWikiClient(api).publishFullStatisticsPage(
                StandInWiki.DEFAULT_USER, StandInWiki.DEFAULT_PASSWORD, "Serverstatistik", PAGE, "abc");
        assertFalse(second.isChanged());
        assertEquals(PAGE, wiki.page("Serverstatistik"));
        assertEquals(1, wiki.edits());
    }

    @Test
    void missingOverviewPageIsNotCreated() throws IOException {
        MediaWikiClient client = new MediaWikiClient(api);
        // The overview page is only ever updated; a page that does not exist yet is refused.
        client.publishManagedSupportPage(StandInWiki.DEFAULT_USER, StandInWiki.DEFAULT_PASSWORD,
                "Template:BTBI", PAGE, "abc", "wikitext", "x");
        assertThrows(IOException.class, () -> client.publishExistingManagedPage(StandInWiki.DEFAULT_USER,
                StandInWiki.DEFAULT_PASSWORD, "Serverstatistik/Data", PAGE, "abc", "Deaths"));
    }

    @Test
    void statsFileGivesValuesAndProgressAndSkipsFractions(@TempDir Path dir) throws IOException {
        File file = dir.resolve("player.json").toFile();
        Files.write(file.toPath(), ("{\"stat.deaths\":3,\"stat.damageDealt\":1.5,"
                + "\"achievement.exploreAllBiomes\":{\"value\":0,\"progress\":[\"Plains\",\"Desert\"]}}")
                .getBytes(StandardCharsets.UTF_8));
        StatsFileReader.Result result = StatsFileReader.read(file);
        assertEquals(Integer.valueOf(3), result.getValues().get("stat.deaths"));
        assertFalse(result.getValues().containsKey("stat.damageDealt"));
        assertEquals(Integer.valueOf(0), result.getValues().get("achievement.exploreAllBiomes"));
        assertEquals(2, result.getProgressValues().get("achievement.exploreAllBiomes").size());
        assertEquals(StatsInventoryScanner.Category.KILLED_BY,
                StatsInventoryScanner.categoryOf("stat.entityKilledBy.Creeper"));
        assertEquals(1L, StatsInventoryScanner.scan(dir.toFile()).getNonZeroValues());
    }
}
