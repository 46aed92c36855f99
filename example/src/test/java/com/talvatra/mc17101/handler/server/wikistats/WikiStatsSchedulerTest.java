/*
 * Tests the daily wiki publish by posting FML server tick events: 1200 END ticks make one minute,
 * in which the scheduler checks once. The test then waits for the background wiki work to finish.
 * Each test gets a new wiki already holding the marked Data page, and resetSession clears what the
 * scheduler remembers of earlier attempts. daily() writes the hour, the last run date and the
 * password. Hours and dates are taken in the Europe/Stockholm zone, as the scheduler's recorded
 * date is compared with it. One test moves the private lastAttemptMillis back by reflection to
 * pass the retry delay, and another collects WARN log lines from the mod's log4j logger.
 */
package com.talvatra.mc17101.handler.server.wikistats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.WikiStatsConfig;
import com.talvatra.mc17101.example.ModFixture;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import wiki.StandInWiki;

/**
 * The daily publish, decided once a minute of server ticks by the scheduler the mod registered on the FML bus:
 * due, held off until the hour, already run today, and a failed run retried after its delay.
 */
class WikiStatsSchedulerTest {

    private StandInWiki wiki;

    @BeforeAll
    static void aPlayerWithStatistics() throws IOException {
        // One player's statistics, written and logged in once with the command test's helpers so
        // the server knows the name.
        WikiStatsCommandTest.statsFile("WikiSchedDora", "{\"stat.deaths\":2,\"stat.jump\":9}");
        ModFixture.run("as WikiSchedDora /tps");
        ModFixture.run("quit WikiSchedDora");
    }

    @BeforeEach
    void startWiki() throws IOException {
        wiki = new StandInWiki(0, StandInWiki.DEFAULT_USER, StandInWiki.DEFAULT_PASSWORD);
        // Marked before the wiki starts, so a due run has its Data page to write.
        wiki.adminEdit("Serverstatistik/Data", WikiStatsCommandTest.MARKER);
        wiki.start();
        // A new server session: no attempt made yet.
        WikiStatsScheduler.INSTANCE.resetSession();
    }

    @AfterEach
    void stopWiki() throws IOException {
        // An empty config turns the schedule off for the tests and classes that follow.
        WikiStatsCommandTest.config("");
        wiki.stop();
    }

    private static ZonedDateTime now() {
        // The same zone as the date the scheduler records, so the assertions compare like with
        // like.
        return ZonedDateTime.now(ZoneId.of("Europe/Stockholm"));
    }

    /** Daily publishing on, from this hour, last run on that date, with this bot password. */
    private void daily(int hour, String lastRun, String password) throws IOException {
        // For example, daily(0, "", pw) gives the three login lines, then enabled=true,
        // dailyPublishHour=0 and an empty lastAutomaticPublishDate, meaning it has never run.
        WikiStatsCommandTest.config(WikiStatsCommandTest.login(wiki, password)
                + "enabled=true\ndailyPublishHour=" + hour + "\nlastAutomaticPublishDate=" + lastRun + "\n");
    }

    /** One minute of server ticks: the scheduler checks once. */
    private static void aMinuteOfTicks() {
        // 20 ticks a second for 60 seconds is 1200 END-phase ticks.
        for (int i = 0; i < 20 * 60; i++) {
            FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /** Waits (at most ten seconds) until the background wiki work is done. */
    private static void awaitWikiWork() throws InterruptedException {
        // 200 polls of 50 ms allow at most ten seconds; it returns at once when nothing is running
        // and does not fail on its own, leaving that to the assertions.
        for (int i = 0; i < 200 && WikiStatsService.operationRunningForTest(); i++) Thread.sleep(50);
    }

    @Test
    void dueRunPublishesAndRecordsTheDay() throws Exception {
        // Hour 0 has always passed, and no date is recorded, so the run is due.
        daily(0, "", StandInWiki.DEFAULT_PASSWORD);
        aMinuteOfTicks();
        awaitWikiWork();
        assertEquals(WikiStatsCommandTest.MARKER, wiki.page("Serverstatistik").substring(0, WikiStatsCommandTest.MARKER.length()));
        // A successful run records today's date.
        assertEquals(now().toLocalDate().toString(), WikiStatsConfig.lastAutomaticPublishDate);
    }

    @Test
    void heldOffBeforeTheHour() throws Exception {
        // At hour 23 there is no later hour today, so the test is skipped.
        assumeTrue(now().getHour() < 23, "no later hour today");
        daily(now().getHour() + 1, "", StandInWiki.DEFAULT_PASSWORD);
        aMinuteOfTicks();
        awaitWikiWork();
        assertNull(wiki.page("Serverstatistik"));
        // Not even a login edit or a Data page write is made.
        assertEquals(0, wiki.edits());
    }

    @Test
    void notAgainOnTheDayItRan() throws Exception {
        // Today is already recorded, so nothing runs although the hour has passed.
        daily(0, now().toLocalDate().toString(), StandInWiki.DEFAULT_PASSWORD);
        aMinuteOfTicks();
        awaitWikiWork();
        assertNull(wiki.page("Serverstatistik"));
    }

    @Test
    void failedRunIsRetriedHalfAnHourLater() throws Exception {
        // The wrong password makes the login fail, so no page is written and the date stays empty.
        daily(0, "", "wrong-password");
        aMinuteOfTicks();
        awaitWikiWork();
        assertNull(wiki.page("Serverstatistik"));
        assertEquals("", WikiStatsConfig.lastAutomaticPublishDate);

        // With the password mended, the next minute's check still waits out the delay...
        daily(0, "", StandInWiki.DEFAULT_PASSWORD);
        aMinuteOfTicks();
        awaitWikiWork();
        assertNull(wiki.page("Serverstatistik"));

        // ...and once half an hour has gone by since the failed attempt, it runs again.
        Field last = WikiStatsScheduler.class.getDeclaredField("lastAttemptMillis");
        last.setAccessible(true);
        // 31 minutes back puts the attempt just past the half hour.
        last.setLong(WikiStatsScheduler.INSTANCE, System.currentTimeMillis() - 31 * 60 * 1000L);
        aMinuteOfTicks();
        awaitWikiWork();
        assertEquals(now().toLocalDate().toString(), WikiStatsConfig.lastAutomaticPublishDate);
    }

    @Test
    void aMissingFieldIsNamedInTheWarning() throws Exception {
        // Enabled with an hour but no apiUrl, botUsername or botPassword.
        WikiStatsCommandTest.config("enabled=true\ndailyPublishHour=0\n");
        List<String> warnings = new ArrayList<>();
        // No filter or layout; each event's formatted message is collected.
        AbstractAppender appender = new AbstractAppender("warnings", null, null) {
            @Override
            public void append(LogEvent event) {
                warnings.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // The cast to the log4j core Logger allows adding the appender and setting the level; WARN
        // lets the warning through even when the logger was set higher, and both are undone in
        // finally.
        Logger log = (Logger) OnePointSevenMod.LOG;
        Level level = log.getLevel();
        log.addAppender(appender);
        log.setLevel(Level.WARN);
        try {
            aMinuteOfTicks();
        } finally {
            log.setLevel(level);
            log.removeAppender(appender);
        }
        // The warning must name apiUrl.
        assertTrue(warnings.contains("Automatic wiki statistics publish is enabled but config field apiUrl is missing"),
                warnings.toString());
    }
}
