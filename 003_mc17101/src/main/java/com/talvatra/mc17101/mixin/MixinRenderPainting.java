/*
 * Draws paintings whose direction marks them as lying on a floor or ceiling, and takes over the
 * tile-drawing routine used for every painting. The head injection on doRender remaps directions 4
 * and 5, sets up a rotated and scaled matrix, then calls the shadowed tile routine, which the
 * method wrap routes to btb$drawBatched. Two static fields carry state into that call: a flag
 * saying the horizontal branch is active, and one light value sampled beforehand. Wall paintings
 * skip the injection and reach the same wrapped routine through vanilla doRender with the flag
 * false, so they get light per tile from btb$tileLight.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.HangingDirections;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.entity.RenderPainting;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Floor/ceiling paintings (direction 4/5 → 10/20).
 *
 * <p>Horizontal paintings are drawn with vanilla's {@code func_77010_a} under a
 * rotated matrix, with the painting temporarily given a wall direction and a
 * single light value for all tiles.
 */
@Mixin(RenderPainting.class)
public abstract class MixinRenderPainting {

    /**
     * Supplies the texture that is bound before the horizontal draw.
     */
    @Shadow
    protected abstract ResourceLocation func_110775_a(Entity entity);

    /**
     * Calls made from the head injection land in the wrapped version, so the horizontal branch
     * also draws through btb$drawBatched.
     */
    @Shadow
    private void func_77010_a(EntityPainting painting,
                              int width,
                              int height,
                              int texX,
                              int texY) {
        // SRG stub; the body is supplied by RenderPainting at runtime.
    }

    /**
     * Static, so it is shared by all renderer instances. It is true only between its assignment
     * and the finally block in btb$doRenderFloorCeiling, and it tells btb$drawBatched to use
     * btb$uniformLight instead of per-tile light.
     */
    @Unique
    private static boolean btb$renderingHorizontal = false;
    /** Per-render snapshot of packed (block,sky) light for the horizontal branch. */
    @Unique
    private static int btb$uniformLight = 0;

    // -------------------------------------------------------------------------
    // Dispatch and matrix setup
    // -------------------------------------------------------------------------

    @Inject(method = "doRender(Lnet/minecraft/entity/item/EntityPainting;DDDFF)V",
            at = @At("HEAD"),
            cancellable = true)
    private void btb$doRenderFloorCeiling(EntityPainting painting,
                                          double x,
                                          double y,
                                          double z,
                                          float entityYaw,
                                          float partialTicks,
                                          CallbackInfo ci) {
        // Directions 4 and 5 are rewritten on the entity itself and stay rewritten, because the
        // finally block restores the remapped value: 4 becomes 10 and 5 becomes 20.
        if (painting.field_82332_a == 4) painting.field_82332_a = 10;
        if (painting.field_82332_a == 5) painting.field_82332_a = 20;

        int savedDirection = painting.field_82332_a;

        // Any other direction returns without cancelling, so vanilla doRender draws it as a wall
        // painting.
        if (!HangingDirections.isFloorOrCeiling(savedDirection)) return;

        GL11.glPushMatrix();
        GL11.glTranslated(x, y, z);

        boolean isFloor = HangingDirections.isFloor(savedDirection);
        // Strips the floor or ceiling offset to get a wall direction. For example, a floor
        // direction of 12 gives 2 and a ceiling direction of 21 gives 1.
        int vanillaDir = isFloor ? savedDirection - 10 : savedDirection - 20;
        float yaw = entityYaw;
        // Directions 1 and 3 get a half turn on top of the entity yaw before the plane is tipped
        // over.
        if (vanillaDir == 1 || vanillaDir == 3) yaw += 180.0F;

        // Rotate the wall-painting plane onto the floor or ceiling.
        GL11.glRotatef(yaw, 0.0F, 1.0F, 0.0F);
        // Tips the plane a quarter turn about X, positive for floors and negative for ceilings.
        GL11.glRotatef(isFloor ? 90.0F : -90.0F, 1.0F, 0.0F, 0.0F);

        // Uniform lighting for every tile, sampled at the painting's own block.
        World world = painting.field_70170_p;
        // One packed light value from the block containing the entity position, with a null world
        // giving 0. It is taken here because btb$drawBatched does not sample light per tile in
        // this branch.
        btb$uniformLight = world == null ? 0 : world.func_72802_i(
                MathHelper.func_76128_c(painting.field_70165_t),
                MathHelper.func_76128_c(painting.field_70163_u),
                MathHelper.func_76128_c(painting.field_70161_v), 0);

        // Swap painting.field_82332_a so func_77010_a sees a wall direction.
        painting.field_82332_a = 0;
        // The finally block clears the flag and restores the remapped direction even if drawing
        // throws, so later renders and wall-mode light lookups see the real state.
        try {
            btb$renderingHorizontal = true;
            GL11.glEnable(GL12.GL_RESCALE_NORMAL);

            // Binds the painting texture through the render engine before the tessellator draws.
            Minecraft.func_71410_x().func_110434_K().func_110577_a(func_110775_a(painting));

            EntityPainting.EnumArt art = painting.field_70522_e;
            // The tile routine works in pixels, 16 per block, so this scales it to block units; a
            // 32-pixel-wide painting spans 2 blocks.
            GL11.glScalef(0.0625F, 0.0625F, 0.0625F);
            // Width, height and texture offsets all come from the painting's art entry.
            func_77010_a(painting, art.field_75703_B, art.field_75704_C, art.field_75699_D, art.field_75700_E);

            GL11.glDisable(GL12.GL_RESCALE_NORMAL);
        } finally {
            btb$renderingHorizontal = false;
            painting.field_82332_a = savedDirection;
        }

        // Pops the matrix pushed above, then cancels so vanilla doRender does not draw the
        // painting a second time.
        GL11.glPopMatrix();
        ci.cancel();
    }

