/*
 * Makes Items.field_151060_bw usable over time and consumed like food by hooking four Item methods
 * at HEAD, overriding their results only when the instance is that item. A right click starts a
 * use lasting USE_DURATION when player.func_71043_e(false) allows it. getItemUseAction reports eat
 * and getMaxItemUseDuration reports 32, so the use runs its full length. onEaten then applies
 * HUNGER and SATURATION_MOD, plays a burp and shrinks the stack, while every other item falls
 * through to the unmodified methods.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.EnumAction;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Item.class)
public abstract class MixinItemSpeckledMelon {
    private static final int   HUNGER        = 4;
    private static final float SATURATION_MOD = 1.125f;
    /**
     * Shared by the right-click hook and the duration hook, so the use that is started and the
     * length that is reported always agree.
     */
    private static final int   USE_DURATION  = 32;

    @Inject(method = "onItemRightClick", at = @At("HEAD"), cancellable = true)
    private void btb$speckledMelon_onRightClick(ItemStack stack, World world, EntityPlayer player,
                                                 CallbackInfoReturnable<ItemStack> cir) {
        if ((Object) this != Items.field_151060_bw)                                     return;
        // When player.func_71043_e(false) is false the hook returns without setting a value, so
        // vanilla onItemRightClick runs and no use begins.
        if (!player.func_71043_e(false))                                               return;
        player.func_71008_a(stack, USE_DURATION);
        cir.setReturnValue(stack);
    }

    @Inject(method = "getItemUseAction", at = @At("HEAD"), cancellable = true)
    private void btb$speckledMelon_useAction(ItemStack stack, CallbackInfoReturnable<EnumAction> cir) {
        if ((Object) this == Items.field_151060_bw) cir.setReturnValue(EnumAction.eat);
    }

    @Inject(method = "getMaxItemUseDuration", at = @At("HEAD"), cancellable = true)
    private void btb$speckledMelon_duration(ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        if ((Object) this == Items.field_151060_bw) cir.setReturnValue(USE_DURATION);
    }

    @Inject(method = "onEaten", at = @At("HEAD"), cancellable = true)
    private void btb$speckledMelon_onEaten(ItemStack stack, World world, EntityPlayer player,
                                            CallbackInfoReturnable<ItemStack> cir) {
        if ((Object) this != Items.field_151060_bw) return;

        // Food stats and the sound change only when world.field_72995_K is false; the pitch is
        // nextFloat()*0.1+0.9, between 0.9 and 1.0.
        if (!world.field_72995_K) {
            player.func_71024_bL().func_75122_a(HUNGER, SATURATION_MOD);
            world.func_72956_a(player, "random.burp", 0.5f,
                               world.field_73012_v.nextFloat() * 0.1f + 0.9f);
        }

        // When field_71075_bZ.field_75098_d is true the stack keeps its count; otherwise one is
        // taken from field_77994_a, and the same stack object is returned either way.
        if (!player.field_71075_bZ.field_75098_d) { stack.field_77994_a--; }

        cir.setReturnValue(stack);
    }
}
