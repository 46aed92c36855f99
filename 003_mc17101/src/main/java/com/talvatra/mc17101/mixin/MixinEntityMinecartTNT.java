/*
 * Replaces the TNT minecart's kill handling. The cart is removed and drops one named item, which
 * is a plain minecart when the damage is explosive. It then detonates if the damage is fire or an
 * explosion, or if the cart is moving fast enough horizontally.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.MinecartMixinHelper;

import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.item.EntityMinecartTNT;
import net.minecraft.init.Items;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityMinecartTNT.class)
public abstract class MixinEntityMinecartTNT extends EntityMinecart {

  /**
   * Squared value, so it matches a horizontal speed of 0.1.
   */
  private static final double EXPLODE_SPEED_SQ = 0.01D;

  public MixinEntityMinecartTNT(World world) {
    super(world);
  }

  @Shadow
  protected abstract void func_94103_c(double strength);

  /**
   * Drops a single named minecart item (a plain minecart when killed by an explosion) and detonates
   * when killed by fire, by an explosion, or while moving fast enough.
   */
  @Inject(method = "killMinecart", at = @At("HEAD"), cancellable = true)
  private void btb$dropAsSingleItem(DamageSource source, CallbackInfo ci) {
    this.func_70106_y();
    MinecartMixinHelper.dropNamedMinecartItem(
        this,
        source.func_94541_c() ? Items.field_151143_au : Items.field_151142_bV);

    // Vertical motion is ignored. For example, x 0.08 and z 0.06 give 0.0064 + 0.0036 = 0.01,
    // which meets the threshold and is also passed as the blast strength.
    double speedSq = this.field_70159_w * this.field_70159_w + this.field_70179_y * this.field_70179_y;
    if (source.func_76347_k() || source.func_94541_c() || speedSq >= EXPLODE_SPEED_SQ) {
      this.func_94103_c(speedSq);
    }

    ci.cancel();
  }
}
