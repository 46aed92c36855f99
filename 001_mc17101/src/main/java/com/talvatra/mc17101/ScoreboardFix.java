/*
 * Takes over drawing of the sidebar scoreboard. Before the full overlay renders, the objective in
 * display slot 1 is saved in a field and the slot is cleared, so the overlay has no sidebar
 * objective to draw. After the overlay, the slot is restored and renderScoreboard draws the saved
 * objective with its own layout. The two handlers must run as a pair in each frame, because the
 * slot stays empty between them and only the post handler puts the objective back.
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

public class ScoreboardFix extends Gui {

    /**
     * Holds an objective only between the pre and post handlers of one frame, and is null
     * otherwise.
     */
    private ScoreObjective sidebarObjective;

    @SubscribeEvent
    public void onRenderGameOverlayPre(RenderGameOverlayEvent.Pre event) {
        if (event.type == RenderGameOverlayEvent.ElementType.ALL) {
            Minecraft mc = Minecraft.func_71410_x();
            Scoreboard scoreboard = mc.field_71441_e.func_96441_U();

            this.sidebarObjective = scoreboard.func_96539_a(1);
            
            if (this.sidebarObjective != null) {
                scoreboard.func_96530_a(1, null);
            }
        }
    }

    @SubscribeEvent
    public void onRenderGameOverlayPost(RenderGameOverlayEvent.Post event) {
        if (event.type == RenderGameOverlayEvent.ElementType.ALL) {
            Minecraft mc = Minecraft.func_71410_x();
            Scoreboard scoreboard = mc.field_71441_e.func_96441_U();

            if (this.sidebarObjective != null) {
                scoreboard.func_96530_a(1, this.sidebarObjective);
                this.renderScoreboard(this.sidebarObjective, event.resolution);
                // Cleared so that a later post event without a matching pre cannot restore or
                // redraw a stale objective.
                this.sidebarObjective = null;
            }
        }
    }

    private void renderScoreboard(ScoreObjective objective, ScaledResolution res) {
        Minecraft mc = Minecraft.func_71410_x();
        Scoreboard scoreboard = objective.func_96682_a();
        Collection<Score> collection = scoreboard.func_96534_i(objective);

        int width = res.func_78326_a();
        int height = res.func_78328_b();

        // Scores are drawn in the order the scoreboard returns them, with no sorting and no row
        // limit.
        ArrayList<Score> list = new ArrayList<Score>(collection);
        
        // Calculate width based on Title and Text
        int maxWidth = mc.field_71466_p.func_78256_a(objective.func_96678_d());

        // Each row is measured as the joined "name: score" string, so the widest row, or the
        // title, sets maxWidth.
        for (Score score : list) {
            ScorePlayerTeam team = scoreboard.func_96509_i(score.func_96653_e());
            String text = ScorePlayerTeam.func_96667_a(team, score.func_96653_e()) + ": " + EnumChatFormatting.RED + score.func_96652_c();
            maxWidth = Math.max(maxWidth, mc.field_71466_p.func_78256_a(text));
        }

        int listSize = list.size();
        int lineHeight = mc.field_71466_p.field_78288_b;
        int listHeight = listSize * lineHeight;
        // Places the list around mid-screen. Example: with height 240, lineHeight 9 and 5 scores,
        // listHeight is 45, so startY is 120 + 15 = 135, and totalHeight is 54.
        int startY = height / 2 + listHeight / 3;
        int totalHeight = (listSize + 1) * lineHeight;

        // Keeps the header on screen. Example: with height 40, lineHeight 9 and 5 scores, startY
        // is 35, which is below totalHeight 54, so it becomes 54. The next check then caps it at
        // 40.
        if (startY - totalHeight < 0) {
            startY = totalHeight;
        }

        if (startY > height) {
            startY = height;
        }

        int margin = 3;
        // xPos leaves a 3-pixel margin. right ends 1 pixel from the screen edge because it adds 2
        // back to width minus the margin.
        int xPos = width - maxWidth - margin;
        
        int row = 0;
        for (Score score : list) {
            row++;
            ScorePlayerTeam team = scoreboard.func_96509_i(score.func_96653_e());
            String playerName = ScorePlayerTeam.func_96667_a(team, score.func_96653_e());
            String scoreValue = EnumChatFormatting.RED + "" + score.func_96652_c();
            
            // Rows stack upward from startY, so the first score sits at the bottom. In the 135
            // example the rows start at y 126, 117, 108, 99 and 90.
            int yPos = startY - row * lineHeight;
            int right = width - margin + 2;

            // Background
            func_73734_a(xPos - 2, yPos, right, yPos + lineHeight, 0xC0000000);
            
            mc.field_71466_p.func_78276_b(playerName, xPos, yPos, 0xFFFFFFFF);
            // Right-aligns the score against the background's right edge.
            mc.field_71466_p.func_78276_b(scoreValue, right - mc.field_71466_p.func_78256_a(scoreValue), yPos, 0xFFFFFFFF);

            // Header
            if (row == listSize) {
                String title = objective.func_96678_d();
                // The header band ends at yPos - 1, leaving a 1-pixel separator strip from yPos -
                // 1 to yPos. In the 135 example it runs from 80 to 89 above the last row at 90.
                int headerTop = yPos - lineHeight - 1;
                
                func_73734_a(xPos - 2, headerTop, right, yPos - 1, 0xD0000000);
                
                // Separator line
                func_73734_a(xPos - 2, yPos - 1, right, yPos, 0xC0000000); 

                // Centers the title over the text column of width maxWidth that starts at xPos.
                mc.field_71466_p.func_78276_b(title, xPos + maxWidth / 2 - mc.field_71466_p.func_78256_a(title) / 2, yPos - lineHeight, 0xFFFFFFFF);
            }
        }
    }
}
