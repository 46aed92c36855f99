package com.talvatra.mc17101.handler.server.wikistats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The deaths overview table published to the wiki. */
class ScoreboardWikiSnapshotTest {

    private static Map<String, Integer> deaths(Object... nameThenCount) {
        Map<String, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < nameThenCount.length; i += 2) {
            map.put((String) nameThenCount[i], (Integer) nameThenCount[i + 1]);
        }
        return map;
    }

    @Test
    void rowsGoMostDeathsFirstWithSharedRanksAndEscapedNames() {
        String text = ScoreboardWikiSnapshot.fromDeaths("Döda", deaths("carl", 1, "Bob", 3, "a__b", 3, "Dee", 5))
                .renderWikitext();
        String table = text.substring(text.indexOf("{|"));
        assertEquals("{| class=\"wikitable sortable\"\n! Placering!!Spelare!!Döda\n"
                + "|-\n| 1 || Dee || 5\n|-\n| 2 || a_&#95;b || 3\n|-\n| 2 || Bob || 3\n|-\n| 4 || carl || 1\n|}\n",
                table);
        assertTrue(text.startsWith("<!-- BTB-WIKISTATS:MANAGED -->\n<!-- BTB-WIKISTATS:HASH:"));
    }

    @Test
    void emptyTableSaysNoDataAndTheHashFollowsOnlyTheData() {
        ScoreboardWikiSnapshot empty = ScoreboardWikiSnapshot.fromDeaths("Deaths|x", deaths());
        assertTrue(empty.renderWikitext().endsWith("! Placering!!Spelare!!Deaths&#124;x\n"
                + "|-\n| colspan=\"3\" | ''Ingen data''\n|}\n"));
        String hash = ScoreboardWikiSnapshot.fromDeaths("D", deaths("A", 2, "B", 1)).getFingerprint();
        assertEquals(hash, ScoreboardWikiSnapshot.fromDeaths("D", deaths("B", 1, "A", 2)).getFingerprint());
        assertNotEquals(hash, ScoreboardWikiSnapshot.fromDeaths("D", deaths("A", 2, "B", 2)).getFingerprint());
    }
}
