package com.talvatra.mc17101.client.render.block;

import cpw.mods.fml.client.registry.ISimpleBlockRenderingHandler;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.IIcon;
import net.minecraft.world.IBlockAccess;

/**
 * Draws the lantern from tessellator quads: a body box, a cap box and two
 * crossed planes rotated by 45 degrees, either standing or hanging.
 */
public final class LanternRenderer implements ISimpleBlockRenderingHandler {

    private final int renderId;

    public LanternRenderer(int renderId) {
        this.renderId = renderId;
    }

    @Override
    public void renderInventoryBlock(Block block, int metadata, int modelId, RenderBlocks renderer) {
        // Items use a flat icon; see shouldRender3DInInventory.
    }

    @Override
    public boolean renderWorldBlock(IBlockAccess world, int x, int y, int z, Block block,
                                    int modelId, RenderBlocks renderer) {
        // While func_147744_b() holds, field_147840_d replaces the block icon.
        IIcon icon = renderer.func_147744_b() ? renderer.field_147840_d
                : renderer.func_147793_a(block, world, x, y, z, 0);
        Tessellator t = Tessellator.field_78398_a;
        // Every quad uses the brightness of the lantern's own position.
        t.func_78380_c(block.func_149677_c(world, x, y, z));

        // Metadata 1 means hanging from the ceiling; anything else stands on the floor.
        boolean hanging = world.func_72805_g(x, y, z) == 1;

        // Coordinates are in pixels, 0..16 per block. Hanging: body 1..8, cap 8..10, hanger up to
        // 16. Standing: body 0..7, cap 7..9, handle 9..11.
        if (hanging) {
            // Body
            box(t, icon, x, y, z, 5, 1, 5, 11, 8, 11, BODY_SIDE, BODY_END, BODY_END);
            // Cap
            box(t, icon, x, y, z, 6, 8, 6, 10, 10, 10, CAP_SIDE, CAP_END, CAP_END);
            // Hanger
            crossedPlanes(t, icon, x, y, z, 11, 15, 10, 16,
                    new float[]{11, 1, 14, 5}, new float[]{11, 6, 14, 12});
        } else {
            // Body
            box(t, icon, x, y, z, 5, 0, 5, 11, 7, 11, BODY_SIDE, BODY_END, BODY_END);
            // Cap, open underneath
            box(t, icon, x, y, z, 6, 7, 6, 10, 9, 10, CAP_SIDE, CAP_END, null);
            // Handle
            crossedPlanes(t, icon, x, y, z, 9, 11, 9, 11,
                    new float[]{11, 1, 14, 3},
                    new float[]{11, 10, 14, 12});
        }
        return true;
    }

    // Texture rectangles (u0, v0, u1, v1) in sprite pixels.
    private static final float[] BODY_SIDE = {0, 2, 6, 9};
    private static final float[] BODY_END  = {0, 9, 6, 15};
    private static final float[] CAP_SIDE  = {1, 0, 5, 2};
    private static final float[] CAP_END   = {1, 10, 5, 14};

    /* ------------------------------- box primitive ------------------------------- */

    /** An axis-aligned box in pixel coordinates; a null top or bottom rectangle skips that face. */
    private static void box(Tessellator t, IIcon icon, int bx, int by, int bz,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            float[] side, float[] top, float[] bottom) {
        // Pixel to world: bx = 10, x0 = 5 gives 10.3125.
        float wx0 = bx + x0 / 16f, wy0 = by + y0 / 16f, wz0 = bz + z0 / 16f;
        float wx1 = bx + x1 / 16f, wy1 = by + y1 / 16f, wz1 = bz + z1 / 16f;

        // Per-face brightness, as vanilla's directional block shading.
        shade(t, 0.8f); // north and south
        // Each face is wound so its vertices run top, bottom, bottom, top, matching the order
        // quad() assigns texture corners.
        quad(t, icon, side, wx1, wy1, wz0, wx1, wy0, wz0, wx0, wy0, wz0, wx0, wy1, wz0);
        quad(t, icon, side, wx0, wy1, wz1, wx0, wy0, wz1, wx1, wy0, wz1, wx1, wy1, wz1);
        shade(t, 0.6f); // west and east
        quad(t, icon, side, wx0, wy1, wz0, wx0, wy0, wz0, wx0, wy0, wz1, wx0, wy1, wz1);
        quad(t, icon, side, wx1, wy1, wz1, wx1, wy0, wz1, wx1, wy0, wz0, wx1, wy1, wz0);
        if (top != null) {
            shade(t, 1.0f);
            quad(t, icon, top, wx0, wy1, wz0, wx0, wy1, wz1, wx1, wy1, wz1, wx1, wy1, wz0);
        }
        if (bottom != null) {
            shade(t, 0.5f);
            // The bottom face uses its rectangle flipped vertically.
            float[] b = {bottom[0], bottom[3], bottom[2], bottom[1]};
            quad(t, icon, b, wx0, wy0, wz1, wx0, wy0, wz0, wx1, wy0, wz0, wx1, wy0, wz1);
        }
    }

