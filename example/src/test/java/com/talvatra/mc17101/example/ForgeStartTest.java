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
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("as Alice /tps\n/btb perk give Alice\nas Alice /nick Ally\n"
                    .getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            ForgeStart.main(new String[] {new File(dir, "world").getPath()});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text.contains("[to Alice] \u00a76[TPS]"), text);
        assertTrue(text.contains("Gave the supporter perk to Alice."), text);
        assertTrue(text.contains("You are now known as Ally."), text);
        assertTrue(text.contains("[start] server stopped"), text);
    }
}