    // -------------------------------------------------------------------------
    // Shared body — per-tile light in wall mode, uniform in horizontal mode
    // -------------------------------------------------------------------------

    @WrapMethod(method = "func_77010_a")
    private void btb$drawBatched(EntityPainting painting,
                                 int width,
                                 int height,
                                 int texX,
                                 int texY,
                                 Operation<Void> original) {
        // Centres the painting on the origin in pixels: a width of 32 gives left -16, so the tiles
        // span -16..0 and 0..16. A depth of 0.5 puts the front and back faces half a pixel either
        // side of the plane.
        float left = -width / 2.0F;
        float bottom = -height / 2.0F;
        float depth = 0.5F;

        // Back, edge and side faces use these fixed UV rectangles for every tile; only the front
        // face samples the art.
        float backU0 = 0.75F, backU1 = 0.8125F, backV0 = 0.0F, backV1 = 0.0625F;
        float edgeU0 = 0.75F, edgeU1 = 0.8125F;
        float edgeV0 = 0.001953125F, edgeV1 = 0.001953125F;
        float sideU0 = 0.7519531F, sideU1 = 0.7519531F, sideV0 = 0.0F, sideV1 = 0.0625F;

        GL11.glColor3f(1.0F, 1.0F, 1.0F);
        Tessellator t = Tessellator.field_78398_a;
        // Starts one quad batch for all tiles, which is flushed once by the draw call at the end.
        t.func_78382_b();

        // Tiles are 16x16 pixels, and integer division means a width or height under 16 draws no
        // tiles. A width of 32 and height of 16 gives 2x1 tiles.
        for (int ix = 0; ix < width / 16; ix++) {
            for (int iy = 0; iy < height / 16; iy++) {
                float x1 = left + (ix + 1) * 16;
                float x0 = left + ix * 16;
                float y1 = bottom + (iy + 1) * 16;
                float y0 = bottom + iy * 16;

                // U runs leftward from the right edge of the art as ix grows, and V runs upward
                // from the bottom as iy grows; with texX 0 and width 32, tile 0 gets U from 32/256
                // to 16/256.
                float left16U = (texX + width - ix * 16) / 256.0F;
                float right16U = (texX + width - (ix + 1) * 16) / 256.0F;
                float lowV = (texY + height - iy * 16) / 256.0F;
                float highV = (texY + height - (iy + 1) * 16) / 256.0F;

                // Horizontal mode uses the snapshot taken in btb$doRenderFloorCeiling, while wall
                // mode samples light at this tile's centre, passed in pixels.
                t.func_78380_c(btb$renderingHorizontal ? btb$uniformLight
                        : btb$tileLight(painting, (x1 + x0) / 2.0F, (y1 + y0) / 2.0F));

                // The front face has its normal toward -Z, sits at z -depth and carries the art
                // texture. The five faces after it are back, top edge, bottom edge and the two
                // sides, each with four vertices and its own normal.
                t.func_78375_b(0.0F, 0.0F, -1.0F);
                t.func_78374_a(x1, y0, -depth, right16U, lowV);
                t.func_78374_a(x0, y0, -depth, left16U, lowV);
                t.func_78374_a(x0, y1, -depth, left16U, highV);
                t.func_78374_a(x1, y1, -depth, right16U, highV);
                t.func_78375_b(0.0F, 0.0F, 1.0F);
                t.func_78374_a(x1, y1, depth, backU0, backV0);
                t.func_78374_a(x0, y1, depth, backU1, backV0);
                t.func_78374_a(x0, y0, depth, backU1, backV1);
                t.func_78374_a(x1, y0, depth, backU0, backV1);
                t.func_78375_b(0.0F, 1.0F, 0.0F);
                t.func_78374_a(x1, y1, -depth, edgeU0, edgeV0);
                t.func_78374_a(x0, y1, -depth, edgeU1, edgeV0);
                t.func_78374_a(x0, y1, depth, edgeU1, edgeV1);
                t.func_78374_a(x1, y1, depth, edgeU0, edgeV1);
                t.func_78375_b(0.0F, -1.0F, 0.0F);
                t.func_78374_a(x1, y0, depth, edgeU0, edgeV0);
                t.func_78374_a(x0, y0, depth, edgeU1, edgeV0);
                t.func_78374_a(x0, y0, -depth, edgeU1, edgeV1);
                t.func_78374_a(x1, y0, -depth, edgeU0, edgeV1);
                t.func_78375_b(-1.0F, 0.0F, 0.0F);
                t.func_78374_a(x1, y1, depth, sideU1, sideV0);
                t.func_78374_a(x1, y0, depth, sideU1, sideV1);
                t.func_78374_a(x1, y0, -depth, sideU0, sideV1);
                t.func_78374_a(x1, y1, -depth, sideU0, sideV0);
                t.func_78375_b(1.0F, 0.0F, 0.0F);
                t.func_78374_a(x0, y1, -depth, sideU1, sideV0);
                t.func_78374_a(x0, y0, -depth, sideU1, sideV1);
                t.func_78374_a(x0, y0, depth, sideU0, sideV1);
                t.func_78374_a(x0, y1, depth, sideU0, sideV0);
            }
        }

        // Draws every tile's quads in a single call.
        t.func_78381_a();
    }

