// Stand-in for Minecraft 1.7.10: net.minecraft.client.particle.EntityFireworkStarterFX (no registry serves it); only what this mod uses.
package net.minecraft.client.particle;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;

public class EntityFireworkStarterFX extends EntityFX {
    private NBTTagList field_92039_az;

    public EntityFireworkStarterFX(World world, double x, double y, double z, double vx, double vy, double vz, EffectRenderer renderer, NBTTagCompound tag) {
        super(world, x, y, z);
    }
}
