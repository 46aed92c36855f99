package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.world.loot.LootChests;

import java.util.Random;

import net.minecraft.inventory.IInventory;
import net.minecraft.tileentity.TileEntityDispenser;
import net.minecraft.util.WeightedRandomChestContent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Report chests and dispensers filled with generated loot to {@link LootChests}. */
@Mixin(WeightedRandomChestContent.class)
public abstract class MixinWeightedRandomChestContentLootMark {

    /** After a chest inventory has been filled with loot. */
    @Inject(method = "generateChestContents", at = @At("RETURN"))
    private static void btb$markChest(Random rand, WeightedRandomChestContent[] items,
            IInventory inventory, int count, CallbackInfo ci) {
        // This runs at RETURN, so onFilled sees the inventory already filled. It runs on every
        // call, whatever count is.
        LootChests.onFilled(inventory);
    }

    /** After a dispenser has been filled with loot. */
    @Inject(method = "generateDispenserContents", at = @At("RETURN"))
    private static void btb$markDispenser(Random rand, WeightedRandomChestContent[] items,
            TileEntityDispenser dispenser, int count, CallbackInfo ci) {
        // The dispenser goes through the same onFilled as chests.
        LootChests.onFilled(dispenser);
    }
}
