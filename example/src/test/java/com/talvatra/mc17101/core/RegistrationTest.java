/*
 * Checks what a booted mod has put into the game's shared registries under the names it chose:
 * items, blocks with their item forms, tile entities, entities and monster spawns, the creative
 * tab's potion listing, achievements, crafting and smelting recipes, fuel handlers and world
 * generators. The tests only read static state and register nothing themselves. Most of them build
 * an insertion-ordered map from a registered name to the expected object and loop over it. Each
 * check passes the name as the failure message, so a failure names the entry. Lookups use
 * assertSame, so an equal but distinct instance fails just as a missing one does.
 */
package com.talvatra.mc17101.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.achievement.ModAchievements;
import com.talvatra.mc17101.block.ItemBlockHorizontalStained;
import com.talvatra.mc17101.block.ItemBlockSeamless;
import com.talvatra.mc17101.block.ItemCarvedMelon;
import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.block.TileEntityDyedCauldron;
import com.talvatra.mc17101.crafting.RecipeCarrotStickPreserveDurability;
import com.talvatra.mc17101.crafting.RecipeCarvedMelon;
import com.talvatra.mc17101.crafting.RecipeExplosiveArrow;
import com.talvatra.mc17101.crafting.RecipeStrawHatDye;
import com.talvatra.mc17101.creativetab.CreativeTabOnePointSeven;
import com.talvatra.mc17101.entity.EntitySmartGiant;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.entity.item.EntityChestBoat;
import com.talvatra.mc17101.entity.item.EntityFurnaceBoat;
import com.talvatra.mc17101.entity.passive.EntityCamera;
import com.talvatra.mc17101.entity.projectile.EntityExplosiveArrow;
import com.talvatra.mc17101.entity.projectile.EntityExplosiveBoulder;
import com.talvatra.mc17101.entity.projectile.EntityFixedEgg;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.item.ItemScarecrow;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.tileentity.TileEntityEndermanHead;
import com.talvatra.mc17101.tileentity.TileEntityLectern;
import com.talvatra.mc17101.tileentity.TileEntityScarecrow;
import com.talvatra.mc17101.world.AntikensHusGenerator;
import com.talvatra.mc17101.world.BrickPyramidGenerator;
import com.talvatra.mc17101.world.CyanFlowerGenerator;
import com.talvatra.mc17101.world.GickFootstepGenerator;
import com.talvatra.mc17101.world.NetherMiningOutpostGenerator;

import cpw.mods.fml.common.IFuelHandler;
import cpw.mods.fml.common.registry.GameData;
import cpw.mods.fml.common.registry.GameRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.entity.EntityList;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.stats.Achievement;
import net.minecraft.stats.AchievementList;
import net.minecraft.stats.StatList;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.oredict.RecipeSorter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the mod registers in preInit and init, found in the registries under the names it gave. */
class RegistrationTest {

    /**
     * Runs once before any test. Every test here only reads registries and lists, so all of them
     * rely on what is in place after ModFixture.console() returns.
     */
    @BeforeAll
    static void boot() {
        ModFixture.console();
    }

