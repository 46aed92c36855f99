// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.registry.GameRegistry (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.registry;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cpw.mods.fml.common.IFuelHandler;
import cpw.mods.fml.common.IWorldGenerator;
import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.ShapedRecipes;
import net.minecraft.item.crafting.ShapelessRecipes;
import net.minecraft.tileentity.TileEntity;

/**
 * Records what the mod registers: blocks and items (also put into the game's registries, see
 * {@link GameData}, under "mc17101:name"), tile entities, recipes, smelting, world generators and fuel
 * handlers.
 */
public class GameRegistry {
    private static final int WILDCARD = 32767;

    /** The mod id that registered names get as prefix. */
    public static String activeModId = "mc17101";

    public static final Map<String, Block> blocks = new LinkedHashMap<>();
    public static final Map<Block, Class<? extends ItemBlock>> itemBlockClasses = new LinkedHashMap<>();
    public static final Map<String, Item> items = new LinkedHashMap<>();
    public static final Map<String, Class<? extends TileEntity>> tileEntities = new LinkedHashMap<>();
    /** The recipes added (also in the game's crafting list). */
    public static final List<IRecipe> recipes = new ArrayList<>();
    /** {input stack, output, xp} arrays (also in the game's furnace recipes). */
    public static final List<Object[]> smelting = new ArrayList<>();
    /** {generator, weight} arrays. */
    public static final List<Object[]> worldGenerators = new ArrayList<>();
    public static final List<IFuelHandler> fuelHandlers = new ArrayList<>();

    /** A registered name split into mod id and name. */
    public static class UniqueIdentifier {
        public final String modId;
        public final String name;

        public UniqueIdentifier(String modId, String name) {
            this.modId = modId;
            this.name = name;
        }

        @Override
        public String toString() {
            return modId + ":" + name;
        }
    }

    public static Block registerBlock(Block block, String name) {
        return registerBlock(block, ItemBlock.class, name);
    }

    /**
     * Registers the block under "mc17101:name" and, when itemClass is given, an item of that class made
     * from the block, under the same name and id.
     */
    public static Block registerBlock(Block block, Class<? extends ItemBlock> itemClass, String name) {
        blocks.put(name, block);
        itemBlockClasses.put(block, itemClass);
        String full = activeModId + ":" + name;
        int id = GameData.getBlockRegistry().add(full, block);
        if (itemClass != null) {
            GameData.getItemRegistry().add(id, full, makeItemBlock(itemClass, block));
        }
        return block;
    }

    public static Item registerItem(Item item, String name) {
        items.put(name, item);
        GameData.getItemRegistry().add(activeModId + ":" + name, item);
        return item;
    }

    public static void registerTileEntity(Class<? extends TileEntity> tileEntityClass, String id) {
        tileEntities.put(id, tileEntityClass);
    }

    /** Adds the recipe to the game's crafting list. */
    public static void addRecipe(IRecipe recipe) {
        recipes.add(recipe);
        CraftingManager.func_77594_a().func_77592_b().add(recipe);
    }

    public static void addRecipe(ItemStack output, Object... params) {
        addShapedRecipe(output, params);
    }

    /** Pattern rows, then character/ingredient pairs (item, block or stack), as a shaped recipe. */
    public static IRecipe addShapedRecipe(ItemStack output, Object... params) {
        int idx = 0;
        StringBuilder shape = new StringBuilder();
        int width = 0;
        int height = 0;
        if (params[idx] instanceof String[]) {
            for (String row : (String[]) params[idx++]) {
                width = row.length();
                height++;
                shape.append(row);
            }
        } else {
            while (params[idx] instanceof String) {
                String row = (String) params[idx++];
                width = row.length();
                height++;
                shape.append(row);
            }
        }
        Map<Character, ItemStack> keys = new HashMap<>();
        for (; idx + 1 < params.length; idx += 2) {
            keys.put((Character) params[idx], stackOf(params[idx + 1], WILDCARD));
        }
        ItemStack[] items = new ItemStack[width * height];
        for (int i = 0; i < items.length; i++) {
            items[i] = keys.get(shape.charAt(i));
        }
        ShapedRecipes recipe = new ShapedRecipes(width, height, items, output);
        addRecipe(recipe);
        return recipe;
    }

    /** Ingredients (items, blocks or stacks) as a shapeless recipe. */
    public static void addShapelessRecipe(ItemStack output, Object... params) {
        List<ItemStack> items = new ArrayList<>();
        for (Object param : params) {
            items.add(stackOf(param, 0));
        }
        addRecipe(new ShapelessRecipes(output, items));
    }

    /** An ingredient as a stack; a block gets the given damage (shaped: any, shapeless: 0). */
    private static ItemStack stackOf(Object in, int blockDamage) {
        if (in instanceof ItemStack) {
            return ((ItemStack) in).func_77946_l();
        }
        if (in instanceof Item) {
            return new ItemStack((Item) in);
        }
        if (in instanceof Block) {
            return new ItemStack((Block) in, 1, blockDamage);
        }
        throw new IllegalArgumentException("Invalid recipe ingredient: " + in);
    }

    /** Adds the smelting result to the game's furnace recipes. */
    @SuppressWarnings("unchecked")
    public static void addSmelting(ItemStack input, ItemStack output, float xp) {
        smelting.add(new Object[] {input, output, xp});
        FurnaceRecipes.func_77602_a().func_77599_b().put(input, output);
    }

    public static void addSmelting(Item input, ItemStack output, float xp) {
        addSmelting(new ItemStack(input, 1, WILDCARD), output, xp);
    }

    public static void addSmelting(Block input, ItemStack output, float xp) {
        addSmelting(new ItemStack(input, 1, WILDCARD), output, xp);
    }

    public static void registerWorldGenerator(IWorldGenerator generator, int weight) {
        worldGenerators.add(new Object[] {generator, weight});
    }

    public static void registerFuelHandler(IFuelHandler handler) {
        fuelHandlers.add(handler);
    }

    /** The registered name of an item (blocks' items are found by their block's name). */
    public static UniqueIdentifier findUniqueIdentifierFor(Item item) {
        String name = GameData.getItemRegistry().func_148750_c(item);
        if (name == null) {
            return null;
        }
        int colon = name.indexOf(':');
        return colon < 0 ? new UniqueIdentifier("minecraft", name)
                : new UniqueIdentifier(name.substring(0, colon), name.substring(colon + 1));
    }

    private static Item makeItemBlock(Class<? extends ItemBlock> itemClass, Block block) {
        for (Constructor<?> c : itemClass.getConstructors()) {
            Class<?>[] params = c.getParameterTypes();
            if (params.length == 1 && params[0].isInstance(block)) {
                try {
                    return (Item) c.newInstance(block);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Cannot make " + itemClass.getName() + " for " + block, e);
                }
            }
        }
        throw new RuntimeException(itemClass.getName() + " has no public constructor taking its block");
    }
}
