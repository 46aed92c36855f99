/*
 * Draws the photo item as a card, with the photo laid over it when ClientPhotoManager has a
 * texture for the PhotoID long in the stack's NBT. renderItem handles held and dropped stacks
 * through renderPhotoQuad and drawQuad, while renderPhotoForItemFrame is a separate static entry
 * point for stacks hung in an item frame. Both ask ClientPhotoManager for the photo on every
 * render in which it has no texture. Both also turn off face culling so the single quads show from
 * either side.
 */
package com.talvatra.mc17101.client.render.item;

import com.talvatra.mc17101.client.ClientPhotoManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.IItemRenderer;

import org.lwjgl.opengl.GL11;

/**
 * Renders the photo item: the blank frame card, with the photo (PhotoID)
 * painted on top of it once its texture is available.
 * <p>
 * Missing photo textures are requested lazily; the card is shown meanwhile.
 */
public final class RenderItemPhoto implements IItemRenderer {

    private static final ResourceLocation FRAME_TEXTURE =
            new ResourceLocation("textures/map/map_background.png");

    /** GL attribute groups saved and restored around item rendering. */
    private static final int SAVED_ATTRIBUTES =
            GL11.GL_TEXTURE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT;

    @Override
    public boolean handleRenderType(ItemStack item, ItemRenderType type) {
        // Only held and dropped stacks use this renderer; the inventory render type returns false
        // and gets the default item rendering.
        return type == ItemRenderType.EQUIPPED
                || type == ItemRenderType.EQUIPPED_FIRST_PERSON
                || type == ItemRenderType.ENTITY;
    }

    @Override
    public boolean shouldUseRenderHelper(ItemRenderType type, ItemStack item,
                                         ItemRendererHelper helper) {
        // Lets the standard rotation and bobbing for dropped items act before renderItem runs;
        // every other helper is refused.
        return helper == ItemRendererHelper.ENTITY_ROTATION
                || helper == ItemRendererHelper.ENTITY_BOBBING;
    }

    @Override
    public void renderItem(ItemRenderType type, ItemStack item, Object... data) {
        GL11.glPushMatrix();
        // The matrix and attribute pushes pair with the pops in the finally block, so the blend,
        // cull and texture state changed below is restored even if drawing throws.
        GL11.glPushAttrib(SAVED_ATTRIBUTES);
        try {
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDisable(GL11.GL_CULL_FACE);
            switch (type) {
                // Third-person held and dropped stacks get a translation and a 180 degree turn
                // about Z, while first-person held stacks are drawn unmoved.
                case EQUIPPED:
                    GL11.glTranslatef(0.4F, 0.6F, 0.0F);
                    GL11.glRotatef(180, 0.0F, 0.0F, 1.0F);
                    break;
                case ENTITY:
                    GL11.glTranslatef(0.0F, 0.35F, 0.0F);
                    GL11.glRotatef(180, 0.0F, 0.0F, 1.0F);
                    break;
                default:
                    break;
            }
            renderPhotoQuad(item);
        } finally {
            GL11.glPopAttrib();
            GL11.glPopMatrix();
        }
    }

    /** Quad centre offsets for each {@link EntityItemFrame} rotation. */
    private static final float[] MAP_CENTRE_X = {0.0F, -0.01953125F, 0.0F, 0.01953125F};
    private static final float[] MAP_CENTRE_Y = {0.1796875F, 0.16015625F, 0.140625F, 0.16015625F};

