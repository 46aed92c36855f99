// Stand-in for Minecraft 1.7.10: net.minecraft.entity.boss.BossStatus (no registry serves it); only what this mod uses.
package net.minecraft.entity.boss;

public class BossStatus {
    public static float field_82828_a;
    public static int field_82826_b;
    public static String field_82827_c;
}
