// Stand-in for Minecraft 1.7.10: net.minecraft.entity.EnumCreatureType (no registry serves it); only what this mod uses.
package net.minecraft.entity;

public enum EnumCreatureType {
    monster;
}
