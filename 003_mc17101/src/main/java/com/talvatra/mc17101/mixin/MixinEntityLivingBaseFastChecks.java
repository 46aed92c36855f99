package com.talvatra.mc17101.mixin;

import java.util.HashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Short-circuits the potion-active checks when the entity has no active potion effects.
 */
@Mixin(EntityLivingBase.class)
public abstract class MixinEntityLivingBaseFastChecks extends Entity {

    /**
     * Active effects are keyed by potion id, so an empty map means no effect is active.
     */
    @Shadow
    @Final
    private HashMap<Integer, PotionEffect> field_70713_bf;

    MixinEntityLivingBaseFastChecks(World world) {
        super(world);
    }

    /**
     * @reason Short-circuit when there are no potion effects.
     */
    @Overwrite
    public boolean func_82165_m(int potionID) {
        // An empty map returns false without a key lookup, giving the same result as containsKey
        // alone.
        return field_70713_bf.size() != 0 && field_70713_bf.containsKey(potionID);
    }

    /**
     * @reason Same fast path for the Potion overload.
     */
    @Overwrite
    public boolean func_70644_a(Potion potion) {
        // With an empty map the potion's field_76415_H is never read.
        return field_70713_bf.size() != 0 && field_70713_bf.containsKey(potion.field_76415_H);
    }
}
