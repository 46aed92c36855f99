// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityAnimal (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityAgeable;

public class EntityAnimal extends EntityAgeable {
}
