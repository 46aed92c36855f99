/*
 * Packs the horse's saddle color into bits 8 to 12 of the int in watcher slot 16 and stores color
 * plus one, so 0 means none. Where field_72995_K is false, the color is also copied onto the stack
 * in slot 0 of field_110296_bG. func_110232_cE pulls the color from that item. NBT saves it only
 * when set and on load prefers the saved tag over the item.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.entity.IColoredSaddle;
import com.talvatra.mc17101.entity.SaddleColorData;

import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.inventory.AnimalChest;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores the horse's saddle color in spare bits of the synced data watcher
 * entry 16, keeps it in step with the saddle item and saves it to NBT.
 */
@Mixin(EntityHorse.class)
public abstract class MixinEntityHorseSaddleColor implements IColoredSaddle
{
    @Unique private static final int BTB_COLOR_SHIFT = 8;
    /**
     * Five bits, 0x1F00, so encoded values run from 0 to 31.
     */
    @Unique private static final int BTB_COLOR_MASK  = 0x1F << BTB_COLOR_SHIFT;

    @Shadow private AnimalChest field_110296_bG;

    @Override
    public int btb$getSaddleColor()
    {
        EntityHorse horse = (EntityHorse) (Object) this;
        // For example, data 0x0504 gives 0x0500 >>> 8 = 5, which is color 4.
        int encoded = (horse.func_70096_w().func_75679_c(16) & BTB_COLOR_MASK) >>> BTB_COLOR_SHIFT;
        // 0 means no color; otherwise the color is stored plus one.
        return encoded == 0 ? -1 : encoded - 1;
    }

    @Override
    public void btb$setSaddleColor(int color)
    {
        EntityHorse horse = (EntityHorse) (Object) this;
        int safeColor = SaddleColorData.sanitize(color);
        int encoded = safeColor == -1 ? 0 : safeColor + 1;
        int data = horse.func_70096_w().func_75679_c(16);
        // Only the color bits are cleared and replaced, so the other bits of slot 16 are kept:
        // color 4 sets 5 << 8.
        horse.func_70096_w().func_75692_b(16, (data & ~BTB_COLOR_MASK) | (encoded << BTB_COLOR_SHIFT));

        if (!horse.field_70170_p.field_72995_K && this.field_110296_bG != null)
        {
            SaddleColorData.set(this.field_110296_bG.func_70301_a(0), safeColor);
        }
    }

    @Inject(method = "func_110232_cE", at = @At("TAIL"))
    private void btb$syncColorFromSaddleItem(CallbackInfo ci)
    {
        EntityHorse horse = (EntityHorse) (Object) this;
        if (horse.field_70170_p.field_72995_K || this.field_110296_bG == null) return;
        // Re-reading the item's color after func_110232_cE keeps the watcher in step with whatever
        // saddle is now in slot 0.
        btb$setSaddleColor(SaddleColorData.get(this.field_110296_bG.func_70301_a(0)));
    }

    @Inject(method = "writeEntityToNBT", at = @At("TAIL"))
    private void btb$writeSaddleColor(NBTTagCompound tag, CallbackInfo ci)
    {
        int color = btb$getSaddleColor();
        // A horse with no color writes no key, so on load the item decides its color.
        if (color != -1)
        {
            tag.func_74768_a("BtbSaddleColor", color);
        }
    }

    @Inject(method = "readEntityFromNBT", at = @At("TAIL"))
    private void btb$readSaddleColor(NBTTagCompound tag, CallbackInfo ci)
    {
        ItemStack saddle = this.field_110296_bG == null ? null : this.field_110296_bG.func_70301_a(0);
        // Type 99 accepts any numeric tag; a saved value goes through sanitize before it is
        // applied.
        int color = tag.func_150297_b("BtbSaddleColor", 99)
                ? SaddleColorData.sanitize(tag.func_74762_e("BtbSaddleColor"))
                : SaddleColorData.get(saddle);
        btb$setSaddleColor(color);
    }
}