    /** Draws the photo, or the blank card, flat inside an item frame. */
    public static void renderPhotoForItemFrame(EntityItemFrame frame, ItemStack item) {
        // Enable states are saved one by one rather than with glPushAttrib, and restored after the
        // matrix pop. Blend is switched off again only if it was off, and cull and lighting are
        // switched back on only if they were on.
        boolean blendWas = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cullWas = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean lightingWas = GL11.glIsEnabled(GL11.GL_LIGHTING);
        GL11.glPushMatrix();
        try {
            // The frame rotation modulo 4 picks a centre offset; for example, 1 shifts the quad by
            // -0.01953125 on x and 0.16015625 on y.
            int quarter = frame.func_82333_j() % 4;
            GL11.glTranslatef(MAP_CENTRE_X[quarter], MAP_CENTRE_Y[quarter], 0.0F);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_LIGHTING);
            Tessellator tess = Tessellator.field_78398_a;
            // A half-width of 0.48 gives a 0.96 square, drawn at z 0.021 for both the photo and
            // the blank card.
            final float half = 0.48F;
            if (item.func_77942_o() && item.func_77978_p().func_74764_b("PhotoID")) {
                long photoId = item.func_77978_p().func_74763_f("PhotoID");
                ResourceLocation photoTex = ClientPhotoManager.getPhotoTexture(photoId);
                if (photoTex == null) {
                    ClientPhotoManager.requestPhotoIfMissing(photoId);
                }
                if (photoTex != null) {
                    Minecraft.func_71410_x().field_71446_o.func_110577_a(photoTex);
                    tess.func_78382_b();
                    tess.func_78375_b(0.0F, 0.0F, 1.0F);
                    // V is 1 along the lower edge and 0 along the upper edge, so the texture's top
                    // row lands at +half on y.
                    tess.func_78374_a(-half, -half, 0.021, 0.0, 1.0);
                    tess.func_78374_a(half, -half, 0.021, 1.0, 1.0);
                    tess.func_78374_a(half, half, 0.021, 1.0, 0.0);
                    tess.func_78374_a(-half, half, 0.021, 0.0, 0.0);
                    tess.func_78381_a();
                } else {
                    renderBlankFrameQuad(tess, half);
                }
            } else {
                renderBlankFrameQuad(tess, half);
            }
        } finally {
            GL11.glPopMatrix();
            if (!blendWas) GL11.glDisable(GL11.GL_BLEND);
            if (cullWas) GL11.glEnable(GL11.GL_CULL_FACE);
            if (lightingWas) GL11.glEnable(GL11.GL_LIGHTING);
        }
    }

    private static void renderBlankFrameQuad(Tessellator tess, float half) {
        Minecraft.func_71410_x().field_71446_o.func_110577_a(FRAME_TEXTURE);
        tess.func_78382_b();
        tess.func_78374_a(-half, -half, 0.021, 0.0, 1.0);
        tess.func_78374_a(half, -half, 0.021, 1.0, 1.0);
        tess.func_78374_a(half, half, 0.021, 1.0, 0.0);
        tess.func_78374_a(-half, half, 0.021, 0.0, 0.0);
        tess.func_78381_a();
    }

    private void renderPhotoQuad(ItemStack item) {
        Tessellator tess = Tessellator.field_78398_a;

        // The frame card always; the photo on top of it once it is available.
        Minecraft.func_71410_x().field_71446_o.func_110577_a(FRAME_TEXTURE);
        // The card fills the unit square centred on the origin at z 0, and it is drawn even when
        // no photo follows.
        drawQuad(tess, -0.5, -0.5, 1.0, 1.0, 0.0, false);

        if (item.func_77942_o() && item.func_77978_p().func_74764_b("PhotoID")) {
            long photoId = item.func_77978_p().func_74763_f("PhotoID");
            ResourceLocation photoTex = ClientPhotoManager.getPhotoTexture(photoId);
            if (photoTex == null) {
                // Not loaded yet; request it.
                ClientPhotoManager.requestPhotoIfMissing(photoId);
            }
            if (photoTex != null) {
                Minecraft.func_71410_x().field_71446_o.func_110577_a(photoTex);
                // Slightly in front of the card, inset by a margin on each side.
                GL11.glTranslatef(0.0F, 0.0F, -0.001F);
                // With a margin of 0.06, s = 1 - 0.12 = 0.88, so the photo spans -0.44 to 0.44 on
                // both axes inside the card.
                double m = 0.06;
                double s = 1.0 - m * 2.0;
                drawQuad(tess, -0.5 + m, -0.5 + m, s, s, 0.0, false);
            }
        }
    }

    /** An axis-aligned quad with an optional vertical texture flip. */
    static void drawQuad(Tessellator tess, double x, double y, double w, double h,
                         double z, boolean flipV) {
        // Unflipped, the vertices at y + h get v = 1 and those at y get v = 0; flipV swaps the
        // two.
        float v0 = flipV ? 1.0F : 0.0F;
        float v1 = flipV ? 0.0F : 1.0F;
        tess.func_78382_b();
        tess.func_78374_a(x, y + h, z, 0.0, v1);
        tess.func_78374_a(x + w, y + h, z, 1.0, v1);
        tess.func_78374_a(x + w, y, z, 1.0, v0);
        tess.func_78374_a(x, y, z, 0.0, v0);
        tess.func_78381_a();
    }

}
