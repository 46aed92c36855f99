/*
 * Adds btb$renderSaddleSeat to ModelHorse through IHorseSaddleModel. It renders three shadowed
 * ModelRenderer parts, field_110696_I, field_110697_J and field_110698_K, in that order with the
 * caller's scale.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.IHorseSaddleModel;

import net.minecraft.client.model.ModelHorse;
import net.minecraft.client.model.ModelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ModelHorse.class)
public abstract class MixinModelHorseSaddleColor implements IHorseSaddleModel {
    @Shadow private ModelRenderer field_110696_I;
    @Shadow private ModelRenderer field_110697_J;
    @Shadow private ModelRenderer field_110698_K;

    @Override
    public void btb$renderSaddleSeat(float scale) {
        this.field_110696_I.func_78785_a(scale);
        this.field_110697_J.func_78785_a(scale);
        this.field_110698_K.func_78785_a(scale);
    }
}
