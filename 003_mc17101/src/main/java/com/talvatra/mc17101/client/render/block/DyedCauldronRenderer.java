/*
 * Draws a dyed cauldron in the world: the outer shell first, then inward-facing walls and a floor,
 * then a water surface tinted by the tile entity's colour. The water sprite comes from
 * DyedCauldronTexture, and the colour from getLiquidColor, which falls back to white.
 */
package com.talvatra.mc17101.client.render.block;

import com.talvatra.mc17101.block.TileEntityDyedCauldron;

import cpw.mods.fml.client.registry.ISimpleBlockRenderingHandler;

import net.minecraft.block.Block;
import net.minecraft.block.BlockCauldron;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.IIcon;
import net.minecraft.world.IBlockAccess;

/**
 * Draws a dyed cauldron: vanilla's shell, with the water surface drawn from a
 * neutral water sprite multiplied by the liquid colour of the tile entity.
 */
public final class DyedCauldronRenderer implements ISimpleBlockRenderingHandler {

    private final int     renderId;

    public DyedCauldronRenderer(int renderId) {
        this.renderId = renderId;
    }

    @Override
    public void renderInventoryBlock(Block block, int metadata, int modelId, RenderBlocks renderer) {
        // Drawn as the vanilla cauldron item.
        renderer.func_147800_a(Blocks.field_150383_bp, metadata, 1.0F);
    }

    @Override
    public boolean renderWorldBlock(IBlockAccess world, int x, int y, int z, Block block,
                                    int modelId, RenderBlocks renderer) {
        // Assumes this handler is only used for BlockCauldron blocks; any other block throws
        // ClassCastException here.
        BlockCauldron cauldron = (BlockCauldron) block;
        float thickness = 0.125F;
        int meta = world.func_72805_g(x, y, z);
        Tessellator tess = Tessellator.field_78398_a;

        renderer.func_147784_q(cauldron, x, y, z);
        // Brightness and full white set after the shell apply to the inner faces drawn next.
        tess.func_78380_c(cauldron.func_149677_c(world, x, y, z));
        tess.func_78386_a(1.0F, 1.0F, 1.0F);

        // Inner walls, facing inward.
        IIcon wallIcon = cauldron.func_149733_h(2);
        // An east-facing face moved one block west plus thickness lands at x + 0.125, the inside
        // of the west wall, so each wall is drawn facing into the bowl.
        renderer.func_147764_f(cauldron, (double)((float)x - 1.0F + thickness), (double)y, (double)z, wallIcon);
        renderer.func_147798_e(cauldron, (double)((float)x + 1.0F - thickness), (double)y, (double)z, wallIcon);
        renderer.func_147734_d(cauldron, (double)x, (double)y, (double)((float)z - 1.0F + thickness), wallIcon);
        renderer.func_147761_c(cauldron, (double)x, (double)y, (double)((float)z + 1.0F - thickness), wallIcon);

        // Inner floor, seen from above and below.
        IIcon innerIcon = BlockCauldron.func_150026_e("inner");
        // Both floor faces land at height y + 0.25: the top face at y - 1 + 0.25 and the bottom
        // face at y + 1 - 0.75.
        renderer.func_147806_b(cauldron, (double)x, (double)((float)y - 1.0F + 0.25F), (double)z, innerIcon);
        renderer.func_147768_a(cauldron, (double)x, (double)((float)y + 1.0F - 0.75F), (double)z, innerIcon);

        // Metadata 0 means empty, so no water is drawn.
        if (meta > 0) {
            // Tint the water with the cauldron's liquid colour.
            int dye = getLiquidColor(world, x, y, z);
            // Unpacks 0xRRGGBB into 0 to 1 channels; for example 0xFF8000 gives r = 1, g of about
            // 0.5 and b = 0.
            float r = (float)(dye >> 16 & 255) / 255.0F;
            float g = (float)(dye >> 8 & 255) / 255.0F;
            float b = (float)(dye & 255) / 255.0F;
            if (EntityRenderer.field_78517_a) { // anaglyph
                float r2 = (r * 30.0F + g * 59.0F + b * 11.0F) / 100.0F;
                float g2 = (r * 30.0F + g * 70.0F) / 100.0F;
                float b2 = (r * 30.0F + b * 70.0F) / 100.0F;
                r = r2; g = g2; b = b2;
            }

            tess.func_78386_a(r, g, b);
            IIcon waterIcon = DyedCauldronTexture.INSTANCE.getWaterIcon();
            // The top face is drawn one block down, so the surface sits at the height
            // func_150025_c gives for this metadata.
            renderer.func_147806_b(cauldron, (double)x,
                    (double)((float)y - 1.0F + BlockCauldron.func_150025_c(meta)), (double)z, waterIcon);

        }

        return true;
    }

    private static int getLiquidColor(IBlockAccess world, int x, int y, int z) {
        TileEntity te = world.func_147438_o(x, y, z);
        // White multiplies the grey sprite by 1, leaving it untinted.
        return te instanceof TileEntityDyedCauldron ? ((TileEntityDyedCauldron)te).getLiquidColor() : 0xFFFFFF;
    }

    @Override
    public boolean shouldRender3DInInventory(int modelId) {
        return true;
    }

    @Override
    public int getRenderId() {
        return renderId;
    }
}
