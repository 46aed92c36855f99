/*
 * Replaces the hopper minecart's item-collection check and its kill handling, both through HEAD
 * injections. Collection tries the TileEntityHopper transfer first, then loose items in the block
 * space above the cart, then items around the cart, and stops at the first success. A kill removes
 * the cart, drops one named cart item plus the inventory contents, and cancels the vanilla kill.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.MinecartMixinHelper;

import java.util.List;

import net.minecraft.command.IEntitySelector;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.item.EntityMinecartHopper;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.tileentity.IHopper;
import net.minecraft.tileentity.TileEntityHopper;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hopper minecart tweaks:
 * <ul>
 *   <li>Item pickup checks the block space directly above the cart as well as the cart's own box</li>
 *   <li>Kill: 1 item — named Hopper Minecart + hopper contents</li>
 * </ul>
 */
@Mixin(EntityMinecartHopper.class)
public abstract class MixinEntityMinecartHopper extends EntityMinecart {

  public MixinEntityMinecartHopper(World world) {
    super(world);
  }

  /**
   * Every path below sets a return value, which cancels the callback, so the vanilla body of
   * func_96112_aD never runs.
   */
  @Inject(method = "func_96112_aD", at = @At("HEAD"), cancellable = true)
  private void btb$fixAboveBlockPickup(CallbackInfoReturnable<Boolean> cir) {
    IHopper hopper = (IHopper) (Object) this;
    // The second TileEntityHopper call is made only when the first returns non-null, and a true
    // result ends the check at once.
    if (TileEntityHopper.func_145884_b(hopper) != null
        && TileEntityHopper.func_145891_a(hopper)) {
      cir.setReturnValue(true);
      return;
    }

    // A one-block cube centered on the cart's x and z, one to two blocks above its y; a cart at
    // (10.5, 64, 3.5) gives x 10–11, y 65–66, z 3–4.
    AxisAlignedBB pickupBox = AxisAlignedBB.func_72330_a(
        this.field_70165_t - 0.5D,
        this.field_70163_u + 1.0D,
        this.field_70161_v - 0.5D,
        this.field_70165_t + 0.5D,
        this.field_70163_u + 2.0D,
        this.field_70161_v + 0.5D);
    // The || short-circuits, so the cart's own box is searched only when nothing was taken from
    // above; that box is widened by 0.25 on x and z only.
    if (btb$collectLooseItem(pickupBox) || btb$collectLooseItem(this.field_70121_D.func_72314_b(0.25D, 0.0D, 0.25D))) {
      cir.setReturnValue(true);
      return;
    }

    cir.setReturnValue(false);
  }

  @SuppressWarnings("unchecked")
  private boolean btb$collectLooseItem(AxisAlignedBB box) {
    List<EntityItem> items = this.field_70170_p.func_82733_a(
        EntityItem.class, box, IEntitySelector.field_94557_a);
    for (EntityItem item : items) {
      // Returns at the first item that TileEntityHopper accepts; items with field_70128_L set are
      // skipped.
      if (!item.field_70128_L && TileEntityHopper.func_145898_a((IInventory) this, item)) {
        return true;
      }
    }
    return false;
  }

  @Inject(method = "killMinecart", at = @At("HEAD"), cancellable = true)
  private void btb$dropAsSingleItem(DamageSource source, CallbackInfo ci) {
    // Cancelling at HEAD skips all of vanilla killMinecart, so the two helper drops are the only
    // ones.
    this.func_70106_y();
    MinecartMixinHelper.dropNamedMinecartItem(this, Items.field_151140_bW);
    MinecartMixinHelper.dropInventoryContents(this, (IInventory) this);
    ci.cancel();
  }
}
