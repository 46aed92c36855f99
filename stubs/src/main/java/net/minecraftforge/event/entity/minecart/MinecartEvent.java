// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.minecart.MinecartEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.minecart;

import net.minecraft.entity.item.EntityMinecart;
import net.minecraftforge.event.entity.EntityEvent;

/** An event about a minecart. */
public class MinecartEvent extends EntityEvent {
    public MinecartEvent(EntityMinecart minecart) {
        super(minecart);
    }
}
