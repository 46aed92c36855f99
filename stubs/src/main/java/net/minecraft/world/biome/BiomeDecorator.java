// Stand-in for Minecraft 1.7.10: net.minecraft.world.biome.BiomeDecorator (no registry serves it); only what this mod uses.
package net.minecraft.world.biome;

import java.util.Random;

import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraft.world.gen.feature.WorldGenMinable;
import net.minecraft.world.gen.feature.WorldGenerator;

public class BiomeDecorator {
    protected World field_76815_a;
    protected Random field_76813_b;
    protected int field_76814_c;
    protected int field_76811_d;
    protected WorldGenerator field_76823_i = new WorldGenMinable(Blocks.field_150346_d, 32);
    protected WorldGenerator field_76820_j = new WorldGenMinable(Blocks.field_150351_n, 32);
    protected WorldGenerator field_76821_k = new WorldGenMinable(Blocks.field_150365_q, 16);
    protected WorldGenerator field_76818_l = new WorldGenMinable(Blocks.field_150366_p, 8);
    protected WorldGenerator field_76819_m = new WorldGenMinable(Blocks.field_150352_o, 8);
    protected WorldGenerator field_76816_n = new WorldGenMinable(Blocks.field_150450_ax, 7);
    protected WorldGenerator field_76817_o = new WorldGenMinable(Blocks.field_150482_ag, 7);
    protected WorldGenerator field_76831_p = new WorldGenMinable(Blocks.field_150369_x, 6);
    public int field_76832_z;
    public int field_76802_A = 2;
    public int field_76803_B = 1;
    public int field_76804_C;
    public int field_76799_E;
    public int field_76800_F;
    public int field_76801_G = 1;
    public int field_76805_H = 3;
    public int field_76806_I = 1;
    public boolean field_76808_K = true;

    /**
     * Places no ores, unlike Minecraft, which feeds these generators to the helpers below.
     */
    protected void func_76797_b() {
    }

    /**
     * Empty; Minecraft runs generator count times at heights minY to maxY.
     */
    protected void func_76795_a(int count, WorldGenerator generator, int minY, int maxY) {
    }

    protected void func_76793_b(int count, WorldGenerator generator, int centerY, int spread) {
    }
}