    @Test
    void theItemsAreInTheItemRegistryUnderTheirNames() {
        // Names are given without the "mc17101:" prefix, which the loop adds. The LinkedHashMap
        // keeps the listed order, so the first item missing from the registry is the one reported.
        Map<String, Item> items = new LinkedHashMap<>();
        items.put("record_calm4", ModItems.CALM4_DISC);
        items.put("record_eleven", ModItems.ELEVEN_DISC);
        items.put("record_doubletime", ModItems.DOUBLETIME_DISC);
        items.put("record_dog", ModItems.DOG_DISC);
        items.put("record_droopy", ModItems.DROOPY_DISC);
        items.put("giant_egg", ModItems.GIANT_EGG);
        items.put("wither_skeleton_egg", ModItems.WITHER_SKELETON_EGG);
        items.put("diamond_nugget", ModItems.DIAMOND_NUGGET);
        items.put("iron_nugget", ModItems.IRON_NUGGET);
        items.put("straw_hat", ModItems.STRAW_HAT);
        items.put("knockback_stick", ModItems.KNOCKBACK_STICK);
        items.put("camera_item", ModItems.CAMERA_ITEM);
        items.put("photo_item", ModItems.PHOTO_ITEM);
        items.put("donkey_egg", ModItems.DONKEY_EGG);
        items.put("mule_egg", ModItems.MULE_EGG);
        items.put("cat_egg", ModItems.CAT_EGG);
        items.put("milk_bottle", ModItems.MILK_BOTTLE);
        items.put("explosive_arrow", ModItems.EXPLOSIVE_ARROW);
        items.put("end_crystal", ModItems.END_CRYSTAL);
        items.put("chest_boat", ModItems.CHEST_BOAT);
        items.put("furnace_boat", ModItems.FURNACE_BOAT);
        // assertSame stops at the first mismatch, so one run reports at most one missing item.
        for (Map.Entry<String, Item> item : items.entrySet()) {
            // The lookup must return the very instance held in ModItems, and the key is the
            // failure message.
            assertSame(item.getValue(), GameData.getItemRegistry().func_82594_a("mc17101:" + item.getKey()), item.getKey());
        }
    }

    @Test
    void theBlocksAreInTheBlockRegistryWithTheirItemForms() {
        // Each name must hold in both registries: the block in the block registry, and its item
        // form in the item registry under the same name.
        Map<String, Block> blocks = new LinkedHashMap<>();
        blocks.put("seamless_block", ModBlocks.SEAMLESS_BLOCK);
        blocks.put("nether_fence_gate", ModBlocks.NETHER_FENCE_GATE);
        blocks.put("cracked_nether_bricks", ModBlocks.CRACKED_NETHER_BRICKS);
        blocks.put("daylight_detector_inverted", ModBlocks.INVERTED_DAYLIGHT_DETECTOR);
        blocks.put("cyan_flower", ModBlocks.CYAN_FLOWER);
        blocks.put("obsidian_pressure_plate", ModBlocks.OBSIDIAN_PRESSURE_PLATE);
        blocks.put("iron_trapdoor", ModBlocks.IRON_TRAPDOOR);
        blocks.put("solid_cobble", ModBlocks.SOLID_COBBLE);
        blocks.put("charcoal_block", ModBlocks.CHARCOAL_BLOCK);
        blocks.put("enderman_head", ModBlocks.ENDERMAN_HEAD);
        blocks.put("horizontal_glass_pane", ModBlocks.HORIZONTAL_GLASS_PANE);
        blocks.put("horizontal_iron_bars", ModBlocks.HORIZONTAL_IRON_BARS);
        blocks.put("horizontal_stained_glass_pane", ModBlocks.HORIZONTAL_STAINED_GLASS_PANE);
        blocks.put("dyed_cauldron", ModBlocks.DYED_CAULDRON);
        blocks.put("lantern", ModBlocks.LANTERN);
        blocks.put("lectern", ModBlocks.LECTERN);
        blocks.put("carved_melon", ModBlocks.CARVED_MELON);
        blocks.put("scarecrow", ModBlocks.SCARECROW);
        blocks.put("slime_block", ModBlocks.SLIME_BLOCK);
        blocks.put("observer", ModBlocks.OBSERVER);
        blocks.put("grindstone", ModBlocks.GRINDSTONE);
        blocks.put("sandstone_wall", ModBlocks.SANDSTONE_WALL);
        blocks.put("nether_brick_wall", ModBlocks.NETHER_BRICK_WALL);
        blocks.put("quartz_wall", ModBlocks.QUARTZ_WALL);
        blocks.put("brick_wall", ModBlocks.BRICK_WALL);
        // Three checks run for each block, in order: the block registry, the item registry, and
        // the item form's type.
        for (Map.Entry<String, Block> block : blocks.entrySet()) {
            assertSame(block.getValue(), GameData.getBlockRegistry().func_82594_a("mc17101:" + block.getKey()), block.getKey());
            // The item form is taken from the block itself, not from a registry. The next line
            // then checks that the item registry holds that same object under the block's name.
            Item form = Item.func_150898_a(block.getValue());
            assertSame(form, GameData.getItemRegistry().func_82594_a("mc17101:" + block.getKey()), block.getKey());
            assertTrue(form instanceof ItemBlock, block.getKey());
        }
        // getClass() must match exactly, so these four blocks need their own item classes, and a
        // subclass of those would fail. Every other block in the map only needs some ItemBlock.
        assertSame(ItemBlockSeamless.class, Item.func_150898_a(ModBlocks.SEAMLESS_BLOCK).getClass());
        assertSame(ItemBlockHorizontalStained.class,
                Item.func_150898_a(ModBlocks.HORIZONTAL_STAINED_GLASS_PANE).getClass());
        assertSame(ItemCarvedMelon.class, Item.func_150898_a(ModBlocks.CARVED_MELON).getClass());
        assertSame(ItemScarecrow.class, Item.func_150898_a(ModBlocks.SCARECROW).getClass());
    }

