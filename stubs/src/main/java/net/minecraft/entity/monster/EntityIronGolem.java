// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntityIronGolem (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

public class EntityIronGolem extends EntityGolem {
}
