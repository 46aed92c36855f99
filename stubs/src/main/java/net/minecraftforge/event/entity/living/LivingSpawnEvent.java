// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.living.LivingSpawnEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.living;

public class LivingSpawnEvent extends LivingEvent {
    public static class AllowDespawn extends LivingSpawnEvent {
    }

    public static class CheckSpawn extends LivingSpawnEvent {
    }

}
