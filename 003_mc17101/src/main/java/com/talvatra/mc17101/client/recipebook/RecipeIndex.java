/*
 * Builds and caches the client-side list of recipe-book entries from four sources: the crafting
 * recipe list, the furnace smelting table, a breadth-first search over potion metas reachable by
 * brewing, and a fixed set of cauldron dyeing and washing pages. entries() is the entry point: it
 * compares the recipe and smelting list sizes with the last build and, on a change, runs build,
 * which adds entries, marks ones needing unobtainable items as secret, sorts by a packed key and
 * drops duplicates. The finished lists, the fuel array and the identity-keyed caches are shared
 * static state, so fuels() and cauldronRoutesTo call entries() first to stay on the same build.
 * The remaining public helpers serve the screens: they expand wildcard cells into variants, pick
 * the variant on show from the wall-clock second, and look up which entries use an item.
 */
package com.talvatra.mc17101.client.recipebook;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.block.BlockDyedCauldron;
import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.crafting.RecipeCarrotStickPreserveDurability;
import com.talvatra.mc17101.crafting.RecipeCarvedMelon;
import com.talvatra.mc17101.crafting.RecipeExplosiveArrow;
import com.talvatra.mc17101.crafting.RecipeOrigins;
import com.talvatra.mc17101.crafting.RecipeStrawHatDye;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.potion.CustomBrewing;
import com.talvatra.mc17101.potion.ModPotions;

import cpw.mods.fml.relauncher.ReflectionHelper;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.block.Block;
import net.minecraft.block.BlockColored;
import net.minecraft.block.material.Material;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.entity.passive.EntitySheep;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemDye;
import net.minecraft.item.ItemHoe;
import net.minecraft.item.ItemPotion;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.item.ItemTool;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.RecipeBookCloning;
import net.minecraft.item.crafting.RecipeFireworks;
import net.minecraft.item.crafting.RecipesArmorDyes;
import net.minecraft.item.crafting.RecipesMapCloning;
import net.minecraft.item.crafting.RecipesMapExtending;
import net.minecraft.item.crafting.ShapedRecipes;
import net.minecraft.item.crafting.ShapelessRecipes;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.potion.PotionEffect;
import net.minecraft.potion.PotionHelper;
import net.minecraft.tileentity.TileEntityFurnace;
import net.minecraftforge.oredict.OreDictionary;
import net.minecraftforge.oredict.ShapedOreRecipe;
import net.minecraftforge.oredict.ShapelessOreRecipe;

/**
 * Client-side index of every recipe the recipe book shows. It is rebuilt when the crafting or
 * smelting recipe count changes, or after a resource reload.
 */
@SideOnly(Side.CLIENT)
public final class RecipeIndex {

    /** Potion meta of the awkward potion. */
    static final int AWKWARD_POTION = 16;

    /** Replaced wholesale on rebuild. */
    private static List<RecipeEntry> entries = Collections.emptyList();
    /** Cauldron entries, also part of {@link #entries}, kept apart for {@link #cauldronRoutesTo}. */
    private static List<RecipeEntry> cauldron = Collections.emptyList();
    /**
     * Both counters start at -1, a size no list can have, so the first entries() call builds; the
     * reload listener resets them to -1 to force the same.
     */
    private static int builtRecipeCount = -1;
    private static int builtSmeltingCount = -1;
    /** Any resource reload forces a rebuild on the next request. */
    public static final IResourceManagerReloadListener RELOAD_LISTENER =
        manager -> { builtRecipeCount = -1; builtSmeltingCount = -1; };

    /**
     * No instances; every member is static and shares the fields above.
     */
    private RecipeIndex() {}

    /** Rebuilds only when the recipe set changed; cheap enough to ask every frame. */
    public static List<RecipeEntry> entries() {
        // The two list sizes are the only change signal checked here; the same recipes list object
        // is handed to build, so the index covers exactly what was counted.
        List<?> recipes = CraftingManager.func_77594_a().func_77592_b();
        int smelting = FurnaceRecipes.func_77602_a().func_77599_b().size();
        if (recipes.size() != builtRecipeCount || smelting != builtSmeltingCount) {
            // The counts are stored before building, so a build that throws is not retried every
            // frame; the empty book stays until a count changes or a reload resets the counters.
            builtRecipeCount = recipes.size();
            builtSmeltingCount = smelting;
            long started = System.nanoTime();
            try {
                build(recipes);
            } catch (RuntimeException | LinkageError broken) {
                // An empty book instead of a broken screen.
                OnePointSevenMod.LOG.error(
                    "Recipe book could not index the recipes; the book stays empty until the "
                        + "recipe list changes", broken);
                // build assigns the shared fields only near its end, so after a throw the previous
                // index would otherwise stay; these lines replace it with empty lists and a
                // one-stack fuel list of the item buildFuels puts first.
                entries = new ArrayList<>();
                cauldron = new ArrayList<>();
                fuels = new ItemStack[] { new ItemStack(Items.field_151044_h) };
            }
            OnePointSevenMod.LOG.info("Recipe book index built in {} ms",
                (System.nanoTime() - started) / 1_000_000L);
        }
        // The published list is the one build filled; this class does not change it afterwards, so
        // a caller holding it keeps a consistent view until the next rebuild replaces the field.
        return entries;
    }

    private static void build(List<?> recipes) {
        List<RecipeEntry> out = new ArrayList<>(recipes.size() + 128);
        // seq numbers entries in creation order across all sources and becomes the low 16 bits of
        // each sort key, so entries with the same output keep their creation order after sorting.
        int seq = 0;
        int skipped = 0;
        // Objects in the raw list that are not IRecipe are passed over without counting; a recipe
        // whose add throws is counted in skipped, and seq keeps its value from before that recipe.
        for (Object object : recipes) {
            if (!(object instanceof IRecipe)) {
                continue;
            }
            IRecipe recipe = (IRecipe) object;
            try {
                seq = add(out, recipe, seq);
            } catch (RuntimeException | LinkageError broken) {
                // One broken recipe must not empty the whole book; it is simply missing.
                skipped++;
            }
        }
        // Each furnace mapping becomes a one-cell SMELTING entry in the FURNACE tab. Pairs whose
        // key or value is not an ItemStack are passed over silently, as are inputs with no item or
        // outputs normaliseOutput rejects; only thrown exceptions count as skipped.
        for (Object object : FurnaceRecipes.func_77602_a().func_77599_b().entrySet()) {
            Map.Entry<?, ?> smelt = (Map.Entry<?, ?>) object;
            if (!(smelt.getKey() instanceof ItemStack) || !(smelt.getValue() instanceof ItemStack)) {
                continue;
            }
            ItemStack input = (ItemStack) smelt.getKey();
            try {
                ItemStack result = normaliseOutput((ItemStack) smelt.getValue());
                if (input.func_77973_b() == null || result == null) {
                    continue;
                }
                out.add(entry(RecipeEntry.Kind.SMELTING, result, 1, 1, false,
                    new ItemStack[][] { { input.func_77946_l() } }, RecipeOrigins.isBtbSmelting(input),
                    RecipeBookTab.FURNACE, seq++, null));
            } catch (RuntimeException | LinkageError broken) {
                skipped++;
            }
        }
        try {
            // If brewing throws, seq keeps the value it had before the search, so numbering
            // continues from the last smelting entry and any brewing entries already added stay in
            // out.
            seq = addBrewing(out, seq);
        } catch (RuntimeException broken) {
            OnePointSevenMod.LOG.warn("Recipe book could not list brewing", broken);
        }
        // Entries needing items a survival player cannot get stay as search-only entries.
        int unobtainable = keepSurvivalOnly(out);
        // Cauldron recipes are added after the survival filter.
        List<RecipeEntry> cauldronEntries = new ArrayList<>();
        try {
            // addCauldron fills its own list so one throw discards every cauldron entry together;
            // it returns nothing because no entries are numbered after it.
            addCauldron(cauldronEntries, seq);
        } catch (RuntimeException broken) {
            // The book must still open; the cauldron pages are simply missing.
            cauldronEntries.clear();
        }
        out.addAll(cauldronEntries);
        // Ascending sortKey orders by item id, then by damage, then by seq, which is what
        // dropDuplicates relies on to find equal outputs side by side.
        Collections.sort(out, new Comparator<RecipeEntry>() {
            public int compare(RecipeEntry a, RecipeEntry b) {
                return a.sortKey < b.sortKey ? -1 : (a.sortKey > b.sortKey ? 1 : 0);
            }
        });
        // Last: the key sort has put entries with equal outputs side by side.
        int duplicates = dropDuplicates(out);
        OnePointSevenMod.LOG.info(
            "Recipe book keeps {} recipes needing items a survival player cannot get for " +
                "search only, and hid {} duplicates", unobtainable, duplicates);
        // Both lists are published together only once complete; cauldron holds the same
        // RecipeEntry objects that also sit in entries.
        entries = out;
        cauldron = cauldronEntries;
        // This cache is keyed by the identity of cell arrays from the old build, so its contents
        // are dropped here; SUBTYPES, keyed by item id, is left as it is.
        CELL_VARIANTS.clear();
        try {
            // Fuels are rebuilt on the same build as the entries; a failure falls back to the
            // single-stack list used by entries().
            fuels = buildFuels();
        } catch (RuntimeException broken) {
            fuels = new ItemStack[] { new ItemStack(Items.field_151044_h) };
        }
        OnePointSevenMod.LOG.info("Recipe book indexed {} recipes ({} skipped as unreadable)",
            out.size(), skipped);
    }

