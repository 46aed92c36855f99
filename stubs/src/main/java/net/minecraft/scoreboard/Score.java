// Stand-in for Minecraft 1.7.10: net.minecraft.scoreboard.Score (no registry serves it); only what this mod uses.
package net.minecraft.scoreboard;

public class Score {
    private final ScoreObjective field_96657_b;
    private final String field_96654_c;
    private int field_96655_e;

    public Score(Scoreboard scoreboard, ScoreObjective objective, String playerName) {
        this.field_96657_b = objective;
        this.field_96654_c = playerName;
    }

    public int func_96652_c() {
        return field_96655_e;
    }

    public String func_96653_e() {
        return field_96654_c;
    }
}
