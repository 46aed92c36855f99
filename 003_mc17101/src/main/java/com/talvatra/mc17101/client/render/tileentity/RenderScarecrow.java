package com.talvatra.mc17101.client.render.tileentity;

import com.talvatra.mc17101.block.BlockScarecrow;
import com.talvatra.mc17101.client.model.ModelStrawHat;
import com.talvatra.mc17101.client.texture.ScarecrowFace;
import com.talvatra.mc17101.item.ItemStrawHat;
import com.talvatra.mc17101.tileentity.TileEntityScarecrow;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Draws the whole scarecrow from its post: a plank post with a cross-bar for arms, a hay body, a
 * pumpkin head with the {@link ScarecrowFace} face turned to the block's facing, and on top the
 * straw hat, in the colour it was dyed or its natural straw colour.
 */
@SideOnly(Side.CLIENT)
public final class RenderScarecrow extends TileEntitySpecialRenderer {

    private static final ResourceLocation HAT = new ResourceLocation(ItemStrawHat.TEXTURE);
    private static final ResourceLocation BAND = new ResourceLocation(ItemStrawHat.OVERLAY_TEXTURE);

    /** One pixel of a block. */
    private static final float PX = 0.0625F;

    /** The pumpkin head is twice as tall as a player's head, so the hat is drawn twice as large. */
    private static final float HAT_SCALE = 2.0F;

    private static final int SAVED_ATTRIBUTES = GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT | GL11.GL_TEXTURE_BIT;

    @Override
    public void func_147500_a(TileEntity tile, double x, double y, double z, float partialTicks) {
        int meta = tile.func_145831_w() == null ? 0
                : tile.func_145831_w().func_72805_g(tile.field_145851_c, tile.field_145848_d, tile.field_145849_e);
        int hatColor = tile instanceof TileEntityScarecrow ? ((TileEntityScarecrow) tile).hatColor() : -1;
        GL11.glPushMatrix();
        GL11.glPushAttrib(SAVED_ATTRIBUTES);
        try {
            GL11.glTranslated(x + 0.5, y, z + 0.5);
            // The model is built facing south; each facing step turns it a quarter to the right.
            GL11.glRotatef(-90F * BlockScarecrow.facing(meta), 0F, 1F, 0F);
            GL11.glEnable(GL12.GL_RESCALE_NORMAL);
            GL11.glColor4f(1F, 1F, 1F, 1F);
            TextureManager textures = Minecraft.func_71410_x().func_110434_K();

            textures.func_110577_a(TextureMap.field_110575_b);
            IIcon planks = Blocks.field_150344_f.func_149691_a(2, 0);
            IIcon haySide = Blocks.field_150407_cf.func_149691_a(2, 0);
            IIcon hayEnd = Blocks.field_150407_cf.func_149691_a(1, 0);
            IIcon pumpkinSide = Blocks.field_150423_aK.func_149691_a(2, 0);
            IIcon pumpkinTop = Blocks.field_150423_aK.func_149691_a(1, 0);
            Tessellator t = Tessellator.field_78398_a;
            t.func_78382_b();
            // Post from the ground into the body, and the arms across it.
            box(t, -2, 0, -2, 2, 26, 2, planks, planks, true);
            box(t, -20, 22, -1, 20, 25, 1, planks, planks, true);
            // Body and head; the head's front is drawn below with the face texture.
            box(t, -6, 16, -4, 6, 32, 4, haySide, hayEnd, true);
            box(t, -8, 32, -8, 8, 48, 8, pumpkinSide, pumpkinTop, false);
            t.func_78381_a();

            textures.func_110577_a(ScarecrowFace.INSTANCE.texture());
            t.func_78382_b();
            t.func_78375_b(0F, 0F, 1F);
            t.func_78374_a(-8 * PX, 48 * PX, 8 * PX, 0, 0);
            t.func_78374_a(-8 * PX, 32 * PX, 8 * PX, 0, 1);
            t.func_78374_a(8 * PX, 32 * PX, 8 * PX, 1, 1);
            t.func_78374_a(8 * PX, 48 * PX, 8 * PX, 1, 0);
            t.func_78381_a();

            renderHat(textures, hatColor < 0 ? ItemStrawHat.NATURAL : hatColor);
        } finally {
            GL11.glPopAttrib();
            GL11.glPopMatrix();
        }
    }

