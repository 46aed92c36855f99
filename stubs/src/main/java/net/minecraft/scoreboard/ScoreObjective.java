// Stand-in for Minecraft 1.7.10: net.minecraft.scoreboard.ScoreObjective (no registry serves it); only what this mod uses.
package net.minecraft.scoreboard;

public class ScoreObjective {
    private final Scoreboard field_96686_a;
    private final String field_96684_b;
    private String field_96683_d;

    public ScoreObjective(Scoreboard scoreboard, String name) {
        this.field_96686_a = scoreboard;
        this.field_96684_b = name;
        this.field_96683_d = name;
    }

    public Scoreboard func_96682_a() {
        return field_96686_a;
    }

    public String func_96678_d() {
        return field_96683_d;
    }
}
