package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.achievement.ModAchievements;
import com.talvatra.mc17101.core.PlayerActionStats;

import net.minecraft.entity.EntityAgeable;
import net.minecraft.entity.passive.EntityOcelot;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Grant the ocelot taming achievement on successful taming. Expand the tamed skin range to 1–11,
 * and for tamed children inherit either parent's skin or, rarely, a skin neither parent has.
 */
@Mixin(EntityOcelot.class)
public abstract class MixinEntityOcelot {

  /**
   * Runs just before setTameSkin, so only on a successful tame, and only on the server for a
   * server player.
   */
  @Inject(method = "interact", at = @At(value = "INVOKE",
      target = "Lnet/minecraft/entity/passive/EntityOcelot;setTameSkin(I)V"))
  private void btb$awardTameAchievement(EntityPlayer player,
      CallbackInfoReturnable<Boolean> cir) {
    if (!player.field_70170_p.field_72995_K && player instanceof EntityPlayerMP) {
      PlayerActionStats.increment(player, PlayerActionStats.animalsTamed, 1);
      // The achievement is granted only if the player does not already have it. The stat is
      // incremented on every tame.
      if (!((EntityPlayerMP) player).func_147099_x().func_77443_a(ModAchievements.TAME_OCELOT)) {
        ((EntityPlayerMP) player).func_71029_a(ModAchievements.TAME_OCELOT);
      }
    }
  }

  /**
   * Rewrites the skin argument passed to setTameSkin.
   */
  @ModifyArg(method = "interact", at = @At(value = "INVOKE",
      target = "Lnet/minecraft/entity/passive/EntityOcelot;setTameSkin(I)V"), index = 0)
  private int btb$expandTameSkinRange(int original) {
    EntityOcelot self = (EntityOcelot) (Object) this;
    // Already has a tamed skin → keep it.
    int existing = self.func_70913_u();
    // 0 is the untamed skin. Any other value is passed through unchanged.
    if (existing != 0) return existing;
    // Newly tamed → roll 1..11 instead of vanilla's 1..3.
    return 1 + self.field_70170_p.field_73012_v.nextInt(11);
  }

  @Inject(method = "createChild(Lnet/minecraft/entity/EntityAgeable;)Lnet/minecraft/entity/passive/EntityOcelot;",
      at = @At("RETURN"))
  private void btb$randomizeChildSkin(EntityAgeable mate,
      CallbackInfoReturnable<EntityOcelot> cir) {
    EntityOcelot child = cir.getReturnValue();
    // Only tamed children are given a skin.
    if (child == null || !child.func_70909_n()) return;
    EntityOcelot self = (EntityOcelot) (Object) this;
    int parentASkin = self.func_70913_u();
    // A mate that is not an ocelot counts as having this parent's skin.
    int parentBSkin = mate instanceof EntityOcelot ? ((EntityOcelot) mate).func_70913_u() : parentASkin;

    int newSkin;
    // 1 in 16: pick a skin from 1..11 that neither parent has.
    if (self.field_70170_p.field_73012_v.nextInt(16) == 0) {
      // At most two values are excluded from 1..11, so count ends at least 9.
      int[] candidates = new int[11];
      int count = 0;
      for (int v = 1; v <= 11; v++) {
        if (v != parentASkin && v != parentBSkin) candidates[count++] = v;
      }
      newSkin = count > 0 ? candidates[self.field_70170_p.field_73012_v.nextInt(count)] : parentASkin;
    } else {
      // Otherwise inherit either parent's skin at random.
      newSkin = self.field_70170_p.field_73012_v.nextBoolean() ? parentASkin : parentBSkin;
    }
    child.func_70912_b(newSkin);
  }
}
