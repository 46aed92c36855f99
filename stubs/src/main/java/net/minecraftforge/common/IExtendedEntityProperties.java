// Stand-in for Minecraft Forge: net.minecraftforge.common.IExtendedEntityProperties (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

/** Extra data a mod attaches to an entity, saved with it. */
public interface IExtendedEntityProperties {
    void saveNBTData(NBTTagCompound compound);

    void loadNBTData(NBTTagCompound compound);

    void init(Entity entity, World world);
}
