package com.talvatra.mc17101.util;

import net.minecraft.util.MathHelper;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;

/**
 * Daylight-sensor power levels.
 *
 * <p>Both return 0 in dimensions without a sky.
 */
public final class DaylightSensorMath {
    private DaylightSensorMath() {
    }

    /** Daylight-detector power at the given position, scaled by the sun's angle. */
    public static int computePowerLevel(World world, int x, int y, int z) {
        // Skyless dimensions give 0 regardless of light.
        if (world.field_73011_w.field_76576_e) return 0;
        int skyLight = world.func_72972_b(EnumSkyBlock.Sky, x, y, z) - world.field_73008_k;
        float celestialAngle = world.func_72929_e(1.0f);
        if (skyLight > 0) {
            // Moves the angle 20% toward 0 or 2π before the cosine: angle 1.0 becomes 0.8, and
            // light 15 becomes 10.
            float target = celestialAngle < (float) Math.PI ? 0.0f : (float) Math.PI * 2.0f;
            celestialAngle += (target - celestialAngle) * 0.2f;
            skyLight = Math.round(skyLight * MathHelper.func_76134_b(celestialAngle));
        }
        // A negative cosine gives negative light, clamped to 0 here.
        return MathHelper.func_76125_a(skyLight, 0, 15);
    }

    /**
     * Inverted-detector power: 15 minus the sky light, clamped to 0-15.
     */
    public static int computeInvertedPowerLevel(World world, int x, int y, int z) {
        if (world.field_73011_w.field_76576_e) return 0;
        int skyLight = world.func_72972_b(EnumSkyBlock.Sky, x, y, z) - world.field_73008_k;
        // Unlike the normal detector, the sun's angle plays no part.
        return MathHelper.func_76125_a(15 - skyLight, 0, 15);
    }
}
