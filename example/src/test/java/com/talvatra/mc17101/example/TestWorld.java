package com.talvatra.mc17101.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraftforge.common.DimensionManager;

/**
 * Test data: a small server world of the test server that keeps the blocks, metadata and tile entities set in it
 * (air elsewhere) and the names of the sounds played in it; all its chunks are loaded. It stands for a dimension
 * without replacing the server's world there, so nothing ticks it but the tests.
 */
public class TestWorld extends WorldServer {

    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final Map<List<Integer>, Integer> metas = new HashMap<>();
    private final Map<List<Integer>, TileEntity> tiles = new HashMap<>();
    /** The sounds played, by name, in order. */
    public final List<String> sounds = new ArrayList<>();

    /** A world of a dimension of its own (2). */
    public TestWorld() {
        this(2);
    }

    /** A world standing for that dimension. */
    public TestWorld(int dimension) {
        super(ModFixture.console().server(), null, "test", dimension,
                new WorldSettings(0L, WorldSettings.GameType.SURVIVAL, true, false, WorldType.field_77137_b));
        boolean loaded = dimension == 0 || dimension == -1 || dimension == 1;
        DimensionManager.setWorld(dimension, loaded ? ModFixture.console().server().func_71218_a(dimension) : null);
        // All of its chunks are there.
        field_73020_y = field_73059_b = new ChunkProviderServer(this, null, null) {
            @Override
            public boolean func_73149_a(int chunkX, int chunkZ) {
                return true;
            }
        };
    }

    /** Moves the player into this world (out of the world it was in). */
    public EntityPlayerMP enter(EntityPlayerMP player) {
        player.field_70170_p.field_73010_i.remove(player);
        player.field_70170_p = this;
        field_73010_i.add(player);
        return player;
    }

    /** Moves the player back into the server's overworld. */
    public static void leave(EntityPlayerMP player) {
        WorldServer overworld = ModFixture.console().server().func_71218_a(0);
        player.field_70170_p.field_73010_i.remove(player);
        player.field_70170_p = overworld;
        overworld.field_73010_i.add(player);
    }

    @Override
    public Block func_147439_a(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Blocks.field_150350_a);
    }

    @Override
    public int func_72805_g(int x, int y, int z) {
        return metas.getOrDefault(List.of(x, y, z), 0);
    }

    @Override
    public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
        blocks.put(List.of(x, y, z), block);
        metas.put(List.of(x, y, z), meta);
        return true;
    }

    @Override
    public boolean func_72921_c(int x, int y, int z, int meta, int flags) {
        metas.put(List.of(x, y, z), meta);
        return true;
    }

    @Override
    public TileEntity func_147438_o(int x, int y, int z) {
        return tiles.get(List.of(x, y, z));
    }

    @Override
    public void func_147455_a(int x, int y, int z, TileEntity tile) {
        tiles.put(List.of(x, y, z), tile);
    }

    @Override
    public boolean func_72899_e(int x, int y, int z) {
        return true;
    }

    @Override
    public void func_72956_a(Entity entity, String sound, float volume, float pitch) {
        sounds.add(sound);
    }

    @Override
    public void func_72908_a(double x, double y, double z, String sound, float volume, float pitch) {
        sounds.add(sound);
    }
}
