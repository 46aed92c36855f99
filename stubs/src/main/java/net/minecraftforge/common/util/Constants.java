// Stand-in for Minecraft Forge: net.minecraftforge.common.util.Constants (no registry serves it); only what this mod uses.
package net.minecraftforge.common.util;

/** Named constants. */
public class Constants {
    /** NBT tag type ids. */
    public static class NBT {
        public static final int TAG_INT = 3;
        public static final int TAG_STRING = 8;
        public static final int TAG_COMPOUND = 10;
    }
}
