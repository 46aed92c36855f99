// Stand-in for Minecraft 1.7.10: net.minecraft.scoreboard.Scoreboard (no registry serves it); only what this mod uses.
package net.minecraft.scoreboard;

import java.util.ArrayList;
import java.util.Collection;

/** A scoreboard; the stand-in keeps no scores or teams. */
public class Scoreboard {
    public Collection func_96534_i(ScoreObjective objective) {
        return new ArrayList();
    }

    public ScoreObjective func_96539_a(int slot) {
        return null;
    }

    public ScorePlayerTeam func_96509_i(String playerName) {
        return null;
    }
}
