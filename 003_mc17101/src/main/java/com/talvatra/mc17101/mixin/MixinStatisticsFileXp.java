package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.gameplay.AchievementXpHandler;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.stats.Achievement;
import net.minecraft.stats.StatBase;
import net.minecraft.stats.StatisticsFile;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Grants a small amount of experience the first time a player earns an
 * achievement, unless that achievement has its own curated reward.
 */
@Mixin(StatisticsFile.class)
public abstract class MixinStatisticsFileXp
{
  private static final int XP_NORMAL = 15;
  private static final int XP_SPECIAL = 40;

  @WrapMethod(method = "func_150873_a")
  private void btb$grantXpOnFirstEarn(final EntityPlayer player, final StatBase stat, final int value, final Operation<Void> original)
  {
    // Read progress before the call, so a first earn can still be detected
    final boolean firstEarn = stat != null
            && stat.func_75967_d()
            && value > 0
            && ((StatisticsFile) (Object) this).func_77444_a(stat) == 0;
    original.call(player, stat, value);

    // Experience goes only to EntityPlayerMP players, on a first earn, and never for achievements
    // with curated rewards.
    if (!firstEarn || !(player instanceof EntityPlayerMP) || AchievementXpHandler.hasCuratedReward((Achievement) stat))
    {
      return;
    }

    // 15 points normally, 40 when func_75984_f is true.
    player.func_71023_q(((Achievement) stat).func_75984_f() ? XP_SPECIAL : XP_NORMAL);
  }
}
