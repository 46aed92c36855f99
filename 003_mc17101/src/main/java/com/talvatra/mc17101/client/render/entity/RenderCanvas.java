/*
 * Draws a canvas entity, a picture spanning a grid of wide by high blocks, as a framed box per
 * block plus a front face textured from the canvas's own image. Lighting is sampled per grid
 * corner: a wall canvas blends four neighbouring cells at each corner, and a floor or ceiling
 * canvas uses one value taken at its position. When CanvasLists is enabled, the frame and picture
 * are recorded into two display lists. Those lists are reused until a re-check, at least 10 ticks
 * after the previous one, finds the corner lights changed. Otherwise, or after a failed compile,
 * both are drawn immediately every frame. The frame always uses the painting sheet; the picture is
 * drawn only when ClientCanvasManager.bindTexture returns true.
 */
package com.talvatra.mc17101.client.render.entity;

import com.talvatra.mc17101.client.canvas.ClientCanvasManager;
import com.talvatra.mc17101.client.render.CanvasLists;
import com.talvatra.mc17101.client.render.DisplayLists;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.util.HangingDirections;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Arrays;

import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.entity.Render;
import net.minecraft.entity.Entity;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

@SideOnly(Side.CLIENT)
public class RenderCanvas extends Render {

    private static final ResourceLocation PAINTING_SHEET = new ResourceLocation(
        "textures/painting/paintings_kristoffer_zetterstrand.png");

    private static final float HALF_DEPTH = 0.5F;

    @Override
    public void func_76986_a(Entity entity, double x, double y, double z, float yaw, float partialTicks) {
        final EntityCanvas canvas = (EntityCanvas) entity;
        final int direction = canvas.field_82332_a;
        final boolean horizontal = HangingDirections.isFloorOrCeiling(direction);

        GL11.glPushMatrix();
        GL11.glTranslated(x, y, z);
        if (horizontal) {
            final boolean floor = HangingDirections.isFloor(direction);
            // A floor canvas's facing is its direction minus 10, a ceiling canvas's is its
            // direction minus 20; e.g. a floor canvas with direction 13 yields facing 3.
            final int facing = floor ? direction - 10 : direction - 20;
            // Facings 1 and 3 turn a further 180 degrees beyond the entity's yaw.
            GL11.glRotatef(facing == 1 || facing == 3 ? yaw + 180.0F : yaw, 0.0F, 1.0F, 0.0F);
            // Rotating 90 degrees about X turns the XY grid into a horizontal plane, one way for
            // floors and the other for ceilings.
            GL11.glRotatef(floor ? 90F : -90F, 1.0F, 0.0F, 0.0F);
        } else {
            GL11.glRotatef(yaw, 0.0F, 1.0F, 0.0F);
        }
        // The 1/16 scale below would otherwise shrink the normals used for lighting; rescaling
        // restores their unit length.
        GL11.glEnable(GL12.GL_RESCALE_NORMAL);
        GL11.glColor3f(1.0F, 1.0F, 1.0F);

        // All geometry is built in sixteenths of a block, so one block is 16 units.
        GL11.glScalef(0.0625F, 0.0625F, 0.0625F);

        final int wide = canvas.blocksWide();
        final int high = canvas.blocksHigh();
        // Centres the grid on the entity origin; e.g. 3 blocks wide gives left = -24, so the
        // blocks span -24 to 24.
        final float left = -wide * 16 / 2.0F;
        final float bottom = -high * 16 / 2.0F;

        // Stays null when lists are disabled or when get has none for this canvas, which sends
        // this frame to the immediate path unless a compile below succeeds.
        CanvasLists.Lists lists = CanvasLists.enabled() ? CanvasLists.get(canvas) : null;
        // Lighting is re-sampled only for a new canvas or when the tick counter has moved 10 or
        // more since the last check; e.g. checked at tick 100, ticks 101 to 109 reuse the lists
        // and tick 110 re-checks.
        if (CanvasLists.enabled()
                && (lists == null || canvas.field_70173_aa - lists.checkedTick >= 10)) {
            final int[] lights = lights(canvas, horizontal, wide, high, left, bottom);
            // Recompiling happens only when a corner light differs; unchanged lighting just stamps
            // the check tick.
            if (lists == null || !Arrays.equals(lights, lists.lights)) {
                lists = compile(canvas, lists, lights, wide, high, left, bottom);
            }
            // compile returns null on failure, so no tick is stamped and this frame falls through
            // to immediate drawing.
            if (lists != null) {
                lists.checkedTick = canvas.field_70173_aa;
            }
        }

        // The sheet is bound for the frame; the picture's own texture replaces it only when
        // bindTexture succeeds, otherwise only the frame shows.
        func_110776_a(PAINTING_SHEET);
        if (lists != null) {
            DisplayLists.call(lists.frame);
            if (ClientCanvasManager.bindTexture(canvas)) {
                DisplayLists.call(lists.picture);
            }
        } else {
            // Immediate path: lighting is sampled afresh on every frame.
            final int[] lights = lights(canvas, horizontal, wide, high, left, bottom);
            drawFrame(lights, wide, high, left, bottom);
            if (ClientCanvasManager.bindTexture(canvas)) {
                drawPicture(lights, wide, high, left, bottom);
            }
        }

        GL11.glDisable(GL12.GL_RESCALE_NORMAL);
        GL11.glPopMatrix();
    }

