// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.client.registry.ClientRegistry (no registry serves it); only what this mod uses.
package cpw.mods.fml.client.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.tileentity.TileEntity;

public class ClientRegistry {
    /** Tile entity renderers by tile entity class, as registered. */
    public static final Map<Class<? extends TileEntity>, TileEntitySpecialRenderer> TILE_RENDERERS = new LinkedHashMap<Class<? extends TileEntity>, TileEntitySpecialRenderer>();
    /** Key bindings, in registration order. */
    public static final List<KeyBinding> KEY_BINDINGS = new ArrayList<KeyBinding>();

    public static void bindTileEntitySpecialRenderer(Class<? extends TileEntity> tileEntityClass, TileEntitySpecialRenderer renderer) {
        TILE_RENDERERS.put(tileEntityClass, renderer);
    }
    public static void registerKeyBinding(KeyBinding key) { KEY_BINDINGS.add(key); }
}
