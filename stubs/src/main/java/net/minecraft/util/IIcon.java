// Stand-in for Minecraft 1.7.10: net.minecraft.util.IIcon (no registry serves it); only what this mod uses.
package net.minecraft.util;

/** A texture region. The methods have plain defaults so that every stand-in icon compiles. */
public interface IIcon {
    default int func_94211_a() {
        return 16;
    }

    default int func_94216_b() {
        return 16;
    }

    default float func_94209_e() {
        return 0.0F;
    }

    default float func_94212_f() {
        return 1.0F;
    }

    default float func_94214_a(double u) {
        return (float) (u / 16.0D);
    }

    default float func_94206_g() {
        return 0.0F;
    }

    default float func_94210_h() {
        return 1.0F;
    }

    default float func_94207_b(double v) {
        return (float) (v / 16.0D);
    }

    default String func_94215_i() {
        return "missingno";
    }
}
