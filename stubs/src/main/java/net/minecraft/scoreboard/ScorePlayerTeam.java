// Stand-in for Minecraft 1.7.10: net.minecraft.scoreboard.ScorePlayerTeam (no registry serves it); only what this mod uses.
package net.minecraft.scoreboard;

public class ScorePlayerTeam {
}
