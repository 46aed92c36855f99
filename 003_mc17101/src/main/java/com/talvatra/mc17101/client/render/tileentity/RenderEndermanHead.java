/*
 * Draws an Enderman head in three places: as a block, turned by the tile's metadata, and as an
 * item or helmet through renderAsItem and renderAsHelmet. Every form goes through renderHead. That
 * method saves the GL matrix and attributes, moves the head into place and flips it, draws the
 * model with the body texture, then draws it again with the eyes texture using additive blending.
 * Only the block form sets the lightmap to FULL_BRIGHT for the eye pass, and it restores the
 * previous lightmap afterwards.
 */
package com.talvatra.mc17101.client.render.tileentity;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** Dynamic Enderman head block, plus item/helmet forms through explicit calls. */
@SideOnly(Side.CLIENT)
public class RenderEndermanHead extends TileEntitySpecialRenderer {
    private static final ResourceLocation ENDERMAN =
            new ResourceLocation("textures/entity/enderman/enderman.png");
    private static final ResourceLocation ENDERMAN_EYES =
            new ResourceLocation("textures/entity/enderman/enderman_eyes.png");
    private static final float PIXEL = 0.0625F;
    /**
     * Passed as the first lightmap coordinate during the block form's eye pass.
     */
    private static final int FULL_BRIGHT = 61680;
    /**
     * Each of the four facing steps turns the head 90 degrees.
     */
    private static final float DEGREES_PER_STEP = 360F / 4F;
    // The item form is drawn a quarter block lower than the block form.
    private static final float ITEM_CENTRE_Y = -PIXEL * 4F;
    private static final float ITEM_YAW = 180F;
    /**
     * One shared model instance, reused for the base pass and the eye pass of every call.
     */
    private final ModelEndermanHead model = new ModelEndermanHead();
    /**
     * These attribute groups cover the enable flags, blend settings and colour that renderHead and
     * renderEyes change, so glPopAttrib puts them all back.
     */
    private static final int SAVED_ATTRIBUTES = GL11.GL_TEXTURE_BIT
            | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT
            | GL11.GL_LIGHTING_BIT | GL11.GL_CURRENT_BIT;

    @Override
    public void func_147500_a(final TileEntity tile, final double x,
                              final double y, final double z,
                              final float partialTicks) {
        // With no world attached, metadata falls back to 0, which gives yaw 0.
        int metadata = tile.func_145831_w() == null ? 0
                : tile.func_145831_w().func_72805_g(tile.field_145851_c,
                tile.field_145848_d, tile.field_145849_e);
        // Only the low two bits select the facing; for example, metadata 6 gives 6 & 3 = 2, so the
        // yaw is 180.
        float yaw = (metadata & 3) * DEGREES_PER_STEP;
        // Adding 0.5 centres the head horizontally in the block, while y stays at the block's
        // base.
        renderHead((float) x + 0.5F, (float) y,
                (float) z + 0.5F, yaw, true);
    }

    public void renderAsItem() {
        // Shares the helmet's yaw but is drawn a quarter block lower.
        renderHead(0F, ITEM_CENTRE_Y, 0F, ITEM_YAW, false);
    }

    public void renderAsHelmet() {
        renderHead(0F, 0F, 0F, ITEM_YAW, false);
    }

    private void renderHead(float x, float y, float z, float yaw,
                            boolean dynamicEyes) {
        GL11.glPushMatrix();
        GL11.glPushAttrib(SAVED_ATTRIBUTES);
        // The finally block pops the attributes and the matrix even if drawing throws, so the
        // caller's GL state stays balanced.
        try {
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL12.GL_RESCALE_NORMAL);
            GL11.glEnable(GL11.GL_ALPHA_TEST);
            GL11.glTranslatef(x, y, z);
            // The model box spans y from -8 to 0, so flipping Y makes it rise above the translated
            // point. At PIXEL scale that is 8 × 0.0625 = 0.5 block.
            GL11.glScalef(-1F, -1F, 1F);
            bind(ENDERMAN);
            model.render(yaw, PIXEL);
            // The eyes must be drawn after the base pass, because additive blending adds onto what
            // is already there.
            renderEyes(yaw, dynamicEyes);
        } finally {
            GL11.glPopAttrib();
            GL11.glPopMatrix();
        }
    }

    private void renderEyes(float yaw, boolean dynamicEyes) {
        // The current lightmap coordinates are saved here so the finally block can restore them
        // after the eye pass.
        float lightmapX = OpenGlHelper.lastBrightnessX;
        float lightmapY = OpenGlHelper.lastBrightnessY;
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        // With ONE,ONE blending, eye texels are added to the colour already drawn, so darker
        // texels change the result less.
        GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
        if (dynamicEyes)
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b,
                    FULL_BRIGHT, 0F);
        // Colour is reset to opaque white so the eye texture is not tinted by leftover state.
        GL11.glColor4f(1F, 1F, 1F, 1F);
        try {
            bind(ENDERMAN_EYES);
            model.render(yaw, PIXEL);
        } finally {
            // The restore runs under the same condition as the change, so item and helmet draws
            // never touch the lightmap.
            if (dynamicEyes)
                OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b,
                        lightmapX, lightmapY);
        }
    }

    private static void bind(ResourceLocation texture) {
        // Being static, this depends only on the client instance and not on the tile dispatcher,
        // so the item and helmet paths can use it too.
        Minecraft.func_71410_x().field_71446_o.func_110577_a(texture);
    }
}
