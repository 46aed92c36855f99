// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockPressurePlate (no registry serves it); only what this mod uses.
package net.minecraft.block;

public class BlockPressurePlate extends BlockBasePressurePlate {
    public static enum Sensitivity {
        VALUE;
    }

}
