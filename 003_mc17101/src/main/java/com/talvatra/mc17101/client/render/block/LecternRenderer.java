package com.talvatra.mc17101.client.render.block;

import com.talvatra.mc17101.block.BlockLectern;

import cpw.mods.fml.client.registry.ISimpleBlockRenderingHandler;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.init.Blocks;
import net.minecraft.util.IIcon;
import net.minecraft.world.IBlockAccess;

import org.lwjgl.opengl.GL11;

/**
 * Draws the lectern from tessellator quads: a base slab, a square column and a reading desk
 * tilted 22.5 degrees down towards the reader, turned to the block's facing. The item shows the
 * same model.
 */
public final class LecternRenderer implements ISimpleBlockRenderingHandler {

    /** The desk's tilt about the x axis; negative lowers the reader's (north) edge. */
    private static final double TILT = Math.toRadians(-22.5);
    private static final double TILT_COS = Math.cos(TILT);
    private static final double TILT_SIN = Math.sin(TILT);

    // Face indices, in block side order.
    private static final int DOWN = 0, UP = 1, NORTH = 2, SOUTH = 3, WEST = 4, EAST = 5;

    private final int renderId;

    public LecternRenderer(int renderId) {
        this.renderId = renderId;
    }

    @Override
    public void renderInventoryBlock(Block block, int metadata, int modelId, RenderBlocks renderer) {
        Tessellator t = Tessellator.field_78398_a;
        GL11.glTranslatef(-0.5F, -0.5F, -0.5F);
        t.func_78382_b();
        draw(t, (BlockLectern) block, null, 0, 0, 0, 0, true);
        t.func_78381_a();
        GL11.glTranslatef(0.5F, 0.5F, 0.5F);
    }

    @Override
    public boolean renderWorldBlock(IBlockAccess world, int x, int y, int z, Block block,
                                    int modelId, RenderBlocks renderer) {
        Tessellator t = Tessellator.field_78398_a;
        t.func_78380_c(block.func_149677_c(world, x, y, z));
        // While func_147744_b() holds (the breaking animation), field_147840_d replaces every icon.
        IIcon override = renderer.func_147744_b() ? renderer.field_147840_d : null;
        draw(t, (BlockLectern) block, override, x, y, z, BlockLectern.facing(world.func_72805_g(x, y, z)), false);
        return true;
    }

    /** The three parts, in pixel coordinates of a lectern whose reader stands to the north. */
    private static void draw(Tessellator t, BlockLectern block, IIcon override, int x, int y, int z,
                             int facing, boolean inventory) {
        IIcon planks = override != null ? override : Blocks.field_150344_f.func_149691_a(0, 0);
        IIcon base = override != null ? override : block.iconBase();
        IIcon front = override != null ? override : block.iconFront();
        IIcon sides = override != null ? override : block.iconSides();
        IIcon top = override != null ? override : block.iconTop();
        Box box = new Box(t, x, y, z, facing, inventory);

        box.tilted = false;
        box.draw(0, 0, 0, 16, 2, 16, new IIcon[] {planks, base, base, base, base, base});
        box.draw(4, 2, 4, 12, 15, 12, new IIcon[] {null, null, front, front, sides, sides});
        box.tilted = true;
        box.draw(0, 12, 3, 16, 16, 16, new IIcon[] {planks, top, sides, sides, sides, sides});
    }

    /** Emits axis-aligned boxes, optionally tilted, turned to a facing and placed at a block. */
    private static final class Box {

        private final Tessellator t;
        private final int bx, by, bz;
        private final int facing;
        private final boolean inventory;
        boolean tilted;

        Box(Tessellator t, int bx, int by, int bz, int facing, boolean inventory) {
            this.t = t;
            this.bx = bx;
            this.by = by;
            this.bz = bz;
            this.facing = facing;
            this.inventory = inventory;
        }

        /**
         * One box in pixels; a null icon leaves that face out. Texture rectangles follow the
         * face's own extent, as vanilla blocks do: u along the face, v down from its top.
         */
        void draw(double x0, double y0, double z0, double x1, double y1, double z1, IIcon[] icons) {
            if (icons[DOWN] != null) {
                face(DOWN, icons[DOWN], x0, z1, x1, z0,
                        x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
            }
            if (icons[UP] != null) {
                face(UP, icons[UP], x0, z0, x1, z1,
                        x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
            }
            if (icons[NORTH] != null) {
                face(NORTH, icons[NORTH], 16 - x1, 16 - y1, 16 - x0, 16 - y0,
                        x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0);
            }
            if (icons[SOUTH] != null) {
                face(SOUTH, icons[SOUTH], x0, 16 - y1, x1, 16 - y0,
                        x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1);
            }
            if (icons[WEST] != null) {
                face(WEST, icons[WEST], z0, 16 - y1, z1, 16 - y0,
                        x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1);
            }
            if (icons[EAST] != null) {
                face(EAST, icons[EAST], 16 - z1, 16 - y1, 16 - z0, 16 - y0,
                        x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0);
            }
        }

        /**
         * One quad; its vertices run top-left, bottom-left, bottom-right, top-right as seen from
         * outside, matching the sprite rectangle (u0, v0, u1, v1).
         */
        private void face(int side, IIcon icon, double u0, double v0, double u1, double v1,
                          double ax, double ay, double az, double bx2, double by2, double bz2,
                          double cx, double cy, double cz, double dx, double dy, double dz) {
            double[] n = place(side == WEST ? -1 : side == EAST ? 1 : 0,
                    side == DOWN ? -1 : side == UP ? 1 : 0,
                    side == NORTH ? -1 : side == SOUTH ? 1 : 0, true);
            if (inventory) {
                t.func_78375_b((float) n[0], (float) n[1], (float) n[2]);
            } else {
                // Vanilla's directional shading, by the axis the turned face points along most.
                double ax2 = Math.abs(n[0]), ay2 = Math.abs(n[1]), az2 = Math.abs(n[2]);
                float shade = ay2 >= ax2 && ay2 >= az2 ? (n[1] > 0 ? 1.0F : 0.5F) : az2 >= ax2 ? 0.8F : 0.6F;
                t.func_78386_a(shade, shade, shade);
            }
            double iu0 = icon.func_94214_a(u0), iv0 = icon.func_94207_b(v0);
            double iu1 = icon.func_94214_a(u1), iv1 = icon.func_94207_b(v1);
            vertex(ax, ay, az, iu0, iv0);
            vertex(bx2, by2, bz2, iu0, iv1);
            vertex(cx, cy, cz, iu1, iv1);
            vertex(dx, dy, dz, iu1, iv0);
        }

        private void vertex(double x, double y, double z, double u, double v) {
            double[] p = place(x, y, z, false);
            t.func_78374_a(bx + p[0] / 16.0, by + p[1] / 16.0, bz + p[2] / 16.0, u, v);
        }

        /**
         * Tilts a point (or direction) about the x axis through the block centre when the box is
         * tilted, then turns it about the vertical axis by a quarter turn per facing step.
         */
        private double[] place(double x, double y, double z, boolean direction) {
            double c = direction ? 0 : 8;
            double px = x - c, py = y - c, pz = z - c;
            if (tilted) {
                double ty = py * TILT_COS - pz * TILT_SIN;
                pz = py * TILT_SIN + pz * TILT_COS;
                py = ty;
            }
            // A turn of -90 degrees per step: the reader's side goes north, east, south, west.
            double rx = px, rz = pz;
            for (int i = 0; i < (facing & 3); i++) {
                double nx = -rz;
                rz = rx;
                rx = nx;
            }
            return new double[] {rx + c, py + c, rz + c};
        }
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
