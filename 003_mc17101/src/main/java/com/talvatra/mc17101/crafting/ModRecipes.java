/*
 * Registers the mod's crafting and smelting recipes through GameRegistry when init is called, and
 * rewrites two vanilla recipes in the crafting manager's list. init first swaps the
 * carrot-on-a-stick recipe, matched by shape and ingredients, for a custom recipe class. It then
 * adds item conversions, nugget smelting and crafting, bark logs, walls and new blocks, and ends
 * with two smelting recipes. registerWallRecipes, called partway through, drops every recipe whose
 * output is the nether brick fence item and adds new fence and gate recipes. Each custom IRecipe
 * class is registered with Forge's RecipeSorter just before it is added.
 */
package com.talvatra.mc17101.crafting;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.common.registry.GameRegistry;

import java.util.Iterator;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.ShapedRecipes;
import net.minecraftforge.oredict.RecipeSorter;
import net.minecraftforge.oredict.ShapedOreRecipe;

/**
 * Static-only holder: final with a private constructor, so it is never instantiated, and init is
 * its only public entry point.
 */
public final class ModRecipes {

    private ModRecipes() {}

    /**
     * Experience given for each smelt registered here, shared by the nugget and SEAMLESS_BLOCK
     * smelting recipes.
     */
    private static final float SMELTING_XP = 0.1F;
    /**
     * Metadata required on the L ingredient of the ELEVEN_DISC recipe; only a stack with exactly
     * this value fits.
     */
    private static final int LAPIS_DYE_META = 4;

    /**
     * Each of these fifteen vanilla items smelts into one IRON_NUGGET at SMELTING_XP.
     */
    private static final Item[] IRON_ITEMS = {
        Items.field_151040_l,
        Items.field_151035_b,
        Items.field_151036_c,
        Items.field_151037_a,
        Items.field_151019_K,
        Items.field_151028_Y,
        Items.field_151030_Z,
        Items.field_151165_aa,
        Items.field_151167_ab,
        Items.field_151020_U,
        Items.field_151023_V,
        Items.field_151022_W,
        Items.field_151029_X,
        Items.field_151138_bX,
        Items.field_151111_aL
    };

    /**
     * Each of these eleven vanilla items smelts into one Items.field_151074_bl at SMELTING_XP.
     */
    private static final Item[] GOLD_ITEMS = {
        Items.field_151010_B,
        Items.field_151005_D,
        Items.field_151006_E,
        Items.field_151011_C,
        Items.field_151013_M,
        Items.field_151169_ag,
        Items.field_151171_ah,
        Items.field_151149_ai,
        Items.field_151151_aj,
        Items.field_151136_bY,
        Items.field_151113_aN
    };

    /**
     * ORed into a log's metadata. The wood values used here run from 0 to 3 and fit in the low two
     * bits, so wood | 12 keeps the wood in bits 0-1 and sets bits 2 and 3; for example, wood 2
     * becomes 14.
     */
    private static final int BARK_META = 12;
    /**
     * Count produced from a 2x2 of four plain logs, so four logs become three of the BARK_META
     * variant.
     */
    private static final int BARK_YIELD = 3;
    /**
     * Planks produced by one BARK_META log; with BARK_YIELD this turns the original four logs into
     * 3 × 4 = 12 planks.
     */
    private static final int PLANKS_PER_LOG = 4;

    /**
     * Planks metadata continues across the two log blocks: the first block's woods 0-3 map to
     * planks 0-3 and the second block's woods 0-1 to planks 4-5. For example, the second block's
     * wood 1 gives planks metadata 5.
     */
    private static void registerBarkRecipes() {
        for (int wood = 0; wood < 4; wood++) {
            addBarkRecipes(Blocks.field_150364_r, wood, wood);
        }
        for (int wood = 0; wood < 2; wood++) {
            addBarkRecipes(Blocks.field_150363_s, wood, 4 + wood);
        }
    }

    /**
     * Adds both directions for one wood: four logs of metadata wood in a 2x2 give BARK_YIELD logs
     * of metadata wood | BARK_META, and one of those crafts alone into PLANKS_PER_LOG planks of
     * metadata planks. For the first block with wood 3, four metadata-3 logs give three
     * metadata-15 logs, and each of those gives four metadata-3 planks.
     */
    private static void addBarkRecipes(Block log, int wood, int planks) {
        ItemStack plain = new ItemStack(log, 1, wood);
        GameRegistry.addRecipe(new ItemStack(log, BARK_YIELD, wood | BARK_META),
                new Object[]{"LL", "LL", Character.valueOf('L'), plain});
        GameRegistry.addShapelessRecipe(new ItemStack(Blocks.field_150344_f, PLANKS_PER_LOG, planks),
                new Object[]{new ItemStack(log, 1, wood | BARK_META)});
    }

