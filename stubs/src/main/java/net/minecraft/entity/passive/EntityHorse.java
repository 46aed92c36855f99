// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityHorse (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

public class EntityHorse extends EntityAnimal {
    public static class GroupData {
    }

}
