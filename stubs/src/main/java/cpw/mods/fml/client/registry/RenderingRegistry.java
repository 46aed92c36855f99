// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.client.registry.RenderingRegistry (no registry serves it); only what this mod uses.
package cpw.mods.fml.client.registry;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.entity.Render;
import net.minecraft.entity.Entity;

public class RenderingRegistry {
    private static int nextRenderId = 42;
    /** Block render handlers by render id, as registered. */
    public static final Map<Integer, ISimpleBlockRenderingHandler> BLOCK_HANDLERS = new HashMap<Integer, ISimpleBlockRenderingHandler>();
    /** Entity renderers by entity class, as registered. */
    public static final Map<Class<? extends Entity>, Render> ENTITY_RENDERERS = new LinkedHashMap<Class<? extends Entity>, Render>();

    public static int getNextAvailableRenderId() { return nextRenderId++; }
    public static void registerBlockHandler(ISimpleBlockRenderingHandler handler) {
        BLOCK_HANDLERS.put(handler.getRenderId(), handler);
    }
    public static void registerEntityRenderingHandler(Class<? extends Entity> entityClass, Render renderer) {
        ENTITY_RENDERERS.put(entityClass, renderer);
    }
}
