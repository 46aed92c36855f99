package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.core.MinecartHelmet;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelMinecart;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Draws a minecart worn in the helmet slot ({@link MinecartHelmet}): the vanilla cart model,
 * upside down over the head, following the head as it turns and as the wearer sneaks. Vanilla
 * draws nothing for an item in the helmet slot that is neither a block nor a skull.
 */
@SideOnly(Side.CLIENT)
public final class MinecartHelmetRenderer {

    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/minecart.png");

    /** One model pixel. */
    private static final float PX = 0.0625F;

    /** The cart is shrunk so its inside is just wider than the 8-pixel head. */
    private static final float SCALE = 0.7F;

    /**
     * The cart's centre sits this many pixels above the neck, so the inside of its floor, 3 model
     * pixels from the centre, rests on the top of the head at 8 pixels.
     */
    private static final float CENTRE_ABOVE_NECK = 8F - 3F * SCALE;

    private final ModelMinecart model = new ModelMinecart();

    @SubscribeEvent
    public void onRenderSpecials(RenderPlayerEvent.Specials.Post event) {
        EntityPlayer player = event.entityPlayer;
        if (!MinecartHelmet.isWorn(player) || player.func_82150_aj()) {
            return;
        }
        GL11.glPushMatrix();
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT | GL11.GL_TEXTURE_BIT);
        try {
            // Head space: the origin at the neck, y pointing down, one unit a block.
            event.renderer.field_77109_a.field_78116_c.func_78794_c(PX);
            GL11.glTranslatef(0F, -CENTRE_ABOVE_NECK * PX, 0F);
            // The cart runs from front to back over the head.
            GL11.glRotatef(90F, 0F, 1F, 0F);
            // Turned over, open side down.
            GL11.glScalef(-SCALE, -SCALE, SCALE);
            GL11.glEnable(GL12.GL_RESCALE_NORMAL);
            GL11.glColor4f(1F, 1F, 1F, 1F);
            Minecraft.func_71410_x().field_71446_o.func_110577_a(TEXTURE);
            model.func_78088_a(player, 0F, 0F, -0.1F, 0F, 0F, PX);
        } finally {
            GL11.glPopAttrib();
            GL11.glPopMatrix();
        }
    }
}
