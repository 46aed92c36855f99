// Stand-in for Minecraft 1.7.10: net.minecraft.stats.IStatType (no registry serves it); only what this mod uses.
package net.minecraft.stats;

public interface IStatType {
    String func_75843_a(int value);
}
