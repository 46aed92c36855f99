package com.talvatra.mc17101.crafting;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.item.crafting.IRecipe;

/**
 * Tracks which crafting recipes and furnace smelting inputs were added between
 * {@link #beginBtb()} and {@link #endBtb()}.
 *
 * <p>Detection is a snapshot diff: capture the registered recipes (by identity) and the
 * smeltable input items (packed as item id + metadata) at {@code beginBtb}, then capture again
 * at {@code endBtb}. Entries present after but absent before are tagged. A smelting entry that
 * overwrites an input already present before stays untagged.
 */
public final class RecipeOrigins {

    /**
     * Identity-based, so two recipes that are equal by equals() are still tracked separately.
     */
    private static final Set<IRecipe> BTB_RECIPES =
            Collections.newSetFromMap(new IdentityHashMap<IRecipe, Boolean>());

    /**
     * Keys are packed by smeltingKey, so lookups must build the same key.
     */
    private static final Set<Long> BTB_SMELTING_INPUTS = new HashSet<Long>();

    /** Snapshots taken by {@link #beginBtb()}, consumed by {@link #endBtb()}. Not nestable. */
    private static Set<IRecipe> recipesBefore;
    /**
     * A second beginBtb before endBtb overwrites both snapshots.
     */
    private static Set<Long> smeltingBefore;

    private RecipeOrigins() {}

    /** Snapshot the registered recipes and smelting inputs. */
    @SuppressWarnings("unchecked")
    public static void beginBtb() {
        Set<IRecipe> recipes = Collections.newSetFromMap(new IdentityHashMap<IRecipe, Boolean>());
        for (Object recipe : CraftingManager.func_77594_a().func_77592_b()) {
            if (recipe instanceof IRecipe) {
                recipes.add((IRecipe) recipe);
            }
        }
        recipesBefore = recipes;
        smeltingBefore = smeltingInputs();
    }

    /** Diff against the {@link #beginBtb()} snapshot and tag everything new. */
    @SuppressWarnings("unchecked")
    public static void endBtb() {
        // Calling endBtb without beginBtb, or calling it twice, does nothing.
        if (recipesBefore == null) {
            return;
        }
        for (Object recipe : CraftingManager.func_77594_a().func_77592_b()) {
            // contains here compares by identity, because recipesBefore is identity-backed.
            if (recipe instanceof IRecipe && !recipesBefore.contains(recipe)) {
                BTB_RECIPES.add((IRecipe) recipe);
            }
        }
        for (Long input : smeltingInputs()) {
            if (!smeltingBefore.contains(input)) {
                BTB_SMELTING_INPUTS.add(input);
            }
        }
        // Clearing the snapshots makes the next endBtb a no-op until beginBtb runs again.
        recipesBefore = null;
        smeltingBefore = null;
    }

    /** Whether a registered crafting recipe was tagged by {@link #endBtb()}. */
    public static boolean isBtb(IRecipe recipe) {
        // Tags accumulate across begin/end pairs and are never cleared.
        return BTB_RECIPES.contains(recipe);
    }

    /** Whether a smelting entry's input was tagged by {@link #endBtb()}. */
    public static boolean isBtbSmelting(ItemStack input) {
        return input != null && input.func_77973_b() != null
                && BTB_SMELTING_INPUTS.contains(smeltingKey(input));
    }

    @SuppressWarnings("unchecked")
    private static Set<Long> smeltingInputs() {
        Set<Long> inputs = new HashSet<Long>();
        // Keys that are not ItemStacks, or have a null item, are skipped.
        for (Object key : FurnaceRecipes.func_77602_a().func_77599_b().keySet()) {
            if (key instanceof ItemStack && ((ItemStack) key).func_77973_b() != null) {
                inputs.add(smeltingKey((ItemStack) key));
            }
        }
        return inputs;
    }

    private static long smeltingKey(ItemStack stack) {
        // Item id in the high 32 bits, meta in the low 32 bits. The mask stops a negative meta
        // from sign-extending into the id bits. Example: id 5, meta 3 gives 21474836480 | 3 =
        // 21474836483.
        return ((long) Item.func_150891_b(stack.func_77973_b()) << 32)
                | (stack.func_77960_j() & 0xFFFFFFFFL);
    }
}
