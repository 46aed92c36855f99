package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.admin.DiamondLogger;
import com.talvatra.mc17101.history.HistoryEvents;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.block.material.Material;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityItem.class)
public abstract class MixinEntityItem {

    /**
     * Vertical motion after vanilla gravity is set to this value each tick, not added to it, so upward speed in water
     * stays fixed.
     */
    private static final double BUOYANCY = 0.025;
    /**
     * Applied every tick in water. After 10 ticks, 0.88^10 ≈ 0.28 of the horizontal speed remains.
     */
    private static final double HORIZONTAL_DRAG = 0.88;

    @Inject(method = "onUpdate", at = @At("HEAD"))
    private void btb$applyWaterBuoyancy(CallbackInfo ci) {
        EntityItem self = (EntityItem) (Object) this;
        if (self.field_70122_E) return; // on the ground: let vanilla settle

        // Vanilla sinks items in water; give them a small upward push plus
        // horizontal drag so they float and drift to the surface.
        if (!self.func_70055_a(Material.field_151586_h)) return;

        self.field_70181_x = BUOYANCY + 0.04; // vanilla subtracts 0.04 gravity after this
        self.field_70159_w *= HORIZONTAL_DRAG;
        self.field_70179_y *= HORIZONTAL_DRAG;
    }

    // Log the pickup inside the pickup-success path; the amount taken is the
    // original count minus what is left in the stack.
    @Inject(
        method = "onCollideWithPlayer",
        at = @At(
            value = "INVOKE",
            target = "Lcpw/mods/fml/common/FMLCommonHandler;firePlayerItemPickupEvent(Lnet/minecraft/entity/player/EntityPlayer;Lnet/minecraft/entity/item/EntityItem;)V",
            remap = false
        )
    )
    private void btb$logActualPickup(EntityPlayer entityIn, CallbackInfo ci,
                                     @Local ItemStack itemstack, @Local int originalCount) {
        DiamondLogger.logActualPickup(entityIn, (EntityItem)(Object)this, itemstack, originalCount);
        // For example, 64 originally and 10 left records 54 picked up.
        HistoryEvents.pickedUp(entityIn, itemstack, originalCount - itemstack.field_77994_a);
    }
}
