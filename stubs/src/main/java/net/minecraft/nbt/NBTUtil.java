// Stand-in for Minecraft 1.7.10: net.minecraft.nbt.NBTUtil (no registry serves it); only what this mod uses.
package net.minecraft.nbt;

public class NBTUtil {
}
