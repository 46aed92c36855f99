/*
 * Grants BREED_WOLVES to the real server player behind a wolf-to-wolf breeding, after checking
 * both mates, their world and the breeder.
 */
package com.talvatra.mc17101.handler.achievement;

import com.talvatra.mc17101.achievement.ModAchievements;

import net.minecraft.entity.passive.EntityAnimal;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.common.util.FakePlayer;

/**
 * Shared logic for the wolf-to-wolf breeding achievement.
 */
public final class WolfBreedAchievementHandler {

	private WolfBreedAchievementHandler() {
	}

	/**
	 * Returns without effect unless both mates are wolves.
	 */
	public static void awardSuccessfulBreeding(EntityAnimal mateA, EntityAnimal mateB) {
		if (!(mateA instanceof EntityWolf) || !(mateB instanceof EntityWolf)) {
			return;
		}
		// Stops when mateA has no world, when that world's field_72995_K flag is set, or when the
		// two mates are in different worlds.
		if (mateA.field_70170_p == null || mateA.field_70170_p.field_72995_K || mateB.field_70170_p != mateA.field_70170_p) {
			return;
		}

		// Takes the breeder from mateA and falls back to mateB only when mateA yields null.
		EntityPlayer breeder = mateA.func_146083_cb();
		if (breeder == null) {
			breeder = mateB.func_146083_cb();
		}
		// FakePlayer extends EntityPlayerMP, so it must be excluded explicitly.
		if (!(breeder instanceof EntityPlayerMP) || breeder instanceof FakePlayer) {
			return;
		}
		if (breeder.field_70170_p != mateA.field_70170_p) {
			return;
		}

		EntityPlayerMP player = (EntityPlayerMP) breeder;
		// Grants only when func_77443_a reports false, so later breedings do not grant it again.
		if (!player.func_147099_x().func_77443_a(ModAchievements.BREED_WOLVES)) {
			player.func_71029_a(ModAchievements.BREED_WOLVES);
		}
	}
}
