/*
 * Renders minecarts after setting the lightmap from a light value sampled at the block around the
 * cart's position, raised half a block, and then hands drawing to the inherited renderer. The
 * Entity overload casts and forwards to the EntityMinecart overload, so both paths set the light
 * before the base call.
 */
package com.talvatra.mc17101.handler.bugfix;

import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.entity.RenderMinecart;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.util.MathHelper;

/**
 * Renders minecarts lit by the light level sampled at the block they occupy.
 */
public final class MinecartFix extends RenderMinecart {

    private static final float MINECART_SHADOW_SIZE = 0.5f;
    private static final double LIGHT_SAMPLE_Y_OFFSET = 0.5;
    private static final int SKY_LIGHT_PARAMETER = 0;
    private static final int LIGHT_COORD_MODULUS = 65536;

    public MinecartFix() {
        this.field_76989_e = MINECART_SHADOW_SIZE;
    }

    public void func_76986_a (final Entity entity, final double x, final double y,
            final double z, final float yaw, final float partialTicks) {
        // The cast throws ClassCastException for any entity that is not an EntityMinecart.
        func_76986_a((EntityMinecart) entity, x, y, z, yaw, partialTicks);
    }

    @Override
    public void func_76986_a (final EntityMinecart entity, final double x, final double y,
            final double z, final float yaw, final float partialTicks) {

        final int blockX = MathHelper.func_76128_c(entity.field_70165_t);
        // The half-block offset moves the sample up a block only when the cart sits in the upper
        // half of one: y 64.6 floors 65.1 to 65, while y 64.2 floors 64.7 to 64.
        final int blockY = MathHelper.func_76128_c(entity.field_70163_u + LIGHT_SAMPLE_Y_OFFSET);
        final int blockZ = MathHelper.func_76128_c(entity.field_70161_v);

        // With no world the lightmap keeps whatever values were last set.
        if (entity.field_70170_p != null) {
            final int light = entity.field_70170_p
                    .func_72802_i(blockX, blockY, blockZ, SKY_LIGHT_PARAMETER);
            // Splits the packed value into remainder and quotient: 15728880 gives 240 and 240.
            final int blockLight = light % LIGHT_COORD_MODULUS;
            final int skyLight = light / LIGHT_COORD_MODULUS;
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, blockLight, skyLight);
        }

        // The light must be set before this call so it is in effect while the inherited code
        // draws.
        super.func_76986_a(entity, x, y, z, yaw, partialTicks);
    }
}
