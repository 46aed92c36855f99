// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntitySilverfish (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

import net.minecraft.world.World;

public class EntitySilverfish extends EntityMob {
    public EntitySilverfish(World world) {
        super(world);
    }
}