    /**
     * Records the frame and the picture into separate display lists. Renders the same quads as the
     * immediate path. Returns null on failure, after disabling lists for the canvas; the caller then
     * draws immediately.
     */
    private static CanvasLists.Lists compile(EntityCanvas canvas, CanvasLists.Lists old, int[] lights,
            int wide, int high, float left, float bottom) {
        // Tracks whether a list is open, so the catch closes one only when the failure struck
        // between a begin and its end.
        boolean recording = false;
        try {
            final CanvasLists.Lists lists = CanvasLists.prepare(canvas, old);
            lists.frame = DisplayLists.begin();
            recording = true;
            drawFrame(lights, wide, high, left, bottom);
            DisplayLists.end();
            lists.picture = DisplayLists.begin();
            drawPicture(lights, wide, high, left, bottom);
            DisplayLists.end();
            recording = false;
            // The lights are stored last, after both lists have closed.
            lists.lights = lights;
            return lists;
        } catch (Throwable failure) {
            if (recording) {
                // Close the open list; an error here is swallowed so it can't mask the original failure.
                try {
                    DisplayLists.end();
                } catch (Throwable ignoredToo) {}
            }
            CanvasLists.disable(canvas, failure);
            return null;
        }
    }

    /** Light at grid corner (i, j); a single-entry array lights every corner alike. */
    private static int corner(int[] lights, int high, int i, int j) {
        // Corners are stored column by column at i * (high + 1) + j; e.g. with high = 1, corner
        // (1, 1) sits at index 3 of the 6 entries in a 2 by 1 grid.
        return lights.length == 1 ? lights[0] : lights[i * (high + 1) + j];
    }

    /** Frame of every block of the canvas in a single Tessellator pass. */
    private static void drawFrame(int[] lights, int wide, int high, float left, float bottom) {
        final Tessellator tessellator = Tessellator.field_78398_a;
        tessellator.func_78382_b();
        for (int i = 0; i < wide; i++) {
            for (int j = 0; j < high; j++) {
                // Block (i, j) spans 16 units from its grid origin; e.g. left = -24 and i = 1 give
                // x0 = -8 and x1 = 8.
                final float x1 = left + (i + 1) * 16, x0 = left + i * 16;
                final float y1 = bottom + (j + 1) * 16, y0 = bottom + j * 16;
                // Corners go in the order (i, j), (i+1, j), (i, j+1), (i+1, j+1), matching l00,
                // l10, l01 and l11 in frame.
                frame(tessellator, x0, x1, y0, y1, corner(lights, high, i, j), corner(lights, high, i + 1, j),
                        corner(lights, high, i, j + 1), corner(lights, high, i + 1, j + 1));
            }
        }
        tessellator.func_78381_a();
    }

