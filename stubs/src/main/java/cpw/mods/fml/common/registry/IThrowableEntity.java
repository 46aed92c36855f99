// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.registry.IThrowableEntity (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.registry;

import net.minecraft.entity.Entity;

/** A projectile whose thrower is sent to clients with its spawn. */
public interface IThrowableEntity {
    Entity getThrower();

    void setThrower(Entity entity);
}