    /**
     * Packed (block,sky) light for the painting cell this tile belongs to, in the
     * painting's (field_82332_a, 2D-UV) coordinates.
     */
    @Unique
    private static int btb$tileLight(EntityPainting painting, float centerU, float centerV) {
        // Converts the tile centre from pixels to blocks by dividing by 16 and offsets the entity
        // position by it, with V always moving Y. For example, a tile centre V of -8 samples at
        // posY - 0.5.
        int bx = MathHelper.func_76128_c(painting.field_70165_t);
        int by = MathHelper.func_76128_c(painting.field_70163_u + centerV / 16.0F);
        int bz = MathHelper.func_76128_c(painting.field_70161_v);

        // The direction decides which horizontal axis U moves along and with which sign; any other
        // direction value leaves X and Z at the entity's own block.
        switch (painting.field_82332_a) {
            case 0: bx = MathHelper.func_76128_c(painting.field_70165_t - centerU / 16.0F); break;
            case 1: bz = MathHelper.func_76128_c(painting.field_70161_v - centerU / 16.0F); break;
            case 2: bx = MathHelper.func_76128_c(painting.field_70165_t + centerU / 16.0F); break;
            case 3: bz = MathHelper.func_76128_c(painting.field_70161_v + centerU / 16.0F); break;
        }

        World world = painting.field_70170_p;
        // A null world gives light 0.
        return world == null ? 0 : world.func_72802_i(bx, by, bz, 0);
    }
}
