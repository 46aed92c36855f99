// Stand-in for Minecraft 1.7.10: net.minecraft.entity.ai.EntityAIControlledByPlayer (no registry serves it); only what this mod uses.
package net.minecraft.entity.ai;

public class EntityAIControlledByPlayer extends EntityAIBase {
    public boolean func_82634_f() {
        return false;
    }
}
