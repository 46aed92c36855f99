/*
 * Applies the same gold override as the sword hook to ItemTool attribute modifiers when
 * ModConfig.goldGearBuffEnabled is on and func_77861_e() is "GOLD". The value passed to
 * GoldDamageOverride.apply depends on the tool's subclass, and the map vanilla returned is
 * modified and returned again.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.util.GoldDamageOverride;
import com.google.common.collect.Multimap;

import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.item.ItemAxe;
import net.minecraft.item.ItemPickaxe;
import net.minecraft.item.ItemSpade;
import net.minecraft.item.ItemTool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemTool.class)
public abstract class MixinItemTool {
    @Shadow public abstract String func_77861_e();

    @Inject(method = "getItemAttributeModifiers",
            at = @At("RETURN"), cancellable = true)
    private void btb$replaceGoldDamage(CallbackInfoReturnable<Multimap<String, AttributeModifier>> cir) {
        if (!ModConfig.goldGearBuffEnabled) return;
        if (!"GOLD".equals(func_77861_e())) return;
        // A spade gets 2.0, a pickaxe 3.0 and an axe 4.0, and any other ItemTool subclass returns
        // early with the vanilla map untouched. Pickaxe and axe are tested before spade.
        double bonus = 2.0D;
        if ((Object) this instanceof ItemPickaxe) bonus = 3.0D;
        else if ((Object) this instanceof ItemAxe) bonus = 4.0D;
        else if (!((Object) this instanceof ItemSpade)) return;
        Multimap<String, AttributeModifier> multimap = cir.getReturnValue();
        GoldDamageOverride.apply(multimap, bonus, "Tool modifier");
        cir.setReturnValue(multimap);
    }
}
