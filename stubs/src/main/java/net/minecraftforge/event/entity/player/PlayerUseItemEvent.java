// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.player.PlayerUseItemEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/** Events of a player using (eating, drinking, drawing) an item. */
public class PlayerUseItemEvent extends PlayerEvent {
    public final ItemStack item;

    public PlayerUseItemEvent(EntityPlayer player, ItemStack item, int duration) {
        super(player);
        this.item = item;
    }

    /** Fired when the use is finished; result is what the player gets. */
    public static class Finish extends PlayerUseItemEvent {
        public Finish(EntityPlayer player, ItemStack item, int duration, ItemStack result) {
            super(player, item, duration);
        }
    }
}
