// Stand-in for Minecraft Forge: net.minecraftforge.client.event.RenderItemInFrameEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.item.ItemStack;

@Cancelable
public class RenderItemInFrameEvent extends Event {
    public ItemStack item;
    public EntityItemFrame entityItemFrame;
}
