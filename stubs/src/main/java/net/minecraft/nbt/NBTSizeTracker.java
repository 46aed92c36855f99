// Stand-in for Minecraft 1.7.10: net.minecraft.nbt.NBTSizeTracker (no registry serves it); only what this mod uses.
package net.minecraft.nbt;

public class NBTSizeTracker {
    public NBTSizeTracker(long limit) {
    }
}