    /**
     * Replaces the carrot-on-a-stick recipe before adding anything else, so its scan of the recipe
     * list only sees recipes that existed when init began.
     */
    public static void init() {
        replaceVanillaCarrotStickRecipe();

        // Each of these four shapeless recipes combines one block with the same item
        // Items.field_151143_au to make a different item.
        GameRegistry.addShapelessRecipe(new ItemStack(Items.field_151109_aJ), new Object[]{Blocks.field_150460_al, Items.field_151143_au});
        GameRegistry.addShapelessRecipe(new ItemStack(Items.field_151108_aI), new Object[]{Blocks.field_150486_ae, Items.field_151143_au});
        GameRegistry.addShapelessRecipe(new ItemStack(Items.field_151140_bW), new Object[]{Blocks.field_150438_bZ, Items.field_151143_au});
        GameRegistry.addShapelessRecipe(new ItemStack(Items.field_151142_bV), new Object[]{Blocks.field_150335_W, Items.field_151143_au});

        GameRegistry.addShapelessRecipe(new ItemStack(Blocks.field_150447_bR), new Object[]{Blocks.field_150486_ae, Blocks.field_150479_bC});

        // Iron and gold items smelt into nuggets
        for (Item item : IRON_ITEMS) {
            // new ItemStack with no count gives a stack of one, so each smelt yields a single
            // nugget.
            GameRegistry.addSmelting(item, new ItemStack(ModItems.IRON_NUGGET), SMELTING_XP);
        }
        for (Item item : GOLD_ITEMS) {
            GameRegistry.addSmelting(item, new ItemStack(Items.field_151074_bl), SMELTING_XP);
        }

        // Crafting: 9 nuggets combine into a full ingot or diamond
        GameRegistry.addRecipe(new ItemStack(Items.field_151042_j),
                new Object[]{"NNN", "NNN", "NNN", Character.valueOf('N'), ModItems.IRON_NUGGET});  // 9 iron nuggets = iron ingot

        GameRegistry.addRecipe(new ItemStack(Items.field_151045_i),
                new Object[]{"NNN", "NNN", "NNN", Character.valueOf('N'), ModItems.DIAMOND_NUGGET});  // 9 diamond nuggets = diamond

        // The wall step also removes nether brick fence recipes, and it only sees recipes already
        // in the list at this point.
        registerBarkRecipes();
        registerWallRecipes();

        GameRegistry.addRecipe(new ItemStack(ModBlocks.OBSIDIAN_PRESSURE_PLATE), new Object[]{"OO", Character.valueOf('O'), Blocks.field_150343_Z});

        GameRegistry.addRecipe(new ItemStack(ModBlocks.ENDERMAN_HEAD),
                new Object[]{"OOO", "EPE", "OOO", Character.valueOf('O'), Blocks.field_150343_Z, Character.valueOf('E'), Items.field_151061_bv, Character.valueOf('P'), ModBlocks.OBSIDIAN_PRESSURE_PLATE});

        // The block and its shapeless reverse both use metadata 1 of Items.field_151044_h, so nine
        // of them make one block and one block gives the nine back.
        GameRegistry.addRecipe(new ItemStack(ModBlocks.CHARCOAL_BLOCK),
                new Object[]{"CCC", "CCC", "CCC", Character.valueOf('C'), new ItemStack(Items.field_151044_h, 1, 1)});
        GameRegistry.addShapelessRecipe(new ItemStack(Items.field_151044_h, 9, 1),
                new Object[]{new ItemStack(ModBlocks.CHARCOAL_BLOCK)});

        // Same nine-to-one round trip as the charcoal block, here with Items.field_151123_aH.
        GameRegistry.addRecipe(new ItemStack(ModBlocks.SLIME_BLOCK),
                new Object[]{"SSS", "SSS", "SSS", Character.valueOf('S'), Items.field_151123_aH});
        GameRegistry.addShapelessRecipe(new ItemStack(Items.field_151123_aH, 9),
                new Object[]{new ItemStack(ModBlocks.SLIME_BLOCK)});

        GameRegistry.addRecipe(new ItemStack(ModBlocks.OBSERVER),
                new Object[]{"CCC", "RRQ", "CCC", Character.valueOf('C'), Blocks.field_150347_e, Character.valueOf('R'), Items.field_151137_ax, Character.valueOf('Q'), Items.field_151128_bU});

        // A ShapedOreRecipe accepts any item registered under the ore names stickWood and
        // plankWood, while the '-' slab must be exactly metadata 0; the middle of the second row
        // stays empty.
        GameRegistry.addRecipe(new ShapedOreRecipe(new ItemStack(ModBlocks.GRINDSTONE), new Object[]{"I-I", "# #", 'I', "stickWood", '-', new ItemStack(Blocks.field_150333_U, 1, 0), '#', "plankWood"}));

        // The pattern is one column wide, so the slime ball above a stick fits in any column of
        // the grid.
        GameRegistry.addRecipe(new ShapedOreRecipe(new ItemStack(ModItems.KNOCKBACK_STICK), new Object[]{"S", "|", 'S', "slimeball", '|', "stickWood"}));

        // Four cobblestone-slot items in a 2x2 give four SOLID_COBBLE, a one-to-one count.
        GameRegistry.addRecipe(new ItemStack(ModBlocks.SOLID_COBBLE, 4), new Object[]{"CC", "CC", Character.valueOf('C'), Blocks.field_150347_e});

        // 2 dirt + 2 gravel = 4 dirt of variant 1
        GameRegistry.addRecipe(new ItemStack(Blocks.field_150346_d, 4, 1),
                new Object[]{"DG", "GD", Character.valueOf('D'), new ItemStack(Blocks.field_150346_d, 1, 0), Character.valueOf('G'), Blocks.field_150351_n});

        // Eight IRON_NUGGET surround the single centre item.
        GameRegistry.addRecipe(new ItemStack(ModBlocks.LANTERN),
                new Object[]{"NNN", "NTN", "NNN", Character.valueOf('N'), ModItems.IRON_NUGGET, Character.valueOf('T'), Blocks.field_150478_aa});

        // Lectern: wooden slabs of any variant (wildcard meta) around a bookshelf.
        GameRegistry.addRecipe(new ItemStack(ModBlocks.LECTERN),
                new Object[]{"SSS", " B ", " S ", Character.valueOf('S'), new ItemStack(Blocks.field_150376_bx, 1, 32767),
                Character.valueOf('B'), Blocks.field_150342_X});

        GameRegistry.addRecipe(new ItemStack(ModBlocks.IRON_TRAPDOOR),
                new Object[]{"II", "II", Character.valueOf('I'), Items.field_151042_j});

        GameRegistry.addRecipe(new ItemStack(ModItems.CAMERA_ITEM),
                new Object[]{"GPG", "GNG", "SSS", Character.valueOf('P'), Blocks.field_150410_aZ, Character.valueOf('G'), Items.field_151043_k, Character.valueOf('N'), ModItems.DIAMOND_NUGGET, Character.valueOf('S'), Items.field_151055_y});

        // Registered with Forge's RecipeSorter under a unique name before the matching addRecipe,
        // in the shaped category and ordered after minecraft:shaped so it sorts behind vanilla
        // shaped recipes.
        RecipeSorter.register("mc17101:explosive_arrow", RecipeExplosiveArrow.class, RecipeSorter.Category.SHAPED, "after:minecraft:shaped");

        GameRegistry.addRecipe(new RecipeExplosiveArrow());

        // Together with the 3x3 recipes above, these make round trips: one ingot or diamond gives
        // nine nuggets, and nine nuggets give one back.
        GameRegistry.addShapelessRecipe(new ItemStack(ModItems.IRON_NUGGET, 9), new Object[]{Items.field_151042_j});  // 1 iron ingot = 9 iron nuggets
        GameRegistry.addShapelessRecipe(new ItemStack(ModItems.DIAMOND_NUGGET, 9), new Object[]{Items.field_151045_i});  // 1 diamond = 9 diamond nuggets

        // The N corners are Items.field_151045_i, the four L edges need metadata LAPIS_DYE_META,
        // and the centre is Items.field_151086_cn.
        GameRegistry.addRecipe(new ItemStack(ModItems.ELEVEN_DISC),
                new Object[]{"NLN", "LDL", "NLN", Character.valueOf('N'), Items.field_151045_i, Character.valueOf('L'), new ItemStack(Items.field_151100_aR, 1, LAPIS_DYE_META), Character.valueOf('D'), Items.field_151086_cn});

        // One CYAN_FLOWER gives one Items.field_151100_aR of metadata 6.
        GameRegistry.addShapelessRecipe(new ItemStack(Items.field_151100_aR, 1, 6), new Object[]{new ItemStack(ModBlocks.CYAN_FLOWER)});

        // RecipeCarvedMelon, like RecipeStrawHatDye below, is a shapeless custom class, so it is
        // sorted after minecraft:shapeless instead.
        RecipeSorter.register("mc17101:carved_melon", RecipeCarvedMelon.class, RecipeSorter.Category.SHAPELESS, "after:minecraft:shapeless");
        GameRegistry.addRecipe(new RecipeCarvedMelon());

        // Five of one item in a two-row shape; being two rows high, it fits either the top or the
        // bottom of the grid.
        GameRegistry.addRecipe(new ItemStack(ModItems.STRAW_HAT),
                new Object[]{"WWW", "W W", Character.valueOf('W'), Items.field_151015_O});

        RecipeSorter.register("mc17101:straw_hat_dye", RecipeStrawHatDye.class, RecipeSorter.Category.SHAPELESS, "after:minecraft:shapeless");
        GameRegistry.addRecipe(new RecipeStrawHatDye());

        GameRegistry.addRecipe(new ItemStack(ModBlocks.SCARECROW),
                new Object[]{"EPE", "SHS", " F ", Character.valueOf('E'), Items.field_151061_bv, Character.valueOf('P'),
                Blocks.field_150423_aK, Character.valueOf('S'), Items.field_151055_y, Character.valueOf('H'),
                Blocks.field_150407_cf, Character.valueOf('F'), Blocks.field_150422_aJ});

        GameRegistry.addShapelessRecipe(new ItemStack(ModItems.CHEST_BOAT), new Object[]{Items.field_151124_az, Blocks.field_150486_ae});
        GameRegistry.addShapelessRecipe(new ItemStack(ModItems.FURNACE_BOAT), new Object[]{Items.field_151124_az, Blocks.field_150460_al});

        // One CARVED_MELON breaks back into four Items.field_151081_bc.
        GameRegistry.addShapelessRecipe(new ItemStack(Items.field_151081_bc, 4), new Object[]{new ItemStack(ModBlocks.CARVED_MELON)});

        GameRegistry.addShapelessRecipe(new ItemStack(Items.field_151080_bb, 4), new Object[]{Blocks.field_150428_aP});

        // Horizontal panes and bars: three in a row give three.
        GameRegistry.addRecipe(new ItemStack(ModBlocks.HORIZONTAL_GLASS_PANE, 3),
                new Object[]{"PPP", 'P', Blocks.field_150410_aZ});
        GameRegistry.addRecipe(new ItemStack(ModBlocks.HORIZONTAL_IRON_BARS, 3),
                new Object[]{"BBB", 'B', Blocks.field_150411_aY});
        // Colours 0 to 15: each output keeps its input pane's metadata, so three panes of colour 5
        // give three HORIZONTAL_STAINED_GLASS_PANE of metadata 5.
        for (int colour = 0; colour < 16; colour++) {
            GameRegistry.addRecipe(new ItemStack(ModBlocks.HORIZONTAL_STAINED_GLASS_PANE, 3, colour),
                    new Object[]{"PPP", 'P', new ItemStack(Blocks.field_150397_co, 1, colour)});
        }

        // These two smelting recipes give SEAMLESS_BLOCK metadata 0 and 1 from two different
        // vanilla blocks.
        GameRegistry.addSmelting(Blocks.field_150348_b, new ItemStack(ModBlocks.SEAMLESS_BLOCK, 1, 0), SMELTING_XP);
        GameRegistry.addSmelting(Blocks.field_150322_A,  new ItemStack(ModBlocks.SEAMLESS_BLOCK, 1, 1), SMELTING_XP);
    }