    /**
     * Turns one crafting recipe into at most one entry and returns the next seq, or seq unchanged
     * when nothing was added. The instanceof tests run top to bottom and the first match wins, so
     * a branch for a subclass has to stay above any branch for its superclass. A recipe matching
     * no branch falls through to a SPECIAL entry built from its output alone.
     */
    private static int add(List<RecipeEntry> out, IRecipe recipe, int seq) {
        // btb is read once from RecipeOrigins; the hand-built branches for the mod's own recipe
        // classes pass true directly and the vanilla special recipes pass false, so only the
        // generic branches use this value.
        boolean btb = RecipeOrigins.isBtb(recipe);

        if (recipe instanceof RecipesMapExtending) {
            // Paper in every cell but the centre, which holds a filled map of any damage.
            ItemStack[][] cells = new ItemStack[9][];
            // The nine cells are read row by row, so index 4 overwritten below is the centre of
            // the 3x3 grid.
            for (int i = 0; i < cells.length; i++) {
                cells[i] = single(new ItemStack(Items.field_151121_aF));
            }
            cells[4] = single(new ItemStack(Items.field_151098_aY, 1, OreDictionary.WILDCARD_VALUE));
            // The tab is chosen by RecipeBookTab.forResult for a stack other than the output, so
            // this entry files with that item rather than with the map it produces.
            out.add(entry(RecipeEntry.Kind.CRAFTING, new ItemStack(Items.field_151098_aY), 3, 3,
                false, cells, btb, RecipeBookTab.forResult(new ItemStack(Items.field_151148_bJ)),
                seq, "btb.recipebook.note.zoom_map"));
            return seq + 1;
        }
        if (recipe instanceof ShapedRecipes) {
            ShapedRecipes shaped = (ShapedRecipes) recipe;
            ItemStack result = normaliseOutput(shaped.func_77571_b());
            if (result == null) {
                return seq;
            }
            // Cells span the recipe's width times height, the same two fields passed to craft as
            // width and height.
            ItemStack[][] cells = new ItemStack[shaped.field_77576_b * shaped.field_77577_c][];
            // Bounding by both lengths leaves trailing cells blank instead of throwing when the
            // input array is shorter than the grid; single turns blank slots into null cells.
            for (int i = 0; i < cells.length && i < shaped.field_77574_d.length; i++) {
                cells[i] = single(shaped.field_77574_d[i]);
            }
            out.add(craft(result, shaped.field_77576_b, shaped.field_77577_c, false, cells, btb, seq));
            return seq + 1;
        }
        if (recipe instanceof ShapelessRecipes) {
            ShapelessRecipes shapeless = (ShapelessRecipes) recipe;
            ItemStack result = normaliseOutput(shapeless.func_77571_b());
            if (result == null) {
                return seq;
            }
            List<ItemStack[]> cells = new ArrayList<>();
            // alternatives yields a null cell for anything it cannot read, and shapeless() then
            // drops null cells, so an unreadable ingredient just shrinks the grid.
            for (Object ingredient : shapeless.field_77579_b) {
                cells.add(alternatives(ingredient));
            }
            out.add(shapeless(result, cells, btb, seq, null));
            return seq + 1;
        }
        if (recipe instanceof ShapedOreRecipe) {
            // Reflection because ShapedOreRecipe exposes no width or height.
            ShapedOreRecipe shaped = (ShapedOreRecipe) recipe;
            ItemStack result = normaliseOutput(shaped.func_77571_b());
            if (result == null) {
                return seq;
            }
            // The Integer casts unbox the private fields; any runtime exception raised here leaves
            // add and is counted as skipped by build's per-recipe catch.
            int width = (Integer) ReflectionHelper.getPrivateValue(ShapedOreRecipe.class, shaped, "width");
            int height = (Integer) ReflectionHelper.getPrivateValue(ShapedOreRecipe.class, shaped, "height");
            Object[] input = shaped.getInput();
            // An ore ingredient whose list is empty can never be satisfied, so the whole recipe is
            // left out and no seq is spent.
            if (hasDeadIngredient(input)) {
                return seq;
            }
            ItemStack[][] cells = new ItemStack[width * height][];
            for (int i = 0; i < cells.length && i < input.length; i++) {
                // Each cell lists every accepted stack of its ore entry, which the display cycles
                // through.
                cells[i] = alternatives(input[i]);
            }
            out.add(craft(result, width, height, false, cells, btb, seq));
            return seq + 1;
        }
        if (recipe instanceof ShapelessOreRecipe) {
            ShapelessOreRecipe shapeless = (ShapelessOreRecipe) recipe;
            ItemStack result = normaliseOutput(shapeless.func_77571_b());
            if (result == null) {
                return seq;
            }
            // Same dead-ingredient rule as the shaped ore branch: one empty ore list drops the
            // recipe.
            if (hasDeadIngredient(shapeless.getInput().toArray())) {
                return seq;
            }
            List<ItemStack[]> cells = new ArrayList<>();
            for (Object ingredient : shapeless.getInput()) {
                cells.add(alternatives(ingredient));
            }
            out.add(shapeless(result, cells, btb, seq, null));
            return seq + 1;
        }
        if (recipe instanceof RecipeFireworks) {
            // The recipe object itself is not read: addFireworks writes a fixed set of star, fade
            // and rocket entries and returns seq advanced past all of them.
            return addFireworks(out, seq);
        }
        if (recipe instanceof RecipesArmorDyes) {
            // Leather pieces with each dye; the dyed outputs cycle in step with the dye cell.
            Item[] pieces = { Items.field_151024_Q, Items.field_151027_R, Items.field_151026_S,
                    Items.field_151021_T };
            // The three arrays are parallel by index: leather[i] with dyes[i] gives dyed[i]. The
            // four pieces repeat every four dyes, so dye 5 pairs with pieces[1].
            ItemStack[] leather = new ItemStack[16];
            ItemStack[] dyes = new ItemStack[16];
            ItemStack[] dyed = new ItemStack[16];
            for (int i = 0; i < 16; i++) {
                Item piece = pieces[i % pieces.length];
                leather[i] = new ItemStack(piece);
                dyes[i] = new ItemStack(Items.field_151100_aR, 1, i);
                dyed[i] = new ItemStack(piece);
                // Each float channel is scaled to 0-255, truncated and packed as 0xRRGGBB; for
                // example rgb {1.0, 0.5, 0.0} gives 255<<16 | 127<<8 | 0 = 0xFF7F00.
                float[] rgb = EntitySheep.field_70898_d[BlockColored.func_150032_b(i)];
                int colour = ((int) (rgb[0] * 255.0F) << 16) | ((int) (rgb[1] * 255.0F) << 8)
                    | (int) (rgb[2] * 255.0F);
                ((ItemArmor) piece).func_82813_b(dyed[i], colour);
            }
            List<ItemStack[]> cells = new ArrayList<>();
            cells.add(leather);
            cells.add(dyes);
            // dyed[0] stands as the entry's own output while outputs holds all sixteen; syncCell 1
            // is the dye cell's index and alsoSyncCell 0 the leather cell's, in the order the
            // cells list was filled.
            RecipeEntry entry = shapeless(dyed[0], cells, false, seq, null);
            entry.outputs = dyed;
            entry.syncCell = 1;
            entry.alsoSyncCell = 0;
            out.add(entry);
            return seq + 1;
        }
        if (recipe instanceof RecipesMapCloning) {
            // Output count 2: the filled map of any damage and the second item make two maps.
            out.add(shapeless(new ItemStack(Items.field_151098_aY, 2),
                cellsOf(new ItemStack(Items.field_151098_aY, 1, OreDictionary.WILDCARD_VALUE),
                    new ItemStack(Items.field_151148_bJ)), false, seq, null));
            return seq + 1;
        }
        if (recipe instanceof RecipeBookCloning) {
            out.add(shapeless(new ItemStack(Items.field_151164_bB),
                cellsOf(new ItemStack(Items.field_151164_bB), new ItemStack(Items.field_151099_bA)),
                false, seq, null));
            return seq + 1;
        }

        if (recipe instanceof RecipeExplosiveArrow) {
            // Cells 1, 3, 4, 5 and 7 form a plus around the centre of the 3x3 grid; the four
            // corners stay null and so show blank.
            ItemStack[][] cells = new ItemStack[9][];
            cells[1] = single(new ItemStack(Items.field_151074_bl));
            cells[3] = single(new ItemStack(Items.field_151016_H));
            cells[4] = single(new ItemStack(Items.field_151055_y));
            cells[5] = single(new ItemStack(Items.field_151016_H));
            cells[7] = single(new ItemStack(Items.field_151008_G));
            out.add(craft(new ItemStack(ModItems.EXPLOSIVE_ARROW), 3, 3, false, cells, true, seq));
            return seq + 1;
        }
        if (recipe instanceof RecipeCarvedMelon) {
            // The second cell takes any damage via the wildcard, so a worn tool still matches in
            // the display.
            out.add(shapeless(new ItemStack(ModBlocks.CARVED_MELON),
                cellsOf(new ItemStack(Blocks.field_150440_ba),
                    new ItemStack(Items.field_151097_aZ, 1, OreDictionary.WILDCARD_VALUE)),
                true, seq, "btb.recipebook.note.carve_melon"));
            return seq + 1;
        }
        if (recipe instanceof RecipeStrawHatDye) {
            // Same two-slot pattern as the vanilla armour dyes.
            ItemStack[] hats = new ItemStack[16];
            ItemStack[] dyes = new ItemStack[16];
            ItemStack[] dyed = new ItemStack[16];
            for (int i = 0; i < 16; i++) {
                hats[i] = new ItemStack(ModItems.STRAW_HAT);
                dyes[i] = new ItemStack(Items.field_151100_aR, 1, i);
                dyed[i] = new ItemStack(ModItems.STRAW_HAT);
                float[] rgb = EntitySheep.field_70898_d[BlockColored.func_150032_b(i)];
                int colour = ((int) (rgb[0] * 255.0F) << 16) | ((int) (rgb[1] * 255.0F) << 8)
                    | (int) (rgb[2] * 255.0F);
                ((ItemArmor) ModItems.STRAW_HAT).func_82813_b(dyed[i], colour);
            }
            List<ItemStack[]> cells = new ArrayList<>();
            cells.add(hats);
            cells.add(dyes);
            RecipeEntry entry = shapeless(dyed[0], cells, true, seq, null);
            entry.outputs = dyed;
            entry.syncCell = 1;
            entry.alsoSyncCell = 0;
            out.add(entry);
            return seq + 1;
        }
        if (recipe instanceof RecipeCarrotStickPreserveDurability) {
            // The rod cell uses the wildcard damage, matching the note that durability carries
            // over.
            out.add(shapeless(new ItemStack(Items.field_151146_bM),
                cellsOf(new ItemStack(Items.field_151112_aM, 1, OreDictionary.WILDCARD_VALUE),
                    new ItemStack(Items.field_151172_bF)),
                true, seq, "btb.recipebook.note.keeps_durability"));
            return seq + 1;
        }

        // A special recipe with no usable output adds nothing and spends no seq.
        ItemStack result = normaliseOutput(recipe.func_77571_b());
        if (result == null) {
            return seq;
        }
        // A recipe the book cannot draw is still listed, with a note instead of a grid.
        out.add(entry(RecipeEntry.Kind.SPECIAL, result, 0, 0, false, new ItemStack[0][], btb,
            RecipeBookTab.forResult(result), seq, "btb.recipebook.note.special"));
        return seq + 1;
    }

