// Stand-in for Minecraft 1.7.10: net.minecraft.entity.boss.BossStatus (no registry serves it); only what this mod uses.
package net.minecraft.entity.boss;

public class BossStatus {
}
