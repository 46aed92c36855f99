/*
 * Intercepts each WeightedRandomChestContent.generateChestContents call made from
 * StructureComponent.generateStructureChestContents. It swaps in NetherFortressLoot.table(random)
 * when btb$isNetherFortressLoot recognises the incoming array. Recognition is a heuristic: exactly
 * 11 entries whose first three stacks hold Items.field_151045_i, field_151042_j and field_151043_k
 * in that order. Two static flags make each outcome log once: an info line on the first
 * replacement, and a warning the first time an 11-entry array fails the content test. The original
 * call always runs with the same random, chest and count.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.world.NetherFortressLoot;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Random;

import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.util.WeightedRandomChestContent;
import net.minecraft.world.gen.structure.StructureComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(StructureComponent.class)
public abstract class MixinNetherFortressLoot {

    /**
     * Both the match test and the mismatch warning key on this length, so arrays of any other
     * length pass through unchanged and unlogged.
     */
    @Unique private static final int btb$vanillaNetherLootSize = 11;
    /**
     * These flags are static and shared by all structure components; each is set on its first log
     * so later hits skip logging.
     */
    @Unique private static boolean btb$loggedHeuristicMismatch = false;
    @Unique private static boolean btb$loggedHeuristicMatch = false;

    @WrapOperation(
            method = "generateStructureChestContents",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/util/WeightedRandomChestContent;generateChestContents(Ljava/util/Random;[Lnet/minecraft/util/WeightedRandomChestContent;Lnet/minecraft/inventory/IInventory;I)V")
    )
    private void btb$wrapNetherFortressLoot(Random random, WeightedRandomChestContent[] vanillaLoot,
                                            IInventory chest, int count, Operation<Void> original) {
        WeightedRandomChestContent[] chosenLoot = vanillaLoot;
        if (btb$isNetherFortressLoot(vanillaLoot)) {
            if (!btb$loggedHeuristicMatch) {
                btb$loggedHeuristicMatch = true;
                OnePointSevenMod.LOG.info("Replaced nether-fortress chest loot with custom table.");
            }
            // table receives the same Random object that is then passed on to the original call.
            chosenLoot = NetherFortressLoot.table(random);
        } else if (vanillaLoot != null && vanillaLoot.length == btb$vanillaNetherLootSize && !btb$loggedHeuristicMismatch) {
            btb$loggedHeuristicMismatch = true;
            OnePointSevenMod.LOG.warn(
                    "Nether-fortress loot heuristic saw a length-{} array but contents didn't match " +
                            "vanilla - another mod may have altered the loot table; custom nether-fortress loot will NOT be applied.",
                    btb$vanillaNetherLootSize);
        }
        // The call always goes through, so vanilla generation still fills the chest; only the
        // array argument can differ.
        original.call(random, chosenLoot, chest, count);
    }

    @Unique
    private boolean btb$isNetherFortressLoot(WeightedRandomChestContent[] loot) {
        // A null array or a wrong length fails before any element is read, so the index 0 to 2
        // reads below are always in bounds.
        if (loot == null || loot.length != btb$vanillaNetherLootSize) return false;
        try {
            // Each entry and its field_76297_b stack are null-checked before func_77973_b() is
            // called, and items are compared by reference.
            return loot[0] != null && loot[0].field_76297_b != null && loot[0].field_76297_b.func_77973_b() == Items.field_151045_i &&
                    loot[1] != null && loot[1].field_76297_b != null && loot[1].field_76297_b.func_77973_b() == Items.field_151042_j &&
                    loot[2] != null && loot[2].field_76297_b != null && loot[2].field_76297_b.func_77973_b() == Items.field_151043_k;
        } catch (Exception e) {
            // Any exception while reading the entries counts as no match, so the vanilla array is
            // used.
            return false;
        }
    }
}
