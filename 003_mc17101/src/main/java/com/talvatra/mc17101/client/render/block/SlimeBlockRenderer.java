/*
 * Renders the slime block as two cubes with the same block textures: a smaller inner cube spanning
 * 3/16 to 13/16 on each axis, then the full unit cube around it. The world path draws both through
 * the renderer's shared render bounds with the standard cube draw. The inventory path draws each
 * one with itemCube inside a single centring translation.
 */
package com.talvatra.mc17101.client.render.block;

import cpw.mods.fml.client.registry.ISimpleBlockRenderingHandler;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.world.IBlockAccess;

import org.lwjgl.opengl.GL11;

/**
 * Slime block rendering: an inner cube from 3/16 to 13/16, drawn with
 * {@code field_147837_f} forced on, followed by the full outer cube.
 */
public final class SlimeBlockRenderer implements ISimpleBlockRenderingHandler {

    /**
     * 3/16 = 0.1875 and 13/16 = 0.8125, so the inner cube is 10/16 wide and leaves a 3/16 gap to
     * each outer face.
     */
    private static final double INNER_MIN = 3.0 / 16.0;
    private static final double INNER_MAX = 13.0 / 16.0;

    private final int renderId;

    public SlimeBlockRenderer(int renderId) {
        this.renderId = renderId;
    }

    @Override
    public void renderInventoryBlock(Block block, int metadata, int modelId,
                                     RenderBlocks renderer) {
        GL11.glTranslatef(-0.5F, -0.5F, -0.5F);
        renderer.func_147782_a(INNER_MIN, INNER_MIN, INNER_MIN, INNER_MAX, INNER_MAX, INNER_MAX);
        itemCube(block, metadata, renderer);
        renderer.func_147782_a(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D);
        itemCube(block, metadata, renderer);
        GL11.glTranslatef(0.5F, 0.5F, 0.5F);
    }

    /**
     * Draws all six faces of the renderer's current bounds at the origin as one tessellator batch.
     * Each face's normal is set before it, and the side index 0..5 is passed with the given
     * metadata to choose that face's icon.
     */
    private static void itemCube(Block block, int meta, RenderBlocks renderer) {
        Tessellator t = Tessellator.field_78398_a;
        t.func_78382_b();
        t.func_78375_b(0.0F, -1.0F, 0.0F);
        renderer.func_147768_a(block, 0.0D, 0.0D, 0.0D, renderer.func_147787_a(block, 0, meta));
        t.func_78375_b(0.0F, 1.0F, 0.0F);
        renderer.func_147806_b(block, 0.0D, 0.0D, 0.0D, renderer.func_147787_a(block, 1, meta));
        t.func_78375_b(0.0F, 0.0F, -1.0F);
        renderer.func_147761_c(block, 0.0D, 0.0D, 0.0D, renderer.func_147787_a(block, 2, meta));
        t.func_78375_b(0.0F, 0.0F, 1.0F);
        renderer.func_147734_d(block, 0.0D, 0.0D, 0.0D, renderer.func_147787_a(block, 3, meta));
        t.func_78375_b(-1.0F, 0.0F, 0.0F);
        renderer.func_147798_e(block, 0.0D, 0.0D, 0.0D, renderer.func_147787_a(block, 4, meta));
        t.func_78375_b(1.0F, 0.0F, 0.0F);
        renderer.func_147764_f(block, 0.0D, 0.0D, 0.0D, renderer.func_147787_a(block, 5, meta));
        t.func_78381_a();
    }

    @Override
    public boolean renderWorldBlock(IBlockAccess world, int x, int y, int z, Block block,
                                    int modelId, RenderBlocks renderer) {
        // The caller's value is kept so that only the inner cube is drawn with the flag forced
        // true; it is restored before the outer cube.
        boolean allFaces = renderer.field_147837_f;
        renderer.field_147837_f = true;
        renderer.func_147782_a(INNER_MIN, INNER_MIN, INNER_MIN, INNER_MAX, INNER_MAX, INNER_MAX);
        renderer.func_147784_q(block, x, y, z);
        renderer.field_147837_f = allFaces;
        // Bounds go back to the full cube before the outer draw, which also leaves the renderer at
        // full bounds for the blocks drawn after this one.
        renderer.func_147782_a(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D);
        renderer.func_147784_q(block, x, y, z);
        // True is returned whatever the two standard cube draws reported.
        return true;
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
