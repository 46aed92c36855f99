// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.living.LivingSpawnEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.EntityLiving;
import net.minecraft.world.World;

/** Spawn events; the result decides (DEFAULT leaves the vanilla rule). */
public class LivingSpawnEvent extends LivingEvent {
    public final World world;
    public final float x;
    public final float y;
    public final float z;

    public LivingSpawnEvent(EntityLiving entity, World world, float x, float y, float z) {
        super(entity);
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Asks whether a mob may spawn here. */
    public static class CheckSpawn extends LivingSpawnEvent {
        public CheckSpawn(EntityLiving entity, World world, float x, float y, float z) {
            super(entity, world, x, y, z);
        }
    }

    /** Asks whether a mob may despawn. */
    public static class AllowDespawn extends LivingSpawnEvent {
        public AllowDespawn(EntityLiving entity) {
            super(entity, entity.field_70170_p, (float) entity.field_70165_t, (float) entity.field_70163_u,
                    (float) entity.field_70161_v);
        }
    }
}
