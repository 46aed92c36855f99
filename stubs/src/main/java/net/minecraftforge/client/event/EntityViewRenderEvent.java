// Stand-in for Minecraft Forge: net.minecraftforge.client.event.EntityViewRenderEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.block.Block;
import net.minecraft.entity.EntityLivingBase;

public class EntityViewRenderEvent extends Event {
    public EntityLivingBase entity;
    public Block block;
    public double renderPartialTicks;

    public static class FogColors extends EntityViewRenderEvent {
        public float red;
        public float green;
        public float blue;
    }

    @Cancelable
    public static class FogDensity extends EntityViewRenderEvent {
    }

}
