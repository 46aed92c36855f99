// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.player.ArrowNockEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.player;

import cpw.mods.fml.common.eventhandler.Cancelable;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/** Fired when a player starts drawing a bow; when cancelled, result is what the bow use returns. */
@Cancelable
public class ArrowNockEvent extends PlayerEvent {
    public ItemStack result;

    public ArrowNockEvent(EntityPlayer player, ItemStack result) {
        super(player);
        this.result = result;
    }
}
