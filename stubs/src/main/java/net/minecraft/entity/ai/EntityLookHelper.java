// Stand-in for Minecraft 1.7.10: net.minecraft.entity.ai.EntityLookHelper (no registry serves it); only what this mod uses.
package net.minecraft.entity.ai;

import net.minecraft.entity.EntityLiving;

public class EntityLookHelper {
    public EntityLookHelper(EntityLiving entity) {
    }

    public void func_75649_a() {
    }
}
