// Stand-in for Minecraft 1.7.10: net.minecraft.entity.ai.EntitySenses (no registry serves it); only what this mod uses.
package net.minecraft.entity.ai;

import net.minecraft.entity.Entity;

public class EntitySenses {
    public boolean func_75522_a(Entity entity) {
        return false;
    }
}
