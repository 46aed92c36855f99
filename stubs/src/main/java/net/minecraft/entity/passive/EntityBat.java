// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityBat (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityLiving;

public class EntityBat extends EntityLiving {
}
