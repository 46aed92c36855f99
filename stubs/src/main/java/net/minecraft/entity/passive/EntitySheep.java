// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntitySheep (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import net.minecraftforge.common.IShearable;

public class EntitySheep extends EntityAnimal implements IShearable {
}
