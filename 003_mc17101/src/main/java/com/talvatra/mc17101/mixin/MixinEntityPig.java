/*
 * Gives pigs a dyed-saddle color, packed into data-watcher byte 16 next to the saddle flag, and
 * blocks mounting while a named name tag is held. In this class, setSaddled and the color getter
 * and setter keep bit 0 for the saddle and bits 1–5 for the color. The color carries through
 * saddle drops and entity NBT, and unsaddling clears it.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.entity.IColoredSaddle;
import com.talvatra.mc17101.entity.SaddleColorData;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityPig.class)
public abstract class MixinEntityPig implements IColoredSaddle {

  @Unique
  private static final int BTB_SADDLE_FLAG = 1;
  @Unique
  private static final int BTB_COLOR_SHIFT = 1;
  /**
   * Bits 1–5 hold color + 1, so 0 means no color and colors 0–30 fit.
   */
  @Unique
  private static final int BTB_COLOR_MASK = 0x3E;

  @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
  private void btb$nameTagBeforeMount(EntityPlayer player, CallbackInfoReturnable<Boolean> cir) {
    ItemStack held = player.func_71045_bC();
    if (held != null && held.func_77973_b() == Items.field_151057_cb && held.func_82837_s()) {
      // Don't mount while holding a named name tag, so the tag can be applied instead.
      cir.setReturnValue(false);
    }
  }

  @Inject(method = "setSaddled", at = @At("HEAD"), cancellable = true)
  private void btb$preserveSaddleColor(boolean saddled, CallbackInfo ci) {
    EntityPig pig = (EntityPig) (Object) this;
    // The & 0xFF undoes sign extension of the stored byte.
    int value = pig.func_70096_w().func_75683_a(16) & 0xFF;
    if (saddled) {
      value |= BTB_SADDLE_FLAG;
    } else {
      // Unsaddling also clears the color bits, so a re-saddled pig starts uncolored. Saddling
      // keeps any existing color.
      value &= ~(BTB_SADDLE_FLAG | BTB_COLOR_MASK);
    }
    pig.func_70096_w().func_75692_b(16, (byte) value);
    // Cancelling skips the vanilla setter, so only the bit operations above change the byte.
    ci.cancel();
  }

  @Override
  public int btb$getSaddleColor() {
    EntityPig pig = (EntityPig) (Object) this;
    int encoded = (pig.func_70096_w().func_75683_a(16) & BTB_COLOR_MASK) >>> BTB_COLOR_SHIFT;
    // For example, byte 0x1F gives (0x1F & 0x3E) >>> 1 = 15, which is color 14; an encoded 0 gives
    // -1.
    return encoded == 0 ? -1 : encoded - 1;
  }

  @Override
  public void btb$setSaddleColor(int color) {
    EntityPig pig = (EntityPig) (Object) this;
    int safeColor = SaddleColorData.sanitize(color);
    int encoded = safeColor == -1 ? 0 : safeColor + 1;
    int value = pig.func_70096_w().func_75683_a(16) & 0xFF;
    // Only the color bits are replaced and the saddle flag is kept. Color 14 encodes to 15, which
    // shifts to 0x1E.
    value = (value & ~BTB_COLOR_MASK) | (encoded << BTB_COLOR_SHIFT);
    pig.func_70096_w().func_75692_b(16, (byte) value);
  }

  @WrapOperation(method = "dropFewItems", at = @At(value = "INVOKE",
      target = "Lnet/minecraft/entity/passive/EntityPig;dropItem(Lnet/minecraft/item/Item;I)Lnet/minecraft/entity/item/EntityItem;"))
  private EntityItem btb$dropDyedSaddle(EntityPig pig, Item item, int count, Operation<EntityItem> original) {
    int color = btb$getSaddleColor();
    // Only saddle drops from a colored pig change; they keep the vanilla count and are dropped at
    // zero height offset.
    if (item == Items.field_151141_av && color != -1) {
      ItemStack saddle = new ItemStack(Items.field_151141_av, count);
      SaddleColorData.set(saddle, color);
      return pig.func_70099_a(saddle, 0.0F);
    }
    return original.call(pig, item, count);
  }

  @Inject(method = "writeEntityToNBT", at = @At("TAIL"))
  private void btb$writeSaddleColor(NBTTagCompound tag, CallbackInfo ci) {
    int color = btb$getSaddleColor();
    // Uncolored pigs write no key, and reading treats a missing key as -1.
    if (color != -1) {
      tag.func_74768_a("BtbSaddleColor", color);
    }
  }

  @Inject(method = "readEntityFromNBT", at = @At("TAIL"))
  private void btb$readSaddleColor(NBTTagCompound tag, CallbackInfo ci) {
    // This runs at TAIL, after the vanilla body. A missing key yields -1, which clears the color
    // bits, so no color is left over from before the load.
    int color = tag.func_150297_b("BtbSaddleColor", 99) ? SaddleColorData.sanitize(tag.func_74762_e("BtbSaddleColor")) : -1;
    btb$setSaddleColor(color);
  }
}
