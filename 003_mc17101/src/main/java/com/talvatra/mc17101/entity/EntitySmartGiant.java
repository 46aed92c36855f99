/*
 * A very large zombie-derived boss with its own targeting, movement, melee, reinforcement,
 * boulder-throwing, despawn and loot logic. The tick method func_70636_d drives nearly all
 * behaviour when field_72995_K is false. It first clears targets and skips its AI while a stun is
 * active. Otherwise it picks the nearest eligible player within 80 blocks every other tick, pushes
 * itself toward targets 16 to 80 blocks away, strikes every 20 ticks inside 5.5 blocks, and counts
 * down the minion and boulder timers. Spawned minions carry the giant's UUID string under
 * MINION_OWNER_KEY, so countLiveMinions can hold them to eight.
 */
package com.talvatra.mc17101.entity;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.entity.projectile.EntityExplosiveBoulder;
import com.talvatra.mc17101.handler.gameplay.BlindnessMobHandler;

import cpw.mods.fml.common.eventhandler.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentData;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.monster.EntityGiantZombie;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.monster.EntitySpider;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.util.StatCollector;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Its mutable state is four int counters: two ability timers, a despawn age and a stun length.
 * Only the despawn age is written to and read back from NBT.
 */
public final class EntitySmartGiant extends EntityGiantZombie {

	// === DIMENSIONS ===
	private static final float BOSS_WIDTH = 2.5F;
	private static final float BOSS_HEIGHT = 12.0F;
	private static final float STEP_HEIGHT = 3.0F;
	private static final float EYE_HEIGHT = 6.0F;

	// === ATTRIBUTES ===
	private static final double MAX_HEALTH = 600.0D;
	private static final double MOVEMENT_SPEED = 0.75D;
	private static final double ATTACK_DAMAGE = 19.5D;
	private static final double KNOCKBACK_RESISTANCE = 0.75D;
	private static final double FOLLOW_RANGE = 80.0D;
	private static final int EXPERIENCE_VALUE = 450;
	private static final float FALL_DAMAGE_REDUCTION = 0.1F;

	// === TARGETING & COMBAT ===
	private static final double MAX_DETECT_RANGE_SQ = 6400.0D;  // 80 blocks
	private static final double MELEE_RANGE_SQ = 30.25D;              // 5.5 blocks (attack range)
	private static final double CLOSE_RANGE_SQ = 256.0D;              // 16 blocks (for movement)
	/**
	 * This is a plain radius, not a square, because it goes straight to func_72890_a as a search
	 * range.
	 */
	private static final double COMBAT_PROXIMITY = 20.0D;

	// === TIMERS ===
	private static final int INITIAL_MINION_DELAY_MIN = 100;
	/**
	 * Each _RANDOM value is an exclusive nextInt bound, so 100 + nextInt(101) gives a first wave
	 * delay of 100 to 200 ticks inclusive.
	 */
	private static final int INITIAL_MINION_DELAY_RANDOM = 101;
	private static final int INITIAL_BOULDER_DELAY_MIN = 200;
	private static final int INITIAL_BOULDER_DELAY_RANDOM = 101;
	/**
	 * Later waves wait 600 + nextInt(601), so 600 to 1200 ticks of combat.
	 */
	private static final int MINION_COOLDOWN_MIN = 600;
	private static final int MINION_COOLDOWN_RANDOM = 601;
	/**
	 * Between throws the wait is 60 + nextInt(241), so 60 to 300 ticks spent with a target in
	 * range.
	 */
	private static final int BOULDER_COOLDOWN_MIN = 60;
	private static final int BOULDER_COOLDOWN_RANDOM = 241;

	// === BOULDER THROWING ===
	private static final double BOULDER_MIN_RANGE_SQ = 49.0D;   // 7 blocks
	private static final double BOULDER_MAX_RANGE_SQ = 2500.0D; // 50 blocks

	// === MOVEMENT ===
	private static final double MOVEMENT_BOOST = 0.05D;
	private static final double GROUND_GRAVITY = -0.1D;
	private static final double MAX_SPEED = 0.3D;
	private static final double MOTION_DAMPING = 0.6D;
	/**
	 * Melee only fires on ticks where field_70173_aa is a multiple of this, so at most one strike
	 * per 20 ticks.
	 */
	private static final int MELEE_CHECK_INTERVAL = 20;

	// === BOULDER ===
	private static final double BOULDER_SPAWN_HEIGHT = 8.5D;
	private static final double BOULDER_SPAWN_OFFSET = 6.0D;
	private static final double BOULDER_THROW_SPEED = 1.0D;
	/**
	 * The vertical launch speed is BOULDER_BASE_LIFT + dY / distance + distance /
	 * BOULDER_LOFT_DIVISOR, so farther targets get a higher arc.
	 */
	private static final double BOULDER_BASE_LIFT = 0.4D;
	private static final double BOULDER_LOFT_DIVISOR = 60.0D;
	private static final float BOULDER_SOUND_VOLUME = 2.0F;
	private static final float BOULDER_SOUND_PITCH = 0.5F;

