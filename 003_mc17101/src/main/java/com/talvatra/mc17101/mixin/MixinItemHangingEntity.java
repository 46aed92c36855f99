/*
 * Cancels ItemHangingEntity.onItemUse at its start for painting and item frame items and sets the
 * result itself; other hanging entity classes keep vanilla. Canvas paintings go to
 * CanvasHandler.useCanvasItem. For the rest, the clicked side selects the target position and a
 * direction code, func_82247_a must allow the placement, and a painting or frame is built there.
 * Only on the server is it spawned and one item consumed, and only when func_70518_d accepts it.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.canvas.CanvasItem;
import com.talvatra.mc17101.handler.gameplay.CanvasHandler;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemHangingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Direction;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Takes over placement for paintings and item frames: canvas items go to
 * {@link CanvasHandler}, everything else is placed here, including on floors and ceilings.
 */
@Mixin(ItemHangingEntity.class)
public abstract class MixinItemHangingEntity {

    /** Clicked block sides: 0 bottom, 1 top. */
    @Unique
    private static final int btb$SIDE_BOTTOM = 0;
    @Unique
    private static final int btb$SIDE_TOP = 1;

    /**
     * The entity class this item spawns; it selects painting or frame below.
     */
    @Shadow
    @Final
    private Class<? extends EntityHanging> field_82811_a;

    @Inject(
            method = "onItemUse",
            at = @At("HEAD"),
            cancellable = true
    )
    private void btb$onItemUse(ItemStack itemstack, EntityPlayer player, World world,
                               int x, int y, int z, int side, float dx, float dy, float dz,
                               CallbackInfoReturnable<Boolean> cir) {
        if (this.field_82811_a != EntityItemFrame.class
                && this.field_82811_a != EntityPainting.class) {
            return; // other ItemHangingEntity subclasses run vanilla
        }
        if (this.field_82811_a == EntityPainting.class && CanvasItem.isCanvas(itemstack)) {
            cir.setReturnValue(CanvasHandler.useCanvasItem(itemstack, player, world, x, y, z, side));
            return;
        }

        // Floor and ceiling placements use directions offset by 20 and 10 from the player's yaw.
        int direction;
        if (side == btb$SIDE_BOTTOM) {
            // The bottom face moves the target one block down.
            y--;
            // Yaw becomes a quarter 0 to 3: yaw 90 gives floor(1.5) = 1, yaw -90 gives floor(-0.5)
            // = -1 and -1 & 3 = 3, so floor codes run 20 to 23.
            direction = 20 + (MathHelper.func_76128_c((double) (player.field_70177_z * 4.0F / 360.0F) + 0.5D) & 3);
        } else if (side == btb$SIDE_TOP) {
            y++;
            direction = 10 + (MathHelper.func_76128_c((double) (player.field_70177_z * 4.0F / 360.0F) + 0.5D) & 3);
        } else if (side < 2 || side >= Direction.field_71579_d.length) {
            cir.setReturnValue(false);
            return;
        } else {
            direction = Direction.field_71579_d[side];
        }

        // Asked with the already shifted y for floor and ceiling placements.
        if (!player.func_82247_a(x, y, z, side, itemstack)) {
            cir.setReturnValue(false);
            return;
        }

        EntityHanging hanging = this.field_82811_a == EntityPainting.class
                ? new EntityPainting(world, x, y, z, direction)
                : new EntityItemFrame(world, x, y, z, direction);
        if (hanging.func_70518_d()) {
            // Only the server spawns and decrements; the client still reports success.
            if (!world.field_72995_K) {
                // If the world refuses the entity, the stack keeps its item and false is returned.
                if (!world.func_72838_d((Entity) hanging)) {
                    cir.setReturnValue(false);
                    return;
                }
                itemstack.field_77994_a--;
            }
            cir.setReturnValue(true);
        } else {
            cir.setReturnValue(false);
        }
    }
}
