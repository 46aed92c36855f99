// Stand-in for Minecraft 1.7.10: net.minecraft.dispenser.IPosition (no registry serves it); only what this mod uses.
package net.minecraft.dispenser;

public interface IPosition {
    double func_82615_a();

    double func_82617_b();

    double func_82616_c();
}
