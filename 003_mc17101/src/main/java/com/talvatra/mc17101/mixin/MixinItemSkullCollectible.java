package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.item.Collectibles;

import net.minecraft.item.Item;
import net.minecraft.item.ItemSkull;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Limits the Steve head to a stack size of 1. All other heads keep the item's normal stack limit.
 */
@Mixin(ItemSkull.class)
public abstract class MixinItemSkullCollectible {

    /**
     * This method has no injector annotation, so Mixin merges it into ItemSkull as a plain method.
     * Its signature must match the one callers invoke.
     */
    public int getItemStackLimit(ItemStack stack) {
        return Collectibles.isSteveHead(stack) ? 1 : ((Item) (Object) this).func_77639_j();
    }

}