    /** Lists the firework star, star fade and rocket recipes. */
    private static int addFireworks(List<RecipeEntry> out, int seq) {
        // Dye metas 0 to 15; this array is shared as the dye cell of every star kind and of the
        // fade entry.
        ItemStack[] dyes = new ItemStack[16];
        for (int i = 0; i < dyes.length; i++) {
            dyes[i] = new ItemStack(Items.field_151100_aR, 1, i);
        }
        // Only these four head damages are offered as the extra cell for explosion type 3; the
        // badge shows the last of them.
        ItemStack[] heads = {
            new ItemStack(Items.field_151144_bL, 1, 0),
            new ItemStack(Items.field_151144_bL, 1, 1),
            new ItemStack(Items.field_151144_bL, 1, 2),
            new ItemStack(Items.field_151144_bL, 1, 4)
        };
        // { optional extra cell, badge, explosion type, effect flag name } per star kind.
        Object[][] stars = {
            { null, null, 0, "" },
            { new ItemStack[] { new ItemStack(Items.field_151059_bz) },
                new ItemStack(Items.field_151059_bz), 1, "" },
            { new ItemStack[] { new ItemStack(Items.field_151074_bl) },
                new ItemStack(Items.field_151074_bl), 2, "" },
            { heads, new ItemStack(Items.field_151144_bL, 1, 4), 3, "" },
            { new ItemStack[] { new ItemStack(Items.field_151008_G) },
                new ItemStack(Items.field_151008_G), 4, "" },
            { new ItemStack[] { new ItemStack(Items.field_151114_aO) },
                new ItemStack(Items.field_151114_aO), 0, "Flicker" },
            { new ItemStack[] { new ItemStack(ModItems.DIAMOND_NUGGET) },
                new ItemStack(ModItems.DIAMOND_NUGGET), 0, "Trail" }
        };
        // Each star kind gives one entry: a gunpowder cell, the dye cell at index 1 that steps in
        // sync with the sixteen results, and the optional extra cell. results[i] is the star made
        // with dye i.
        for (Object[] kind : stars) {
            ItemStack[] extra = (ItemStack[]) kind[0];
            int type = (Integer) kind[2];
            String effect = (String) kind[3];
            ItemStack[] results = new ItemStack[16];
            for (int i = 0; i < 16; i++) {
                results[i] = star(type, i, effect, -1);
            }
            List<ItemStack[]> cells = new ArrayList<>();
            cells.add(new ItemStack[] { new ItemStack(Items.field_151016_H) });
            cells.add(dyes);
            if (extra != null) {
                cells.add(extra);
            }
            // Only the Trail kind counts as the mod's own, since its extra cell is the mod's
            // nugget.
            boolean btb = "Trail".equals(effect);
            out.add(firework(shapeless(results[0], cells, btb, seq++, null), results, 1,
                (ItemStack) kind[1], "star"));
        }
        // Adding a dye to a finished star sets its fade colour.
        ItemStack[] faded = new ItemStack[16];
        // faded[i] is a type-0 star of dye 1 with fade dye i; the input star in the first cell has
        // no fade, and the dye cell at index 1 steps in sync with faded.
        for (int i = 0; i < 16; i++) {
            faded[i] = star(0, 1, "", i);
        }
        List<ItemStack[]> fade = new ArrayList<>();
        fade.add(new ItemStack[] { star(0, 1, "", -1) });
        fade.add(dyes);
        out.add(firework(shapeless(faded[0], fade, false, seq++, null), faded, 1,
            star(0, 1, "", -1), "star"));

        // The plain rocket has no outputs array, so firework sets syncCell to -1 and leaves the
        // badge empty.
        out.add(firework(shapeless(new ItemStack(Items.field_151152_bP),
            cellsOf(new ItemStack(Items.field_151121_aF), new ItemStack(Items.field_151016_H)),
            false, seq++, null), null, -1, null, "rocket"));

        // coloured[i] is a plain type-0 star of dye i; it is both the star cell of every rocket
        // entry and the source of the rocket's explosion.
        ItemStack[] coloured = new ItemStack[16];
        for (int i = 0; i < 16; i++) {
            coloured[i] = star(0, i, "", -1);
        }
        // Example for flight 2: cells are paper, gunpowder, gunpowder, star, so the star cell sits
        // at index 1 + flight = 3, which is the syncCell passed below; the badge is a gunpowder
        // stack of count flight.
        for (int flight = 1; flight <= 3; flight++) {
            ItemStack[] rockets = new ItemStack[16];
            for (int i = 0; i < 16; i++) {
                rockets[i] = rocket(flight, coloured[i]);
            }
            List<ItemStack[]> cells = new ArrayList<>();
            cells.add(new ItemStack[] { new ItemStack(Items.field_151121_aF) });
            for (int g = 0; g < flight; g++) {
                cells.add(new ItemStack[] { new ItemStack(Items.field_151016_H) });
            }
            cells.add(coloured);
            out.add(firework(shapeless(rockets[0], cells, false, seq++, null), rockets, 1 + flight,
                new ItemStack(Items.field_151016_H, flight), "rocket"));
        }
        return seq;
    }

