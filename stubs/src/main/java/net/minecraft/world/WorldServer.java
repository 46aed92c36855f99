// Stand-in for Minecraft 1.7.10: net.minecraft.world.WorldServer (no registry serves it); only what this mod uses.
package net.minecraft.world;

import net.minecraft.entity.EntityTracker;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerManager;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraftforge.common.DimensionManager;

/** A server world over a save folder; it holds no simulation (see World). */
public class WorldServer extends World {
    private final MinecraftServer field_73061_a;
    public ChunkProviderServer field_73059_b;
    private final EntityTracker field_73062_L = new EntityTracker();
    private final Teleporter field_85177_Q;
    private final PlayerManager field_73063_M = new PlayerManager(this);

    public WorldServer(MinecraftServer server, ISaveHandler saveHandler, String worldName, int dimension, WorldSettings settings) {
        super(saveHandler, worldName, WorldProvider.func_76570_a(dimension), settings);
        this.field_73061_a = server;
        this.field_73059_b = new ChunkProviderServer(this, null, null);
        this.field_73020_y = field_73059_b;
        this.field_85177_Q = new Teleporter(this);
        DimensionManager.setWorld(dimension, this);
    }

    public MinecraftServer func_73046_m() {
        return field_73061_a;
    }

    public EntityTracker func_73039_n() {
        return field_73062_L;
    }

    public PlayerManager func_73040_p() {
        return field_73063_M;
    }

    public Teleporter func_85176_s() {
        return field_85177_Q;
    }

    /**
     * Sends nothing here; Minecraft broadcasts these particles to nearby players.
     */
    public void func_147487_a(String particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
    }

    public void func_104140_m() {
    }

    public void func_82742_i() {
    }
}
