package com.talvatra.mc17101.client.recipebook;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Decides which recipes can be made from a pool of the player's items, and how
 * many times at once.
 *
 * <p>Enchanted and renamed stacks are left out of the pool.
 */
@SideOnly(Side.CLIENT)
public final class Craftability {
    /**
     * Pooled stacks: one sample per (item, metadata) key with the summed count,
     * in the order the keys first appear.
     */
    public static final class Pool {
        /**
         * samples and counts are parallel lists indexed by kind. A kind is a position in both, and
         * its position never changes once added.
         */
        final List<ItemStack> samples = new ArrayList<ItemStack>();
        final List<Integer> counts = new ArrayList<Integer>();
        /** Class key to its kind: the identity test behind change detection. */
        private final Map<Long, Integer> index = new LinkedHashMap<Long, Integer>();
        /** Kinds per item, always in ascending order. */
        private final Map<Item, int[]> kindsByItem = new IdentityHashMap<Item, int[]>();

        /** Add a stack to the pool; duplicates are counted, not stored. */
        public void add(ItemStack stack) {
            // Null, itemless and zero or negative-size stacks add nothing.
            if (stack == null || stack.func_77973_b() == null || stack.field_77994_a <= 0) {
                return;
            }
            if (!usable(stack)) {
                return;
            }
            // Same item and metadata map to one kind, whatever the slot.
            long key = key(stack);
            Integer at = index.get(key);
            if (at == null) {
                int kind = samples.size();
                index.put(key, kind);
                samples.add(stack.func_77946_l());
                counts.add(Integer.valueOf(stack.field_77994_a));
                int[] known = kindsByItem.get(stack.func_77973_b());
                // An item's first kind gets a one-element array. Later kinds copy and grow it by
                // one.
                int[] grown = known == null ? new int[1] : Arrays.copyOf(known, known.length + 1);
                grown[grown.length - 1] = kind; // kinds are only ever appended, so this stays ascending
                kindsByItem.put(stack.func_77973_b(), grown);
            } else {
                // A repeat class only raises the summed count. The sample stays the first stack
                // seen.
                counts.set(at, Integer.valueOf(counts.get(at).intValue() + stack.field_77994_a));
            }
        }

        /** The kinds pooled for an item, or none. */
        int[] kindsFor(Item item) {
            int[] kinds = item == null ? null : kindsByItem.get(item);
            // Returns the stored array or the shared empty one. Callers must not write into
            // either.
            return kinds == null ? NO_KINDS : kinds;
        }

        /** The class key: item id in the high word, metadata in the low. */
        static long key(ItemStack stack) {
            // Masking keeps negative metadata out of the id word. For example, id 5 and metadata 3
            // give 0x0000000500000003, and metadata -1 fills only the low 32 bits.
            return ((long) Item.func_150891_b(stack.func_77973_b()) << 32)
                    | (stack.func_77960_j() & 0xFFFFFFFFL);
        }

        /**
         * Every kind that matches one ingredient cell, sorted ascending and
         * without duplicates.
         */
        int[] candidateKinds(ItemStack[] cell) {
            // When every kind matches, the pooled array itself is returned with no allocation, so
            // callers must treat the result as read-only.
            if (cell.length == 1) {
                ItemStack only = cell[0];
                int[] kinds = only == null ? NO_KINDS : kindsFor(only.func_77973_b());
                // A single-option cell reuses the item's sorted kinds, filtered
                // only when some of them do not match.
                int matching = 0;
                for (int kind : kinds) {
                    if (RecipeIndex.matches(only, samples.get(kind))) {
                        matching++;
                    }
                }
                if (matching == kinds.length) {
                    return kinds;
                }
                if (matching == 0) {
                    return NO_KINDS;
                }
                int[] filtered = new int[matching];
                int n = 0;
                for (int kind : kinds) {
                    if (RecipeIndex.matches(only, samples.get(kind))) {
                        filtered[n++] = kind;
                    }
                }
                return filtered;
            }
            // total counts every kind of the options' items before matching, so merged may be
            // larger than needed. n tracks the filled part.
            int total = 0;
            for (ItemStack option : cell) {
                if (option != null) {
                    total += kindsFor(option.func_77973_b()).length;
                }
            }
            if (total == 0) {
                return NO_KINDS;
            }
            int[] merged = new int[total];
            int n = 0;
            for (ItemStack option : cell) {
                if (option != null) {
                    for (int kind : kindsFor(option.func_77973_b())) {
                        if (RecipeIndex.matches(option, samples.get(kind))) {
                            merged[n++] = kind;
                        }
                    }
                }
            }
            if (n == 0) {
                return NO_KINDS;
            }
            // Options may share items and classes: dedupe while sorting, so no
            // kind is tried twice for a cell.
            Arrays.sort(merged, 0, n);
            int unique = 0;
            for (int i = 0; i < n; i++) {
                if (unique == 0 || merged[unique - 1] != merged[i]) {
                    merged[unique++] = merged[i];
                }
            }
            // A trimmed copy is made only when duplicates or non-matching kinds left the array
            // short.
            return unique == merged.length ? merged : Arrays.copyOf(merged, unique);
        }

