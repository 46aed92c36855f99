package com.talvatra.mc17101.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start loads the mod with its mixins and runs console and player commands through it. */
class ForgeStartTest {

    @Test
    void runsCommandsAsConsoleAndAsPlayers(@TempDir File dir) throws Exception {
        String text = start(dir, "as Alice /tps\n/btb perk give Alice\nas Alice /nick Ally\n");
        assertTrue(text.contains("[to Alice] \u00a76[TPS]"), text);
        assertTrue(text.contains("Gave the supporter perk to Alice."), text);
        assertTrue(text.contains("You are now known as Ally."), text);
        assertTrue(text.contains("[start] server stopped"), text);
    }

    @Test
    void aPlayerSeenAndTheWorldDataKeptInAnEarlierRunAreThereAfterARestart(@TempDir File dir) throws Exception {
        start(dir, "as Bob /tps\nquit Bob\n/btb loot reroll dungeonChest apply\n");
        String text = start(dir, "/btb area grant Bob\n/setjoinmsg -p Bob Welcome back\n/btb loot reroll\n");
        assertTrue(text.contains("Bob may now edit map areas"), text);
        // The loot table's version is world saved data, written at the stop and read back.
        assertTrue(text.contains("dungeonChest \u00a77version 1"), text);
        // The offline player is found through Forge's username cache, kept between runs.
        assertTrue(text.contains("Join message set: \u00a7f%player% Welcome back\u00a77 (Bob)"), text);
    }

    /** Runs the start over the world folder in the directory with the input lines; returns what it printed. */
    private static String start(File dir, String input) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            ForgeStart.main(new String[] {new File(dir, "world").getPath()});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }
}
