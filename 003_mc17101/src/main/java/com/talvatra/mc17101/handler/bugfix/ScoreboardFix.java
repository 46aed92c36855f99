/*
 * Draws a scoreboard objective as a right-aligned sidebar. Scores are filtered and cut down to the
 * rows that fit the screen height. The widest row, capped at half the screen, sets the panel
 * width, and the block is centred vertically and then clamped to the screen margins. Rows are
 * drawn bottom-up from startY, each with a background, a right-aligned red score and a name
 * truncated with an ellipsis. The title header goes above the last row drawn. The class holds no
 * state and only the static method is used.
 */
package com.talvatra.mc17101.handler.bugfix;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.EnumChatFormatting;

/**
 * Cleans up the scoreboard HUD - positioning, padding, and bounds checking.
 */
@SideOnly(Side.CLIENT)
public final class ScoreboardFix extends Gui {

    /**
     * Space reserved above the scoreboard when working out how many rows fit.
     */
    private static final int TOP_MARGIN_PX = 10;

    /**
     * The minimum gap between the bottom of the screen and the scoreboard.
     */
    private static final int BOTTOM_MARGIN_PX = 5;

    /**
     * Smallest y the top of the header row may reach; enforced by the upward clamp in
     * renderScoreboard.
     */
    private static final int MIN_TOP_Y = 5;

    private static final int HORIZONTAL_PADDING = 3;

    private static final int ELEMENT_PADDING = 2;

    private static final int MIN_ENTRIES = 3;

    private static final int DEFAULT_MAX_ENTRIES = 15;

    private static final int TRUNCATION_MARGIN = 6;

    private static final int MAX_WIDTH_DIVISOR = 2;

    /**
     * ARGB colours: the high byte is alpha, so 0xC0 is mostly opaque black and the header's 0xD0
     * is slightly more opaque.
     */
    private static final int BG_COLOR = 0xC0000000;

    private static final int HEADER_BG_COLOR = 0xD0000000;

    private static final int TEXT_COLOR_WHITE = 0xFFFFFFFF;

    private ScoreboardFix() {}