    /**
     * Wall recipes, plus the replacement nether brick fence and nether fence gate recipes.
     */
    private static void registerWallRecipes() {
        // Every material stack has metadata 0, since the one-argument ItemStack constructor
        // defaults to 0, so only that variant of each block crafts into a wall.
        wall(ModBlocks.SANDSTONE_WALL,     new ItemStack(Blocks.field_150322_A, 1, 0));
        wall(ModBlocks.NETHER_BRICK_WALL,  new ItemStack(Blocks.field_150385_bj));
        wall(ModBlocks.QUARTZ_WALL,        new ItemStack(Blocks.field_150371_ca, 1, 0));
        wall(ModBlocks.BRICK_WALL,         new ItemStack(Blocks.field_150336_V));

        // Remove every existing recipe that outputs the nether brick fence.
        Item fence = Item.func_150898_a(Blocks.field_150386_bk);
        int removed = 0;
        // Removal goes through Iterator.remove, which avoids the ConcurrentModificationException
        // that removing through the list during iteration would throw; unlike the carrot scan,
        // this loop keeps going and removes every match.
        Iterator<IRecipe> it = CraftingManager.func_77594_a().func_77592_b().iterator();
        while (it.hasNext()) {
            ItemStack out = it.next().func_77571_b();
            // A null output is skipped before func_77973_b is called on it.
            if (out != null && out.func_77973_b() == fence) {
                it.remove();
                removed++;
            }
        }
        // Logs how many recipes were removed; zero means none matched and only the new recipes
        // below are added.
        OnePointSevenMod.LOG.info("Replaced {} vanilla nether brick fence recipe(s) with 1.14's",
            new Object[]{ removed });

        // B = nether brick block, N = nether brick item.
        GameRegistry.addRecipe(new ItemStack(Blocks.field_150386_bk, 6),
                new Object[]{"BNB", "BNB", Character.valueOf('B'), Blocks.field_150385_bj, Character.valueOf('N'), Items.field_151130_bT});
        // Uses the same ingredients as the fence with B and N swapped into the other columns, and
        // gives one gate.
        GameRegistry.addRecipe(new ItemStack(ModBlocks.NETHER_FENCE_GATE),
                new Object[]{"NBN", "NBN", Character.valueOf('B'), Blocks.field_150385_bj, Character.valueOf('N'), Items.field_151130_bT});
    }

