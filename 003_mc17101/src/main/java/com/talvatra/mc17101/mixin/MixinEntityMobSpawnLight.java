package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.config.ModConfig;

import net.minecraft.entity.monster.EntityMob;
import net.minecraft.util.MathHelper;
import net.minecraft.world.EnumSkyBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Caps block-light pre-spawn check for hostile mobs to {@code ModConfig.mobSpawnMaxLightLevel}.
 * Vanilla allows spawning up to 7; we lower the spawn-band ceiling only. Mobs already
 * in the world are unaffected.
 */
@Mixin(EntityMob.class)
public abstract class MixinEntityMobSpawnLight {

  /** Vanilla ceiling: light-level-7 spots can still spawn mobs. */
  private static final int VANILLA_CEILING = 7;

  /**
   * Runs on RETURN and only tightens the check. A false vanilla result is never turned true.
   */
  @Inject(method = "isValidLightLevel", at = @At("RETURN"), cancellable = true)
  private void btb$capBlockLight(CallbackInfoReturnable<Boolean> cir) {
    if (!cir.getReturnValueZ()) {
      return;
    }
    int max = ModConfig.mobSpawnMaxLightLevel;
    // Configured values of 7 or more leave vanilla's result unchanged.
    if (max >= VANILLA_CEILING) {
      return;
    }

    EntityMob self = (EntityMob) (Object) this;
    int x = MathHelper.func_76128_c(self.field_70165_t);
    // Uses the floor of the bounding box's minimum y, the block the feet stand in.
    int y = MathHelper.func_76128_c(self.field_70121_D.field_72338_b);
    int z = MathHelper.func_76128_c(self.field_70161_v);

    // Only block light is compared, not sky light. For example, with max 3, a block lit to 5
    // rejects the spawn.
    if (self.field_70170_p.func_72972_b(EnumSkyBlock.Block, x, y, z) > max) {
      cir.setReturnValue(false);
    }
  }
}
