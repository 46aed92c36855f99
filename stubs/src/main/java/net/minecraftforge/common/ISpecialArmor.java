// Stand-in for Minecraft Forge: net.minecraftforge.common.ISpecialArmor (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

public interface ISpecialArmor {
    public static class ArmorProperties {
    }

}
