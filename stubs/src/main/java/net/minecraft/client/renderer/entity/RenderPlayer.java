// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.entity.RenderPlayer (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ModelBiped;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.entity.player.EntityPlayer;

public class RenderPlayer extends RendererLivingEntity {
    public ModelBiped field_77109_a;

    public RenderPlayer() {
        super(new ModelBiped(0.0F), 0.5F);
        this.field_77109_a = (ModelBiped) this.field_77045_g;
    }

    protected ResourceLocation func_110775_a(Entity entity) { return null; }
    /**
     * Empty here; Minecraft draws the player's first-person arm.
     */
    public void func_82441_a(EntityPlayer player) {}
}
