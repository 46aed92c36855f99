// Stand-in for Minecraft Forge: net.minecraftforge.client.event.RenderLivingEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.entity.EntityLivingBase;

public class RenderLivingEvent extends Event {
    public EntityLivingBase entity;

    @Cancelable
    public static class Pre extends RenderLivingEvent {
    }

}
