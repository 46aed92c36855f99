// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemMonsterPlacer (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public class ItemMonsterPlacer extends Item {
    /** Spawns the creature of an entity id; the stand-in has no entity list, so nothing is spawned. */
    public static Entity func_77840_a(World world, int entityId, double x, double y, double z) {
        return null;
    }
}
