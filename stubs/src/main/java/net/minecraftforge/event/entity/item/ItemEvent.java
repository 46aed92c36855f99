// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.item.ItemEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.item;

import net.minecraft.entity.item.EntityItem;
import net.minecraftforge.event.entity.EntityEvent;

/** An event about an item entity. */
public class ItemEvent extends EntityEvent {
    public final EntityItem entityItem;

    public ItemEvent(EntityItem entityItem) {
        super(entityItem);
        this.entityItem = entityItem;
    }
}
