/*
 * Lets a burning arrow set off a TNT minecart before the normal damage handling runs. The blast
 * strength is the arrow's squared speed across all three axes.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.item.EntityMinecartTNT;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * A burning arrow hitting a TNT minecart detonates it, using the arrow's squared speed as strength.
 */
@Mixin(EntityMinecartTNT.class)
public abstract class MixinEntityMinecartTNTFireArrow extends EntityMinecart {

  public MixinEntityMinecartTNTFireArrow(World world) {
    super(world);
  }

  @Shadow
  protected abstract void func_94103_c(double strength);

  @Override
  public boolean func_70097_a(DamageSource source, float amount) {
    Entity sourceEntity = source.func_76364_f();
    if (sourceEntity instanceof EntityArrow) {
      EntityArrow arrow = (EntityArrow) sourceEntity;
      // For example, arrow motion (1, 0.5, 2) gives 1 + 0.25 + 4 = 5.25 as the strength.
      if (arrow.func_70027_ad()) {
        func_94103_c(arrow.field_70159_w * arrow.field_70159_w
            + arrow.field_70181_x * arrow.field_70181_x
            + arrow.field_70179_y * arrow.field_70179_y);
      }
    }
    // The normal damage path runs for every source, whether or not the cart detonated.
    return super.func_70097_a(source, amount);
  }
}