    /**
     * Returns bases unchanged when a stack of this damage is already present, otherwise a copy one
     * longer ending in a potion of that meta. Only damage is compared, not item. Example: bases
     * with metas {0} and meta 16 give {0, 16}; asking for 16 again returns that same array.
     */
    private static ItemStack[] withBase(ItemStack[] bases, int meta) {
        for (ItemStack base : bases) {
            if (base.func_77960_j() == meta) {
                return bases;
            }
        }
        ItemStack[] more = Arrays.copyOf(bases, bases.length + 1);
        more[bases.length] = new ItemStack(Items.field_151068_bn, 1, meta);
        return more;
    }

    /** One of every item subtype the brewing stand or the mod's custom brewing accepts. */
    private static List<ItemStack> brewingIngredients() {
        // Walks every registered item; the subtype call gets a null tab, and a throw or an empty
        // result falls back to the item's plain stack so each item is tried at least once.
        List<ItemStack> found = new ArrayList<>();
        for (Object object : Item.field_150901_e) {
            if (!(object instanceof Item)) {
                continue;
            }
            Item item = (Item) object;
            List<ItemStack> subtypes = new ArrayList<>();
            try {
                item.func_150895_a(item, null, subtypes);
            } catch (RuntimeException broken) {
                subtypes.clear();
            }
            if (subtypes.isEmpty()) {
                subtypes.add(new ItemStack(item));
            }
            for (ItemStack stack : subtypes) {
                if (stack == null || stack.func_77973_b() == null) {
                    continue;
                }
                boolean accepted;
                try {
                    // A stack counts if the item accepts it for brewing or the mod's own brewing
                    // does; a throw from either check rejects just that stack.
                    accepted = item.func_150892_m(stack)
                        || ModPotions.isCustomBrewIngredient(stack);
                } catch (RuntimeException broken) {
                    accepted = false;
                }
                if (!accepted) {
                    continue;
                }
                ItemStack one = stack.func_77946_l();
                // Stack size is forced to 1 so cells and badges show a single ingredient.
                one.field_77994_a = 1;
                found.add(one);
            }
        }
        return found;
    }

    /** Breadth-first search from water: each step is one ingredient applied to a reached
     *  potion, so only brewable potions are listed. */
    private static int addBrewing(List<RecipeEntry> out, int seq) {
        // Metas are the search nodes: seen holds every meta ever queued, so each potion is
        // expanded once and the search ends even without the cap.
        List<ItemStack> ingredients = brewingIngredients();
        Set<Integer> seen = new HashSet<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // One entry per ingredient and resulting potion look; further base potions leading to
        // the same look join that entry's base cell.
        Map<String, RecipeEntry> byLook = new HashMap<>();
        // Meta 0 is the start node, the water the doc comment describes.
        seen.add(0);
        queue.add(0);
        int added = 0;
        // The 1500 cap is tested only before each dequeued potion, so the ingredients of the last
        // potion taken may add a few entries beyond it.
        while (!queue.isEmpty() && added < 1500) {
            int meta = queue.poll();
            for (ItemStack ingredient : ingredients) {
                // A custom brewing result wins over the vanilla rule; -1 from CustomBrewing means
                // it has none, and that decides whether the entry counts as the mod's.
                int custom = CustomBrewing.result(meta, ingredient.func_77973_b(),
                    ingredient.func_77960_j());
                int result = custom != -1 ? custom : vanillaBrew(meta, ingredient);
                // Steps that fail, change nothing, or lead to a result worthBrewing rejects are
                // neither queued nor listed.
                if (result < 0 || result == meta || !worthBrewing(meta, result)) {
                    continue;
                }
                if (seen.add(result)) {
                    queue.add(result);
                }
                // The key is ingredient item id, colon, ingredient damage, a bar, then the
                // result's name and tooltip lines joined by bars, so two metas that look the same
                // in game share one entry.
                String look = Item.func_150891_b(ingredient.func_77973_b()) + ":"
                    + ingredient.func_77960_j() + "|" + potionLook(result);
                RecipeEntry same = byLook.get(look);
                if (same != null) {
                    // cells[1] is the base-potion cell built by brewingEntry; the extra base joins
                    // it, and the merged step adds no entry and spends no seq.
                    same.cells[1] = withBase(same.cells[1], meta);
                    continue;
                }
                RecipeEntry entry = brewingEntry(meta, ingredient, result, custom != -1, seq++);
                byLook.put(look, entry);
                out.add(entry);
                added++;
            }
        }
        return seq;
    }

    /** Name and tooltip lines of a potion meta, to tell apart results that look alike. */
    private static String potionLook(int meta) {
        // Used only as part of the grouping key, so the exact text matters less than that
        // equal-looking potions produce equal strings.
        ItemStack potion = new ItemStack(Items.field_151068_bn, 1, meta);
        StringBuilder look = new StringBuilder(potion.func_82833_r());
        for (String line : itemLines(potion)) {
            look.append('|').append(line);
        }
        return look.toString();
    }

    private static int vanillaBrew(int meta, ItemStack ingredient) {
        // Metas at or above 30001 are never brewed the vanilla way here; only a custom result can
        // follow from them.
        if (meta >= 30001) {
            return -1;
        }
        if (!ingredient.func_77973_b().func_150892_m(ingredient)) {
            return -1;
        }
        // The next meta comes from PotionHelper applied to the current meta and the ingredient's
        // brewing value from func_150896_i.
        int next = PotionHelper.func_77913_a(meta,
            ingredient.func_77973_b().func_150896_i(ingredient));
        // Turning a drinkable potion into a splash potion always counts.
        if (!ItemPotion.func_77831_g(meta) && ItemPotion.func_77831_g(next)) {
            return next;
        }
        // Unchanged effects mean the ingredient did nothing worth listing.
        List before = Items.field_151068_bn.func_77834_f(meta);
        List after = Items.field_151068_bn.func_77834_f(next);
        // Rejected when meta is above 0 and both effect lists are the same object, or when the
        // before list exists and either equals the after list or the after list is null.
        if (meta > 0 && before == after
                || before != null && (before.equals(after) || after == null)) {
            return -1;
        }
        if (meta == next) {
            return -1;
        }
        return next;
    }

    /** A result is worth listing if it has effects, is one of the mod's drinkable potions, or is
     *  a non-splash potion brewed straight from water. */
    private static boolean worthBrewing(int from, int to) {
        List effects = Items.field_151068_bn.func_77834_f(to);
        if (effects != null && !effects.isEmpty()) {
            return true;
        }
        if (ModPotions.isDrinkable(to)) {
            return true;
        }
        // Example: an effectless non-splash result reached from meta 0 passes, but the same result
        // reached from any other base is rejected unless the mod marks it drinkable.
        return from == 0 && !ItemPotion.func_77831_g(to);
    }

    private static RecipeEntry brewingEntry(int from, ItemStack ingredient, int to, boolean btb,
            int seq) {
        ItemStack result = new ItemStack(Items.field_151068_bn, 1, to);
        // Cells stack the ingredient over the base potion, matching width 1 and height 2;
        // addBrewing may later widen the base cell through withBase.
        ItemStack[][] cells = { { ingredient.func_77946_l() },
            { new ItemStack(Items.field_151068_bn, 1, from) } };
        RecipeEntry entry = entry(RecipeEntry.Kind.BREWING, result, 1, 2, false, cells, btb,
            RecipeBookTab.BREWING, seq, null);
        // The ingredient is shown as the badge, and showItemInfo also keeps sameRecipe from
        // merging brewing entries.
        entry.badge = ingredient.func_77946_l();
        entry.showItemInfo = true;
        // Grouped by first effect; the awkward potion and effectless bases get groups of their own.
        List effects = Items.field_151068_bn.func_77834_f(to);
        // This overrides the key entry() set, which is null for BREWING; the awkward meta is
        // tested first so it keeps its own group whatever its effect list.
        if (to == AWKWARD_POTION) {
            entry.groupKey = "brew|awkward";
        } else if (effects != null && !effects.isEmpty()) {
            // The group uses the first effect's potion id, so two potions whose first effect is
            // the same share a group even if later effects differ.
            entry.groupKey = "brew|" + ((PotionEffect) effects.get(0)).func_76456_a();
        } else {
            entry.groupKey = "brew|base";
        }
        // The tooltip lines make the potion searchable by its effects.
        StringBuilder search = new StringBuilder(entry.searchName);
        for (String line : itemLines(result)) {
            search.append(' ').append(line.toLowerCase(java.util.Locale.ROOT));
        }
        entry.searchName = search.toString();
        return entry;
    }

