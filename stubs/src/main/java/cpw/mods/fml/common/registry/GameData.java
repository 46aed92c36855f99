// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.registry.GameData (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.registry;

import net.minecraft.block.Block;
import net.minecraft.item.Item;

/** The block and item registries (the game's own, {@code Block.field_149771_c} and {@code Item.field_150901_e}). */
public class GameData {
    private static FMLControlledNamespacedRegistry<Block> blocks;
    private static FMLControlledNamespacedRegistry<Item> items;

    public static synchronized FMLControlledNamespacedRegistry<Block> getBlockRegistry() {
        if (blocks == null) {
            blocks = new FMLControlledNamespacedRegistry<>(Block.field_149771_c, 198, 4095);
        }
        return blocks;
    }

    public static synchronized FMLControlledNamespacedRegistry<Item> getItemRegistry() {
        if (items == null) {
            items = new FMLControlledNamespacedRegistry<>(Item.field_150901_e, 4096, 31999);
        }
        return items;
    }
}
