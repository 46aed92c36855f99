package com.talvatra.mc17101.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wiki settings file: player name aliases and the login checks the publish rests on. */
class WikiStatsConfigTest {

    @Test
    void aliasesRefuseChainsAndSurviveAReload(@TempDir Path dir) {
        WikiStatsConfig.load(dir.toFile());
        assertTrue(new File(dir.toFile(), "mc17101_wikistats.properties").isFile());
        WikiStatsConfig.addPlayerNameAlias("OldSteve", "Steve");

        assertThrows(IllegalArgumentException.class, () -> WikiStatsConfig.addPlayerNameAlias("Steve", "Stevo"));
        assertThrows(IllegalArgumentException.class, () -> WikiStatsConfig.addPlayerNameAlias("Older", "oldsteve"));
        assertThrows(IllegalArgumentException.class, () -> WikiStatsConfig.addPlayerNameAlias("Bad name", "Steve"));

        WikiStatsConfig.load(dir.toFile());
        assertEquals("Steve", WikiStatsConfig.canonicalPlayerName("OLDSTEVE"));
        assertEquals("Alex", WikiStatsConfig.canonicalPlayerName("Alex"));
        assertTrue(WikiStatsConfig.removePlayerNameAlias("oldsteve"));
        WikiStatsConfig.load(dir.toFile());
        assertEquals(0, WikiStatsConfig.getPlayerNameAliases().size());
    }

    @Test
    void loginNeedsAnHttpAddressAndABotPasswordName(@TempDir Path dir) {
        WikiStatsConfig.load(dir.toFile());
        WikiStatsConfig.apiUrl = "ftp://wiki/api.php";
        assertEquals("apiUrl must be an http(s) address of api.php", WikiStatsConfig.connectionValidationError());
        WikiStatsConfig.apiUrl = "https://wiki/api.php";
        WikiStatsConfig.botUsername = "Account";
        assertTrue(WikiStatsConfig.connectionValidationError().startsWith("botUsername"));
        WikiStatsConfig.botUsername = "Account@Bot";
        WikiStatsConfig.botPassword = "secret";
        WikiStatsConfig.dailyPublishHour = 24;
        assertEquals("dailyPublishHour must be 0-23", WikiStatsConfig.dailyValidationError());
    }
}
