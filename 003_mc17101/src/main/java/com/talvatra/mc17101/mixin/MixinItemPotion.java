/*
 * Lets ModPotions override ItemPotion behaviour by metadata. Each hook runs at the head of an
 * ItemPotion method and returns the custom answer when ModPotions supplies one; otherwise vanilla
 * runs. Drinkable custom metadata is reported as not splash. Effect lists come from
 * ModPotions.effects unless the stack carries its own CustomPotionEffects entry. Display names are
 * translated from ModPotions.nameKey, with a translated prefix for splash custom potions.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.potion.ModPotions;

import java.util.List;

import net.minecraft.item.ItemPotion;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.StatCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemPotion.class)
public abstract class MixinItemPotion {

    /** Drinkable custom potions are never treated as splash potions. */
    @Inject(method = "isSplash", at = @At("HEAD"), cancellable = true)
    private static void btb$customSplashFlag(int meta, CallbackInfoReturnable<Boolean> cir) {
        // Only ever forces false; when isDrinkable is false, the vanilla metadata test decides.
        if (ModPotions.isDrinkable(meta)) cir.setReturnValue(false);
    }

    /** Custom potions supply their own effect lists. */
    @Inject(method = "getEffects(I)Ljava/util/List;", at = @At("HEAD"), cancellable = true)
    private void btb$getEffects(int meta, CallbackInfoReturnable<List<PotionEffect>> cir) {
        List<PotionEffect> list = ModPotions.effects(meta);
        if (list != null) cir.setReturnValue(list);
    }

    /** Stacks without custom NBT effects use the custom effect list for their metadata. */
    @Inject(method = "getEffects(Lnet/minecraft/item/ItemStack;)Ljava/util/List;",
            at = @At("HEAD"), cancellable = true)
    private void btb$getEffectsFromStack(ItemStack stack,
                                         CallbackInfoReturnable<List<PotionEffect>> cir) {
        // A null stack is left to the original method.
        if (stack == null) return;
        // A CustomPotionEffects entry of type 9 leaves vanilla to read the stack's own effects.
        // Any other stack, tagged or not, is looked up by its metadata.
        if (stack.func_77942_o() && stack.func_77978_p().func_150297_b("CustomPotionEffects", 9)) return;
        List<PotionEffect> list = ModPotions.effects(stack.func_77960_j());
        if (list != null) cir.setReturnValue(list);
    }

    @Inject(method = "getItemStackDisplayName", at = @At("HEAD"), cancellable = true)
    private void btb$getCustomPotionName(ItemStack stack, CallbackInfoReturnable<String> cir) {
        int meta = stack.func_77960_j();
        String key = ModPotions.nameKey(meta);
        // A null key leaves naming to vanilla.
        if (key == null) return;
        String name = StatCollector.func_74838_a(key);
        // Example: a splash custom potion whose key translates to X becomes the trimmed
        // translation of potion.prefix.grenade, a space, then X.
        if (ModPotions.isSplashCustom(meta)) {
            name = StatCollector.func_74838_a("potion.prefix.grenade")
                    .trim() + " " + name;
        }
        cir.setReturnValue(name);
    }
}
