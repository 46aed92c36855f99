// Stand-in for Minecraft 1.7.10: net.minecraft.entity.ai.EntityAITempt (no registry serves it); only what this mod uses.
package net.minecraft.entity.ai;

public class EntityAITempt extends EntityAIBase {
    private int field_75290_i;
}
