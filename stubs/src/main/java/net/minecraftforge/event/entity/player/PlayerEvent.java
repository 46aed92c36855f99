// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.player.PlayerEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.player;

import cpw.mods.fml.common.eventhandler.Cancelable;
import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.event.entity.living.LivingEvent;

/** An event about a player. */
public class PlayerEvent extends LivingEvent {
    public final EntityPlayer entityPlayer;

    public PlayerEvent(EntityPlayer player) {
        super(player);
        this.entityPlayer = player;
    }

    /** Asks whether the player can harvest a block; handlers may change success. */
    public static class HarvestCheck extends PlayerEvent {
        public final Block block;
        public boolean success;

        public HarvestCheck(EntityPlayer player, Block block, boolean success) {
            super(player);
            this.block = block;
            this.success = success;
        }
    }

    /** Asks how fast the player breaks a block; handlers may change newSpeed. */
    @Cancelable
    public static class BreakSpeed extends PlayerEvent {
        public final Block block;
        public final float originalSpeed;
        public float newSpeed;

        public BreakSpeed(EntityPlayer player, Block block, int metadata, float original, int x, int y, int z) {
            super(player);
            this.block = block;
            this.originalSpeed = original;
            this.newSpeed = original;
        }
    }

    /** Asks for the name shown for a player; handlers may change displayname. */
    public static class NameFormat extends PlayerEvent {
        public String displayname;

        public NameFormat(EntityPlayer player, String username) {
            super(player);
            this.displayname = username;
        }
    }

    /** Fired when a player starts tracking an entity. */
    public static class StartTracking extends PlayerEvent {
        public final Entity target;

        public StartTracking(EntityPlayer player, Entity target) {
            super(player);
            this.target = target;
        }
    }

    /** Fired when a player's data is read from the world save. */
    public static class LoadFromFile extends PlayerEvent {
        public LoadFromFile(EntityPlayer player) {
            super(player);
        }
    }
}