	// === SPAWN LIMITS ===
	private static final int ZOMBIE_COUNT = 3;
	/**
	 * The cap counts only living zombies, spiders and skeletons tagged with this giant's UUID, so
	 * minions from other giants do not use up this giant's slots.
	 */
	private static final int MAX_LIVE_MINIONS = 8;

	/** Entity data key holding the owning giant's UUID on spawned minions. */
	private static final String MINION_OWNER_KEY = "btbGiantOwner";

	// === SPAWN POSITIONING ===
	private static final double MINION_SPAWN_DIST_MIN = 2.0D;
	private static final double MINION_SPAWN_DIST_RANDOM = 2.5D;
	private static final double MINION_SPAWN_Y_OFFSET = 1.0D;

	// === SPAWN EFFECTS ===
	private static final int FIRE_RESIST_DURATION = 600;
	private static final int SLOWNESS_DURATION = 60;
	private static final int SLOWNESS_AMPLIFIER = 10;

	// === SPIDER JOCKEY ===
	private static final double JOCKEY_SPAWN_CHANCE = 0.05D;
	private static final double JOCKEY_SPAWN_DIST_MIN = 3.0D;
	private static final double JOCKEY_SPAWN_DIST_RANDOM = 3.0D;

	// === SPAWN SOUNDS ===
	private static final float MINION_SOUND_VOLUME = 1.0F;
	private static final float MINION_SOUND_PITCH = 0.5F;

	// === LOOT DROPS ===

	private static final int MAX_FLESH_COUNT = 21;
	private static final int MAX_SECONDARY_DROP_COUNT = 12;
	/**
	 * Iron is 20 + nextInt(21) + nextInt(1 + looting * 4); looting 2 gives 20 to 48.
	 */
	private static final int IRON_MIN = 20;
	private static final int IRON_RANGE = 21;
	private static final int IRON_PER_LOOTING = 4;
	private static final int NAME_TAG_MIN = 2;
	private static final int NAME_TAG_RANGE = 3;
	private static final int XP_BOTTLE_MIN = 4;
	private static final int XP_BOTTLE_RANGE = 5;

	private static final double SECOND_BOOK_CHANCE = 0.5D;
	private static final double SECOND_BOOK_LOOTING_BONUS = 0.1D;
	/**
	 * Enchantments whose maximum level is at least this roll a level from here up to that maximum;
	 * lower ones always take their maximum.
	 */
	private static final int HIGH_ENCHANT_LEVEL = 4;
	/**
	 * Pool for the enchanted books; when a second book drops, it always uses a different index
	 * from the first.
	 */
	private static final Enchantment[] BOOK_ENCHANTS = {Enchantment.field_77332_c, Enchantment.field_77338_j, Enchantment.field_77345_t, Enchantment.field_77349_p, Enchantment.field_77330_e, Enchantment.field_77347_r, Enchantment.field_77346_s, Enchantment.field_77335_o, Enchantment.field_77348_q, Enchantment.field_77342_w, Enchantment.field_77340_h};
	private static final double GEAR_CHANCE = 0.6D;
	private static final double GEAR_LOOTING_BONUS = 0.1D;

	private static final int GEAR_ENCHANT_POWER = 30;
	private static final Item[] GEAR = {Items.field_151028_Y, Items.field_151030_Z, Items.field_151165_aa, Items.field_151167_ab, Items.field_151040_l, Items.field_151035_b, Items.field_151036_c, Items.field_151037_a};
	/**
	 * Damage values for the potion stacks; two different entries are always chosen per kill.
	 */
	private static final int[] POTIONS = {8233, 8265, 8225, 8259, 8258, 8262, 8229};

	private static final double GOLDEN_APPLE_CHANCE = 0.5D;
	private static final double GOLDEN_APPLE_LOOTING_BONUS = 0.05D;
	/**
	 * Chance for the metadata-1 stack of the same item as the golden apple drop, rolled separately
	 * from it.
	 */
	private static final double NOTCH_APPLE_CHANCE = 0.15D;
	private static final double NOTCH_APPLE_LOOTING_BONUS = 0.02D;

	// === MELEE ===
	private static final float KNOCKBACK_MULTIPLIER = 0.5F;
	private static final double KNOCKBACK_VERTICAL = 0.1D;
	/**
	 * The fire aspect level is multiplied by this before it is passed to func_70015_d, so level 2
	 * gives 8.
	 */
	private static final int FIRE_ASPECT_DURATION_MULT = 4;

	// === SPAWNING & DESPAWN ===
	private static final float ANGLE_CONVERSION = 180.0F;
	/**
	 * Counts despawn checks with no player inside FOLLOW_RANGE; it also clamps the value loaded
	 * from NBT.
	 */
	private static final int DESPAWN_AGE_THRESHOLD = 24000;
	/**
	 * Only block light is tested, so sky light does not stop a spawn.
	 */
	private static final int MAX_SPAWN_BLOCK_LIGHT = 1;
	private static final int OVERWORLD_DIMENSION = 0;
	private static final int FULL_MOON_PHASE = 0;
	/**
	 * One spawn attempt in 20 passes on moon phase 0, and one in 40 on any other phase.
	 */
	private static final int FULL_MOON_SPAWN_CHANCE = 20;
	private static final int OTHER_MOON_SPAWN_CHANCE = 40;
	/**
	 * Radius for finding a fallback boulder target when the giant has no target of its own.
	 */
	private static final double CLEAR_PROXIMITY_FOR_ABILITY = 100.0D;