    /**
     * Renders the bits on the scoreboard.
     *
     * @param objective scoreboard objective
     * @param height screen height
     * @param width screen width
     * @param font font renderer
     */
    public static void renderScoreboard (final ScoreObjective objective, final int height, final int width, final FontRenderer font) {
        final Scoreboard scoreboard = objective.func_96682_a();
        final Collection< ? > collection = scoreboard.func_96534_i(objective);

        final int lineHeight = font.field_78288_b;
        // With height 240 and a 9px line, this gives 240-10-5-9=216, so 216/9=24 rows. A very
        // short screen can make it negative, which MIN_ENTRIES then raises to 3.
        final int availableHeight = height - TOP_MARGIN_PX - BOTTOM_MARGIN_PX - lineHeight;
        final int maxEntries = availableHeight / lineHeight;
        final int safeMax = Math.max(MIN_ENTRIES, maxEntries);

        // Keeps only the last safeMax visible scores
        final Deque<Score> queue = new ArrayDeque<>(DEFAULT_MAX_ENTRIES);

        // The deque works as a sliding window over the scores in iteration order: with safeMax 3
        // and scores A to E, only C, D and E remain.
        for (final Iterator< ? > iterator = collection.iterator(); iterator.hasNext();) {
            final Score score = (Score) iterator.next();

            // Null scores, null names and names starting with '#' are skipped and take no row.
            if (score == null || score.func_96653_e() == null
                    || score.func_96653_e().startsWith("#")) {
                continue;
            }

            if (queue.size() == safeMax) {
                queue.removeFirst();
            }

            queue.addLast(score);
        }

        final List<Score> list = new ArrayList<>(queue);
        // Width starts from the title, so the panel is no narrower than its header unless the cap
        // below applies.
        int maxWidth = font.func_78256_a(objective.func_96678_d());

        for (final Score score : list) {
            final ScorePlayerTeam team = scoreboard.func_96509_i(score.func_96653_e());
            // Measures the same name, separator and score that are drawn later, so the widest row
            // fits.
            final String entry = ScorePlayerTeam.func_96667_a(team, score.func_96653_e()) + ": "
                    + EnumChatFormatting.RED + score.func_96652_c();
            maxWidth = Math.max(maxWidth, font.func_78256_a(entry));
        }

        final int maxAllowedWidth = width / MAX_WIDTH_DIVISOR;
        // Rows wider than half the screen then get their names truncated when drawn.
        if (maxWidth > maxAllowedWidth) {
            maxWidth = maxAllowedWidth;
        }

        final int listSize = list.size();
        final int listHeight = listSize * lineHeight;
        final int verticalCenter = height / 2;
        // Centres the list: height 240 with 5 rows of 9px gives startY 120+22=142, and the rows
        // occupy y 97 to 142.
        int startY = verticalCenter + listHeight / 2;

        // startY is the bottom edge of the lowest row, so it may not cross the bottom margin.
        if (startY > height - BOTTOM_MARGIN_PX) {
            startY = height - BOTTOM_MARGIN_PX;
        }

        // Checked after the bottom clamp, so the top limit wins: on small screens the block is
        // pushed down, possibly past the bottom margin.
        if (startY - listHeight - lineHeight < MIN_TOP_Y) {
            startY = listHeight + lineHeight + MIN_TOP_Y;
        }

        final int xPos = width - maxWidth - HORIZONTAL_PADDING;
        int rowIndex = 0;

        for (final Score score : list) {
            ++rowIndex;
            final ScorePlayerTeam team = scoreboard.func_96509_i(score.func_96653_e());
            final String playerName = ScorePlayerTeam.func_96667_a(team, score.func_96653_e());
            final String scoreText = EnumChatFormatting.RED + "" + score.func_96652_c();
            final int yPos = startY - rowIndex * lineHeight;
            // With the current constants the background ends 1px from the right screen edge
            // (width-3+2).
            final int rightX = width - HORIZONTAL_PADDING + ELEMENT_PADDING;

            func_73734_a(xPos - ELEMENT_PADDING, yPos, rightX, yPos + lineHeight, BG_COLOR);

            final int scoreWidth = font.func_78256_a(scoreText);
            font.func_78276_b(scoreText, rightX - scoreWidth, yPos, TEXT_COLOR_WHITE);

            // This can go negative; trimWidth is then clamped to 0 before the ellipsis is
            // appended.
            final int nameAvailableWidth = maxWidth - scoreWidth - ELEMENT_PADDING;
            String renderName = playerName;

            if (font.func_78256_a(renderName) > nameAvailableWidth) {
                // TRUNCATION_MARGIN leaves room for the appended "...".
                final int trimWidth = Math.max(0, nameAvailableWidth - TRUNCATION_MARGIN);
                renderName = font.func_78269_a(renderName, trimWidth) + "...";
            }

            font.func_78276_b(renderName, xPos, yPos, TEXT_COLOR_WHITE);

            // The last row drawn is the topmost, so the header sits directly above it. An empty
            // list draws no header.
            if (rowIndex == listSize) {
                String headerText = objective.func_96678_d();
                func_73734_a(xPos - ELEMENT_PADDING, yPos - lineHeight - 1, rightX, yPos - 1, HEADER_BG_COLOR);
                // Fills the 1px gap between the header and the top row with the row colour.
                func_73734_a(xPos - ELEMENT_PADDING, yPos - 1, rightX, yPos, BG_COLOR);

                final int headerWidth = font.func_78256_a(headerText);
                int headerX = xPos + maxWidth / 2 - headerWidth / 2;

                // Because maxWidth started at the title width, this only triggers when the
                // half-screen cap shrank the panel; the title is then left-aligned and truncated.
                if (headerWidth > maxWidth) {
                    headerX = xPos;
                    headerText = font.func_78269_a(headerText, Math.max(0, maxWidth - TRUNCATION_MARGIN)) + "...";
                }

                font.func_78276_b(headerText, headerX, yPos - lineHeight, TEXT_COLOR_WHITE);
            }
        }
    }
}
