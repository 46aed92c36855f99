/*
 * Hooks the return of Angelica's two luminance lookups, one for item stacks and one for entities,
 * and supplies a fixed level from the constants below only when Angelica's own answer is zero or
 * less, so any light Angelica already computes wins. Each hook tests its cases in order, stops at
 * the first match, and leaves the result untouched when nothing matches.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.FurnaceMinecartLightAccess;
import com.talvatra.mc17101.entity.item.EntityFurnaceBoat;
import com.talvatra.mc17101.entity.passive.EntityCamera;

import net.minecraft.entity.Entity;
import net.minecraft.entity.monster.EntityMagmaCube;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds dynamic light levels to Angelica for items and entities that it leaves
 * dark: a few hot vanilla items, the nether star, magma cubes, fueled furnace
 * minecarts, lit furnace boats and cameras while their flash is active.
 */
@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.dynamiclights.DynamicLights",
        remap = false)
public abstract class MixinAngelicaDynamicLightsItems {

    /**
     * Levels use Minecraft's 0 to 15 light scale, so the camera flash at 15 is the brightest value
     * any hook here returns.
     */
    private static final int SMALL_HOT_LIGHT = 10;
    private static final int NETHER_STAR_LIGHT = 8;
    private static final int MAGMA_CUBE_LIGHT = 8;
    private static final int LIT_FURNACE_LIGHT = 13;
    private static final int CAMERA_FLASH_LIGHT = 15;

    /** Only fills in a light level where Angelica returned none. */
    @Inject(method = "getLuminanceFromItemStack", at = @At("RETURN"),
            cancellable = true, remap = false, require = 0)
    private static void btb$addVanillaItemLights(ItemStack stack,
                                                 CallbackInfoReturnable<Integer> cir) {
        // A positive result from Angelica is kept as is, and a null stack returns before
        // func_77973_b is called on it.
        if (stack == null || cir.getReturnValue() > 0) {
            return;
        }
        Item item = stack.func_77973_b();
        // Item instances are shared singletons, so identity comparison is enough; all four of
        // these items get SMALL_HOT_LIGHT.
        if (item == Items.field_151072_bj || item == Items.field_151065_br || item == Items.field_151114_aO
                || item == Items.field_151059_bz) {
            cir.setReturnValue(SMALL_HOT_LIGHT);
        } else if (item == Items.field_151156_bN) {
            cir.setReturnValue(NETHER_STAR_LIGHT);
        }
    }

    /**
     * require = 0 keeps loading from failing if this method is absent, in which case entities
     * simply get no extra light.
     */
    @Inject(method = "getLuminanceFromEntity", at = @At("RETURN"),
            cancellable = true, remap = false, require = 0)
    private static void btb$addEntityLights(Entity entity,
                                            CallbackInfoReturnable<Integer> cir) {
        if (entity == null || cir.getReturnValue() > 0) {
            return;
        }
        // Only the first true branch counts: magma cube, then a cart fueled through the
        // FurnaceMinecartLightAccess accessor, then a lit furnace boat, then a camera with its
        // flash on.
        if (entity instanceof EntityMagmaCube) {
            cir.setReturnValue(MAGMA_CUBE_LIGHT);
        } else if (entity instanceof FurnaceMinecartLightAccess
                && ((FurnaceMinecartLightAccess) entity).btb$isFueledForLight()) {
            // A fueled cart and a lit boat both give 13, since they share LIT_FURNACE_LIGHT.
            cir.setReturnValue(LIT_FURNACE_LIGHT);
        } else if (entity instanceof EntityFurnaceBoat
                && ((EntityFurnaceBoat) entity).isEngineLit()) {
            cir.setReturnValue(LIT_FURNACE_LIGHT);
        } else if (entity instanceof EntityCamera
                && ((EntityCamera) entity).isFlashLightingActive()) {
            cir.setReturnValue(CAMERA_FLASH_LIGHT);
        }
    }
}
