// Stand-in for Minecraft 1.7.10: net.minecraft.stats.StatisticsFile (no registry serves it); only what this mod uses.
package net.minecraft.stats;

public class StatisticsFile extends StatFileWriter {
    /** Marks every statistic to be sent to the player again; the stand-in sends nothing. */
    public void func_150883_b() {
    }
}
