package com.talvatra.mc17101.client.recipebook;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.item.ItemStack;

/**
 * One entry of the recipe book. For shaped recipes, {@link #cells} is laid out row-major at the real
 * pattern footprint: cell {@code i} sits at ({@code i % width}, {@code i / width}).
 */
@SideOnly(Side.CLIENT)
public final class RecipeEntry {
    public enum Kind { CRAFTING, SMELTING, CAULDRON, BREWING, SPECIAL }

    public final Kind kind;

    /** Result stack, shown when {@link #outputs} is null. */
    public final ItemStack output;

    /** Shaped footprint width. */
    public final int width;

    /** Shaped footprint height. */
    public final int height;

    public final boolean shapeless;

    /** Null or empty entries are recipe voids (air). */
    public final ItemStack[][] cells;

    public final boolean btb;

    /** The drawer tab. */
    public final RecipeBookTab tab;

    /** Sort order key. */
    public final long sortKey;

    public final String noteKey;

    /** Outputs cycled in the result slot, one per second. Null = single output. */
    ItemStack[] outputs;

    /** Output name used by the search. */
    String searchName;

    int syncCell = -1;
    int alsoSyncCell = -1;

    String groupKey;

    boolean secret;

    ItemStack badge;

    boolean showItemInfo;

    RecipeEntry(Kind kind, ItemStack output, int width, int height, boolean shapeless,
                ItemStack[][] cells, boolean btb, RecipeBookTab tab, long sortKey, String noteKey) {
        this.kind = kind;
        this.output = output;
        this.width = width;
        this.height = height;
        this.shapeless = shapeless;
        this.cells = cells;
        this.btb = btb;
        this.tab = tab;
        this.sortKey = sortKey;
        this.noteKey = noteKey;
    }

    /** Real ingredients, i.e. non-void cells. Also the shapeless grid size to compare against. */
    public int ingredientCount() {
        int n = 0;
        // Counts cells that are non-null and have at least one option.
        for (ItemStack[] cell : cells) if (cell != null && cell.length > 0) n++;
        return n;
    }

    /** The current cycle phase (advances every second), or 0 for single-output recipes. */
    public int cycleIndex() {
        // Wall-clock seconds modulo the output count, so every entry cycles in step. With 3
        // outputs, second 7 gives phase 1.
        return outputs == null ? 0 : (int) ((System.currentTimeMillis() / 1000L) % outputs.length);
    }

    /** The result slot's stack at the given cycle phase. */
    public ItemStack shownOutput(int phase) {
        // The phase must be within outputs' bounds; cycleIndex() and outputIndexOf() only yield
        // such values.
        return outputs == null ? output : outputs[phase];
    }

    /** Which output a host slot holds (metadata ignored for items without subtypes), or -1 when none of these. */
    public int outputIndexOf(ItemStack stack) {
        if (stack == null) return -1;
        if (outputs == null) return sameKind(output, stack) ? 0 : -1;
        for (int i = 0; i < outputs.length; i++) if (sameKind(outputs[i], stack)) return i;
        return -1;
    }

    static boolean sameKind(ItemStack a, ItemStack b) {
        if (a == null || b == null || a.func_77973_b() != b.func_77973_b()) return false;
        // Items with subtypes must also match damage. Items without subtypes match at any damage,
        // so a worn tool counts as the listed one.
        return !a.func_77981_g() || a.func_77960_j() == b.func_77960_j();
    }

    /** A shaped recipe fits the host grid if its footprint does; shapeless only by ingredient count. */
    public boolean fitsGrid(int gridSize) {
        // Only crafting entries can go into a grid; the other kinds never fit.
        if (kind != Kind.CRAFTING) return false;
        // Shapeless recipes are compared to the grid's area. A 2 grid holds 4 cells, so 4
        // ingredients fit and 5 don't.
        return shapeless ? ingredientCount() <= gridSize * gridSize
                         : width <= gridSize && height <= gridSize;
    }
}