    @Test
    void theTileEntitiesAreRegisteredUnderTheirIds() {
        // Tile entity ids carry the "mc17101:" prefix with a colon, the same form as items and
        // blocks.
        assertSame(TileEntityEndermanHead.class, GameRegistry.tileEntities.get("mc17101:enderman_head"));
        assertSame(TileEntityDyedCauldron.class, GameRegistry.tileEntities.get("mc17101:dyed_cauldron"));
        assertSame(TileEntityLectern.class, GameRegistry.tileEntities.get("mc17101:lectern"));
        assertSame(TileEntityScarecrow.class, GameRegistry.tileEntities.get("mc17101:scarecrow"));
    }

    @Test
    void theEntitiesAreNamedInTheEntityListAndTheGiantSpawnsOutsideNetherAndEnd() {
        // Entity names are looked up as "mc17101." with a dot, unlike the colon used for items,
        // blocks and tile entities.
        Map<String, Class<?>> entities = new LinkedHashMap<>();
        entities.put("smart_giant", EntitySmartGiant.class);
        entities.put("explosive_boulder", EntityExplosiveBoulder.class);
        entities.put("fixed_egg", EntityFixedEgg.class);
        entities.put("camera", EntityCamera.class);
        entities.put("explosive_arrow", EntityExplosiveArrow.class);
        entities.put("chest_boat", EntityChestBoat.class);
        entities.put("furnace_boat", EntityFurnaceBoat.class);
        entities.put("canvas", EntityCanvas.class);
        // The entity name-to-class map must hold the class itself for each key, and the key is the
        // failure message.
        for (Map.Entry<String, Class<?>> entity : entities.entrySet()) {
            assertSame(entity.getValue(), EntityList.field_75625_b.get("mc17101." + entity.getKey()), entity.getKey());
        }
        // The biomes are compared only on whether the giant's class is in their monster spawn
        // list. The first must contain it and the other two must not, as the test's name says.
        assertTrue(spawns(BiomeGenBase.field_76772_c).contains(EntitySmartGiant.class));
        assertFalse(spawns(BiomeGenBase.field_76778_j).contains(EntitySmartGiant.class));
        assertFalse(spawns(BiomeGenBase.field_76779_k).contains(EntitySmartGiant.class));
    }

    /**
     * Collects the entity class of each entry in the biome's monster spawn list, in list order.
     * Each entry is cast to BiomeGenBase.SpawnListEntry, so the list must hold only those.
     */
    private static List<Class<?>> spawns(BiomeGenBase biome) {
        List<Class<?>> classes = new ArrayList<>();
        for (Object entry : biome.func_76747_a(net.minecraft.entity.EnumCreatureType.monster)) {
            classes.add(((BiomeGenBase.SpawnListEntry) entry).field_76300_b);
        }
        return classes;
    }

