/*
 * When ModConfig.goldGearBuffEnabled is set, rewrites the attribute modifiers that ItemSword
 * returns for swords whose func_150932_j() is "GOLD". It runs at RETURN, takes the multimap
 * vanilla built and lets GoldDamageOverride.apply change it in place with 5.0 and "Weapon
 * modifier". It then hands the same map back.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.util.GoldDamageOverride;
import com.google.common.collect.Multimap;

import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.item.ItemSword;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemSword.class)
public abstract class MixinItemSword {
    @Shadow public abstract String func_150932_j();

    @Inject(method = "getItemAttributeModifiers",
            at = @At("RETURN"), cancellable = true)
    private void btb$replaceGoldDamage(CallbackInfoReturnable<Multimap<String, AttributeModifier>> cir) {
        if (!ModConfig.goldGearBuffEnabled) return;
        if (!"GOLD".equals(func_150932_j())) return;
        Multimap<String, AttributeModifier> multimap = cir.getReturnValue();
        // The sword value is 5.0, while MixinItemTool passes 2.0 to 4.0 for gold tools, so the two
        // files set these numbers together.
        GoldDamageOverride.apply(multimap, 5.0D, "Weapon modifier");
        cir.setReturnValue(multimap);
    }
}
