// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.player.ItemTooltipEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.player;

import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/** Fired while an item's tooltip is built; handlers may add lines. */
public class ItemTooltipEvent extends PlayerEvent {
    public final ItemStack itemStack;
    public final List<String> toolTip;

    public ItemTooltipEvent(ItemStack itemStack, EntityPlayer player, List<String> toolTip, boolean showAdvanced) {
        super(player);
        this.itemStack = itemStack;
        this.toolTip = toolTip;
    }
}
