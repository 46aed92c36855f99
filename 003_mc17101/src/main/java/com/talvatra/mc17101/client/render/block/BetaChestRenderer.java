package com.talvatra.mc17101.client.render.block;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.client.registry.ISimpleBlockRenderingHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.block.Block;
import net.minecraft.block.BlockChest;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.IIcon;
import net.minecraft.world.IBlockAccess;
import net.minecraftforge.client.event.TextureStitchEvent;

import org.lwjgl.opengl.GL11;

/**
 * Renders the classic chest as a plain textured cube.
 *
 * <p><b>Paired chests</b> render as one surface: the face shared by the pair is
 * omitted, and the front and back faces get left and right halves of a wide
 * texture, picked by which side the partner sits on.
 */
public final class BetaChestRenderer implements ISimpleBlockRenderingHandler {

    // Block faces, in RenderBlocks' indexing.
    private static final int DOWN = 0;
    private static final int UP = 1;
    private static final int NORTH = 2;
    private static final int SOUTH = 3;
    private static final int WEST = 4;
    private static final int EAST = 5;

    // Per-face brightness, as vanilla's directional block shading.
    private static final float[] SHADE = { 0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F };

    /** Neighbour offset (x, y, z) per RenderBlocks face index. */
    private static final int[][] OFFSET = {
        { 0, -1, 0 }, { 0, 1, 0 }, { 0, 0, -1 }, { 0, 0, 1 }, { -1, 0, 0 }, { 1, 0, 0 }
    };

    /** RenderBlocks face index -> the (x, z) neighbour offset to that face's right, seen from outside. */
    private static final int[][] RIGHT_OF = {
        null, null, { -1, 0 }, { 1, 0 }, { 0, 1 }, { 0, -1 }
    };

    /**
     * -1 means no renderer has been constructed yet, and drawsAsBlock stays false until one is.
     * The field is static, so each new instance overwrites it and the last one constructed wins.
     */
    private static int renderId = -1;
    private static IIcon top, side, front, frontLeft, frontRight, backLeft, backRight;

    public BetaChestRenderer(int renderId) {
        BetaChestRenderer.renderId = renderId;
    }

    /**
     * True only when classic chests are enabled in the config, type is 0, and a render id has been
     * assigned.
     */
    public static boolean drawsAsBlock(int type) {
        return ModConfig.classicChestsEnabled && type == 0 && renderId >= 0;
    }

    public static int renderId() {
        return renderId;
    }

    @SubscribeEvent
    public void onStitch(TextureStitchEvent.Pre event) {
        // Only the blocks atlas (type 0) gets these sprites. The icons stay null until it
        // stitches, and both render paths bail out while top is null.
        if (event.map.func_130086_a() != 0) {
            return;
        }
        top = event.map.func_94245_a("mc17101:beta_chest_top");
        side = event.map.func_94245_a("mc17101:beta_chest_side");
        front = event.map.func_94245_a("mc17101:beta_chest_front");
        frontLeft = event.map.func_94245_a("mc17101:beta_chest_front_left");
        frontRight = event.map.func_94245_a("mc17101:beta_chest_front_right");
        backLeft = event.map.func_94245_a("mc17101:beta_chest_back_left");
        backRight = event.map.func_94245_a("mc17101:beta_chest_back_right");
    }

    /* ----------------------------------------------------------------------
     * World block
     * -------------------------------------------------------------------- */

