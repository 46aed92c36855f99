package com.talvatra.mc17101.handler.server.wikistats;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** The deaths overview: one row per player, most deaths first, rendered for the managed data page. */
final class ScoreboardWikiSnapshot {

    private static final String MANAGED_MARKER = "<!-- BTB-WIKISTATS:MANAGED -->";
    private static final String HASH_PREFIX = "<!-- BTB-WIKISTATS:HASH:";
    private static final String FORMAT_VERSION = "deaths-v1";

    private final String objectiveName;
    private final List<Map.Entry<String, Integer>> rows;
    private final String fingerprint;

    private ScoreboardWikiSnapshot(String objectiveName, List<Map.Entry<String, Integer>> rows) {
        this.objectiveName = objectiveName;
        this.rows = rows;
        this.fingerprint = fingerprint(objectiveName, rows);
    }

    /** Rows sorted by deaths, highest first, then by name ignoring case. */
    static ScoreboardWikiSnapshot fromDeaths(String objectiveName, Map<String, Integer> deathsByPlayer) {
        List<Map.Entry<String, Integer>> rows = new ArrayList<Map.Entry<String, Integer>>(deathsByPlayer.entrySet());
        Collections.sort(rows, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> left, Map.Entry<String, Integer> right) {
                int byValue = Integer.compare(right.getValue().intValue(), left.getValue().intValue());
                return byValue != 0 ? byValue : left.getKey().compareToIgnoreCase(right.getKey());
            }
        });
        return new ScoreboardWikiSnapshot(objectiveName, Collections.unmodifiableList(rows));
    }

    /** Equal values share a rank, so 5, 3, 3, 1 are ranked 1, 2, 2, 4. */
    String renderWikitext() {
        StringBuilder text = new StringBuilder(256 + rows.size() * 48);
        text.append(MANAGED_MARKER).append('\n')
                .append(HASH_PREFIX).append(fingerprint).append(" -->\n")
                .append("{| class=\"wikitable sortable\"\n")
                .append("! Placering!!Spelare!!").append(AllStatsWikiSnapshot.escapeWikitext(objectiveName)).append('\n');
        int rank = 0;
        for (int i = 0; i < rows.size(); i++) {
            Map.Entry<String, Integer> row = rows.get(i);
            if (i == 0 || row.getValue().intValue() != rows.get(i - 1).getValue().intValue()) rank = i + 1;
            text.append("|-\n| ").append(rank).append(" || ")
                    .append(AllStatsWikiSnapshot.escapeWikitext(row.getKey())).append(" || ")
                    .append(row.getValue()).append('\n');
        }
        if (rows.isEmpty()) text.append("|-\n| colspan=\"3\" | ''Ingen data''\n");
        return text.append("|}\n").toString();
    }

    String getFingerprint() { return fingerprint; }

    String getObjectiveName() { return objectiveName; }

    int size() { return rows.size(); }

    /** Covers the objective name and every row in order; no date, so identical data hashes equal. */
    private static String fingerprint(String objectiveName, List<Map.Entry<String, Integer>> rows) {
        StringBuilder canonical = new StringBuilder(FORMAT_VERSION).append('\0').append(objectiveName);
        for (Map.Entry<String, Integer> row : rows) {
            canonical.append('\0').append(row.getKey()).append(':').append(row.getValue());
        }
        return MediaWikiClient.hex("SHA-256", canonical.toString().getBytes(StandardCharsets.UTF_8));
    }
}