    /**
     * Front picture of every block in a single Tessellator pass. UVs are taken from the block's grid
     * position so each block shows its slice of the canvas texture.
     */
    private static void drawPicture(int[] lights, int wide, int high, float left, float bottom) {
        final Tessellator tessellator = Tessellator.field_78398_a;
        tessellator.func_78382_b();
        // One normal pointing to -Z serves every quad of the front, which lies at z = -HALF_DEPTH.
        tessellator.func_78375_b(0.0F, 0.0F, -1.0F);
        for (int i = 0; i < wide; i++) {
            for (int j = 0; j < high; j++) {
                final float x1 = left + (i + 1) * 16, x0 = left + i * 16;
                final float y1 = bottom + (j + 1) * 16, y0 = bottom + j * 16;
                // U falls as i rises; e.g. wide = 2 and i = 0 give u = 1 at x0 and u = 0.5 at x1,
                // so each block takes one column-wide slice of the texture.
                final float uAtX0 = (float) (wide - i) / (float) wide, uAtX1 = (float) (wide - i - 1) / (float) wide;
                // V follows the same rule by row; e.g. high = 2 and j = 0 give v = 1 at y0 and 0.5
                // at y1.
                final float vAtY0 = (float) (high - j) / (float) high, vAtY1 = (float) (high - j - 1) / (float) high;
                // Each vertex takes its own corner's light, so brightness varies smoothly across
                // blocks that share corners.
                tessellator.func_78380_c(corner(lights, high, i + 1, j));
                tessellator.func_78374_a(x1, y0, -HALF_DEPTH, uAtX1, vAtY0);
                tessellator.func_78380_c(corner(lights, high, i, j));
                tessellator.func_78374_a(x0, y0, -HALF_DEPTH, uAtX0, vAtY0);
                tessellator.func_78380_c(corner(lights, high, i, j + 1));
                tessellator.func_78374_a(x0, y1, -HALF_DEPTH, uAtX0, vAtY1);
                tessellator.func_78380_c(corner(lights, high, i + 1, j + 1));
                tessellator.func_78374_a(x1, y1, -HALF_DEPTH, uAtX1, vAtY1);
            }
        }
        tessellator.func_78381_a();
    }

    /** Per-corner lightmap values, each blended from the four surrounding cells.
     * A floor or ceiling canvas gets one value taken at its own position. */
    private static int[] lights(EntityCanvas canvas, boolean horizontal, int wide, int high, float left, float bottom) {
        // A single value at the floored entity position, which corner() then applies to every
        // corner.
        if (horizontal) {
            return new int[] { canvas.field_70170_p.func_72802_i(MathHelper.func_76128_c(canvas.field_70165_t),
                MathHelper.func_76128_c(canvas.field_70163_u), MathHelper.func_76128_c(canvas.field_70161_v), 0) };
        }
        // One entry per grid corner, (wide + 1) * (high + 1) in all; e.g. a 2 by 1 canvas needs 6.
        final int[] lights = new int[(wide + 1) * (high + 1)];
        for (int i = 0; i <= wide; i++) {
            for (int j = 0; j <= high; j++) {
                final float cornerX = left + i * 16, cornerY = bottom + j * 16;
                // Samples the four cells offset half a block (8 units) diagonally around the
                // corner, i.e. the centres of the blocks that meet there.
                lights[i * (high + 1) + j] = blend(light(canvas, cornerX - 8.0F, cornerY - 8.0F),
                    light(canvas, cornerX + 8.0F, cornerY - 8.0F), light(canvas, cornerX - 8.0F, cornerY + 8.0F),
                    light(canvas, cornerX + 8.0F, cornerY + 8.0F));
            }
        }
        return lights;
    }

    /**
     * Sums bits 20 to 23 and bits 4 to 7 of the four values and multiplies each sum by 4, which
     * equals their average times 16. The sky sum goes back at bit 16; e.g. four values with 15 in
     * both fields give 60 * 4 = 240 in each half.
     */
    private static int blend(int a, int b, int c, int d) {
        final int sky = ((a >> 20 & 15) + (b >> 20 & 15) + (c >> 20 & 15) + (d >> 20 & 15)) * 4;
        final int block = ((a >> 4 & 15) + (b >> 4 & 15) + (c >> 4 & 15) + (d >> 4 & 15)) * 4;
        return sky << 16 | block;
    }

