// Stand-in for Minecraft 1.7.10: net.minecraft.entity.ai.EntityAIMate (no registry serves it); only what this mod uses.
package net.minecraft.entity.ai;

import net.minecraft.entity.passive.EntityAnimal;

public class EntityAIMate extends EntityAIBase {
    private EntityAnimal field_75390_d;
    private EntityAnimal field_75391_e;
}
