/*
 * Computes how far to raise or lower a minecart rider's seat when rendering. getSeatYOffset
 * interpolates the cart position for the partial tick and gets a rail point there through
 * getRenderRailPosition. It then samples rail points on both sides and adds a slope-scaled lift to
 * how far the samples' midpoint sits from the cart's Y. The filter drops rail points more than
 * 0.75 blocks above or below the cart, and in that case the offset is zero.
 */
package com.talvatra.mc17101.client.render;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.util.Vec3;

@SideOnly(Side.CLIENT)
public final class MinecartRiderRenderGeometry {

  private static final double RAIL_SAMPLE_DISTANCE = 0.30000001192092896D;
  private static final double VANILLA_PITCH_SCALE = 73.0D;
  /**
   * A 45-degree rise, one block up per block along, normalizes to Y = 1/sqrt(2) ≈ 0.707, which
   * gives a reference pitch of atan(0.707) * 73 ≈ 44.9.
   */
  private static final double FULL_SLOPE_NORMALIZED_Y = 1.0D / Math.sqrt(2.0D);
  private static final double FULL_SLOPE_RENDER_PITCH =
      Math.atan(FULL_SLOPE_NORMALIZED_Y) * VANILLA_PITCH_SCALE;
  private static final double MINECART_ROTATION_PIVOT_Y = 0.25D;
  private static final double MAX_RENDER_RAIL_Y_DISTANCE = 0.75D;

  private MinecartRiderRenderGeometry() {}

  public static double getSeatYOffset(EntityMinecart cart, float partialTicks) {
    if (cart == null) {
      return 0.0D;
    }

    double cartX = interpolate(cart.field_70142_S, cart.field_70165_t, partialTicks);
    double cartY = interpolate(cart.field_70137_T, cart.field_70163_u, partialTicks);
    double cartZ = interpolate(cart.field_70136_U, cart.field_70161_v, partialTicks);
    Vec3 center = getRenderRailPosition(cart, cartX, cartY, cartZ);
    if (center == null) {
      return 0.0D;
    }

    // Samples the rail 0.3 ahead and 0.3 behind. A missing sample falls back to the centre point;
    // if both are missing the length is zero and slopeAmount stays 0.
    Vec3 forward = cart.func_70495_a(cartX, cartY, cartZ, RAIL_SAMPLE_DISTANCE);
    Vec3 backward = cart.func_70495_a(cartX, cartY, cartZ, -RAIL_SAMPLE_DISTANCE);
    if (forward == null) {
      forward = center;
    }
    if (backward == null) {
      backward = center;
    }

    double deltaX = backward.field_72450_a - forward.field_72450_a;
    double deltaY = backward.field_72448_b - forward.field_72448_b;
    double deltaZ = backward.field_72449_c - forward.field_72449_c;
    double length = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
    double slopeAmount = 0.0D;
    if (length > 0.0D) {
      double normalizedY = deltaY / length;
      // The 73 scale cancels in the ratio below, so slopeAmount is the angle divided by
      // atan(0.707). For normalizedY 0.3 that is 0.291 / 0.615 ≈ 0.47; anything steeper than 45
      // degrees clamps to 1.
      double renderedPitch = Math.atan(normalizedY) * VANILLA_PITCH_SCALE;
      slopeAmount = Math.min(1.0D, Math.abs(renderedPitch) / FULL_SLOPE_RENDER_PITCH);
    }

    double renderedCenterShift = (forward.field_72448_b + backward.field_72448_b) * 0.5D - cartY;
    // A full slope lifts the seat by the 0.25 pivot height, and half a slope lifts it by 0.125.
    double pitchedRailShift = MINECART_ROTATION_PIVOT_Y * slopeAmount;
    return pitchedRailShift + renderedCenterShift;
  }

  public static Vec3 getRenderRailPosition(EntityMinecart cart, double x, double y, double z) {
    if (cart == null || cart.field_70170_p == null) {
      return null;
    }
    return filterRenderRailPosition(cart.func_70489_a(x, y, z), y);
  }

  public static Vec3 filterRenderRailPosition(Vec3 railPosition, double cartY) {
    // A rail point 0.8 above or below the cart is rejected, while one at 0.75 is kept.
    if (railPosition == null
        || Math.abs(railPosition.field_72448_b - cartY) > MAX_RENDER_RAIL_Y_DISTANCE) {
      return null;
    }
    return railPosition;
  }

  private static double interpolate(double previous, double current, float partialTicks) {
    // partialTicks 0 yields previous and 1 yields current.
    return previous + (current - previous) * partialTicks;
  }
}
