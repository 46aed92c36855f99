// Stand-in for Minecraft 1.7.10: net.minecraft.scoreboard.ScoreObjective (no registry serves it); only what this mod uses.
package net.minecraft.scoreboard;

public class ScoreObjective {
    private Scoreboard field_96686_a;
    private String field_96683_d;

    public Scoreboard func_96682_a() {
        return field_96686_a;
    }

    public String func_96678_d() {
        return field_96683_d;
    }
}
