// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityChicken (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import net.minecraft.world.World;

public class EntityChicken extends EntityAnimal {
    public int field_70887_j;

    public EntityChicken(World world) {
        super(world);
    }
}
