// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.player.PlayerEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.player;

import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    public static class BreakSpeed extends PlayerEvent {
    }

    public static class HarvestCheck extends PlayerEvent {
    }

    public static class LoadFromFile extends PlayerEvent {
    }

    public static class NameFormat extends PlayerEvent {
    }

    public static class StartTracking extends PlayerEvent {
    }

}
