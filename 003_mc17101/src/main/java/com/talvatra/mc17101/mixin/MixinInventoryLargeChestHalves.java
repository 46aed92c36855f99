/*
 * Implements LargeChestHalves on InventoryLargeChest by handing out its two stored inventory
 * fields directly, as references rather than copies.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.LargeChestHalves;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryLargeChest;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Exposes the two halves of a double chest inventory.
 */
@Mixin({InventoryLargeChest.class})
public abstract class MixinInventoryLargeChestHalves implements LargeChestHalves {

    @Shadow
    private IInventory field_70477_b; // upperChest
    @Shadow
    private IInventory field_70478_c; // lowerChest

    // Returns whatever inventory the double chest was built with for that half.
    @Override
    public IInventory btb$upperHalf() {
        return this.field_70477_b;
    }

    @Override
    public IInventory btb$lowerHalf() {
        return this.field_70478_c;
    }
}