    /** The straw hat on the head: the hat layer in its colour, then the band untinted. */
    private static void renderHat(TextureManager textures, int rgb) {
        // The hat model's head top sits at -8 model pixels; scaled up, that meets the head's top
        // at 48 block pixels.
        GL11.glTranslatef(0F, (48F - 8F * HAT_SCALE) * PX, 0F);
        GL11.glScalef(-HAT_SCALE, -HAT_SCALE, HAT_SCALE);
        ModelRenderer head = ModelStrawHat.forWearer(null).field_78116_c;
        head.field_78795_f = 0;
        head.field_78796_g = 0;
        head.field_78808_h = 0;
        head.field_78800_c = 0;
        head.field_78797_d = 0;
        head.field_78798_e = 0;
        textures.func_110577_a(HAT);
        GL11.glColor4f((rgb >> 16 & 0xff) / 255F, (rgb >> 8 & 0xff) / 255F, (rgb & 0xff) / 255F, 1F);
        head.func_78785_a(PX);
        textures.func_110577_a(BAND);
        GL11.glColor4f(1F, 1F, 1F, 1F);
        head.func_78785_a(PX);
    }

    /**
     * A box in block pixels around the vertical axis, with the side icon on its four sides and
     * the end icon on top and bottom. A box longer than a block squeezes the icon to fit. The
     * south face is left out when {@code south} is false.
     */
    private static void box(Tessellator t, float x0, float y0, float z0, float x1, float y1, float z1,
                            IIcon side, IIcon end, boolean south) {
        float sx = 16F / Math.max(16F, x1 - x0);
        float sz = 16F / Math.max(16F, z1 - z0);
        float sy = 16F / Math.max(16F, y1 - y0);
        float ux0 = 8 + x0 * sx, ux1 = 8 + x1 * sx;
        float uz0 = 8 + z0 * sz, uz1 = 8 + z1 * sz;
        // Sides take the lower part of the sprite, as tall as the box.
        float vt = 16 - (y1 - y0) * sy, vb = 16;
        float wx0 = x0 * PX, wx1 = x1 * PX, wy0 = y0 * PX, wy1 = y1 * PX, wz0 = z0 * PX, wz1 = z1 * PX;

        t.func_78375_b(0F, 0F, -1F);
        quad(t, side, 16 - ux1, vt, 16 - ux0, vb, wx1, wy1, wz0, wx1, wy0, wz0, wx0, wy0, wz0, wx0, wy1, wz0);
        if (south) {
            t.func_78375_b(0F, 0F, 1F);
            quad(t, side, ux0, vt, ux1, vb, wx0, wy1, wz1, wx0, wy0, wz1, wx1, wy0, wz1, wx1, wy1, wz1);
        }
        t.func_78375_b(-1F, 0F, 0F);
        quad(t, side, uz0, vt, uz1, vb, wx0, wy1, wz0, wx0, wy0, wz0, wx0, wy0, wz1, wx0, wy1, wz1);
        t.func_78375_b(1F, 0F, 0F);
        quad(t, side, 16 - uz1, vt, 16 - uz0, vb, wx1, wy1, wz1, wx1, wy0, wz1, wx1, wy0, wz0, wx1, wy1, wz0);
        t.func_78375_b(0F, 1F, 0F);
        quad(t, end, ux0, uz0, ux1, uz1, wx0, wy1, wz0, wx0, wy1, wz1, wx1, wy1, wz1, wx1, wy1, wz0);
        t.func_78375_b(0F, -1F, 0F);
        quad(t, end, ux0, uz1, ux1, uz0, wx0, wy0, wz1, wx0, wy0, wz0, wx1, wy0, wz0, wx1, wy0, wz1);
    }

    /** One quad, its corners taking the sprite rectangle (u0, v0, u1, v1) in vertex order. */
    private static void quad(Tessellator t, IIcon icon, float u0, float v0, float u1, float v1,
                             double ax, double ay, double az, double bx, double by, double bz,
                             double cx, double cy, double cz, double dx, double dy, double dz) {
        double iu0 = icon.func_94214_a(u0), iv0 = icon.func_94207_b(v0);
        double iu1 = icon.func_94214_a(u1), iv1 = icon.func_94207_b(v1);
        t.func_78374_a(ax, ay, az, iu0, iv0);
        t.func_78374_a(bx, by, bz, iu0, iv1);
        t.func_78374_a(cx, cy, cz, iu1, iv1);
        t.func_78374_a(dx, dy, dz, iu1, iv0);
    }
}
