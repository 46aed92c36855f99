package com.talvatra.mc17101.client.recipebook;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

/**
 * Moves items into a host's container by sending the same window clicks the player would make
 * (slot index, button 0 = left / 1 = right, mode 0 = pickup / 1 = shift).
 */
@SideOnly(Side.CLIENT)
final class RecipeFiller {

    private static final int PICKUP = 0;
    private static final int QUICK_MOVE = 1;
    /** dragType 0 = left mouse button. */
    private static final int LEFT = 0;
    private static final int RIGHT = 1;

    enum Result {
        /** The host was filled. */
        FILLED,
        /** The inventory holds no (more) usable ingredients. */
        MISSING,
        /** The recipe footprint doesn't fit the host grid (e.g. a 3×3 in the inventory window). */
        TOO_BIG,
        /** The host can't make this recipe. */
        WRONG_STATION,
        /** The cursor stack couldn't be stashed into the inventory. */
        CURSOR_BUSY,
        /** The inventory ran out of space to take back what was in the host. */
        INVENTORY_FULL,
        /** Special recipes can't be filled. */
        NOT_FILLABLE
    }

    private RecipeFiller() {}

    /**
     * Clears the grid (leftovers back into the inventory), then transfers a usable dose of every
     * ingredient.
     *
     * @param max fill as many sets as the inventory allows instead of one
     */
    static Result fill(CraftingHost host, RecipeEntry entry, boolean max) {
        if (entry.kind == RecipeEntry.Kind.SPECIAL) return Result.NOT_FILLABLE;
        if (entry.kind == RecipeEntry.Kind.CAULDRON) return Result.WRONG_STATION;
        if (entry.kind == RecipeEntry.Kind.BREWING) {
            return host.kind == CraftingHost.Kind.BREWING ? fillBrewing(host, entry, max) : Result.WRONG_STATION;
        }
        if (entry.kind == RecipeEntry.Kind.SMELTING) {
            return host.kind == CraftingHost.Kind.FURNACE ? fillFurnace(host, entry, max) : Result.WRONG_STATION;
        }
        if (!host.crafts()) return Result.WRONG_STATION;
        if (!entry.fitsGrid(host.gridSize)) return Result.TOO_BIG;
        // Free the cursor, then shift-click the grid back into the inventory.
        if (!stashCursor(host)) return Result.CURSOR_BUSY;
        for (Slot slot : host.grid) {
            if (slot.func_75216_d()) quickMove(host, slot);
        }
        // A second pass, because a quick move that finds no room leaves the stack in the grid.
        for (Slot slot : host.grid) {
            if (slot.func_75216_d()) return Result.INVENTORY_FULL;
        }

        Craftability.Pool pool = new Craftability.Pool();
        for (Slot slot : host.player) pool.add(slot.func_75211_c());
        // With max, the set count is what the pool allows. A count of 0 skips assignment and ends
        // in MISSING.
        int sets = max ? Craftability.maxSets(entry, pool) : 1;
        int[] chosen = sets > 0 ? Craftability.assign(entry, pool, sets) : null;
        if (chosen == null) return Result.MISSING;

        int placed = 0; // shapeless cells shift into gap-free slots
        for (int cell = 0; cell < entry.cells.length; cell++) {
            if (chosen[cell] < 0) continue;
            // Shapeless cells pack into grid slots 0, 1, 2 and so on. A shaped cell keeps its row
            // and column: width 2 on a 3 grid sends cell 3 (row 1, col 1) to slot 1*3+1 = 4.
            int grid = entry.shapeless
                    ? placed++
                    : (cell / entry.width) * host.gridSize + cell % entry.width;
            if (grid >= host.grid.size()) return Result.TOO_BIG;
            // Each used cell receives `sets` items, one per craft.
            place(host, host.grid.get(grid), pool.samples.get(chosen[cell]), sets);
        }
        return Result.FILLED;
    }

