package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.talvatra.mc17101.entity.EntitySmartGiant;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.boss.IBossDisplayData;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.entity.living.LivingFallEvent;

/**
 * Logic for the knockback stick: one whack launches the target into the air, and their
 * next fall within {@link #CUSHION_TICKS} ticks is cushioned.
 */
public final class KnockbackStickHandler {

	/** Horizontal throw speed, scaled by the target's knockback resistance. */
	public static final double PUSH = 1.5;
	/** Upward kick so the fall can even happen. */
	public static final double LIFT = 0.45;
	/** Crouching only roots you, it does not make you immoveable. */
	public static final double SNEAK_FACTOR = 0.25;
	/** No two throws by the same swinger within this many ticks. */
	public static final int SWING_COOLDOWN_TICKS = 20;
	/** An already launched mob is immune to the next whack for this long. */
	public static final int TARGET_GRACE_TICKS = 40;
	/** How long the fall cushion is held, safety net for a fall that never happens. */
	public static final int CUSHION_TICKS = 100;

	/** Cushioned falls longer than this get a slime splash. */
	private static final float HARMLESS_FALL = 3.0f;

	/** What a whack did. */
	public enum Outcome { PUSHED, COOLDOWN, GRACE, REFUSED }

	/**
	 * Weak keys keep these static maps from holding on to entities that are gone. The maps are
	 * shared across all worlds.
	 */
	private static final Map<EntityPlayer, Integer> LAST_SWING = new WeakHashMap<EntityPlayer, Integer>();
	private static final Map<EntityLivingBase, Integer> LAST_HIT = new WeakHashMap<EntityLivingBase, Integer>();
	private static final Map<EntityLivingBase, Integer> CUSHION_UNTIL = new WeakHashMap<EntityLivingBase, Integer>();

	/**
	 * Launches {@code target} away from {@code hitter}, if allowed.
	 *
	 * <p>Cooldowns are counted in server ticks.</p>
	 */
	public static Outcome whack(EntityPlayer hitter, ItemStack stack, EntityLivingBase target) {
		if (!canMove(hitter, target)) {
			return Outcome.REFUSED;
		}
		// The server-wide tick counter lets cooldowns count the same way in every dimension.
		int now = MinecraftServer.func_71276_C().func_71259_af();
		Integer swung = LAST_SWING.get(hitter);
		// Example: a swing at tick 100 refuses any throw by the same player before tick 120.
		if (swung != null && now - swung < SWING_COOLDOWN_TICKS) {
			return Outcome.COOLDOWN;
		}
		Integer hit = LAST_HIT.get(target);
		if (hit != null && now - hit < TARGET_GRACE_TICKS) {
			return Outcome.GRACE;
		}
		// Timers are recorded only after both checks pass, so a refused whack does not restart
		// them.
		LAST_SWING.put(hitter, now);
		LAST_HIT.put(target, now);
		CUSHION_UNTIL.put(target, now + CUSHION_TICKS);

		double factor = 1.0;
		IAttributeInstance resistance = target.func_110148_a(SharedMonsterAttributes.field_111266_c);
		if (resistance != null) {
			// Full knockback resistance means no push at all.
			factor = Math.max(0.0, 1.0 - resistance.func_111126_e());
		}
		if (target.func_70093_af()) {
			// A sneaking target with resistance 0.6 ends up at 0.4 × 0.25 = 0.1.
			factor *= SNEAK_FACTOR;
		}

		// The push follows the swinger's facing. Yaw is in degrees, converted to radians, and the
		// target keeps half its current speed.
		float yaw = hitter.field_70177_z * (float) Math.PI / 180.0f;
		target.field_70159_w = target.field_70159_w * 0.5 - MathHelper.func_76126_a(yaw) * PUSH * factor;
		target.field_70179_y = target.field_70179_y * 0.5 + MathHelper.func_76134_b(yaw) * PUSH * factor;
		// Downward speed is dropped first so a falling target still gets the full lift.
		target.field_70181_x = Math.max(target.field_70181_x, 0.0) * 0.5 + LIFT * factor;
		target.field_70160_al = true;
		target.field_70133_I = true;

		// Records the swinger in the combat tracker so a fatal fall is credited to them.
		target.func_110142_aN().func_94547_a(DamageSource.func_76365_a(hitter), target.func_110143_aJ(), 0f);

		target.field_70170_p.func_72956_a(target, "mob.slime.big", 1.0f, 0.9f + target.func_70681_au().nextFloat() * 0.3f);
		if (target.field_70170_p instanceof WorldServer) {
			((WorldServer) target.field_70170_p).func_147487_a("slime",
					target.field_70165_t, target.field_70121_D.field_72338_b + target.field_70131_O * 0.6, target.field_70161_v,
					12, target.field_70130_N * 0.4, target.field_70131_O * 0.25, target.field_70130_N * 0.4, 0.0);
		}

		VanillaUseStatHelper.increment(hitter, stack.func_77973_b());
		stack.func_77972_a(1, hitter);
		// A stack worn down to zero is removed from the hitter's hand.
		if (stack.field_77994_a <= 0) {
			hitter.func_71028_bD();
		}
		return Outcome.PUSHED;
	}

	private static boolean canMove(EntityPlayer hitter, EntityLivingBase target) {
		// Dead, dying and invulnerable targets are never moved.
		if (target.field_70128_L || target.func_110143_aJ() <= 0 || target.func_85032_ar()) {
			return false;
		}
		// Bosses and smart giants can't be moved.
		if (target instanceof IBossDisplayData || target instanceof EntitySmartGiant) {
			return false;
		}
		if (target instanceof EntityPlayer) {
			EntityPlayer player = (EntityPlayer) target;
			// Refused here: players whose capability flag is set and players the hitter may not
			// attack, for example by team rules.
			return !player.field_71075_bZ.field_75102_a && player.func_96122_a(hitter);
		}
		return true;
	}

	@SubscribeEvent
	public void onLivingFall(LivingFallEvent event) {
		EntityLivingBase entity = event.entityLiving;
		if (entity.field_70170_p.field_72995_K) {
			return;
		}
		// Removing the entry means any fall, even a short or late one, uses up the cushion.
		Integer until = CUSHION_UNTIL.remove(entity);
		// The deadline is inclusive: a landing on tick until is still cushioned.
		if (until == null || MinecraftServer.func_71276_C().func_71259_af() > until) {
			return;
		}
		// Falls of 3 blocks or less land silently.
		if (event.distance > HARMLESS_FALL) {
			entity.field_70170_p.func_72956_a(entity, "mob.slime.small", 1.0f, 1.0f);
			if (entity.field_70170_p instanceof WorldServer) {
				((WorldServer) entity.field_70170_p).func_147487_a("slime",
						entity.field_70165_t, entity.field_70121_D.field_72338_b + 0.1, entity.field_70161_v,
						10, entity.field_70130_N * 0.5, 0.05, entity.field_70130_N * 0.5, 0.0);
			}
		}
		// Zeroing the distance removes the fall damage.
		event.distance = 0;
	}

	/** Tests need a clean slate: the maps are static and outlive a world. */
	public static void resetForTest() {
		LAST_SWING.clear();
		LAST_HIT.clear();
		CUSHION_UNTIL.clear();
	}

	public static boolean hasCushionForTest(EntityLivingBase entity) {
		return CUSHION_UNTIL.containsKey(entity);
	}
}