	/**
	 * Decremented only on ticks the giant counts as in combat, so the wait pauses, not resets,
	 * between fights.
	 */
	private int spawnCooldown;

	/**
	 * Decremented only while a boulder target is inside the 7 to 50 block window.
	 */
	private int boulderCooldown = 0;

	/**
	 * Stored under the tag key "btbDespawnAge" so despawn progress survives reloads.
	 */
	private int btbDespawnAge = 0;

	/**
	 * While positive, targets are cleared and the custom AI returns early; it drops by one per
	 * tick of func_70636_d.
	 */
	private int btbStunTicks = 0;

	/**
	 * Sets the 2.5 by 12 box, then seeds both ability timers from the entity's Random so the first
	 * wave and the first throw come at random times.
	 */
	public EntitySmartGiant(World world) {
		super(world);
		func_70105_a(BOSS_WIDTH, BOSS_HEIGHT);
		func_98053_h(false);
		field_98038_p = false;
		this.spawnCooldown = INITIAL_MINION_DELAY_MIN + this.field_70146_Z.nextInt(INITIAL_MINION_DELAY_RANDOM);
		this.boulderCooldown = INITIAL_BOULDER_DELAY_MIN + this.field_70146_Z.nextInt(INITIAL_BOULDER_DELAY_RANDOM);
	}

	@Override
	public void func_70078_a(Entity entityIn) {
		// Minecarts are refused, and the giant is never attached to one; any other entity goes to
		// the parent logic.
		if (entityIn instanceof EntityMinecart) {
			return;
		}
		super.func_70078_a(entityIn);
	}

	/**
	 * Math.max keeps the longer stun: calling stun(40) with 100 ticks left leaves 100, not 40.
	 */
	public void stun(int ticks) {
		this.btbStunTicks = Math.max(this.btbStunTicks, ticks);
	}

	@Override
	protected Entity func_70782_k() {
		// Returning null while stunned keeps the parent target search from picking anything.
		return btbStunTicks > 0 ? null : super.func_70782_k();
	}

	@Override
	public void func_70106_y() {
		super.func_70106_y();
		// On the side where field_72995_K is true, the proxy is told to drop this boss's bar once
		// the parent logic has run.
		if (this.field_70170_p.field_72995_K) {
			OnePointSevenMod.proxy.updateBossBar(this, false);
		}
	}

	@Override
	public void func_70071_h_() {
		super.func_70071_h_();
		// Set after super each tick, so any step height the parent logic assigns is overwritten
		// with 3 blocks.
		this.field_70138_W = STEP_HEIGHT;
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Only the field_76379_h source is scaled: 50 damage from it becomes 5.
		if (source == DamageSource.field_76379_h) {
			amount *= FALL_DAMAGE_REDUCTION;
		}
		return super.func_70097_a(source, amount);
	}

	@Override
	protected void func_110147_ax() {
		// super runs first so every attribute exists before its base value is replaced here.
		super.func_110147_ax();
		func_110148_a(SharedMonsterAttributes.field_111267_a).func_111128_a(MAX_HEALTH);
		func_110148_a(SharedMonsterAttributes.field_111263_d).func_111128_a(MOVEMENT_SPEED);
		func_110148_a(SharedMonsterAttributes.field_111264_e).func_111128_a(ATTACK_DAMAGE);
		func_110148_a(SharedMonsterAttributes.field_111266_c).func_111128_a(KNOCKBACK_RESISTANCE);
		func_110148_a(SharedMonsterAttributes.field_111265_b).func_111128_a(FOLLOW_RANGE);

	}

	public int func_70646_bf() {
		return 20;
	}

	@Override
	public float func_70047_e() {
		return EYE_HEIGHT;
	}

	protected boolean func_70692_ba() {
		return true;
	}

	protected void func_70623_bb() {
		// If func_104002_bU is true the giant never despawns here, and its age resets.
		if (func_104002_bU()) {
			btbDespawnAge = 0;
			return;
		}
		// A Forge DENY resets the age, ALLOW removes the giant at once, and DEFAULT falls through
		// to the checks below.
		Event.Result result = ForgeEventFactory.canEntityDespawn(this);
		if (result == Event.Result.DENY) {
			btbDespawnAge = 0;
			return;
		}
		if (result == Event.Result.ALLOW) {
			func_70106_y();
			return;
		}
		EntityPlayer nearest = field_70170_p.func_72890_a(this, FOLLOW_RANGE);
		if (nearest != null) {
			btbDespawnAge = 0;
			return;
		}
		btbDespawnAge++;

		// With a negative range the search has no limit, so this finds the nearest player
		// anywhere; if none exists, only the age threshold can remove the giant.
		EntityPlayer nearestInWorld = field_70170_p.func_72890_a(this, -1.0D);
		if (nearestInWorld != null) {
			double distSq = func_70068_e(nearestInWorld);
			// Despawn if no players within 128 blocks
			if (distSq > 16384.0D) {
				func_70106_y();
				return;
			}
		}

		// With players more than 80 but at most 128 blocks away, the giant survives 24000 checks
		// before removal.
		if (btbDespawnAge >= DESPAWN_AGE_THRESHOLD) {
			func_70106_y();
		}
	}

