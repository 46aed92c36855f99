// Stand-in for Minecraft Forge: net.minecraftforge.client.MinecraftForgeClient (no registry serves it); only what this mod uses.
package net.minecraftforge.client;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.item.Item;

public class MinecraftForgeClient {
    /** Item renderers by item, as registered. */
    public static final Map<Item, IItemRenderer> ITEM_RENDERERS = new IdentityHashMap<Item, IItemRenderer>();

    public static void registerItemRenderer(Item item, IItemRenderer renderer) { ITEM_RENDERERS.put(item, renderer); }
}
