/*
 * Draws an open book above a lectern tile, but only when the tile is a TileEntityLectern whose
 * hasBook returns true. The block metadata goes through BlockLectern.facing to get a yaw. The book
 * is then lifted, turned to that facing, tilted, nudged down and drawn with the enchanting-table
 * book texture inside a pushed matrix.
 */
package com.talvatra.mc17101.client.render.tileentity;

import com.talvatra.mc17101.block.BlockLectern;
import com.talvatra.mc17101.tileentity.TileEntityLectern;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.model.ModelBook;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** Renders the open book resting on a lectern that holds one. */
@SideOnly(Side.CLIENT)
public final class RenderLectern extends TileEntitySpecialRenderer {
    private static final ResourceLocation BOOK_TEXTURE =
            new ResourceLocation("textures/entity/enchanting_table_book.png");
    private static final float PIXEL = 0.0625F;
    private final ModelBook book = new ModelBook();

    @Override
    public void func_147500_a(final TileEntity tile, final double x,
                              final double y, final double z,
                              final float partialTicks) {
        // Any other tile type, or a lectern without a book, draws nothing.
        if (!(tile instanceof TileEntityLectern) ||
                !((TileEntityLectern) tile).hasBook()) return;
        // With no world attached, metadata falls back to 0 before the facing is worked out.
        final int metadata = tile.func_145831_w() == null ? 0 :
                tile.func_145831_w().func_72805_g(tile.field_145851_c,
                        tile.field_145848_d, tile.field_145849_e);
        final int facing = BlockLectern.facing(metadata);
        GL11.glPushMatrix();
        GL11.glTranslatef((float) x + 0.5F,
                (float) y + PIXEL * 17F, (float) z + 0.5F);
        // The yaw is 90 minus 90 times the facing; for example, facing 0 gives 90 degrees, 1 gives
        // 0 and 2 gives -90.
        GL11.glRotatef(90F - 90F * facing, 0F, 1F, 0F);
        GL11.glRotatef(67.5F, 0F, 0F, 1F);
        // This shift happens after the 67.5-degree tilt, so it moves along the tilted axis rather
        // than straight down.
        GL11.glTranslatef(0F, -PIXEL * 2F, 0F);
        func_147499_a(BOOK_TEXTURE);
        // Rescale-normal is switched on only around the book draw and switched off afterwards,
        // whatever its earlier state; no attributes are pushed here.
        GL11.glEnable(GL12.GL_RESCALE_NORMAL);
        book.func_78088_a(null, 0F, 0.1F, 0.9F, 1.2F, 0F, PIXEL);
        GL11.glDisable(GL12.GL_RESCALE_NORMAL);
        GL11.glPopMatrix();
    }
}
