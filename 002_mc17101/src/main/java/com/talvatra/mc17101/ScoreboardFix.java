/*
 * Client overlay handlers that draw the slot-1 scoreboard objective themselves, with no cap on the
 * number of rows. In the Pre event for ElementType.ALL, the objective is saved in sidebarObjective
 * and slot 1 is cleared, so overlay rendering between the two events finds no objective there. In
 * the Post event, the slot is restored and renderScoreboard draws every score above a title bar at
 * the right edge. Pre must precede Post in the same frame, since the field carries the objective
 * between them.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

/**
 * Removes the Scoreboard 15 line limit.
 */
public class ScoreboardFix extends Gui {
    /**
     * Non-null only between a Pre and a Post of one frame; Post resets it after drawing.
     */
    private ScoreObjective sidebarObjective;

    @SubscribeEvent
    public void onRenderGameOverlayPre(RenderGameOverlayEvent.Pre event) {
        if (event.type == RenderGameOverlayEvent.ElementType.ALL) {
            Minecraft mc = Minecraft.func_71410_x();
            Scoreboard scoreboard = mc.field_71441_e.func_96441_U();

            sidebarObjective = scoreboard.func_96539_a(1);

            if (sidebarObjective != null) {
                scoreboard.func_96530_a(1, (ScoreObjective) null);
            }
        }
    }

    @SubscribeEvent
    public void onRenderGameOverlayPost(RenderGameOverlayEvent.Post event) {
        if (event.type == RenderGameOverlayEvent.ElementType.ALL) {
            Minecraft mc = Minecraft.func_71410_x();
            Scoreboard scoreboard = mc.field_71441_e.func_96441_U();

            if (sidebarObjective != null) {
                // Restoring the slot before drawing leaves the scoreboard unchanged for any other
                // code once the frame ends.
                scoreboard.func_96530_a(1, sidebarObjective);
                renderScoreboard(sidebarObjective, event.resolution);
                sidebarObjective = null;
            }
        }
    }

    private void renderScoreboard(ScoreObjective objective, ScaledResolution res) {
        Minecraft mc = Minecraft.func_71410_x();
        Scoreboard scoreboard = objective.func_96682_a();

        Collection collection = scoreboard.func_96534_i(objective);
        int width = res.func_78326_a();
        int height = res.func_78328_b();

        // List of any size
        ArrayList<Score> list = new ArrayList<Score>(collection);

        // Width starts as the title's width and is widened by each measured "name: score" line.
        int maxWidth = mc.field_71466_p.func_78256_a(objective.func_96678_d());

        // Find longest name
        for (Score score : list) {
            ScorePlayerTeam team = scoreboard.func_96509_i(score.func_96653_e());
            // The measured string includes ": " and the score, so maxWidth leaves room for the
            // right-aligned score beside the name drawn later.
            String scoreName = ScorePlayerTeam.func_96667_a(team, score.func_96653_e()) + ": " + EnumChatFormatting.RED + score.func_96652_c();
            maxWidth = Math.max(maxWidth, mc.field_71466_p.func_78256_a(scoreName));
        }

        int listSize = list.size();
        int lineHeight = mc.field_71466_p.field_78288_b;
        int listHeight = listSize * lineHeight;

        // Rows are drawn upward from startY. Example: height 240, 10 scores, lineHeight 9 gives
        // listHeight 90, startY 120+30=150 and totalHeight 99, which passes both checks.
        int startY = height / 2 + listHeight / 3;
        int totalHeight = (listSize + 1) * lineHeight;

        // Scoreboard position
        if (startY - totalHeight < 0) {
            startY = totalHeight;
        }

        // When totalHeight exceeds the screen height this second check wins, e.g. 30 rows of 9
        // give 279, startY becomes 240 and the top rows land above y=0.
        if (startY > height) {
            startY = height;
        }

        int padding = 3;
        // Example: width 427 and maxWidth 80 put the text's left edge at 344.
        int xPos = width - maxWidth - padding;

        int index = 0;

        for (Score score : list) {
            // Pre-incrementing puts the first score one line above startY, so collection order
            // runs from bottom to top.
            index++;
            ScorePlayerTeam team = scoreboard.func_96509_i(score.func_96653_e());
            String playerName = ScorePlayerTeam.func_96667_a(team, score.func_96653_e());
            String scoreValue = EnumChatFormatting.RED + "" + score.func_96652_c();
            int yPos = startY - index * lineHeight;

            // With padding 3 the background ends one pixel short of the screen edge, e.g. 426 on a
            // 427-wide screen.
            int right = width - padding + 2;

            // Colours are ARGB, so 0xC0 alpha gives a translucent black row background.
            func_73734_a(xPos - 2, yPos, right, yPos + lineHeight, 0xC0000000);
            mc.field_71466_p.func_78276_b(playerName, xPos, yPos, 0xFFFFFFFF);
            mc.field_71466_p.func_78276_b(scoreValue, right - mc.field_71466_p.func_78256_a(scoreValue), yPos, 0xFFFFFFFF);

            // After the topmost row, draws a darker title band above it and a one-pixel strip
            // between, with the title centred on maxWidth.
            if (index == listSize) {
                String title = objective.func_96678_d();
                func_73734_a(xPos - 2, yPos - lineHeight - 1, right, yPos - 1, 0xD0000000);
                func_73734_a(xPos - 2, yPos - 1, right, yPos, 0xC0000000);
                mc.field_71466_p.func_78276_b(title, xPos + maxWidth / 2 - mc.field_71466_p.func_78256_a(title) / 2, yPos - lineHeight, 0xFFFFFFFF);
            }
        }
    }
}
