// Stand-in for Minecraft Forge: net.minecraftforge.common.ISpecialArmor (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

/** Armour with its own damage absorption. */
public interface ISpecialArmor {
    /** How much of a hit one armour piece absorbs. */
    public static class ArmorProperties {
        public int Slot;

        public ArmorProperties(int priority, double ratio, int max) {
        }
    }
}
