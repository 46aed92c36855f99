// Stand-in for Minecraft 1.7.10: net.minecraft.entity.ai.EntityAIWatchClosest (no registry serves it); only what this mod uses.
package net.minecraft.entity.ai;

import net.minecraft.entity.EntityLiving;

public class EntityAIWatchClosest extends EntityAIBase {
    public EntityAIWatchClosest(EntityLiving entity, Class watched, float distance) {
    }
}