    /** Two vertical planes crossing at the block centre, rotated by 45 degrees. */
    private static void crossedPlanes(Tessellator t, IIcon icon, int bx, int by, int bz,
                                      float yLoA, float yHiA, float yLoB, float yHiB,
                                      float[] texA, float[] texB) {
        shade(t, 1.0f);
        // Plane A spans x 6.5..9.5 at z 8 and plane B spans z 6.5..9.5 at x 8. After rotation the
        // two form an X, each 3 px wide.
        plane(t, icon, bx, by, bz, 9.5f, 8.0f, 6.5f, 8.0f, yLoA, yHiA, texA);
        plane(t, icon, bx, by, bz, 8.0f, 6.5f, 8.0f, 9.5f, yLoB, yHiB, texB);
    }

    /** One vertical 45-degree-rotated plane (rotated about the block centre). */
    private static void plane(Tessellator t, IIcon icon, int bx, int by, int bz,
                              float ax, float az, float bxx, float bzz,
                              float y0, float y1, float[] tex) {
        float[] a = rotate45(ax, az), b = rotate45(bxx, bzz);
        float wax = bx + a[0] / 16f, waz = bz + a[1] / 16f;
        float wbx = bx + b[0] / 16f, wbz = bz + b[1] / 16f;
        float wy1 = by + y1 / 16f, wy0 = by + y0 / 16f;
        quad(t, icon, tex, wax, wy1, waz, wax, wy0, waz, wbx, wy0, wbz, wbx, wy1, wbz);
        // Same quad wound the other way, so the plane shows from both sides.
        quad(t, icon, tex, wbx, wy1, wbz, wbx, wy0, wbz, wax, wy0, waz, wax, wy1, waz);
    }

    /** Rotation by 45 degrees about the block centre. */
    private static final float COS45 = (float) Math.cos(Math.PI / 4.0);

    private static float[] rotate45(float x, float z) {
        float dx = x - 8f, dz = z - 8f;
        // COS45 also serves as sin 45. Example: (9.5, 8) gives dx 1.5, dz 0, and maps to about
        // (9.06, 9.06).
        return new float[] {8f + (dx * COS45 - dz * COS45), 8f + (dx * COS45 + dz * COS45)};
    }

    private static void shade(Tessellator t, float b) {
        t.func_78386_a(b, b, b);
    }

    /** One textured quad; ct is the sprite pixel rectangle (u0, v0, u1, v1). */
    private static void quad(Tessellator t, IIcon icon, float[] ct,
                             double x0, double y0, double z0, double x1, double y1, double z1,
                             double x2, double y2, double z2, double x3, double y3, double z3) {
        // func_94214_a and func_94207_b map sprite pixels (0..16) to atlas coordinates.
        double u0 = icon.func_94214_a(ct[0]), v0 = icon.func_94207_b(ct[1]);
        double u1 = icon.func_94214_a(ct[2]), v1 = icon.func_94207_b(ct[3]);
        // Texture corners follow the vertex order: (u0, v0), (u0, v1), (u1, v1), (u1, v0).
        t.func_78374_a(x0, y0, z0, u0, v0);
        t.func_78374_a(x1, y1, z1, u0, v1);
        t.func_78374_a(x2, y2, z2, u1, v1);
        t.func_78374_a(x3, y3, z3, u1, v0);
    }

    @Override
    public boolean shouldRender3DInInventory(int modelId) {
        // False keeps the item a flat icon, which is why renderInventoryBlock draws nothing.
        return false;
    }

    @Override
    public int getRenderId() {
        return renderId;
    }
}
