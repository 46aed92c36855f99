// Stand-in for Minecraft 1.7.10: net.minecraft.entity.ai.EntityAITarget (no registry serves it); only what this mod uses.
package net.minecraft.entity.ai;

import net.minecraft.entity.EntityCreature;

public class EntityAITarget extends EntityAIBase {
    protected EntityCreature field_75299_d;
}
