// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.minecart.MinecartInteractEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.minecart;

import cpw.mods.fml.common.eventhandler.Cancelable;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.player.EntityPlayer;

/** Fired when a player right-clicks a minecart; cancelling stops the interaction. */
@Cancelable
public class MinecartInteractEvent extends MinecartEvent {
    public MinecartInteractEvent(EntityMinecart minecart, EntityPlayer player) {
        super(minecart);
    }
}
