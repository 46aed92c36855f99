package com.talvatra.mc17101.voice;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;

/**
 * Acoustic model for voice transmissions. A stateless table of how sound
 * transmits through and reflects off each material, built on the vanilla
 * {@link Material} classification. There is no per-block registration, and
 * unlisted materials fall back to neutral defaults.
 *
 * <p>
 * Both functions are crude approximations in the 0..1 range: transmission is
 * the fraction of sound energy that gets through; reflectivity is how
 * strongly an obstruction of this material echoes back.
 */
@SideOnly(Side.CLIENT)
public final class VoiceAcoustics {

	private VoiceAcoustics() {
	}

	/**
	 * Does this block stop a transmission (a "wall")? Opaque cubes always do,
	 * plus a few see-through materials.
	 */
	public static boolean isWall(Block block) {
		// A null block is not a wall, in line with transmission treating null as fully open.
		if (block == null) {
			return false;
		}
		// Any block passing this check is a wall whatever its material; the material list below
		// only adds blocks that fail it.
		if (block.func_149662_c()) {
			return true;
		}
		Material m = block.func_149688_o();
		// Being a wall and letting sound through are separate rules: glass is a wall here, yet
		// transmission still passes 0.80 of it.
		return m == Material.field_151592_s // glass
				|| m == Material.field_151588_w // ice
				|| m == Material.field_151598_x // packed ice
				|| m == Material.field_151584_j; // leaves
	}

	// Transmission: 0 = solid (no sound through), 1 = unimpeded.
	private static final float TRANSMIT_GLASS = 0.80f;
	private static final float TRANSMIT_ICE = 0.66f;
	private static final float TRANSMIT_LEAVES = 0.86f;
	private static final float TRANSMIT_WATER = 0.72f;
	private static final float TRANSMIT_WOOD = 0.62f;
	private static final float TRANSMIT_SOFT_GROUND = 0.58f;
	private static final float TRANSMIT_ROCK = 0.52f;
	private static final float TRANSMIT_METAL = 0.44f;
	private static final float TRANSMIT_CLOTH = 0.28f;
	private static final float TRANSMIT_DEFAULT = 0.55f;

	// Reflectivity: 0 = sound absorbed/scattered, 1 = mirror-like bounce.
	private static final float REFLECT_METAL = 0.95f;
	private static final float REFLECT_GLASS = 0.92f;
	private static final float REFLECT_ROCK = 0.88f;
	private static final float REFLECT_ICE = 0.90f;
	private static final float REFLECT_WATER = 0.70f;
	private static final float REFLECT_WOOD = 0.55f;
	private static final float REFLECT_SOFT_GROUND = 0.40f;
	private static final float REFLECT_LEAVES = 0.18f;
	private static final float REFLECT_CLOTH = 0.10f;
	private static final float REFLECT_DEFAULT = 0.60f;

	/**
	 * How much of a source's sound transmits through one block of this
	 * material, 0 (solid, blocks sound) to 1 (unimpeded). A null block lets
	 * everything through.
	 */
	public static float transmission(Block block) {
		// Null means nothing is in the way, so 1.0 rather than the 0.55 default.
		if (block == null) {
			return 1.0f;
		}
		Material m = block.func_149688_o();
		// Each material appears in exactly one branch, so reordering these checks doesn't change
		// the result.
		if (m == Material.field_151580_n || m == Material.field_151593_r || m == Material.field_151583_m) {
			return TRANSMIT_CLOTH;
		}
		if (m == Material.field_151592_s) { // glass
			return TRANSMIT_GLASS;
		}
		if (m == Material.field_151588_w || m == Material.field_151598_x) { // ice, packed ice
			return TRANSMIT_ICE;
		}
		if (m == Material.field_151584_j || m == Material.field_151585_k || m == Material.field_151582_l) { // leaves, plants, vine
			return TRANSMIT_LEAVES;
		}
		// Both field_151586_h and field_151587_i take TRANSMIT_WATER here.
		if (m == Material.field_151586_h || m == Material.field_151587_i) {
			return TRANSMIT_WATER;
		}
		if (m == Material.field_151575_d || m == Material.field_151570_A) { // wood
			return TRANSMIT_WOOD;
		}
		if (m == Material.field_151573_f || m == Material.field_151574_g) {
			return TRANSMIT_METAL;
		}
		if (m == Material.field_151578_c || m == Material.field_151577_b || m == Material.field_151595_p
				|| m == Material.field_151571_B || m == Material.field_151597_y || m == Material.field_151596_z) { // ground-likes
			return TRANSMIT_SOFT_GROUND;
		}
		if (m == Material.field_151576_e) { // rock
			return TRANSMIT_ROCK;
		}
		// Any material not listed above gets 0.55.
		return TRANSMIT_DEFAULT;
	}

	/**
	 * How strongly an obstruction of this material echoes an incoming
	 * transmission back, 0 (absorbed/scattered, no echo) to 1 (bounces
	 * fully).
	 */
	public static float reflectivity(Block block) {
		if (block == null) {
			// A null block gets the 0.60 default rather than 0, unlike transmission, where null
			// means fully open.
			return REFLECT_DEFAULT;
		}
		Material m = block.func_149688_o();
		if (m == Material.field_151580_n || m == Material.field_151593_r || m == Material.field_151583_m) {
			return REFLECT_CLOTH;
		}
		if (m == Material.field_151584_j || m == Material.field_151585_k || m == Material.field_151582_l) {
			return REFLECT_LEAVES;
		}
		if (m == Material.field_151573_f || m == Material.field_151574_g) { // metal
			return REFLECT_METAL;
		}
		if (m == Material.field_151592_s) { // glass
			return REFLECT_GLASS;
		}
		if (m == Material.field_151588_w || m == Material.field_151598_x) { // ice, packed ice
			return REFLECT_ICE;
		}
		// Only field_151586_h matches here; field_151587_i, grouped with it in transmission, falls
		// through to REFLECT_DEFAULT.
		if (m == Material.field_151586_h) { // water
			return REFLECT_WATER;
		}
		if (m == Material.field_151575_d || m == Material.field_151570_A) { // wood
			return REFLECT_WOOD;
		}
		if (m == Material.field_151578_c || m == Material.field_151577_b || m == Material.field_151595_p
				|| m == Material.field_151571_B || m == Material.field_151597_y || m == Material.field_151596_z) { // ground-likes
			return REFLECT_SOFT_GROUND;
		}
		if (m == Material.field_151576_e) { // rock
			return REFLECT_ROCK;
		}
		return REFLECT_DEFAULT;
	}
}