    @Test
    void theModsPotionsFollowItsContentInItsCreativeTab() {
        // The tab appends its stacks to this list, and both checks below depend on that order.
        List<ItemStack> listed = new ArrayList<>();
        CreativeTabOnePointSeven.INSTANCE.func_78018_a(listed);
        // Only the metadata of stacks whose item is Items.field_151068_bn is kept, in the order
        // the tab listed them. All other stacks are skipped.
        List<Integer> potions = new ArrayList<>();
        for (ItemStack stack : listed) {
            if (stack.func_77973_b() == Items.field_151068_bn) potions.add(stack.func_77960_j());
        }
        // The expected list is 30001 to 30013 (13 values), then 31002 to 31013 without 31008 (11
        // values), 24 in all. assertEquals on lists checks both values and order, so an extra,
        // missing or reordered potion fails.
        List<Integer> expected = new ArrayList<>();
        for (int meta = 30001; meta <= 30013; meta++) expected.add(meta);
        // Carbonated (30001) and springy (30008) have no effect, so no splash form.
        for (int meta = 31002; meta <= 31013; meta++) {
            if (meta != 31008) expected.add(meta);
        }
        assertEquals(expected, potions);
        // Separately, the first stack in the whole tab must be the CALM4 disc.
        assertSame(ModItems.CALM4_DISC, listed.get(0).func_77973_b());
    }

    @Test
    void theAchievementsAreStatisticsUnderTheirIdsInTheirTree() {
        // Keys are ids without the "achievement." prefix, which the loop adds before the StatList
        // lookup.
        Map<String, Achievement> achievements = new LinkedHashMap<>();
        achievements.put("iron_pick", ModAchievements.IRON_PICK);
        achievements.put("suit_up", ModAchievements.SUIT_UP);
        achievements.put("diamond_armor", ModAchievements.DIAMOND_ARMOR);
        achievements.put("dj1710", ModAchievements.DJ_1710);
        achievements.put("eleven", ModAchievements.ELEVEN);
        achievements.put("collectors_edition", ModAchievements.COLLECTORS_EDITION);
        achievements.put("hot_stuff", ModAchievements.HOT_STUFF);
        achievements.put("uneasy_alliance", ModAchievements.UNEASY_ALLIANCE);
        achievements.put("wither_skull", ModAchievements.WITHER_SKULL);
        achievements.put("giant_summon", ModAchievements.GIANT_SUMMON);
        achievements.put("hello_there", ModAchievements.HELLO_THERE);
        achievements.put("overpowered", ModAchievements.OVERPOWERED);
        achievements.put("play_100_days", ModAchievements.PLAY_100_DAYS);
        achievements.put("breed_wolves", ModAchievements.BREED_WOLVES);
        achievements.put("tame_ocelot", ModAchievements.TAME_OCELOT);
        achievements.put("balanced_diet", ModAchievements.BALANCED_DIET);
        achievements.put("sky_discovery", ModAchievements.SKY_DISCOVERY);
        achievements.put("sky_experience", ModAchievements.SKY_EXPERIENCE);
        achievements.put("sky_cartographer", ModAchievements.SKY_CARTOGRAPHER);
        achievements.put("sky_cartographer_part_two", ModAchievements.SKY_CARTOGRAPHER_PART_TWO);
        achievements.put("sky_cartographer_part_three", ModAchievements.SKY_CARTOGRAPHER_PART_THREE);
        achievements.put("sky_cartographer_part_four", ModAchievements.SKY_CARTOGRAPHER_PART_FOUR);
        achievements.put("sky_cartographer_part_five", ModAchievements.SKY_CARTOGRAPHER_PART_FIVE);
        achievements.put("beta_region", ModAchievements.BETA_REGION);
        achievements.put("how_did_we_get_here", ModAchievements.HOW_DID_WE_GET_HERE);
        achievements.put("rare_biomes", ModAchievements.RARE_BIOMES);
        // Three conditions hold for every achievement, each reported with its full id.
        for (Map.Entry<String, Achievement> achievement : achievements.entrySet()) {
            String id = "achievement." + achievement.getKey();
            // Each one must be found by its id, be in AchievementList.field_76007_e, and pass
            // ModAchievements.isOurs.
            assertSame(achievement.getValue(), StatList.func_151177_a(id), id);
            assertTrue(AchievementList.field_76007_e.contains(achievement.getValue()), id);
            assertTrue(ModAchievements.isOurs(achievement.getValue()), id);
        }
        // ELEVEN's field_75992_c must be DJ_1710 itself. This is the same kind of link the next
        // assertion checks on a vanilla achievement.
        assertSame(ModAchievements.DJ_1710, ModAchievements.ELEVEN.field_75992_c);
        // The vanilla wither-spawning achievement now hangs off the mod's wither skull.
        assertSame(ModAchievements.WITHER_SKULL, AchievementList.field_150963_I.field_75992_c);
    }

