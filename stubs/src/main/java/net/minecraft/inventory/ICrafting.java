// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.ICrafting (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

/** Someone watching a container (a player). */
public interface ICrafting {
    default void func_71112_a(Container container, int id, int value) {
    }
}