    /** Fills in a firework entry: cycling outputs, badge, tooltip display and group. */
    private static RecipeEntry firework(RecipeEntry entry, ItemStack[] outputs, int syncCell,
            ItemStack badge, String group) {
        // Replaces the crafting group key shapeless() computed, so firework entries group only as
        // star or rocket, whatever their grid.
        entry.outputs = outputs;
        // With no outputs array there is nothing to cycle, so the sync cell is -1 whatever the
        // caller passed.
        entry.syncCell = outputs == null ? -1 : syncCell;
        entry.badge = badge;
        entry.showItemInfo = true;
        entry.groupKey = "firework|" + group;
        // As with potions, the tooltip lines make the entry searchable by its effects.
        StringBuilder search = new StringBuilder(entry.searchName);
        for (String line : itemLines(entry.output)) {
            search.append(' ').append(line.toLowerCase(java.util.Locale.ROOT));
        }
        entry.searchName = search.toString();
        return entry;
    }

    private static ItemStack star(int type, int dye, String effect, int fadeDye) {
        NBTTagCompound explosion = new NBTTagCompound();
        if (!effect.isEmpty()) {
            explosion.func_74757_a(effect, true);
        }
        // dye is an index into ItemDye's colour table, so it must lie in 0-15 like the dye metas
        // it pairs with.
        explosion.func_74783_a("Colors", new int[] { ItemDye.field_150922_c[dye] });
        explosion.func_74774_a("Type", (byte) type);
        // A negative fadeDye means no fade; callers pass -1 for plain stars.
        if (fadeDye >= 0) {
            explosion.func_74783_a("FadeColors", new int[] { ItemDye.field_150922_c[fadeDye] });
        }
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74782_a("Explosion", explosion);
        ItemStack star = new ItemStack(Items.field_151154_bQ);
        star.func_77982_d(tag);
        return star;
    }

    private static ItemStack rocket(int flight, ItemStack star) {
        NBTTagList explosions = new NBTTagList();
        // star() writes an Explosion compound on every stack it makes, so the lookup here finds
        // one for every star passed in by addFireworks.
        explosions.func_74742_a(star.func_77978_p().func_74775_l("Explosion").func_74737_b());
        NBTTagCompound fireworks = new NBTTagCompound();
        fireworks.func_74782_a("Explosions", explosions);
        fireworks.func_74774_a("Flight", (byte) flight);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74782_a("Fireworks", fireworks);
        ItemStack rocket = new ItemStack(Items.field_151152_bP);
        rocket.func_77982_d(tag);
        return rocket;
    }

    /** Tooltip text of an item for the book to print apart from its name. */
    static List<String> itemLines(ItemStack stack) {
        // A raw list because the item API fills an untyped list; the result is handed back as
        // List<String> unchecked.
        List lines = new ArrayList();
        try {
            // Passed a null player and false for the last argument; any lines added before a throw
            // are discarded by the catch below.
            stack.func_77973_b().func_77624_a(stack, null, lines, false);
        } catch (RuntimeException broken) {
            // This one entry simply prints without its lines.
            lines.clear();
        }
        return lines;
    }

    /**
     * Cauldron dyeing and washing pages for each block family; the results come from the
     * cauldron block itself, so there is no second copy of its rules here.
     */
    private static void addCauldron(List<RecipeEntry> out, int seq) {
        // Each row pairs a plain block with its coloured block; rows with null first have only
        // coloured forms, and a null coloured block skips the row.
        Block[][] families = {
            { Blocks.field_150359_w, Blocks.field_150399_cn },
            { Blocks.field_150410_aZ, Blocks.field_150397_co },
            { ModBlocks.HORIZONTAL_GLASS_PANE, ModBlocks.HORIZONTAL_STAINED_GLASS_PANE },
            { Blocks.field_150405_ch, Blocks.field_150406_ce },
            // These families have no plain partner.
            { null, Blocks.field_150325_L }, { null, Blocks.field_150404_cg }
        };
        // Lowercased once so each dyeing page's search text starts with the cauldron's name.
        String cauldronName = safeName(new ItemStack(Items.field_151066_bu)).toLowerCase(Locale.ROOT);
        for (Block[] family : families) {
            if (family[1] == null) {
                continue;
            }
            // The plain block first, then every coloured one.
            List<ItemStack> dyedInputs = new ArrayList<>();
            if (family[0] != null) {
                // Stacks of 16, the same amount passed to dyedResult and washedResult below, so
                // inputs and results show matching counts.
                dyedInputs.add(new ItemStack(family[0], 16, 0));
            }
            ItemStack[] stained = new ItemStack[16];
            for (int color = 0; color < 16; color++) {
                stained[color] = new ItemStack(family[1], 16, color);
                dyedInputs.add(stained[color]);
            }
            ItemStack[] dyes = new ItemStack[16];
            ItemStack[] results = new ItemStack[16];
            StringBuilder names = new StringBuilder(cauldronName);
            boolean accepted = true;
            for (int color = 0; color < 16; color++) {
                // Dye meta runs opposite to colour: colour 0 uses dye 15 and colour 15 uses dye 0,
                // keeping dyes[color] paired with results[color].
                dyes[color] = new ItemStack(Items.field_151100_aR, 1, 15 - color);
                // The result is computed from the first input only: the plain block, or the first
                // coloured one when the family has no plain partner.
                results[color] = BlockDyedCauldron.dyedResult(dyedInputs.get(0), color, 16);
                if (results[color] == null) {
                    // One missing colour drops the family's dyeing page.
                    accepted = false;
                } else {
                    names.append(' ').append(safeName(results[color]).toLowerCase(Locale.ROOT));
                }
            }
            if (accepted) {
                // Cells are the dye cell then the input cell, laid out 2 wide by 1 high; syncCell
                // 0 makes the outputs step with the dye cell, and the search text lists every
                // result name.
                RecipeEntry dye = entry(RecipeEntry.Kind.CAULDRON, results[0], 2, 1, false,
                    new ItemStack[][] { dyes, dyedInputs.toArray(new ItemStack[dyedInputs.size()]) },
                    true, RecipeBookTab.forResult(results[0]), seq++, null);
                dye.outputs = results;
                dye.syncCell = 0;
                dye.searchName = names.toString();
                out.add(dye);
            }

            // Washing is computed from the first coloured stack, while the page's single cell
            // cycles through all sixteen coloured stacks.
            ItemStack washed = BlockDyedCauldron.washedResult(stained[0], 16);
            if (washed == null) {
                continue;
            }
            RecipeEntry wash = entry(RecipeEntry.Kind.CAULDRON, washed, 1, 1, false,
                new ItemStack[][] { stained }, true, RecipeBookTab.forResult(washed), seq++,
                null);
            // The cauldron's name is prepended so searching for the cauldron also finds washing
            // pages.
            wash.searchName = cauldronName + " " + wash.searchName;
            out.add(wash);
        }
    }

    /** Items that burn in a furnace, coal first. */
    private static ItemStack[] fuels = new ItemStack[0];
    /**
     * Not read by any method shown here.
     */
    private static final int BATCH = 16;

    /** The fuel list: coal, then lava, then wooden fuels by burn time, then the rest. */
    public static ItemStack[] fuels() {
        entries(); // keeps fuels and entries on the same rebuild beat
        return fuels;
    }