	@Override
	public void func_70014_b(NBTTagCompound tag) {
		super.func_70014_b(tag);
		tag.func_74768_a("btbDespawnAge", btbDespawnAge);
	}

	@Override
	public void func_70037_a(NBTTagCompound tag) {
		super.func_70037_a(tag);
		// A stored value outside 0 to 24000 is clamped into that range.
		btbDespawnAge = Math.max(0, Math.min(DESPAWN_AGE_THRESHOLD, tag.func_74762_e("btbDespawnAge")));
	}

	public boolean func_70601_bi() {
		// Only dimension id 0 passes; the moon roll then rejects most attempts before the costlier
		// box checks run.
		if (field_70170_p.field_73011_w.field_76574_g != OVERWORLD_DIMENSION) return false;
		int moonPhase = field_70170_p.field_73011_w.func_76559_b(field_70170_p.func_72820_D());
		boolean isFullMoon = moonPhase == FULL_MOON_PHASE;
		if (isFullMoon) {
			if (field_70146_Z.nextInt(FULL_MOON_SPAWN_CHANCE) != 0) return false;
		} else {
			if (field_70146_Z.nextInt(OTHER_MOON_SPAWN_CHANCE) != 0) return false;
		}
		// The light check runs before the three world checks on the giant's own bounding box.
		return func_70814_o() && field_70170_p.func_72855_b(field_70121_D) && field_70170_p.func_72945_a(this, field_70121_D).isEmpty() && !field_70170_p.func_72953_d(field_70121_D);
	}

	@Override
	protected boolean func_70814_o() {
		if (!super.func_70814_o()) return false;
		// Light is sampled at the floored x, the bottom of the box and the floored z, after the
		// parent check has passed.
		int blockLight = this.field_70170_p.func_72972_b(EnumSkyBlock.Block, MathHelper.func_76128_c(this.field_70165_t), MathHelper.func_76128_c(this.field_70121_D.field_72338_b), MathHelper.func_76128_c(this.field_70161_v));
		return blockLight <= MAX_SPAWN_BLOCK_LIGHT;
	}