    @Test
    void theRecipesAreInTheCraftingListWithTheirSorterNames() {
        // Each output is keyed as "registry id:metadata"; for example, an item with id 300 at
        // metadata 0 gives "300:0". Recipes whose output is null are skipped. Because this is a
        // set, several recipes with one output count once.
        Set<String> outputs = new HashSet<>();
        for (IRecipe recipe : GameRegistry.recipes) {
            ItemStack out = recipe.func_77571_b();
            if (out != null) outputs.add(Item.func_150891_b(out.func_77973_b()) + ":" + out.func_77960_j());
        }
        // Every entry must appear as some recipe's output at metadata 0. The check is only that
        // some recipe makes it, not what its inputs are.
        Object[] made = {Items.field_151042_j, Items.field_151045_i, ModItems.IRON_NUGGET, ModItems.DIAMOND_NUGGET,
            ModItems.KNOCKBACK_STICK, ModItems.CAMERA_ITEM, ModItems.ELEVEN_DISC, ModItems.STRAW_HAT,
            ModItems.CHEST_BOAT, ModItems.FURNACE_BOAT, ModBlocks.OBSIDIAN_PRESSURE_PLATE, ModBlocks.ENDERMAN_HEAD,
            ModBlocks.CHARCOAL_BLOCK, ModBlocks.SLIME_BLOCK, ModBlocks.OBSERVER, ModBlocks.GRINDSTONE,
            ModBlocks.SOLID_COBBLE, ModBlocks.LANTERN, ModBlocks.LECTERN, ModBlocks.IRON_TRAPDOOR, ModBlocks.SCARECROW,
            ModBlocks.HORIZONTAL_GLASS_PANE, ModBlocks.HORIZONTAL_IRON_BARS, ModBlocks.HORIZONTAL_STAINED_GLASS_PANE,
            ModBlocks.SANDSTONE_WALL, ModBlocks.NETHER_BRICK_WALL, ModBlocks.QUARTZ_WALL, ModBlocks.BRICK_WALL,
            ModBlocks.NETHER_FENCE_GATE, Blocks.field_150386_bk, Items.field_151109_aJ, Items.field_151108_aI,
            Items.field_151140_bW, Items.field_151142_bV, Blocks.field_150447_bR, Items.field_151081_bc,
            Items.field_151080_bb};
        // Each thing is turned into the same "id:0" key that the set holds.
        for (Object thing : made) {
            // Blocks are turned into their item form, and anything else is cast to Item. A value
            // that is neither would throw ClassCastException.
            Item item = thing instanceof Block ? Item.func_150898_a((Block) thing) : (Item) thing;
            assertTrue(outputs.contains(Item.func_150891_b(item) + ":0"), String.valueOf(item));
        }
        // Bark (log metadata 12 and up), coarse dirt (dirt 1), cyan dye (6) and the charcoal back (coal 1).
        assertTrue(outputs.contains(Item.func_150891_b(Item.func_150898_a(Blocks.field_150364_r)) + ":14"));
        assertTrue(outputs.contains(Item.func_150891_b(Item.func_150898_a(Blocks.field_150346_d)) + ":1"));
        assertTrue(outputs.contains(Item.func_150891_b(Items.field_151100_aR) + ":6"));
        assertTrue(outputs.contains(Item.func_150891_b(Items.field_151044_h) + ":1"));

        // These recipes are checked by class, not by output. Each class must be registered with
        // RecipeSorter under the given name, read as the first element of its entry.
        Map<Class<?>, String> special = new LinkedHashMap<>();
        special.put(RecipeExplosiveArrow.class, "mc17101:explosive_arrow");
        special.put(RecipeCarvedMelon.class, "mc17101:carved_melon");
        special.put(RecipeStrawHatDye.class, "mc17101:straw_hat_dye");
        special.put(RecipeCarrotStickPreserveDurability.class, "mc17101:carrot_stick_preserve_durability");
        for (Map.Entry<Class<?>, String> recipe : special.entrySet()) {
            assertEquals(recipe.getValue(), RecipeSorter.registered.get(recipe.getKey())[0]);
            // Class::isInstance also accepts subclasses, so one matching instance anywhere in
            // GameRegistry.recipes is enough.
            assertTrue(GameRegistry.recipes.stream().anyMatch(recipe.getKey()::isInstance), recipe.getValue());
        }
    }