    /**
     * Frame geometry of one block: the back face plus the four edges, each vertex lit by its own corner.
     */
    private static void frame(Tessellator t, float x0, float x1, float y0, float y1,
            int l00, int l10, int l01, int l11) {
        final float backU0 = 0.75F, backU1 = 0.8125F, backV0 = 0.0F, backV1 = 0.0625F;
        // Equal V bounds for the edges, and equal U bounds for the sides, make each of those faces
        // stretch a single line of the sheet across its depth.
        final float edgeU0 = 0.75F, edgeU1 = 0.8125F, edgeV0 = 0.001953125F, edgeV1 = 0.001953125F;
        final float sideU0 = 0.7519531F, sideU1 = 0.7519531F, sideV0 = 0.0F, sideV1 = 0.0625F;
        // Back face at z = +HALF_DEPTH, wound x1y1, x0y1, x0y0, x1y0.
        t.func_78375_b(0.0F, 0.0F, 1.0F);
        t.func_78380_c(l11);
        t.func_78374_a(x1, y1, HALF_DEPTH, backU0, backV0);
        t.func_78380_c(l01);
        t.func_78374_a(x0, y1, HALF_DEPTH, backU1, backV0);
        t.func_78380_c(l00);
        t.func_78374_a(x0, y0, HALF_DEPTH, backU1, backV1);
        t.func_78380_c(l10);
        t.func_78374_a(x1, y0, HALF_DEPTH, backU0, backV1);
        // Top edge at y1, running from the front plane to the back plane.
        t.func_78375_b(0.0F, 1.0F, 0.0F);
        t.func_78380_c(l11);
        t.func_78374_a(x1, y1, -HALF_DEPTH, edgeU0, edgeV0);
        t.func_78380_c(l01);
        t.func_78374_a(x0, y1, -HALF_DEPTH, edgeU1, edgeV0);
        // No new light is set here, so this vertex keeps l01, the light of the same corner.
        t.func_78374_a(x0, y1, HALF_DEPTH, edgeU1, edgeV1);
        t.func_78380_c(l11);
        t.func_78374_a(x1, y1, HALF_DEPTH, edgeU0, edgeV1);
        // Bottom edge at y0, wound in the same way as the top edge.
        t.func_78375_b(0.0F, -1.0F, 0.0F);
        t.func_78380_c(l10);
        t.func_78374_a(x1, y0, HALF_DEPTH, edgeU0, edgeV0);
        t.func_78380_c(l00);
        t.func_78374_a(x0, y0, HALF_DEPTH, edgeU1, edgeV0);
        t.func_78374_a(x0, y0, -HALF_DEPTH, edgeU1, edgeV1);
        t.func_78380_c(l10);
        t.func_78374_a(x1, y0, -HALF_DEPTH, edgeU0, edgeV1);
        // Side face at x1.
        t.func_78375_b(-1.0F, 0.0F, 0.0F);
        t.func_78380_c(l11);
        t.func_78374_a(x1, y1, HALF_DEPTH, sideU1, sideV0);
        t.func_78380_c(l10);
        t.func_78374_a(x1, y0, HALF_DEPTH, sideU1, sideV1);
        t.func_78374_a(x1, y0, -HALF_DEPTH, sideU0, sideV1);
        t.func_78380_c(l11);
        t.func_78374_a(x1, y1, -HALF_DEPTH, sideU0, sideV0);
        // Side face at x0.
        t.func_78375_b(1.0F, 0.0F, 0.0F);
        t.func_78380_c(l01);
        t.func_78374_a(x0, y1, -HALF_DEPTH, sideU1, sideV0);
        t.func_78380_c(l00);
        t.func_78374_a(x0, y0, -HALF_DEPTH, sideU1, sideV1);
        t.func_78374_a(x0, y0, HALF_DEPTH, sideU0, sideV1);
        t.func_78380_c(l01);
        t.func_78374_a(x0, y1, HALF_DEPTH, sideU0, sideV0);
    }

    /**
     * Offsets in sixteenths become blocks through / 16. y always follows cellY, and cellX moves x
     * or z with a sign chosen by directions 0 to 3; e.g. direction 2 with cellX = -32 samples x =
     * floor(posX - 2). Any other direction samples the column holding the entity.
     */
    private static int light(EntityCanvas canvas, float cellX, float cellY) {
        int x = MathHelper.func_76128_c(canvas.field_70165_t), y = MathHelper.func_76128_c(canvas.field_70163_u + cellY / 16.0F),
            z = MathHelper.func_76128_c(canvas.field_70161_v);
        switch (canvas.field_82332_a) {
            case 0 -> x = MathHelper.func_76128_c(canvas.field_70165_t - cellX / 16.0F);
            case 1 -> z = MathHelper.func_76128_c(canvas.field_70161_v - cellX / 16.0F);
            case 2 -> x = MathHelper.func_76128_c(canvas.field_70165_t + cellX / 16.0F);
            case 3 -> z = MathHelper.func_76128_c(canvas.field_70161_v + cellX / 16.0F);
        }
        return canvas.field_70170_p.func_72802_i(x, y, z, 0);
    }

    @Override
    protected ResourceLocation func_110775_a(Entity entity) {
        // Reports the sheet for every canvas; the picture texture is bound separately in the
        // render override.
        return PAINTING_SHEET;
    }
}