    /**
     * Two rows of three of material give six walls; the shape is two rows high, so it fits either
     * the top or the bottom of the grid.
     */
    private static void wall(Block wall, ItemStack material) {
        GameRegistry.addRecipe(new ItemStack(wall, 6), new Object[]{"###", "###", '#', material});
    }

    /**
     * Remove vanilla's carrot-on-a-stick recipe and register a
     * durability-preserving variant in its place.
     */
    private static void replaceVanillaCarrotStickRecipe() {
        // The loop below removes through this list's iterator, editing the list in place.
        List<IRecipe> recipes = CraftingManager.func_77594_a().func_77592_b();
        int removed = 0;
        Iterator<IRecipe> it = recipes.iterator();
        while (it.hasNext()) {
            IRecipe r = it.next();
            ItemStack out = r.func_77571_b();
            // The cheap output check comes first; only recipes producing Items.field_151146_bM get
            // the structural test.
            if (out == null || out.func_77973_b() != Items.field_151146_bM) continue;
            if (!isVanillaCarrotStickRecipe(r)) continue;
            it.remove();
            removed++;
            // Stops at the first match, so removed is 0 or 1, and any other recipe with the same
            // output stays.
            break;
        }
        // Logs only when something was removed; the replacement below is registered whether or not
        // a match was found.
        if (removed > 0) {
            OnePointSevenMod.LOG.info("Removed {} vanilla carrot-on-a-stick recipe(s); replacing with durability-preserving variant.", removed);
        }
        RecipeSorter.register("mc17101:carrot_stick_preserve_durability",
            RecipeCarrotStickPreserveDurability.class, RecipeSorter.Category.SHAPELESS, "after:minecraft:shapeless");
        GameRegistry.addRecipe(new RecipeCarrotStickPreserveDurability());
    }

