/*
 * Lets buttons sit on floors and ceilings as well as walls. The metadata's low three bits hold the
 * attachment and bit 8 is the pressed flag. Values 1 to 4 are walls backed by x-1, x+1, z-1 and
 * z+1; 5 and 6 are floor; 0 and 7 are ceiling. Placement checks, placement metadata, yaw rotation,
 * support checks, bounds, strong power and neighbour notification all read this one encoding, so a
 * change to it must reach every handler. The bounds and notification hooks cancel only for floor
 * or ceiling values; the others always replace the result.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.block.Block;
import net.minecraft.block.BlockButton;
import net.minecraft.block.material.Material;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MathHelper;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockButton.class)
public abstract class MixinBlockButton extends Block {

    /**
     * Present only so the mixin compiles against Block's constructor; mixin classes are merged
     * into BlockButton rather than instantiated.
     */
    protected MixinBlockButton() {
        super(Material.field_151594_q);
    }

    @Inject(method = "canPlaceBlockOnSide", at = @At("HEAD"), cancellable = true)
    private void btb$allowFloorCeiling(final World world, final int x, final int y, final int z, final int side,
                                       final CallbackInfoReturnable<Boolean> cir) {
        // Side 0 means a block's underside was clicked, so the button hangs from the block at y+1,
        // which must be solid on its down face.
        if (side == 0) {
            cir.setReturnValue(world.isSideSolid(x, y + 1, z, ForgeDirection.DOWN));
        } else if (side == 1) {
            cir.setReturnValue(world.isSideSolid(x, y - 1, z, ForgeDirection.UP));
        } else {
            // For sides 2 to 5 the supporting block lies behind the clicked face. For example,
            // NORTH (side 2) needs the block at z+1 solid on its north face.
            final ForgeDirection dir = ForgeDirection.getOrientation(side);
            final boolean ok = (dir == ForgeDirection.NORTH && world.isSideSolid(x, y, z + 1, ForgeDirection.NORTH))
                    || (dir == ForgeDirection.SOUTH && world.isSideSolid(x, y, z - 1, ForgeDirection.SOUTH))
                    || (dir == ForgeDirection.WEST && world.isSideSolid(x + 1, y, z, ForgeDirection.WEST))
                    || (dir == ForgeDirection.EAST && world.isSideSolid(x - 1, y, z, ForgeDirection.EAST));
            cir.setReturnValue(ok);
        }
    }

    @Inject(method = "canPlaceBlockAt", at = @At("HEAD"), cancellable = true)
    private void btb$allowAllSurfaces(final World world, final int x, final int y, final int z,
                                      final CallbackInfoReturnable<Boolean> cir) {
        // Any single solid facing side of the six neighbours is enough, the block below and above
        // included.
        final boolean ok = world.isSideSolid(x - 1, y, z, ForgeDirection.EAST)
                || world.isSideSolid(x + 1, y, z, ForgeDirection.WEST)
                || world.isSideSolid(x, y, z - 1, ForgeDirection.SOUTH)
                || world.isSideSolid(x, y, z + 1, ForgeDirection.NORTH)
                || world.isSideSolid(x, y - 1, z, ForgeDirection.UP)
                || world.isSideSolid(x, y + 1, z, ForgeDirection.DOWN);
        cir.setReturnValue(ok);
    }

    @Inject(method = "onBlockPlaced", at = @At("HEAD"), cancellable = true)
    private void btb$placementMeta(
        final World world,
        final int x, final int y, final int z,
        final int side,
        final float subX, final float subY, final float subZ,
        final int meta,
        final CallbackInfoReturnable<Integer> cir
    ) {
        // 0 and 5 are the initial ceiling and floor values; func_149689_a may then turn them into
        // 7 or 6 from the placer's yaw.
        if (side == 0) {
            cir.setReturnValue(0);
        } else if (side == 1) {
            cir.setReturnValue(5);
        } else {
            int j1 = world.func_72805_g(x, y, z) & 7;
            final ForgeDirection dir = ForgeDirection.getOrientation(side);
            // The clicked wall wins when it supports the button, e.g. side 2 with a solid block at
            // z+1 gives 4. Otherwise the first solid wall in the order x-1, x+1, z-1, z+1 is
            // taken, and 1 is the fallback. Floor and ceiling are never chosen here.
            if (dir == ForgeDirection.NORTH && world.isSideSolid(x, y, z + 1, ForgeDirection.NORTH)) {
                j1 = 4;
            } else if (dir == ForgeDirection.SOUTH && world.isSideSolid(x, y, z - 1, ForgeDirection.SOUTH)) {
                j1 = 3;
            } else if (dir == ForgeDirection.WEST && world.isSideSolid(x + 1, y, z, ForgeDirection.WEST)) {
                j1 = 2;
            } else if (dir == ForgeDirection.EAST && world.isSideSolid(x - 1, y, z, ForgeDirection.EAST)) {
                j1 = 1;
            } else if (world.isSideSolid(x - 1, y, z, ForgeDirection.EAST)) {
                j1 = 1;
            } else if (world.isSideSolid(x + 1, y, z, ForgeDirection.WEST)) {
                j1 = 2;
            } else if (world.isSideSolid(x, y, z - 1, ForgeDirection.SOUTH)) {
                j1 = 3;
            } else if (world.isSideSolid(x, y, z + 1, ForgeDirection.NORTH)) {
                j1 = 4;
            } else {
                j1 = 1;
            }
            cir.setReturnValue(j1);
        }
    }

    /**
     * Floor and ceiling buttons pick one of two rotations from the placer's yaw.
     */
    @Override
    public void func_149689_a(
        final World world, final int x, final int y, final int z,
        final EntityLivingBase placer,
        final ItemStack stack
    ) {
        // Runs after onBlockPlaced stored the orientation. Only floor value 5 and ceiling value 0
        // are rotated; wall values stay as they are, and the pressed bit is kept.
        final int l = world.func_72805_g(x, y, z);
        final int orientation = l & 7;
        final int pressedBit = l & 8;
        if (orientation == 5) {
            // floor(yaw*4/360 + 0.5) is the yaw in quarter turns, rounded, and its parity picks
            // the rotation. Yaw 0 gives floor(0.5)=0, even, so 6; yaw 90 gives floor(1.5)=1, odd,
            // so 5; yaw 180 gives 2, so 6 again.
            if ((MathHelper.func_76128_c((double) ((placer.field_70177_z * 4.0F) / 360.0F) + 0.5) & 1) == 0) {
                world.func_72921_c(x, y, z, (6 | pressedBit), 2);
            } else {
                world.func_72921_c(x, y, z, (5 | pressedBit), 2);
            }
        } else if (orientation == 0) {
            // The same parity test for the ceiling gives 0 when even and 7 when odd. In the bounds
            // code, 0 lies along the same axis as floor 6, and 7 along the same axis as 5.
            if ((MathHelper.func_76128_c((double) ((placer.field_70177_z * 4.0F) / 360.0F) + 0.5) & 1) == 0) {
                world.func_72921_c(x, y, z, (0 | pressedBit), 2);
            } else {
                world.func_72921_c(x, y, z, (7 | pressedBit), 2);
            }
        }
    }

    @Inject(method = "onNeighborBlockChange", at = @At("HEAD"), cancellable = true)
    private void btb$dropOnFloorCeilingRemoval(
        final World world, final int x, final int y, final int z,
        final Block neighbour,
        final CallbackInfo ci
    ) {
        // The general placement test runs first. If no neighbour face is solid, the helper has
        // already dropped and removed the button, so handling stops.
        if (!this.btb$checkAndMaybeDrop(world, x, y, z)) {
            ci.cancel();
            return;
        }
        // The one face this orientation rests on must still be solid. A floor button (5 or 6)
        // breaks when the block below loses its solid top, even if a wall beside it is still
        // solid.
        final int l = world.func_72805_g(x, y, z) & 7;
        boolean broke = false;
        if (l == 1 && !world.isSideSolid(x - 1, y, z, ForgeDirection.EAST)) {
            broke = true;
        } else if (l == 2 && !world.isSideSolid(x + 1, y, z, ForgeDirection.WEST)) {
            broke = true;
        } else if (l == 3 && !world.isSideSolid(x, y, z - 1, ForgeDirection.SOUTH)) {
            broke = true;
        } else if (l == 4 && !world.isSideSolid(x, y, z + 1, ForgeDirection.NORTH)) {
            broke = true;
        } else if ((l == 5 || l == 6) && !world.isSideSolid(x, y - 1, z, ForgeDirection.UP)) {
            broke = true;
        } else if ((l == 0 || l == 7) && !world.isSideSolid(x, y + 1, z, ForgeDirection.DOWN)) {
            broke = true;
        }
        if (broke) {
            // Items drop only on the server, but the block is removed on both sides.
            if (!world.field_72995_K) {
                func_149697_b(world, x, y, z, world.func_72805_g(x, y, z), 0);
            }
            world.func_147468_f(x, y, z);
        }
        // The vanilla neighbour handling is fully replaced.
        ci.cancel();
    }

    @Inject(method = "func_150043_b", at = @At("HEAD"), cancellable = true)
    private void btb$boundsFloorCeiling(final int meta, final CallbackInfo ci) {
        // Pressed buttons (bit 8) are 1/16 deep and unpressed ones 2/16. Values 6 and 0 span x
        // 5/16 to 11/16 and z 6/16 to 10/16; 5 and 7 swap those spans. Floor boxes run from y 0 to
        // the depth, ceiling boxes from 1 minus the depth to 1.
        final int j = meta & 7;
        final float depth = (meta & 8) > 0 ? 1F / 16F : 2F / 16F;
        final float f1 = 5F / 16F;
        final float f2 = 11F / 16F;
        final float f3 = 6F / 16F;
        final float f4 = 10F / 16F;
        // Wall values 1 to 4 are not cancelled, so the original method sets their bounds.
        if (j == 5) {
            this.func_149676_a(f3, 0F, f1, f4, depth, f2);
            ci.cancel();
        } else if (j == 6) {
            this.func_149676_a(f1, 0F, f3, f2, depth, f4);
            ci.cancel();
        } else if (j == 0) {
            this.func_149676_a(f1, 1F - depth, f3, f2, 1F, f4);
            ci.cancel();
        } else if (j == 7) {
            this.func_149676_a(f3, 1F - depth, f1, f4, 1F, f2);
            ci.cancel();
        }
    }

    @Inject(method = "isProvidingStrongPower", at = @At("HEAD"), cancellable = true)
    private void btb$strongPowerForFloorCeiling(
        final IBlockAccess world,
        final int x, final int y, final int z,
        final int side,
        final CallbackInfoReturnable<Integer> cir
    ) {
        // An unpressed button gives 0 on every side. A pressed one gives 15 only on the side
        // paired with its orientation. For example, meta 13 (5|8, a pressed floor button) gives 15
        // for side 1 and 0 otherwise.
        final int meta = world.func_72805_g(x, y, z);
        if ((meta & 8) == 0) {
            cir.setReturnValue(0);
            return;
        }
        final int orientation = meta & 7;
        final int power;
        if (((orientation == 0) || (orientation == 7)) && (side == 0)) {
            power = 15;
        } else if (((orientation == 5) || (orientation == 6)) && (side == 1)) {
            power = 15;
        } else if ((orientation == 4) && (side == 2)) {
            power = 15;
        } else if ((orientation == 3) && (side == 3)) {
            power = 15;
        } else if ((orientation == 2) && (side == 4)) {
            power = 15;
        } else if ((orientation == 1) && (side == 5)) {
            power = 15;
        } else {
            power = 0;
        }
        cir.setReturnValue(power);
    }

    @Inject(method = "func_150042_a", at = @At("HEAD"), cancellable = true)
    private void btb$notifyCeilingBlock(
        final World world,
        final int x, final int y, final int z,
        final int orientation,
        final CallbackInfo ci
    ) {
        // For ceiling buttons, the neighbours of the button and of the block it hangs from at y+1
        // are notified. All other orientations fall through to the original method.
        if ((orientation == 0) || (orientation == 7)) {
            world.func_147459_d(x, y, z, (Block) (Object) this);
            world.func_147459_d(x, y + 1, z, (Block) (Object) this);
            ci.cancel();
        }
    }

    /**
     * Drops and removes the button when it can no longer be placed here; returns whether it stays.
     */
    @Unique
    private boolean btb$checkAndMaybeDrop(final World world, final int x, final int y, final int z) {
        // func_149742_c is canPlaceBlockAt, which the hook above answers, so this check stays in
        // step with the placement rule.
        if (!this.func_149742_c(world, x, y, z)) {
            if (!world.field_72995_K) {
                this.func_149697_b(world, x, y, z, world.func_72805_g(x, y, z), 0);
            }
            world.func_147468_f(x, y, z);
            return false;
        }
        return true;
    }
}
