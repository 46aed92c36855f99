// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.ContainerWorkbench (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

public class ContainerWorkbench extends Container {
}