	@Override
	public void func_70636_d() {
		// Both target fields are cleared before super so the parent AI cannot act on a stale
		// target during a stun.
		if (!this.field_70170_p.field_72995_K && btbStunTicks > 0) {
			func_70784_b(null);
			func_70624_b(null);
		}

		super.func_70636_d();

		if (this.field_70170_p.field_72995_K) {
			// The boss bar is refreshed every tick on the side where field_72995_K is true.
			OnePointSevenMod.proxy.updateBossBar(this, true);
		}

		// Stun timer: skip all AI while stunned
		if (!this.field_70170_p.field_72995_K && btbStunTicks > 0) {
			btbStunTicks--;
			return;
		}

		if (!this.field_70170_p.field_72995_K) {

			// The rescan runs on even ticks and picks the strictly nearest eligible, sensed player
			// under 80 blocks; if none qualifies, the target becomes null.
			if (this.field_70173_aa % 2 == 0) {
				EntityPlayer newTarget = null;
				double closestDist = MAX_DETECT_RANGE_SQ;
				for (Object obj : this.field_70170_p.field_73010_i) {
					if (obj instanceof EntityPlayer) {
						EntityPlayer player = (EntityPlayer) obj;
						if (!isEligibleCombatPlayer(player) || BlindnessMobHandler.cannotSense(this, player)) {
							continue;
						}
						double dist = this.func_70068_e(player);
						// Strict less-than means a tie keeps the player met first in the list.
						if (dist < closestDist) {
							closestDist = dist;
							newTarget = player;
						}
					}
				}

				func_70624_b(newTarget);
			}

			EntityLivingBase target = func_70638_az();
			if (target != null && !target.field_70128_L) {
				if (this.field_70122_E) {
					double dist = this.func_70068_e(target);
					// Pushing happens only on the ground and between 16 and 80 blocks; closer in,
					// movement is left to the parent AI.
					if (dist >= CLOSE_RANGE_SQ && dist < MAX_DETECT_RANGE_SQ) {
						double dx = target.field_70165_t - this.field_70165_t;
						double dz = target.field_70161_v - this.field_70161_v;
						double horizontalDistanceSq = dx * dx + dz * dz;
						// When the target is almost straight above or below, distance is set to 1
						// so the division cannot blow up.
						double distance = horizontalDistanceSq < 1.0E-8D ? 1.0D : MathHelper.func_76133_a(horizontalDistanceSq);
						this.field_70159_w += dx / distance * MOVEMENT_BOOST;
						this.field_70179_y += dz / distance * MOVEMENT_BOOST;
						// Upward motion is replaced by a small downward value so the push does not
						// lift the giant.
						if (this.field_70181_x > 0.0D) {
							this.field_70181_x = GROUND_GRAVITY;
						}
						double currentSpeed = MathHelper.func_76133_a(this.field_70159_w * this.field_70159_w + this.field_70179_y * this.field_70179_y);
						// Only horizontal speed is clamped: motion (0.4, 0.3) has speed 0.5 and
						// becomes (0.24, 0.18).
						if (currentSpeed > MAX_SPEED) {
							this.field_70159_w = this.field_70159_w / currentSpeed * MAX_SPEED;
							this.field_70179_y = this.field_70179_y / currentSpeed * MAX_SPEED;
						}
						// atan2 gives the angle from the x axis, and subtracting 90 matches the
						// yaw convention: dx 0 and dz positive give yaw 0.
						float yaw = (float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F;
						this.field_70177_z = yaw;
						this.field_70759_as = yaw;
					}
				}

				// This distance check ignores the ground test, so an airborne giant can still
				// strike.
				if (this.field_70173_aa % MELEE_CHECK_INTERVAL == 0) {
					double dist = this.func_70068_e(target);
					if (dist < MELEE_RANGE_SQ) {
						this.func_70652_k(target);
					}
				}
			}

			EntityPlayer nearbyPlayer = this.field_70170_p.func_72890_a(this, COMBAT_PROXIMITY);
			// An ineligible nearby player is dropped so it can neither start combat nor be given
			// to minions as a target.
			if (!isEligibleCombatPlayer(nearbyPlayer)) {
				nearbyPlayer = null;
			}
			// A non-player target counts as valid while it is alive; a player target must also
			// pass isEligibleCombatPlayer.
			boolean validTarget = target != null && !target.field_70128_L && (!(target instanceof EntityPlayer) || isEligibleCombatPlayer((EntityPlayer) target));
			boolean inCombat = validTarget || nearbyPlayer != null;
			if (inCombat) {
				if (this.spawnCooldown > 0) {
					this.spawnCooldown--;
				} else {
					// The cooldown restarts before the cap is checked, so a wave skipped at eight
					// minions still waits a full new cooldown.
					this.spawnCooldown = MINION_COOLDOWN_MIN + this.field_70146_Z.nextInt(MINION_COOLDOWN_RANDOM);
					int liveMinions = countLiveMinions();
					if (liveMinions < MAX_LIVE_MINIONS) {
						spawnReinforcements(nearbyPlayer, liveMinions);
					}
				}
			}

			// The target is read again because the code above may have changed it.
			EntityLivingBase boulderTarget = func_70638_az();
			if (boulderTarget == null) {
				EntityPlayer p = this.field_70170_p.func_72890_a(this, CLEAR_PROXIMITY_FOR_ABILITY);
				if (isEligibleCombatPlayer(p)) {
					boulderTarget = p;
				}
			} else if (boulderTarget instanceof EntityPlayer) {
				EntityPlayer p = (EntityPlayer) boulderTarget;
				// A player target whose field_75098_d is set, or who is dead, is cleared both here
				// and on the entity.
				if (p.field_71075_bZ.field_75098_d || p.field_70128_L || p.func_110143_aJ() <= 0.0F) {
					boulderTarget = null;
					func_70624_b(null);
				}
			}
			if (boulderTarget != null) {
				double distSq = this.func_70068_e(boulderTarget);
				if (distSq > BOULDER_MIN_RANGE_SQ && distSq < BOULDER_MAX_RANGE_SQ) {
					if (this.boulderCooldown > 0) {
						this.boulderCooldown--;
					} else {
						this.func_71038_i();
						throwBoulder(boulderTarget);
						this.boulderCooldown = BOULDER_COOLDOWN_MIN + this.field_70146_Z.nextInt(BOULDER_COOLDOWN_RANDOM);
					}
				}
			}
		}
	}

	/**
	 * The boulder appears 8.5 blocks above the giant's feet and 6 blocks out along its head yaw.
	 * Its horizontal speed is always 1, aimed at the target. Example: target eyes 6.88 below the
	 * spawn point and 30 blocks away give vy = 0.4 - 0.229 + 0.5 = 0.671.
	 */
	private void throwBoulder(EntityLivingBase target) {

		if (target == null) return;

		double spawnY = this.field_70163_u + BOULDER_SPAWN_HEIGHT;

		double yawRad = this.field_70759_as * (float) Math.PI / ANGLE_CONVERSION;
		double offsetX = -MathHelper.func_76126_a((float) yawRad) * BOULDER_SPAWN_OFFSET;
		double offsetZ = MathHelper.func_76134_b((float) yawRad) * BOULDER_SPAWN_OFFSET;

		double spawnX = this.field_70165_t + offsetX;
		double spawnZ = this.field_70161_v + offsetZ;

		EntityExplosiveBoulder boulder = new EntityExplosiveBoulder(this.field_70170_p, spawnX, spawnY, spawnZ, Blocks.field_150347_e, this);

		double dX = target.field_70165_t - spawnX;
		double dZ = target.field_70161_v - spawnZ;

		double distHorizontal = MathHelper.func_76133_a(dX * dX + dZ * dZ);

		// When the target is straight below or above the spawn point, the boulder is built but
		// never added to the world.
		if (distHorizontal < 0.0001D) {
			return;
		}

		double dY = target.field_70163_u + target.func_70047_e() - spawnY;

		boulder.field_70159_w = (dX / distHorizontal) * BOULDER_THROW_SPEED;
		boulder.field_70179_y = (dZ / distHorizontal) * BOULDER_THROW_SPEED;
		boulder.field_70181_x = BOULDER_BASE_LIFT + (dY / distHorizontal) + (distHorizontal / BOULDER_LOFT_DIVISOR);

		// The sound plays only if the world accepted the boulder.
		if (this.field_70170_p.func_72838_d(boulder)) {
			this.field_70170_p.func_72956_a(this, "random.bow", BOULDER_SOUND_VOLUME, BOULDER_SOUND_PITCH);
		}
	}

	/**
	 * Eligible means non-null, field_75098_d unset, not marked dead, and health above zero.
	 */
	private static boolean isEligibleCombatPlayer(EntityPlayer player) {
		return player != null && !player.field_71075_bZ.field_75098_d && !player.field_70128_L && player.func_110143_aJ() > 0.0F;
	}

	/**
	 * Scans the whole loaded entity list each time, so its cost grows with the entity count; it
	 * runs before a wave and again before the jockey roll.
	 */
	private int countLiveMinions() {
		String ownerId = func_110124_au().toString();
		int count = 0;
		for (Object object : this.field_70170_p.field_72996_f) {
			if (!(object instanceof EntityZombie) && !(object instanceof EntitySpider) && !(object instanceof EntitySkeleton)) {
				continue;
			}
			EntityLivingBase minion = (EntityLivingBase) object;
			if (!minion.field_70128_L && minion.func_110143_aJ() > 0.0F && ownerId.equals(minion.getEntityData().func_74779_i(MINION_OWNER_KEY))) {
				count++;
			}
		}
		return count;
	}

	private void spawnReinforcements(EntityPlayer nearbyPlayer, int liveMinions) {
		int spawnedCount = 0;
		// Never more than 3, and never past the cap: 6 live minions give a limit of 2.
		int spawnLimit = Math.min(ZOMBIE_COUNT, Math.max(0, MAX_LIVE_MINIONS - liveMinions));
		String ownerId = func_110124_au().toString();
		for (int i = 0; i < spawnLimit; i++) {
			try {
				EntityZombie minion = new EntityZombie(this.field_70170_p);
				// The tag is set before any spawn check, so every minion that enters the world can
				// be counted.
				minion.getEntityData().func_74778_a(MINION_OWNER_KEY, ownerId);
				// Zombies land 2 to 4.5 blocks away at a random angle and 1 block higher.
				double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
				double distance = MINION_SPAWN_DIST_MIN + this.field_70146_Z.nextDouble() * MINION_SPAWN_DIST_RANDOM;
				double offsetX = Math.cos(angle) * distance;
				double offsetZ = Math.sin(angle) * distance;
				minion.func_70107_b(this.field_70165_t + offsetX, this.field_70163_u + MINION_SPAWN_Y_OFFSET, this.field_70161_v + offsetZ);
				EntityLivingBase minionTarget = func_70638_az();
				// Zombies take the giant's target, or the nearby player if it has none; a player
				// with field_75098_d set is not assigned.
				if (minionTarget == null) minionTarget = nearbyPlayer;
				if (minionTarget != null) {
					boolean isCreative = minionTarget instanceof EntityPlayer && ((EntityPlayer) minionTarget).field_71075_bZ.field_75098_d;
					if (!isCreative) minion.func_70624_b(minionTarget);
				}
				if (canSpawnEntity(minion)) {
					if (!this.field_70170_p.func_72838_d(minion)) {
						// If the world rejects one zombie, the rest of the wave is not attempted.
						break;
					}
					minion.func_110161_a(null);
					minion.func_70690_d(new PotionEffect(Potion.field_76426_n.field_76415_H, FIRE_RESIST_DURATION));
					minion.func_70690_d(new PotionEffect(Potion.field_76421_d.field_76415_H, SLOWNESS_DURATION, SLOWNESS_AMPLIFIER));
					spawnedCount++;
				}
			} catch (Exception e) {
				OnePointSevenMod.LOG.error("Failed to spawn minion", e);
			}
		}
		// countLiveMinions runs again so zombies added in this wave count toward the two free
		// slots.
		if (this.field_70146_Z.nextDouble() < JOCKEY_SPAWN_CHANCE && MAX_LIVE_MINIONS - countLiveMinions() >= 2) {
			try {
				EntitySpider spider = new EntitySpider(this.field_70170_p);
				EntitySkeleton skeleton = new EntitySkeleton(this.field_70170_p);
				spider.getEntityData().func_74778_a(MINION_OWNER_KEY, ownerId);
				skeleton.getEntityData().func_74778_a(MINION_OWNER_KEY, ownerId);
				double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
				double distance = JOCKEY_SPAWN_DIST_MIN + this.field_70146_Z.nextDouble() * JOCKEY_SPAWN_DIST_RANDOM;
				double offsetX = Math.cos(angle) * distance;
				double offsetZ = Math.sin(angle) * distance;
				spider.func_70107_b(this.field_70165_t + offsetX, this.field_70163_u + MINION_SPAWN_Y_OFFSET, this.field_70161_v + offsetZ);
				// Spider and skeleton share one position, 3 to 6 blocks away.
				skeleton.func_70107_b(this.field_70165_t + offsetX, this.field_70163_u + MINION_SPAWN_Y_OFFSET, this.field_70161_v + offsetZ);
				if (canSpawnEntity(spider) && canSpawnEntity(skeleton)) {
					if (this.field_70170_p.func_72838_d(spider)) {
						if (this.field_70170_p.func_72838_d(skeleton)) {
							spider.func_110161_a(null);
							skeleton.func_110161_a(null);
							skeleton.func_85036_m();
							spider.func_70690_d(new PotionEffect(Potion.field_76426_n.field_76415_H, FIRE_RESIST_DURATION));
							skeleton.func_70690_d(new PotionEffect(Potion.field_76426_n.field_76415_H, FIRE_RESIST_DURATION));
							spider.func_70690_d(new PotionEffect(Potion.field_76421_d.field_76415_H, SLOWNESS_DURATION, SLOWNESS_AMPLIFIER));
							// Attachment comes last, once both entities are in the world.
							skeleton.func_70078_a(spider);
							spawnedCount += 2;
						} else {
							// If the skeleton is rejected, the spider already added is removed, so
							// no lone tagged spider remains.
							spider.func_70106_y();
						}
					}
				}
			} catch (Exception e) {
				OnePointSevenMod.LOG.error("Failed to spawn spider jockey", e);
			}
		}
		if (spawnedCount > 0) {
			// One sound per wave, however many minions spawned.
			this.field_70170_p.func_72956_a(this, "mob.zombie.say", MINION_SOUND_VOLUME, MINION_SOUND_PITCH);
		}
	}

	private boolean canSpawnEntity(EntityLivingBase entity) {
		if (entity == null || entity.field_70121_D == null) return false;
		AxisAlignedBB box = entity.field_70121_D;
		// Rejects boxes below y 0 or whose top is above func_72800_K, then tests the block area,
		// collisions and liquid.
		if (box.field_72338_b < 0.0D || box.field_72337_e > this.field_70170_p.func_72800_K()) return false;
		if (!this.field_70170_p.func_72904_c(MathHelper.func_76128_c(box.field_72340_a), MathHelper.func_76128_c(box.field_72338_b), MathHelper.func_76128_c(box.field_72339_c), MathHelper.func_76128_c(box.field_72336_d), MathHelper.func_76128_c(box.field_72337_e), MathHelper.func_76128_c(box.field_72334_f))) return false;
		return this.field_70170_p.func_72855_b(box) && this.field_70170_p.func_72945_a(entity, box).isEmpty() && !this.field_70170_p.func_72953_d(box);
	}

	@Override
	public String func_70005_c_() {
		// A custom name wins; otherwise the translated key is used.
		if (func_94056_bM()) {
			return func_94057_bL();
		}
		return StatCollector.func_74838_a("entity.mc17101.smart_giant.name");
	}

	protected int func_70693_a(EntityPlayer player) {
		return EXPERIENCE_VALUE;
	}

	protected void func_70628_a(boolean recentPlayerHit, int looting) {
		// Each rolled stack is dropped at vertical offset 0.
		for (ItemStack stack : rollLoot(this.field_70146_Z, looting, recentPlayerHit)) {
			func_70099_a(stack, 0.0F);
		}
	}

	/**
	 * Static and driven only by the given Random, so loot can be rolled without a giant. The first
	 * three drops always roll; everything after needs playerKill.
	 */
	public static List<ItemStack> rollLoot(Random rand, int looting, boolean playerKill) {
		List<ItemStack> loot = new ArrayList<ItemStack>();
		add(loot, Items.field_151078_bh, rand.nextInt(MAX_FLESH_COUNT) + rand.nextInt(1 + looting));
		add(loot, Items.field_151172_bF, rand.nextInt(MAX_SECONDARY_DROP_COUNT) + rand.nextInt(1 + looting));
		add(loot, Items.field_151174_bG, rand.nextInt(MAX_SECONDARY_DROP_COUNT) + rand.nextInt(1 + looting));
		if (!playerKill) return loot;
		add(loot, Items.field_151042_j, IRON_MIN + rand.nextInt(IRON_RANGE) + rand.nextInt(1 + looting * IRON_PER_LOOTING));
		add(loot, Items.field_151057_cb, NAME_TAG_MIN + rand.nextInt(NAME_TAG_RANGE) + rand.nextInt(1 + looting));
		add(loot, Items.field_151062_by, XP_BOTTLE_MIN + rand.nextInt(XP_BOTTLE_RANGE));
		int firstBook = rand.nextInt(BOOK_ENCHANTS.length);
		loot.add(enchantedBook(rand, BOOK_ENCHANTS[firstBook]));
		if (rand.nextDouble() < SECOND_BOOK_CHANCE + looting * SECOND_BOOK_LOOTING_BONUS) {
			// The offset 1 to length-1 wrapped by modulo never equals firstBook: with 11 entries,
			// first 10 and roll 0 give (10+1+0)%11 = 0.
			int secondBook = (firstBook + 1 + rand.nextInt(BOOK_ENCHANTS.length - 1)) % BOOK_ENCHANTS.length;
			loot.add(enchantedBook(rand, BOOK_ENCHANTS[secondBook]));
		}
		if (rand.nextDouble() < GEAR_CHANCE + looting * GEAR_LOOTING_BONUS) {
			ItemStack gear = new ItemStack(GEAR[rand.nextInt(GEAR.length)]);
			EnchantmentHelper.func_77504_a(rand, gear, GEAR_ENCHANT_POWER);
			loot.add(gear);
		}
		int firstPotion = rand.nextInt(POTIONS.length);
		int secondPotion = (firstPotion + 1 + rand.nextInt(POTIONS.length - 1)) % POTIONS.length;
		loot.add(new ItemStack(Items.field_151068_bn, 1, POTIONS[firstPotion]));
		loot.add(new ItemStack(Items.field_151068_bn, 1, POTIONS[secondPotion]));
		if (rand.nextDouble() < GOLDEN_APPLE_CHANCE + looting * GOLDEN_APPLE_LOOTING_BONUS) {
			// One or two of metadata 0, on a chance of 0.5 plus 0.05 per looting level.
			loot.add(new ItemStack(Items.field_151153_ao, 1 + rand.nextInt(2), 0));
		}
		if (rand.nextDouble() < NOTCH_APPLE_CHANCE + looting * NOTCH_APPLE_LOOTING_BONUS) {
			loot.add(new ItemStack(Items.field_151153_ao, 1, 1));
		}
		return loot;
	}

	private static void add(List<ItemStack> loot, Item item, int count) {
		if (count > 0) loot.add(new ItemStack(item, count));
	}

	private static ItemStack enchantedBook(Random rand, Enchantment enchantment) {
		int max = enchantment.func_77325_b();
		// A maximum of 5 yields level 4 or 5; a maximum of 3 yields 3.
		int level = max >= HIGH_ENCHANT_LEVEL ? HIGH_ENCHANT_LEVEL + rand.nextInt(max - HIGH_ENCHANT_LEVEL + 1) : max;
		ItemStack book = new ItemStack(Items.field_151134_bR);
		Items.field_151134_bR.func_92115_a(book, new EnchantmentData(enchantment, level));
		return book;
	}

	/**
	 * Called from the tick every 20 ticks within melee range. Damage is the attack attribute plus
	 * any enchantment bonus against a living target. On a hit, knockback pushes along the giant's
	 * yaw at half strength with 0.1 lift and damps the giant's own motion by 0.6. Fire and both
	 * enchantment hooks then run, and the result of func_70097_a is returned.
	 */
	public boolean func_70652_k(Entity target) {
		float damage = (float) func_110148_a(SharedMonsterAttributes.field_111264_e).func_111126_e();
		int knockback = 0;
		if (target instanceof EntityLivingBase) {
			damage += EnchantmentHelper.func_77512_a(this, (EntityLivingBase) target);
			knockback += EnchantmentHelper.func_77507_b(this, (EntityLivingBase) target);
		}
		boolean hit = target.func_70097_a(DamageSource.func_76358_a(this), damage);
		if (hit) {
			if (knockback > 0) {
				target.func_70024_g(-MathHelper.func_76126_a(this.field_70177_z * (float) Math.PI / ANGLE_CONVERSION) * knockback * KNOCKBACK_MULTIPLIER, KNOCKBACK_VERTICAL, MathHelper.func_76134_b(this.field_70177_z * (float) Math.PI / ANGLE_CONVERSION) * knockback * KNOCKBACK_MULTIPLIER);
				this.field_70159_w *= MOTION_DAMPING;
				this.field_70179_y *= MOTION_DAMPING;
			}
			int fireAspect = EnchantmentHelper.func_90036_a(this);
			if (fireAspect > 0) {
				target.func_70015_d(fireAspect * FIRE_ASPECT_DURATION_MULT);
			}
			if (target instanceof EntityLivingBase) {
				EnchantmentHelper.func_151384_a((EntityLivingBase) target, this);
			}
			EnchantmentHelper.func_151385_b(this, target);
		}
		return hit;
	}
}
