// Stand-in for Minecraft Forge: net.minecraftforge.event.world.ExplosionEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.world;

import java.util.List;

import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.entity.Entity;
import net.minecraft.world.ChunkPosition;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;

/** An event about an explosion. */
public class ExplosionEvent extends Event {
    public final World world;
    public final Explosion explosion;

    public ExplosionEvent(World world, Explosion explosion) {
        this.world = world;
        this.explosion = explosion;
    }

    /** Fired after the explosion has picked its blocks and entities, before it acts on them. */
    public static class Detonate extends ExplosionEvent {
        private final List<Entity> entityList;

        public Detonate(World world, Explosion explosion, List<Entity> entityList) {
            super(world, explosion);
            this.entityList = entityList;
        }

        /** The positions of the blocks the explosion will destroy (changeable). */
        @SuppressWarnings("unchecked")
        public List<ChunkPosition> getAffectedBlocks() {
            return explosion.field_77281_g;
        }

        /** The entities the explosion will hit (changeable). */
        public List<Entity> getAffectedEntities() {
            return entityList;
        }
    }
}