    private static ItemStack[] buildFuels() {
        List<ItemStack> coal = new ArrayList<>();
        coal.add(new ItemStack(Items.field_151044_h, 1, 0));
        coal.add(new ItemStack(Items.field_151044_h, 1, 1));
        coal.add(new ItemStack(Blocks.field_150402_ci));
        // The charcoal block is optional; when the mod did not register it, the coal group has
        // three stacks.
        if (ModBlocks.CHARCOAL_BLOCK != null) {
            coal.add(new ItemStack(ModBlocks.CHARCOAL_BLOCK));
        }
        List<ItemStack> wood = new ArrayList<>();
        List<ItemStack> other = new ArrayList<>();
        for (Object object : Item.field_150901_e) {
            if (!(object instanceof Item)) {
                continue;
            }
            Item item = (Item) object;
            // Coal and lava are skipped here because they are placed by hand; items with no
            // creative tab are left out of the list.
            if (item == Items.field_151044_h || item == Items.field_151129_at
                    || item.func_77640_w() == null) {
                continue; // coal and lava are added by hand; items outside creative tabs are skipped
            }
            ItemStack sample = firstBurning(item);
            // isOneOf compares items only, so any subtype of an item already in the coal group is
            // skipped here.
            if (sample == null || isOneOf(coal, sample)) {
                continue;
            }
            (isWood(sample) ? wood : other).add(sample);
        }
        // Wooden fuels sort by burn time, highest first: a stack burning 300 against one burning
        // 100 gives 100 - 300 = -200, so the 300 one comes first. other keeps registry order.
        Collections.sort(wood, new Comparator<ItemStack>() {
            public int compare(ItemStack a, ItemStack b) {
                return TileEntityFurnace.func_145952_a(b) - TileEntityFurnace.func_145952_a(a);
            }
        });
        // Final order: the coal group, lava, the sorted wooden fuels, then everything else.
        List<ItemStack> all = new ArrayList<>(coal);
        all.add(new ItemStack(Items.field_151129_at));
        all.addAll(wood);
        all.addAll(other);
        return all.toArray(new ItemStack[all.size()]);
    }

    /**
     * Returns the first subtype with a positive burn time, or null if none burns.
     */
    private static ItemStack firstBurning(Item item) {
        List<ItemStack> subtypes = new ArrayList<>();
        try {
            item.func_150895_a(item, null, subtypes);
        } catch (RuntimeException broken) {
            subtypes.clear();
        }
        if (subtypes.isEmpty()) {
            subtypes.add(new ItemStack(item));
        }
        for (ItemStack stack : subtypes) {
            if (stack == null || stack.func_77973_b() == null) {
                continue;
            }
            try {
                // A throw from the burn-time lookup drops the whole item from the fuel list, not
                // just this subtype.
                if (TileEntityFurnace.func_145952_a(stack) > 0) {
                    return stack;
                }
            } catch (RuntimeException broken) {
                // A broken item entry must not take the fuel list with it.
                return null;
            }
        }
        return null;
    }