        /** Whether some pooled kind matches any option of one ingredient cell. */
        boolean contains(ItemStack[] cell) {
            if (cell == null) {
                return false;
            }
            for (ItemStack wanted : cell) {
                if (wanted == null) {
                    continue;
                }
                for (int kind : kindsFor(wanted.func_77973_b())) {
                    if (RecipeIndex.matches(wanted, samples.get(kind))) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Every item whose pooled class changed since {@code previous}: present in
         * only one pool, or with a different count.
         */
        Set<Item> itemsChangedSince(Pool previous) {
            // Items are compared by identity, matching kindsByItem.
            Set<Item> changed = Collections.newSetFromMap(new IdentityHashMap<Item, Boolean>());
            for (Map.Entry<Long, Integer> entry : index.entrySet()) {
                Integer before = previous.index.get(entry.getKey());
                int kind = entry.getValue().intValue();
                // A class counts as changed when it is new or its summed count differs. The second
                // loop catches classes that vanished.
                if (before == null || !previous.counts.get(before).equals(counts.get(kind))) {
                    changed.add(samples.get(kind).func_77973_b());
                }
            }
            for (Map.Entry<Long, Integer> entry : previous.index.entrySet()) {
                if (!index.containsKey(entry.getKey())) {
                    changed.add(previous.samples.get(entry.getValue().intValue()).func_77973_b());
                }
            }
            return changed;
        }
    }

    /** Enchanted and renamed stacks are kept out of the pool. */
    static boolean usable(ItemStack stack) {
        return !stack.func_77948_v() && !stack.func_82837_s();
    }

    private static final int[] NO_KINDS = new int[0];

    private Craftability() {
    }

    /**
     * An assignment of pooled kinds to recipe cells for {@code sets} crafts at
     * once, or {@code null}. The search backtracks over every candidate, so
     * cells sharing an ingredient never overcommit the pool.
     */
    public static int[] assign(RecipeEntry entry, Pool pool, int sets) {
        // The search works on a copy of the counts, so the pool itself is never changed.
        int[] remaining = new int[pool.counts.size()];
        for (int i = 0; i < remaining.length; i++) {
            remaining[i] = pool.counts.get(i).intValue();
        }
        int[] chosen = new int[entry.cells.length];
        for (int i = 0; i < chosen.length; i++) {
            // -1 marks an unassigned cell. Null and empty cells keep -1 in a successful result.
            chosen[i] = -1;
        }
        return search(entry, pool, sets, 0, remaining, chosen) ? chosen : null;
    }

    private static boolean search(RecipeEntry entry, Pool pool, int sets,
            int at, int[] remaining, int[] chosen) {
        if (at == entry.cells.length) {
            return true;
        }
        ItemStack[] cell = entry.cells[at];
        if (cell == null || cell.length == 0) {
            // Null or empty cells take nothing and are skipped.
            return search(entry, pool, sets, at + 1, remaining, chosen);
        }
        for (int kind : pool.candidateKinds(cell)) {
            // a cell takes one item per set: the kind needs that many left, and
            // a stack of it must be able to hold that many
            if (remaining[kind] < sets || pool.samples.get(kind).func_77976_d() < sets) {
                continue;
            }
            remaining[kind] -= sets;
            chosen[at] = kind;
            if (search(entry, pool, sets, at + 1, remaining, chosen)) {
                return true;
            }
            // Undo before the next candidate, so siblings see the counts as they were before this
            // try.
            remaining[kind] += sets;
            chosen[at] = -1;
        }
        return false;
    }

    /** Can the pool cover the recipe's ingredients without overcommitting? */
    public static boolean canMake(RecipeEntry entry, Pool pool) {
        // SPECIAL recipes and recipes with no cells are never craftable here.
        if (entry.kind == RecipeEntry.Kind.SPECIAL || entry.cells.length == 0) {
            return false;
        }
        return assign(entry, pool, 1) != null;
    }

    /** How many pooled items can fill one ingredient cell. */
    static int available(ItemStack[] cell, Pool pool) {
        if (cell == null) {
            return 0;
        }
        int available = 0;
        boolean[] counted = null; // allocated only once an ingredient matches
        for (ItemStack wanted : cell) {
            if (wanted == null) {
                continue;
            }
            for (int kind : pool.kindsFor(wanted.func_77973_b())) {
                // A kind reachable through several options is summed only once.
                if (counted != null && counted[kind]) {
                    continue;
                }
                if (RecipeIndex.matches(wanted, pool.samples.get(kind))) {
                    if (counted == null) {
                        counted = new boolean[pool.samples.size()];
                    }
                    counted[kind] = true;
                    available += pool.counts.get(kind).intValue();
                }
            }
        }
        return available;
    }

    /** The most crafts at once the pool supports, at most 64; 0 when none. */
    public static int maxSets(RecipeEntry entry, Pool pool) {
        // Each cell's available count is an upper bound, but cells sharing a kind may still fail
        // together, so each count is tried downward. For example, cells with 10 and 3 available
        // try 3, then 2, then 1. A cell with 0 available means the loop never runs.
        int upper = 64;
        for (ItemStack[] cell : entry.cells) {
            if (cell != null && cell.length != 0) {
                upper = Math.min(upper, available(cell, pool));
            }
        }
        for (int sets = upper; sets >= 1; sets--) {
            if (assign(entry, pool, sets) != null) {
                return sets;
            }
        }
        return 0;
    }
}
