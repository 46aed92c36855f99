// Stand-in for Minecraft Forge: net.minecraftforge.client.event.RenderItemInFrameEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.client.renderer.tileentity.RenderItemFrame;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.item.ItemStack;

@Cancelable
public class RenderItemInFrameEvent extends Event {
    public final ItemStack item;
    public final EntityItemFrame entityItemFrame;
    public final RenderItemFrame renderer;

    public RenderItemInFrameEvent(EntityItemFrame itemFrame, ItemStack item, RenderItemFrame renderItemFrame) {
        this.item = item;
        this.entityItemFrame = itemFrame;
        this.renderer = renderItemFrame;
    }
}
