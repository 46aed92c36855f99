// Stand-in for Minecraft 1.7.10: net.minecraft.entity.boss.IBossDisplayData (no registry serves it); only what this mod uses.
package net.minecraft.entity.boss;

public interface IBossDisplayData {
}