    /** True if {@code recipe} is vanilla's 2x2 shaped fishing rod + carrot recipe. */
    private static boolean isVanillaCarrotStickRecipe(IRecipe recipe) {
        // Only the vanilla ShapedRecipes class qualifies, so ShapedOreRecipe or other custom
        // recipe types never match.
        if (!(recipe instanceof ShapedRecipes)) return false;
        ShapedRecipes shaped = (ShapedRecipes) recipe;
        // Both size fields must be 2 and the ingredient array exactly four long; anything else is
        // treated as not the vanilla recipe.
        if (shaped.field_77576_b != 2 || shaped.field_77577_c != 2 || shaped.field_77574_d.length != 4) return false;
        // Fishing rod top-left, carrot bottom-right, the other two slots empty.
        return isIngredient(shaped.field_77574_d[0], Items.field_151112_aM, 0)
            && shaped.field_77574_d[1] == null
            && shaped.field_77574_d[2] == null
            && isIngredient(shaped.field_77574_d[3], Items.field_151172_bF, 0);
    }

    /**
     * All four conditions must hold: the stack is non-null, field_77994_a is 1, the Item is the
     * same, and func_77960_j equals meta. A stack whose value is the 32767 wildcard therefore
     * fails against meta 0.
     */
    private static boolean isIngredient(ItemStack stack, Item item, int meta) {
        return stack != null && stack.field_77994_a == 1 && stack.func_77973_b() == item && stack.func_77960_j() == meta;
    }
}