    /**
     * Transfers {@code need} items of the kind (same item and damage) into a grid slot. When the
     * picked-up stack is more than needed, single items are right-clicked in and the rest goes back.
     */
    private static void place(CraftingHost host, Slot target, ItemStack kind, int need) {
        EntityPlayer player = Minecraft.func_71410_x().field_71439_g;
        int remaining = need;
        for (Slot source : host.player) {
            if (remaining <= 0) break;
            ItemStack stack = source.func_75211_c();
            // Item and damage must match exactly here. Any usable stack of that kind is a source.
            if (stack == null || stack.func_77973_b() != kind.func_77973_b()
                    || stack.func_77960_j() != kind.func_77960_j() || !Craftability.usable(stack)) continue;
            click(host, source, LEFT, PICKUP);
            ItemStack held = player.field_71071_by.func_70445_o();
            if (held == null) continue;
            // The count before the click, so only what the slot actually took is subtracted from
            // `remaining`.
            int before = target.func_75216_d() ? target.func_75211_c().field_77994_a : 0;
            // A left click drops the whole held stack. Otherwise each right click drops one item,
            // up to `remaining`.
            if (remaining >= held.field_77994_a) {
                click(host, target, LEFT, PICKUP); // the whole stack fits the need
            } else {
                for (int i = 0; i < remaining && player.field_71071_by.func_70445_o() != null; i++) {
                    click(host, target, RIGHT, PICKUP);
                }
            }
            // The slot's own limit may take less than the right-click count.
            int after = target.func_75216_d() ? target.func_75211_c().field_77994_a : 0;
            remaining -= Math.max(0, after - before);
            // Whatever is still held goes back to the source slot first, then to the first empty
            // inventory slot.
            if (player.field_71071_by.func_70445_o() != null) click(host, source, LEFT, PICKUP); // back
            if (player.field_71071_by.func_70445_o() != null) {
                for (Slot spare : host.player) { // couldn't go back: put it into an empty slot
                    if (!spare.func_75216_d()) {
                        click(host, spare, LEFT, PICKUP);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Merges any cursor stack into matching non-full player stacks, then into empty slots.
     * Returns whether the cursor ended up empty.
     */
    private static boolean stashCursor(CraftingHost host) {
        EntityPlayer player = Minecraft.func_71410_x().field_71439_g;
        // Pass 0 merges into non-full stacks with the same item, damage and tag. Pass 1 uses empty
        // slots. Returns true as soon as the cursor empties.
        for (int pass = 0; pass < 2; pass++) {
            for (Slot slot : host.player) {
                ItemStack held = player.field_71071_by.func_70445_o();
                if (held == null) return true;
                ItemStack there = slot.func_75211_c();
                boolean target = pass == 0
                        ? there != null && there.func_77973_b() == held.func_77973_b()
                        && there.func_77960_j() == held.func_77960_j()
                        && ItemStack.func_77970_a(there, held) && there.field_77994_a < there.func_77976_d()
                        : there == null;
                if (target) click(host, slot, LEFT, PICKUP);
            }
        }
        return player.field_71071_by.func_70445_o() == null;
    }

    /**
     * Moves a matching inventory stack into the furnace input; with max, keeps merging further
     * stacks. A non-matching input is shift-clicked back into the inventory first.
     */
    private static Result fillFurnace(CraftingHost host, RecipeEntry entry, boolean max) {
        EntityPlayer player = Minecraft.func_71410_x().field_71439_g;
        if (!stashCursor(host)) return Result.CURSOR_BUSY;
        // A smelting entry keeps its input options in cells[0].
        ItemStack[] inputs = entry.cells[0];
        ItemStack current = host.input.func_75211_c();
        if (current != null && !RecipeIndex.matchesCell(inputs, current)) {
            quickMove(host, host.input);
            if (host.input.func_75216_d()) return Result.INVENTORY_FULL;
        }
        boolean placed = false;
        for (Slot source : host.player) {
            ItemStack stack = source.func_75211_c();
            if (stack == null || !RecipeIndex.matchesCell(inputs, stack) || !Craftability.usable(stack)) continue;
            ItemStack inInput = host.input.func_75211_c();
            // The input can hold a different accepted option, or be full. Both block a merge from
            // this source.
            if (inInput != null && (inInput.func_77973_b() != stack.func_77973_b()
                    || inInput.func_77960_j() != stack.func_77960_j()
                    || inInput.field_77994_a >= inInput.func_77976_d())) {
                // another kind sits in the input: look for a source of that kind
                if (inInput.field_77994_a < inInput.func_77976_d()) continue;
            } else {
                // One left-click merges the whole inventory stack into the slot.
                click(host, source, LEFT, PICKUP);
                click(host, host.input, LEFT, PICKUP);
                // Anything the input couldn't take returns to its source slot.
                if (player.field_71071_by.func_70445_o() != null) click(host, source, LEFT, PICKUP);
                placed = true;
                // With max, keeps merging further stacks until the input is full. Otherwise one
                // stack is enough.
                if (max) continue;
            }
            break;
        }
        return placed ? Result.FILLED : Result.MISSING;
    }

    /**
     * Clears a non-matching ingredient and potions, then puts the ingredient (one item, or the
     * whole stack with max) into the input and a matching potion into every empty bottle slot.
     */
    private static Result fillBrewing(CraftingHost host, RecipeEntry entry, boolean max) {
        EntityPlayer player = Minecraft.func_71410_x().field_71439_g;
        if (!stashCursor(host)) return Result.CURSOR_BUSY;
        // Brewing entries keep the ingredient options in cells[0] and the potion options in
        // cells[1].
        ItemStack[] ingredients = entry.cells[0];
        ItemStack[] potions = entry.cells[1];
        ItemStack current = host.input.func_75211_c();
        if (current != null && !RecipeIndex.matchesCell(ingredients, current)) {
            quickMove(host, host.input);
            if (host.input.func_75216_d()) return Result.INVENTORY_FULL;
        }
        for (Slot bottle : host.bottles) { // wrong potions go back to the inventory
            ItemStack there = bottle.func_75211_c();
            if (there != null && !RecipeIndex.matchesCell(potions, there)) {
                quickMove(host, bottle);
                if (bottle.func_75216_d()) return Result.INVENTORY_FULL;
            }
        }
        boolean potionsReady = false;
        // Only bottles that survived the clearing above are still filled, so these all match.
        for (Slot bottle : host.bottles) potionsReady |= bottle.func_75216_d();
        // Filling needs an ingredient in the input or the inventory, plus a potion in a bottle or
        // the inventory.
        if (host.input.func_75216_d() || find(host, ingredients) != null) {
            if (potionsReady || find(host, potions) != null) {
                if (!host.input.func_75216_d()) {
                    Slot ingredient = find(host, ingredients);
                    click(host, ingredient, LEFT, PICKUP);
                    // A left click drops the whole stack, a right click a single item.
                    click(host, host.input, max ? LEFT : RIGHT, PICKUP); // stack vs one item
                    if (player.field_71071_by.func_70445_o() != null) {
                        click(host, ingredient, LEFT, PICKUP);
                    }
                }
                // Already-filled bottles are kept. Each empty one takes from the first usable
                // matching inventory stack.
                for (Slot bottle : host.bottles) { // top up the empty ones
                    if (bottle.func_75216_d()) continue;
                    Slot potion = find(host, potions);
                    if (potion == null) break;
                    click(host, potion, LEFT, PICKUP);
                    click(host, bottle, LEFT, PICKUP);
                    if (player.field_71071_by.func_70445_o() != null) click(host, potion, LEFT, PICKUP);
                }
                return Result.FILLED;
            }
        }
        return Result.MISSING;
    }

    /**
     * The first usable player slot whose stack matches one of the options, or null.
     */
    private static Slot find(CraftingHost host, ItemStack[] options) {
        for (Slot slot : host.player) {
            if (slot.func_75216_d() && RecipeIndex.matchesCell(options, slot.func_75211_c())
                    && Craftability.usable(slot.func_75211_c())) return slot;
        }
        return null;
    }

    private static void quickMove(CraftingHost host, Slot slot) {
        click(host, slot, LEFT, QUICK_MOVE);
    }

    private static void click(CraftingHost host, Slot slot, int button, int mode) {
        Minecraft mc = Minecraft.func_71410_x();
        // Uses the host container's window id and the slot's container-wide number, not its
        // inventory index.
        mc.field_71442_b.func_78753_a(host.container.field_75152_c, slot.field_75222_d, button, mode, mc.field_71439_g);
    }
}
