// Stand-in for Minecraft 1.7.10: net.minecraft.scoreboard.Score (no registry serves it); only what this mod uses.
package net.minecraft.scoreboard;

public class Score {
    private String field_96654_c;
    private int field_96655_e;

    public int func_96652_c() {
        return field_96655_e;
    }

    public String func_96653_e() {
        return field_96654_c;
    }
}