    /**
     * Asks the furnace recipe list what a stack of one item at the given metadata smelts into. The
     * Block overload below passes the block's item form through here.
     */
    private static ItemStack smelted(Item item, int meta) {
        return FurnaceRecipes.func_77602_a().func_151395_a(new ItemStack(item, 1, meta));
    }

    private static ItemStack smelted(Block block, int meta) {
        return smelted(Item.func_150898_a(block), meta);
    }

    @Test
    void ironAndGoldGearSmeltToNuggetsAndBlocksToTheirModForms() {
        // Most results are compared by their item's identity. For two blocks, only the result's
        // metadata (1 and 2) is checked, not which item it is.
        assertSame(ModItems.IRON_NUGGET, smelted(Items.field_151040_l, 0).func_77973_b());
        assertSame(ModItems.IRON_NUGGET, smelted(Items.field_151111_aL, 0).func_77973_b());
        assertSame(Items.field_151074_bl, smelted(Items.field_151169_ag, 0).func_77973_b());
        assertSame(Item.func_150898_a(ModBlocks.SEAMLESS_BLOCK), smelted(Blocks.field_150348_b, 0).func_77973_b());
        assertEquals(1, smelted(Blocks.field_150322_A, 0).func_77960_j());
        assertSame(Item.func_150898_a(ModBlocks.CRACKED_NETHER_BRICKS), smelted(Blocks.field_150385_bj, 0).func_77973_b());
        assertEquals(2, smelted(Blocks.field_150417_aV, 0).func_77960_j());
    }

    /**
     * Takes the largest burn time that any handler in GameRegistry.fuelHandlers gives, starting
     * from 0, so an item no handler knows gets 0. For example, answers of 0, 16000 and 0 give
     * 16000. Nothing outside that handler list is consulted.
     */
    private static int burnTime(ItemStack fuel) {
        int most = 0;
        for (IFuelHandler handler : GameRegistry.fuelHandlers) most = Math.max(most, handler.getBurnTime(fuel));
        return most;
    }

    @Test
    void theFuelHandlersBurnTheCharcoalBlockAndWoodenGear() {
        // The last stack must get 0 from every handler, so none of them may claim it.
        assertEquals(16000, burnTime(new ItemStack(ModBlocks.CHARCOAL_BLOCK)));
        assertEquals(400, burnTime(new ItemStack(Items.field_151124_az)));
        assertEquals(14400, burnTime(new ItemStack(Blocks.field_150402_ci)));
        assertEquals(0, burnTime(new ItemStack(Blocks.field_150348_b)));
    }

    @Test
    void theWorldGeneratorsAreRegisteredWithWeightZero() {
        List<Class<?>> generators = new ArrayList<>();
        // Each entry is read as [generator, weight]. Only the generator's class is kept, and the
        // weight must equal a boxed 0.
        for (Object[] entry : GameRegistry.worldGenerators) {
            generators.add(entry[0].getClass());
            assertEquals(0, entry[1]);
        }
        // List equality checks both count and order. These five must be the only generators in
        // GameRegistry.worldGenerators, in exactly this order.
        assertEquals(List.of(CyanFlowerGenerator.class, GickFootstepGenerator.class, AntikensHusGenerator.class,
                BrickPyramidGenerator.class, NetherMiningOutpostGenerator.class), generators);
    }
}
