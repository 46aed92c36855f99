/*
 * Before ChestGenHooks hands out its item list or its stack count, passes the instance's category
 * string to LootChests.noteCategory. Both hooks run at HEAD, so the category is noted before
 * vanilla does any of that work.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.world.loot.LootChests;

import java.util.Random;

import net.minecraft.util.WeightedRandomChestContent;
import net.minecraftforge.common.ChestGenHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Records which {@code ChestGenHooks} category is being rolled; no method signatures
 *  are touched, the category is read off the instance. */
@Mixin(value = ChestGenHooks.class, remap = false)
public abstract class MixinChestGenHooksLootCategory {
    /**
     * Read at call time, so each hook reports the category of the instance it runs on.
     */
    @Shadow private String category;

    /**
     * The full descriptor picks the getItems overload that takes a Random.
     */
    @Inject(method = "getItems(Ljava/util/Random;)[Lnet/minecraft/util/WeightedRandomChestContent;",
            at = @At("HEAD"))
    private void btb$noteItems(Random rand, CallbackInfoReturnable<WeightedRandomChestContent[]> cir) {
        LootChests.noteCategory(category);
    }

    /**
     * The count hook repeats the note, so a caller that asks only for the count still records the
     * category.
     */
    @Inject(method = "getCount(Ljava/util/Random;)I", at = @At("HEAD"))
    private void btb$noteCount(Random rand, CallbackInfoReturnable<Integer> cir) {
        LootChests.noteCategory(category);
    }
}
