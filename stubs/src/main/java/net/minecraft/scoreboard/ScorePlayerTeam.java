// Stand-in for Minecraft 1.7.10: net.minecraft.scoreboard.ScorePlayerTeam (no registry serves it); only what this mod uses.
package net.minecraft.scoreboard;

public class ScorePlayerTeam {
    private String field_96674_g = "";
    private String field_96679_h = "";

    /** The name with the team's prefix and suffix (just the name without a team). */
    public static String func_96667_a(ScorePlayerTeam team, String name) {
        return team == null ? name : team.field_96674_g + name + team.field_96679_h;
    }
}