    @Override
    public boolean renderWorldBlock(IBlockAccess world, int x, int y, int z, Block block,
                                    int modelId, RenderBlocks renderer) {
        // A null top means the sprites are not stitched yet. Returning false draws nothing for
        // this block.
        if (!(block instanceof BlockChest) || top == null) {
            return false;
        }

        // Find the partner of a double chest, if any.
        int facing = 0, pairX = 0, pairZ = 0;
        // Neighbours are checked west, east, north, south. The first identical block wins, so a
        // chest with several neighbours pairs with only one of them.
        if (world.func_147439_a(x - 1, y, z) == block) {
            pairX = -1;
        } else if (world.func_147439_a(x + 1, y, z) == block) {
            pairX = 1;
        } else if (world.func_147439_a(x, y, z - 1) == block) {
            pairZ = -1;
        } else if (world.func_147439_a(x, y, z + 1) == block) {
            pairZ = 1;
        }
        boolean paired = pairX != 0 || pairZ != 0;

        // Metadata holds the facing; a pair must face across its own axis.
        facing = world.func_72805_g(x, y, z);
        if (facing < NORTH || facing > EAST) {
            facing = SOUTH;
        }
        // A pair along x must face north or south, and a pair along z must face west or east. Any
        // other stored facing is forced to SOUTH or EAST.
        if (pairX != 0 && facing > SOUTH) {
            facing = SOUTH;
        }
        if (pairZ != 0 && facing < WEST) {
            facing = EAST;
        }

        Tessellator tes = Tessellator.field_78398_a;
        renderer.field_147863_w = false;
        // Full-cube bounds, so each face-fill call covers the whole block.
        renderer.func_147782_a(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D);

        boolean drew = false;
        for (int dir = DOWN; dir <= EAST; dir++) {
            int[] o = OFFSET[dir];
            if (paired && o[1] == 0 && o[0] == pairX && o[2] == pairZ) {
                continue; // the seam: one surface where there were two
            }
            if (world.func_147439_a(x + o[0], y + o[1], z + o[2]).func_149662_c()) {
                continue; // opaque neighbour already covers it
            }
            // While func_147744_b() holds, field_147840_d replaces the chosen icon on every face.
            IIcon icon = renderer.func_147744_b() ? renderer.field_147840_d
                    : icon(dir, facing, pairX, pairZ);
            // Brightness comes from the neighbouring position the face looks into, not from the
            // chest's own position.
            tes.func_78380_c(block.func_149677_c(world, x + o[0], y + o[1], z + o[2]));
            tes.func_78386_a(SHADE[dir], SHADE[dir], SHADE[dir]);
            face(renderer, block, dir, x, y, z, icon);
            drew = true;
        }
        // False when every face was culled.
        return drew;
    }

    /**
     * Top and bottom always use top. A single chest shows front only on its facing side. A pair
     * splits its front and back across both chests.
     */
    private static IIcon icon(int dir, int facing, int pairX, int pairZ) {
        if (dir == DOWN || dir == UP) {
            return top;
        }
        if (pairX == 0 && pairZ == 0) {
            return dir == facing ? front : side;
        }

        // facing ^ 1 is the opposite face: 2<->3, 4<->5.
        boolean atHinge = dir == facing || dir == (facing ^ 1);
        if (!atHinge) {
            return side;
        }

        // Which side of the face the partner sits on, seen from outside.
        int[] right = RIGHT_OF[dir];
        // Example: dir SOUTH (3) has RIGHT_OF {1, 0}. With the partner at pairX = 1, it sits to
        // this face's right, so this chest shows the left half.
        boolean leftCorner = right[0] == pairX && right[1] == pairZ;
        if (dir == facing) {
            return leftCorner ? frontLeft : frontRight;
        }
        return leftCorner ? backLeft : backRight;
    }

    /**
     * Dispatches to whichever face-fill {@code RenderBlocks} uses for that direction.
     */
    private static void face(RenderBlocks renderer, Block block, int dir,
                             double x, double y, double z, IIcon icon) {
        // The default case covers EAST.
        switch (dir) {
            case DOWN: renderer.func_147768_a(block, x, y, z, icon); break;
            case UP: renderer.func_147806_b(block, x, y, z, icon); break;
            case NORTH: renderer.func_147761_c(block, x, y, z, icon); break;
            case SOUTH: renderer.func_147734_d(block, x, y, z, icon); break;
            case WEST: renderer.func_147798_e(block, x, y, z, icon); break;
            default: renderer.func_147764_f(block, x, y, z, icon); break;
        }
    }

    /* ----------------------------------------------------------------------
     * 3D item (hand, inventory and item entity)
     * -------------------------------------------------------------------- */

    @Override
    public void renderInventoryBlock(Block block, int metadata, int modelId, RenderBlocks renderer) {
        if (top == null) {
            return;
        }
        Tessellator tes = Tessellator.field_78398_a;
        renderer.func_147782_a(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D);

        // Turn a quarter around the vertical axis and centre the cube on the origin.
        GL11.glRotatef(90.0F, 0.0F, 1.0F, 0.0F);
        GL11.glTranslatef(-0.5F, -0.5F, -0.5F);

        // Each face is its own draw with its own normal from OFFSET, so the item is lit per face.
        for (int dir = DOWN; dir <= EAST; dir++) {
            int[] o = OFFSET[dir];
            tes.func_78382_b();
            tes.func_78375_b(o[0], o[1], o[2]);
            face(renderer, block, dir, 0.0D, 0.0D, 0.0D,
                    dir < NORTH ? top : (dir == SOUTH ? front : side));
            tes.func_78381_a();
        }

        GL11.glTranslatef(0.5F, 0.5F, 0.5F);
    }

    @Override
    public boolean shouldRender3DInInventory(int modelId) {
        // True sends the item through renderInventoryBlock.
        return true;
    }

    @Override
    public int getRenderId() {
        return renderId;
    }
}
