// Stand-in for Minecraft 1.7.10: net.minecraft.entity.EntityTrackerEntry (no registry serves it); only what this mod uses.
package net.minecraft.entity;

public class EntityTrackerEntry {
    public Entity field_73132_a;
}
