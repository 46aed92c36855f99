package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.HangingDirections;

import java.util.List;

import net.minecraft.block.material.Material;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityHanging;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds floor and ceiling orientations to {@link EntityHanging}.
 *
 * Two methods are specialised:
 * <ul>
 *   <li>{@link #btb$setDirection} — maps the legacy codes {@code 4} and
 *       {@code 5} to floor and ceiling, and handles floor ({@code 10..13})
 *       and ceiling ({@code 20..23}) codes.</li>
 *   <li>{@link #btb$onValidSurface} — checks the support blocks and overlap
 *       conditions for floor and ceiling orientations. Wall
 *       (directions 0..3) still falls back to vanilla.</li>
 * </ul>
 *
 * The direction code helpers live in {@link HangingDirections}.
 */
@Mixin(EntityHanging.class)
public abstract class MixinEntityHanging extends Entity
{
    /**
     * Direction codes are 0..3 for wall, 10..13 for floor and 20..23 for ceiling.
     */
    @Shadow public int field_82332_a; // EntityHanging.hangingDirection
    @Shadow public int field_146063_b; // xPosition
    @Shadow public int field_146064_c; // yPosition
    @Shadow public int field_146062_d; // zPosition

    public MixinEntityHanging(World p_i1582_1_)
    {
        super(p_i1582_1_);
    }

    @Shadow public abstract int func_82329_d(); // getWidthPixels
    @Shadow public abstract int func_82330_g(); // getHeightPixels

    // -----------------------------------------------------------------------
    // setDirection — remap legacy 4/5 + accept the floor/ceiling codes.
    // -----------------------------------------------------------------------
    @Inject(method = "setDirection", at = @At("HEAD"), cancellable = true)
    private void btb$setDirection(int dir, CallbackInfo ci)
    {
        // Legacy code 4 means floor.
        if (dir == 4) dir = 10;
        // Legacy code 5 means ceiling.
        if (dir == 5) dir = 20;

        // Wall codes reach vanilla unchanged.
        if (!HangingDirections.isFloorOrCeiling(dir)) return; // vanilla handles 0..3

        this.field_82332_a = dir;
        boolean isFloor = HangingDirections.isFloor(dir);
        // Facing is 0..3, and yaw is facing times 90 degrees, so facing 1 gives 90.
        int facing = isFloor ? dir - 10 : dir - 20;
        this.field_70126_B = this.field_70177_z = (float) (facing * 90);

        float width = (float) this.func_82329_d();
        float height = (float) this.func_82330_g();
        // At 16 pixels per block, pixels/32 is the half extent in blocks. Art 32 pixels wide has a
        // half width of 1.0.
        float bbX = width / 32.0F;
        float bbZ = height / 32.0F;
        // Facings 1 and 3 turn the art 90 degrees, so the extents swap.
        if (facing == 1 || facing == 3)
        {
            float tmp = bbX; bbX = bbZ; bbZ = tmp;
        }

        float x = (float)this.field_146063_b + 0.5F;
        float y = (float)this.field_146064_c + 0.5F;
        float z = (float)this.field_146062_d + 0.5F;
        // 15/32 moves the centre toward the support face. On the floor, y = yPos + 1/32, so the
        // box with ±1/32 spans yPos to yPos + 1/16.
        float wall = 0.46875F;
        if (isFloor) y -= wall;
        else         y += wall;

        // Art whose size is a multiple of two blocks is centred on a block edge, so it shifts by
        // half a block, rotated with the facing.
        float fx = this.func_82329_d() % 32 == 0 ? 0.5F : 0.0F;
        float fz = this.func_82330_g() % 32 == 0 ? 0.5F : 0.0F;

        if      (facing == 0) { x += fx; z += fz; }
        else if (facing == 1) { z += fx; x -= fz; }
        else if (facing == 2) { x -= fx; z -= fz; }
        else if (facing == 3) { z -= fx; x += fz; }

        this.func_70107_b(x, y, z);
        float thick = 1.0F / 32.0F;
        // Each side is shrunk by 0.1, but never below 0.1, so the box does not touch neighbours.
        float hx = Math.max(0.1F, bbX - 0.1F);
        float hz = Math.max(0.1F, bbZ - 0.1F);
        this.field_70121_D.func_72324_b(x - hx, y - thick, z - hz,
                                         x + hx, y + thick, z + hz);
        ci.cancel();
    }

    // -----------------------------------------------------------------------
    // onValidSurface — only for floor/ceiling orientations.
    // -----------------------------------------------------------------------
    @Inject(method = "onValidSurface", at = @At("HEAD"), cancellable = true)
    private void btb$onValidSurface(CallbackInfoReturnable<Boolean> cir)
    {
        if (!HangingDirections.isFloorOrCeiling(this.field_82332_a)) return;

        // Any block collision box overlapping the entity's box makes the surface invalid.
        if (!this.field_70170_p.func_72945_a(this, this.field_70121_D).isEmpty())
        {
            cir.setReturnValue(false);
            return;
        }

        boolean isFloor = HangingDirections.isFloor(this.field_82332_a);
        int facing = isFloor ? this.field_82332_a - 10 : this.field_82332_a - 20;

        // Size in blocks, 16 pixels per block.
        int gridW = Math.max(1, this.func_82329_d() / 16);
        int gridH = Math.max(1, this.func_82330_g() / 16);
        int sw = gridW, sh = gridH;
        if (facing == 1 || facing == 3) { sw = gridH; sh = gridW; }

        // The origin is the floor of the centre minus half the footprint. With sw = 2 and posX
        // 11.0, columns 10 and 11 are checked.
        int originX = MathHelper.func_76128_c(this.field_70165_t - (double)(sw / 2.0));
        int originZ = MathHelper.func_76128_c(this.field_70161_v - (double)(sh / 2.0));

        // For floor: the support is BELOW block (yPos-1). For ceiling: ABOVE (yPos+1).
        int supportY = isFloor ? this.field_146064_c - 1 : this.field_146064_c + 1;
        // Every block in the footprint on the support layer must be solid.
        for (int dx = 0; dx < sw; dx++)
        {
            for (int dz = 0; dz < sh; dz++)
            {
                Material mat = this.field_70170_p.func_147439_a(originX + dx, supportY, originZ + dz)
                    .func_149688_o();
                if (!mat.func_76220_a())
                {
                    cir.setReturnValue(false);
                    return;
                }
            }
        }

        // Any hanging entity in the returned list makes the placement invalid.
        List<?> nearby = this.field_70170_p.func_72839_b(this, this.field_70121_D);
        for (Object o : nearby)
        {
            if (o instanceof EntityHanging)
            {
                cir.setReturnValue(false);
                return;
            }
        }
        cir.setReturnValue(true);
    }

}
