/*
 * Minecart renderer that sets the lightmap coordinates from the cart's own block position before
 * delegating to RenderMinecart. ClientProxy registers it for EntityMinecart only when the config
 * flag allows, and the constructor sets field_76989_e to 0.5.
 */
package com.talvatra.mc17101;

import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.entity.RenderMinecart;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.util.MathHelper;

public class MinecartFix extends RenderMinecart {
   public MinecartFix() {
      this.field_76989_e = 0.5F;
   }

   /**
    * Casts unconditionally, so passing anything but an EntityMinecart throws ClassCastException;
    * the registration limits calls to minecarts.
    */
   public void func_76986_a(Entity entity, double x, double y, double z, float yaw, float partialTicks) {
      this.func_76986_a((EntityMinecart) entity, x, y, z, yaw, partialTicks);
   }

   @Override
   public void func_76986_a(EntityMinecart entity, double x, double y, double z, float yaw, float partialTicks) {
      int i = MathHelper.func_76128_c(entity.field_70165_t);
      // The position is sampled half a block above the cart's y, passed through
      // MathHelper.func_76128_c.
      int j = MathHelper.func_76128_c(entity.field_70163_u + (double)0.5F);
      int k = MathHelper.func_76128_c(entity.field_70161_v);
      if (entity.field_70170_p != null) {
         // Use the lightmap value at the cart's own position
         int brightness = entity.field_70170_p.func_72802_i(i, j, k, 0);
         // Splits the packed value into its low and high 16 bits; 15728880 gives u = 240 and v =
         // 240.
         int u = brightness % 65536;
         int v = brightness / 65536;
         OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, (float)u, (float)v);
      }

      super.func_76986_a(entity, x, y, z, yaw, partialTicks);
   }
}