    private static boolean isOneOf(List<ItemStack> stacks, ItemStack stack) {
        for (ItemStack known : stacks) {
            // Item identity only; damage is ignored.
            if (known.func_77973_b() == stack.func_77973_b()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWood(ItemStack stack) {
        Item item = stack.func_77973_b();
        Block block = Block.func_149634_a(item);
        // Any block made of this material counts as wood before the item checks below are tried.
        if (block != null && block != Blocks.field_150350_a
                && block.func_149688_o() == net.minecraft.block.material.Material.field_151575_d) {
            return true;
        }
        if (item == Items.field_151055_y || block == Blocks.field_150345_g) {
            return true;
        }
        if (block == Blocks.field_150468_ap || block == Blocks.field_150471_bO) {
            return true;
        }
        if (item == Items.field_151155_ap || item == Items.field_151135_aq
                || item == Items.field_151124_az || item == Items.field_151054_z) {
            return true;
        }
        // Tools, swords and hoes count by their reported material name; any other item reaching
        // this point is not wood.
        if (item instanceof ItemTool) {
            return "WOOD".equals(((ItemTool) item).func_77861_e());
        }
        if (item instanceof ItemSword) {
            return "WOOD".equals(((ItemSword) item).func_150932_j());
        }
        if (item instanceof ItemHoe) {
            return "WOOD".equals(((ItemHoe) item).func_77842_f());
        }
        return false;
    }

    /** Cauldron entries whose outputs include this item. */
    static List<RecipeEntry> cauldronRoutesTo(ItemStack result) {
        entries(); // rebuilds first if the recipe set changed
        // The list is created only on the first match, so the common no-route case returns the
        // shared empty list.
        List<RecipeEntry> routes = null;
        for (RecipeEntry entry : cauldron) {
            if (entry.outputIndexOf(result) < 0) {
                continue;
            }
            if (routes == null) {
                routes = new ArrayList<>(2);
            }
            routes.add(entry);
        }
        return routes == null ? Collections.<RecipeEntry>emptyList() : routes;
    }

    /**
     * Narrows every ingredient cell to the options a survival player can get. An entry with a
     * cell that keeps no option is marked secret instead, with its cells left as they were.
     * Returns the number of secret entries.
     */
    private static int keepSurvivalOnly(List<RecipeEntry> entries) {
        int secrets = 0;
        for (RecipeEntry entry : entries) {
            boolean makeable = true;
            ItemStack[][] survival = new ItemStack[entry.cells.length][];
            // The scan stops at the first cell that keeps no option; later cells are left
            // unfiltered because the entry then goes secret.
            for (int i = 0; i < entry.cells.length && makeable; i++) {
                ItemStack[] cell = entry.cells[i];
                // By default the original array stays, so a cell whose options are all obtainable
                // keeps its identity.
                survival[i] = cell;
                if (cell == null || cell.length == 0) {
                    continue;
                }
                List<ItemStack> kept = new ArrayList<>(cell.length);
                for (ItemStack option : cell) {
                    if (obtainable(option)) {
                        kept.add(option);
                    }
                }
                if (kept.isEmpty()) {
                    makeable = false;
                } else if (kept.size() < cell.length) {
                    // Example: a cell of three options with one unobtainable is replaced by a new
                    // two-option array; a cell with none left makes the entry secret.
                    survival[i] = kept.toArray(new ItemStack[kept.size()]);
                }
            }
            if (makeable) {
                // Cells are written back only for makeable entries, so a secret entry keeps every
                // option it had.
                System.arraycopy(survival, 0, entry.cells, 0, survival.length);
                continue;
            }
            entry.secret = true;
            secrets++;
        }
        return secrets;
    }

    /** False for empty stacks and for items a survival player cannot get. */
    static boolean obtainable(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) {
            return false;
        }
        Item item = stack.func_77973_b();
        // These two items are excluded outright; every other item is judged by the block it maps
        // to.
        if (item == Items.field_151063_bx || item == ModItems.END_CRYSTAL) {
            return false;
        }
        Block block = Block.func_149634_a(item);
        // Only inequalities are tested, so an item whose block is not in this list, including
        // items that map to no real block, counts as obtainable.
        return block != Blocks.field_150480_ab
            && block != Blocks.field_150357_h
            && block != Blocks.field_150483_bI
            && block != Blocks.field_150474_ac
            && block != Blocks.field_150418_aU
            && block != Blocks.field_150378_br
            && block != Blocks.field_150427_aO
            && block != Blocks.field_150384_bq
            && block != Blocks.field_150360_v
            && block != Blocks.field_150334_T
            && block != Blocks.field_150373_bw
            && block != Blocks.field_150458_ak
            && block != Blocks.field_150470_am
            && block != Blocks.field_150332_K
            && (ModBlocks.DYED_CAULDRON == null || block != ModBlocks.DYED_CAULDRON);
    }

    /**
     * Drops entries that repeat an earlier entry for the same output. Expects the list sorted
     * by output, so that equal outputs sit side by side. Returns the number dropped.
     */
    private static int dropDuplicates(List<RecipeEntry> entries) {
        List<RecipeEntry> kept = new ArrayList<>(entries.size());
        int dropped = 0;
        for (RecipeEntry entry : entries) {
            boolean duplicate = false;
            // Scans back through kept only while the output item and damage match; the first
            // earlier entry with a different output ends the search, which only works because the
            // list is sorted by output.
            for (int k = kept.size() - 1; k >= 0; k--) {
                RecipeEntry earlier = kept.get(k);
                if (earlier.output.func_77973_b() != entry.output.func_77973_b()
                        || earlier.output.func_77960_j() != entry.output.func_77960_j()) {
                    // Once output differs, no earlier kept entry can share this output.
                    break;
                }
                if (sameRecipe(earlier, entry)) {
                    // The earlier one is kept.
                    duplicate = true;
                    break;
                }
            }
            if (duplicate) {
                dropped++;
            } else {
                kept.add(entry);
            }
        }
        entries.clear();
        entries.addAll(kept);
        return dropped;
    }

    private static boolean sameRecipe(RecipeEntry a, RecipeEntry b) {
        // Kind, output item, damage and count must all match before cells are compared.
        if (a.kind != b.kind) {
            return false;
        }
        if (a.output.func_77973_b() != b.output.func_77973_b()
                || a.output.func_77960_j() != b.output.func_77960_j()
                || a.output.field_77994_a != b.output.field_77994_a) {
            return false;
        }
        if (a.outputs != null || b.outputs != null || a.noteKey != null || b.noteKey != null
                || a.badge != null || b.badge != null || a.showItemInfo || b.showItemInfo) {
            // Entries with cycling outputs, notes, badges or tooltips are never merged.
            return false;
        }
        // The non-empty cells are compared as a multiset, regardless of grid position.
        List<ItemStack[]> unmatched = new ArrayList<>();
        // Example: a with cells [X, null, Y] and b with cells [Y, X] match, because each of a's
        // non-empty cells removes one equal cell from b and none are left over. Grid size and the
        // shapeless flag are not compared.
        for (ItemStack[] cell : b.cells) {
            if (cell != null && cell.length > 0) {
                unmatched.add(cell);
            }
        }
        for (ItemStack[] cell : a.cells) {
            if (cell == null || cell.length == 0) {
                continue;
            }
            boolean found = false;
            for (int i = 0; i < unmatched.size(); i++) {
                if (sameCell(cell, unmatched.get(i))) {
                    unmatched.remove(i);
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return unmatched.isEmpty();
    }

    private static boolean sameCell(ItemStack[] a, ItemStack[] b) {
        // Null and zero-length cells both count as empty and match only each other.
        boolean emptyA = a == null || a.length == 0;
        boolean emptyB = b == null || b.length == 0;
        if (emptyA || emptyB) {
            return emptyA == emptyB;
        }
        if (a.length != b.length) {
            return false;
        }
        // Options are compared by position, so [A, B] and [B, A] differ; a wildcard damage on
        // either side matches any damage of the same item.
        for (int i = 0; i < a.length; i++) {
            if (a[i].func_77973_b() != b[i].func_77973_b()) {
                return false;
            }
            int da = a[i].func_77960_j();
            int db = b[i].func_77960_j();
            if (da != db && da != OreDictionary.WILDCARD_VALUE && db != OreDictionary.WILDCARD_VALUE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every caller here passes shapeless false; shapeless entries are built by shapeless()
     * instead.
     */
    private static RecipeEntry craft(ItemStack result, int width, int height, boolean shapeless,
            ItemStack[][] cells, boolean btb, int seq) {
        return entry(RecipeEntry.Kind.CRAFTING, result, width, height, shapeless, cells, btb,
            RecipeBookTab.forResult(result), seq, null);
    }

    /** Lays a bag of ingredients out as the narrowest grid, at most three wide, that holds
     *  them, read row by row. */
    private static RecipeEntry shapeless(ItemStack result, List<ItemStack[]> ingredients,
            boolean btb, int seq, String note) {
        // Null and empty cells are dropped first, so blanks never take grid space.
        List<ItemStack[]> present = new ArrayList<>();
        for (ItemStack[] cell : ingredients) {
            if (cell != null && cell.length > 0) {
                present.add(cell);
            }
        }
        // Example: 4 cells give width 3 and height (4 + 2) / 3 = 2, six slots with the last two
        // empty; 10 cells give a 3 by 4 grid; no cells give a 1 by 1 grid holding one null cell.
        int n = Math.max(1, present.size());
        int width = Math.min(3, n);
        int height = (n + width - 1) / width;
        ItemStack[][] cells = new ItemStack[width * height][];
        for (int i = 0; i < present.size() && i < cells.length; i++) {
            cells[i] = present.get(i);
        }
        return entry(RecipeEntry.Kind.CRAFTING, result, width, height, true, cells, btb,
            RecipeBookTab.forResult(result), seq, note);
    }

    private static RecipeEntry entry(RecipeEntry.Kind kind, ItemStack result, int width, int height,
            boolean shapeless, ItemStack[][] cells, boolean btb, RecipeBookTab tab, int seq,
            String note) {
        int id = Item.func_150891_b(result.func_77973_b());
        // Item id in the top 32 bits, damage in the next 16, seq in the low 16. Example: id 5,
        // damage 2, seq 7 gives 5 << 32 + 2 << 16 + 7 = 21474967559. Only the low 16 bits of seq
        // are kept.
        long sortKey = ((long) id << 32) | ((result.func_77960_j() & 0xFFFFL) << 16) | (seq & 0xFFFFL);
        RecipeEntry entry = new RecipeEntry(kind, result, width, height, shapeless, cells, btb,
            tab, sortKey, note);
        // The search text starts as the lowercased display name; brewing, firework and cauldron
        // code append to or replace it afterwards.
        entry.searchName = safeName(result).toLowerCase(Locale.ROOT);
        // Computed from the finished entry, so it sees the kind, grid, output and cells given
        // above.
        entry.groupKey = groupKeyOf(entry);
        return entry;
    }

    /** Grouping key: smelting entries by output, crafting entries by grid shape, yield, output
     *  family and the item families in every cell. Other kinds get none. */
    private static String groupKeyOf(RecipeEntry entry) {
        // Example: a smelting output of item id 266, damage 0, count 1 gives the key
        // smelt|266:0x1.
        if (entry.kind == RecipeEntry.Kind.SMELTING) {
            return "smelt|" + Item.func_150891_b(entry.output.func_77973_b())
                + ':' + entry.output.func_77960_j() + 'x' + entry.output.field_77994_a;
        }
        if (entry.kind != RecipeEntry.Kind.CRAFTING) {
            return null;
        }
        StringBuilder key = new StringBuilder();
        // The key joins the kind's ordinal, width x height, s or d for shapeless, the output count
        // and the output family, then one bar per cell. An empty cell adds only the bar, so blank
        // positions still count towards the shape.
        key.append(entry.kind.ordinal()).append('|').append(entry.width).append('x')
            .append(entry.height).append(entry.shapeless ? 's' : 'd').append('|')
            .append(entry.output.field_77994_a).append('|')
            .append(familyOf(entry.output.func_77973_b()));
        for (ItemStack[] cell : entry.cells) {
            key.append('|');
            if (cell == null) {
                continue;
            }
            // A sorted set of family ids makes option order irrelevant and folds the second log
            // and leaves blocks into the first.
            TreeSet<Integer> items = new TreeSet<>();
            for (ItemStack option : cell) {
                items.add(Item.func_150891_b(sameFamily(option.func_77973_b())));
            }
            key.append(items);
        }
        return key.toString();
    }

    /** Blocks form a family by their class, other items by their id. */
    private static String familyOf(Item item) {
        // A block is found through sameFamily, so the second log and leaves give the first block's
        // class; anything that maps to no block or to the air block falls back to the item id.
        Block block = Block.func_149634_a(sameFamily(item));
        return block != null && block != Blocks.field_150350_a
            ? "b:" + block.getClass().getName() : "i:" + Item.func_150891_b(item);
    }

    /** The second log and leaves blocks count as the first ones. */
    private static Item sameFamily(Item item) {
        if (item == Item.func_150898_a(Blocks.field_150363_s)) {
            return Item.func_150898_a(Blocks.field_150364_r);
        }
        if (item == Item.func_150898_a(Blocks.field_150361_u)) {
            return Item.func_150898_a(Blocks.field_150362_t);
        }
        return item;
    }

    private static List<ItemStack[]> cellsOf(ItemStack... stacks) {
        List<ItemStack[]> cells = new ArrayList<>();
        // Each stack becomes its own one-option cell.
        for (ItemStack stack : stacks) {
            cells.add(new ItemStack[] { stack });
        }
        return cells;
    }

    /** Blank and dead ingredients arrive as null cells; an empty stack would crash rendering. */
    private static ItemStack[] single(ItemStack stack) {
        return stack == null || stack.func_77973_b() == null ? null : new ItemStack[] { stack };
    }

    /**
     * An empty list is an ore-dictionary ingredient with no registered stacks; other ingredient
     * types never count as dead.
     */
    private static boolean hasDeadIngredient(Object[] input) {
        for (Object ingredient : input) {
            if (ingredient instanceof List && ((List<?>) ingredient).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Every accepted form of one ingredient: each ore-dictionary entry is an alternative the
     *  cycler can show. */
    private static ItemStack[] alternatives(Object ingredient) {
        // A single stack becomes a one-option cell; a list keeps only its stacks with an item, and
        // an empty result or any other type gives a null cell.
        if (ingredient instanceof ItemStack) {
            return single((ItemStack) ingredient);
        }
        if (ingredient instanceof List) {
            List<ItemStack> stacks = new ArrayList<>();
            for (Object option : (List<?>) ingredient) {
                if (option instanceof ItemStack && ((ItemStack) option).func_77973_b() != null) {
                    stacks.add((ItemStack) option);
                }
            }
            return stacks.isEmpty() ? null : stacks.toArray(new ItemStack[stacks.size()]);
        }
        return null;
    }

    /** A copy of the output fit for display, or null when the recipe has no usable output. */
    private static ItemStack normaliseOutput(ItemStack result) {
        // Returns null rather than throwing so each recipe branch can skip the recipe without
        // spending seq.
        if (result == null || result.func_77973_b() == null) {
            return null;
        }
        ItemStack copy = result.func_77946_l();
        if (copy.field_77994_a <= 0) {
            // Shown as at least one.
            copy.field_77994_a = 1;
        }
        if (copy.func_77960_j() == OreDictionary.WILDCARD_VALUE) {
            // A wildcard output is shown as damage 0.
            copy.func_77964_b(0);
        }
        return copy;
    }

    static String safeName(ItemStack stack) {
        try {
            // A null name is turned into an empty string, as is a throw, so callers can lowercase
            // the result directly.
            String name = stack.func_82833_r();
            return name == null ? "" : name;
        } catch (RuntimeException broken) {
            // An item that cannot name itself must not kill the screen it is rendered on.
            return "";
        }
    }

    /**
     * Every subtype a wildcard-damage stack stands for, as the item itself reports them,
     * cached per item id. Other stacks stand only for themselves.
     */
    public static List<ItemStack> displayVariants(ItemStack stack) {
        // Only a wildcard damage is expanded; any concrete damage returns a one-element list of
        // the stack passed in.
        if (stack.func_77960_j() != OreDictionary.WILDCARD_VALUE) {
            return Collections.singletonList(stack);
        }
        Integer id = Integer.valueOf(Item.func_150891_b(stack.func_77973_b()));
        List<ItemStack> variants = SUBTYPES.get(id);
        if (variants == null) {
            variants = new ArrayList<>();
            try {
                List<ItemStack> raw = new ArrayList<>();
                // Subtypes come from the item with a null tab; a throw or no usable subtype falls
                // back to damage 0.
                stack.func_77973_b().func_150895_a(stack.func_77973_b(), null, raw);
                for (ItemStack variant : raw) {
                    if (variant != null && variant.func_77973_b() != null) {
                        variants.add(variant);
                    }
                }
            } catch (RuntimeException broken) {
                variants.clear();
            }
            if (variants.isEmpty()) {
                variants.add(new ItemStack(stack.func_77973_b(), 1, 0));
            }
            // Cached per item id for the rest of the session; build does not clear this map.
            SUBTYPES.put(id, variants);
        }
        return variants;
    }

    /**
     * Filled lazily by displayVariants.
     */
    private static final Map<Integer, List<ItemStack>> SUBTYPES =
        new HashMap<Integer, List<ItemStack>>();

    /* Keyed by cell array identity, so it is cleared on every rebuild. */
    private static final Map<ItemStack[], List<ItemStack>> CELL_VARIANTS =
        new java.util.IdentityHashMap<ItemStack[], List<ItemStack>>();

    /** One cell's full cycle, expanded once per cell array. */
    public static List<ItemStack> variantsOf(ItemStack[] cell) {
        // A cell with no expandable options falls back to its first stack; an empty cell gives an
        // empty list.
        List<ItemStack> all = CELL_VARIANTS.get(cell);
        if (all == null) {
            all = new ArrayList<ItemStack>();
            for (ItemStack option : cell) {
                all.addAll(displayVariants(option));
            }
            if (all.isEmpty() && cell.length > 0) {
                all.add(cell[0]);
            }
            CELL_VARIANTS.put(cell, all);
        }
        return all;
    }

    /** The member of a cell that the wall clock says is on show, one per second. */
    public static ItemStack cycled(ItemStack[] cell) {
        // Example: three variants and a wall clock of 10,500 ms give second 10, and 10 % 3 = 1
        // picks the second variant; each variant shows for one second in turn.
        List<ItemStack> all = variantsOf(cell);
        if (all.isEmpty()) {
            return null;
        }
        return all.get((int) ((System.currentTimeMillis() / 1000L) % all.size()));
    }

    /**
     * Like {@link #cycled}, but skipping variants of the same kind as the result; falls back to
     * the full cycle when nothing else is left.
     */
    public static ItemStack cycledExcept(ItemStack[] cell, ItemStack result) {
        // Example: variants [A, B, C] with A the same kind as the result give others = 2; at
        // second 7, pick = 1, so B is passed over and C is returned.
        List<ItemStack> all = variantsOf(cell);
        int others = 0;
        for (ItemStack variant : all) {
            if (!RecipeEntry.sameKind(variant, result)) {
                others++;
            }
        }
        if (others == 0) {
            return cycled(cell);
        }
        int pick = (int) ((System.currentTimeMillis() / 1000L) % others);
        for (ItemStack variant : all) {
            if (RecipeEntry.sameKind(variant, result)) {
                continue;
            }
            if (pick-- == 0) {
                return variant;
            }
        }
        return cycled(cell); // not reached in practice
    }

    /**
     * Shared empty answer for items no entry uses.
     */
    private static final int[] NO_USERS = new int[0];
    /**
     * The list the index below was built for; compared by identity, so a rebuild that publishes a
     * new list forces a fresh index.
     */
    private static List<RecipeEntry> usersFor;
    private static Map<Item, int[]> usersByItem = Collections.emptyMap();

    /**
     * Indices of every entry with this item in some ingredient cell, deduplicated and in list
     * order. The index is built once per entry list.
     */
    static int[] entriesUsing(Item item, List<RecipeEntry> entries) {
        // The index covers every option in every cell of every entry, including secret entries.
        if (usersFor != entries) {
            // Items are keyed by identity, so all damages of one item share one list of indices.
            Map<Item, List<Integer>> collecting = new java.util.IdentityHashMap<>();
            for (int index = 0; index < entries.size(); index++) {
                ItemStack[][] cells = entries.get(index).cells;
                if (cells == null) {
                    continue;
                }
                for (ItemStack[] cell : cells) {
                    if (cell == null) {
                        continue;
                    }
                    for (ItemStack option : cell) {
                        if (option == null || option.func_77973_b() == null) {
                            continue;
                        }
                        List<Integer> users = collecting.get(option.func_77973_b());
                        if (users == null) {
                            users = new ArrayList<>();
                            collecting.put(option.func_77973_b(), users);
                        }
                        if (users.isEmpty() || users.get(users.size() - 1) != index) {
                            // Entries are visited in ascending order, so a back check dedups.
                            users.add(index);
                        }
                    }
                }
            }
            // Each index list is unboxed into an int array so lookups return a plain array.
            Map<Item, int[]> packed = new java.util.IdentityHashMap<>();
            for (Map.Entry<Item, List<Integer>> user : collecting.entrySet()) {
                List<Integer> indices = user.getValue();
                int[] array = new int[indices.size()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = indices.get(i);
                }
                packed.put(user.getKey(), array);
            }
            usersByItem = packed;
            usersFor = entries;
        }
        // Returns the cached array itself.
        int[] users = usersByItem.get(item);
        return users == null ? NO_USERS : users;
    }

    /** Wildcard-aware item equality: a wildcard pattern item matches every variant. */
    public static boolean matches(ItemStack wanted, ItemStack candidate) {
        // Only the wanted side's wildcard is special; a wildcard candidate matches only a wanted
        // stack with the same damage or a wildcard.
        if (wanted == null || candidate == null
                || wanted.func_77973_b() != candidate.func_77973_b()) {
            return false;
        }
        int damage = wanted.func_77960_j();
        return damage == OreDictionary.WILDCARD_VALUE || damage == candidate.func_77960_j();
    }

    public static boolean matchesCell(ItemStack[] cell, ItemStack candidate) {
        // A null cell matches nothing; otherwise any option that matches is enough.
        if (cell == null) {
            return false;
        }
        for (ItemStack wanted : cell) {
            if (matches(wanted, candidate)) {
                return true;
            }
        }
        return false;
    }
}
