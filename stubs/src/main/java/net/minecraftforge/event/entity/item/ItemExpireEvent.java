// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.item.ItemExpireEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.item;

import cpw.mods.fml.common.eventhandler.Cancelable;
import net.minecraft.entity.item.EntityItem;

/** Fired when an item entity's life runs out; cancelling adds extraLife ticks. */
@Cancelable
public class ItemExpireEvent extends ItemEvent {
    public int extraLife;

    public ItemExpireEvent(EntityItem entityItem, int extraLife) {
        super(entityItem);
        this.extraLife = extraLife;
    }
}
