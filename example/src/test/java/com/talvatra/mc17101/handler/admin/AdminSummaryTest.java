/*
 * Runs /btb summary through the console and reads per-category counts out of the reply with a
 * regex. The admin log is shared and never cleared, so the first test compares against a summary
 * taken before its own commands. The second test checks only the day count echoed back.
 */
package com.talvatra.mc17101.handler.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** /btb summary: the admin log of the last days counted per category, from the lines the mod's loggers wrote. */
class AdminSummaryTest {

    /** The summary's count for one category, 0 when it has none. */
    private static int count(String summary, String category) {
        // Each category appears as "§e", the name, "§f" and a number; a missing category counts as
        // 0, so the before/after difference stays right when a category first appears.
        Matcher m = Pattern.compile("§e" + category + " §f(\\d+)").matcher(summary);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static String summary(String days) {
        AdminLog.flush(5000);
        return ModFixture.run("/btb summary " + days);
    }

    @Test
    void summaryCountsTheLoginsAndCommandsThePlayersLeft() {
        String before = summary("1");
        // Three commands from two new names: CMD must rise by 3 and LOGIN by 2, since AsAnna's two
        // commands count as one login.
        ModFixture.run("as AsAnna /tps");
        ModFixture.run("as AsAnna /btb colors");
        ModFixture.run("as AsBert /tps");
        String after = summary("1");
        assertTrue(after.contains("§6[Summary] §f"), after);
        assertEquals(count(before, "CMD") + 3, count(after, "CMD"), after);
        assertEquals(count(before, "LOGIN") + 2, count(after, "LOGIN"), after);
    }

    @Test
    void daysAreClampedToOneToFourteenAndAWordMeansOne() {
        ModFixture.run("as AsCarl /tps");
        // 99 is clamped to 14, 0 is raised to 1, and a word that is not a number falls back to 1.
        assertTrue(summary("99").contains("over the last 14 day(s):"));
        assertTrue(summary("0").contains("over the last 1 day(s):"));
        assertTrue(summary("week").contains("over the last 1 day(s):"));
        assertTrue(summary("3").contains("over the last 3 day(s):"));
    }
}
