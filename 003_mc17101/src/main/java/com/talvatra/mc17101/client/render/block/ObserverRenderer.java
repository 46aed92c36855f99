/*
 * Draws the observer block as a full cube whose face textures are rotated to match its facing.
 * Both paths load one row of TURNS into the renderer's six face rotation fields with turn, draw,
 * and then zero them with reset. This matters because the RenderBlocks instance is supplied by the
 * caller, and without the reset the rotation would carry over to whatever it draws next. The world
 * path reads the facing from block metadata through BlockObserver.facing, while the inventory path
 * uses facing 3.
 */
package com.talvatra.mc17101.client.render.block;

import com.talvatra.mc17101.block.BlockObserver;

import cpw.mods.fml.client.registry.ISimpleBlockRenderingHandler;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.world.IBlockAccess;

import org.lwjgl.opengl.GL11;

/**
 * Renders the observer as a standard cube turned towards its facing via the
 * render-block face rotation fields. The inventory block is drawn with a
 * fixed facing.
 */
public final class ObserverRenderer implements ISimpleBlockRenderingHandler {

    /** Face rotation values for facings 0..5. */
    private static final int[][] TURNS = {
        {0, 0, 0, 1},
        {3, 3, 3, 1},
        {3, 3, 0, 0},
        {0, 0, 0, 0},
        {1, 2, 0, 0},
        {2, 1, 0, 0},
    };

    private final int renderId;

    public ObserverRenderer(int renderId) {
        this.renderId = renderId;
    }

    /**
     * Copies one TURNS row into the face rotation fields: entries 0 and 1 each go to one field,
     * entry 2 is shared by one pair of fields and entry 3 by another pair. The facing must be 0..5
     * to index the table.
     */
    private static void turn(RenderBlocks renderer, int facing) {
        int[] t = TURNS[facing];
        renderer.field_147867_u = t[0];
        renderer.field_147865_v = t[1];
        renderer.field_147875_q = t[2];
        renderer.field_147873_r = t[2];
        renderer.field_147871_s = t[3];
        renderer.field_147869_t = t[3];
    }

    private static void reset(RenderBlocks renderer) {
        renderer.field_147867_u = 0;
        renderer.field_147865_v = 0;
        renderer.field_147875_q = 0;
        renderer.field_147873_r = 0;
        renderer.field_147871_s = 0;
        renderer.field_147869_t = 0;
    }

    @Override
    public boolean renderWorldBlock(IBlockAccess world, int x, int y, int z, Block block,
                                    int modelId, RenderBlocks renderer) {
        turn(renderer, BlockObserver.facing(world.func_72805_g(x, y, z)));
        // The finally block clears the rotation even if the standard cube draw throws, and the
        // draw's own return value is passed back to the caller.
        try {
            return renderer.func_147784_q(block, x, y, z);
        } finally {
            reset(renderer);
        }
    }

    @Override
    public void renderInventoryBlock(Block block, int metadata, int modelId,
                                     RenderBlocks renderer) {
        // Row 3 of TURNS is all zeros, so turn leaves every face unrotated here. The value still
        // matters as the metadata passed to func_147787_a when each side's icon is chosen.
        int meta = 3; // fixed facing for the inventory block
        turn(renderer, meta);
        renderer.func_147775_a(block);
        Tessellator t = Tessellator.field_78398_a;
        // Shifting by -0.5 centres the unit cube on the origin while its faces are drawn, and the
        // matching +0.5 translation afterwards undoes it before reset runs.
        GL11.glTranslatef(-0.5F, -0.5F, -0.5F);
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
        GL11.glTranslatef(0.5F, 0.5F, 0.5F);
        reset(renderer);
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
