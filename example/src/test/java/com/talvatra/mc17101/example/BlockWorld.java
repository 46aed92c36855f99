package com.talvatra.mc17101.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraftforge.common.DimensionManager;

/**
 * Test data: a small server world of the fixture's server that keeps the blocks, metadata and tile entities set
 * in it (every chunk counts as loaded and keeps the entities that joined in it, every block stored is a full cube),
 * the biome set for it, and notes the sounds and world effects played in it. It is not one of the server's worlds, so the server does not tick it.
 */
public final class BlockWorld extends WorldServer {
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final Map<List<Integer>, Integer> metas = new HashMap<>();
    private final Map<List<Integer>, TileEntity> tiles = new HashMap<>();
    private final Map<List<Integer>, Chunk> chunks = new HashMap<>();
    /** Each sound played, as "name x y z" with the coordinates floored. */
    public final List<String> sounds = new ArrayList<>();
    /** Each world effect played, as "id x y z". */
    public final List<String> effects = new ArrayList<>();
    /** The biome everywhere, when set. */
    public BiomeGenBase biome;

    public BlockWorld(int dimension) {
        super(ModFixture.console().server(), null, "blocks", dimension,
                new WorldSettings(0L, WorldSettings.GameType.SURVIVAL, true, false, WorldType.field_77137_b));
        // The dimension stays the server's own world's.
        MinecraftServer server = ModFixture.console().server();
        DimensionManager.setWorld(dimension, server.func_71218_a(dimension));
        field_73059_b = new ChunkProviderServer(this, null, null) {
            @Override
            public boolean func_73149_a(int chunkX, int chunkZ) {
                return true;
            }

            @Override
            public Chunk func_73158_c(int chunkX, int chunkZ) {
                return chunks.computeIfAbsent(Arrays.asList(chunkX, chunkZ), k -> new Chunk(BlockWorld.this, chunkX, chunkZ));
            }
        };
        field_73020_y = field_73059_b;
    }

    private static List<Integer> at(int x, int y, int z) {
        return Arrays.asList(x, y, z);
    }

    /** The entity joins the world, then the chunk it stands in. */
    @Override
    public boolean func_72838_d(Entity entity) {
        if (!super.func_72838_d(entity)) return false;
        entity.field_70175_ag = true;
        entity.field_70176_ah = (int) Math.floor(entity.field_70165_t / 16.0D);
        entity.field_70162_ai = Math.max(0, Math.min(15, (int) Math.floor(entity.field_70163_u / 16.0D)));
        entity.field_70164_aj = (int) Math.floor(entity.field_70161_v / 16.0D);
        func_72964_e(entity.field_70176_ah, entity.field_70164_aj).field_76645_j[entity.field_70162_ai].add(entity);
        return true;
    }

    @Override
    public Block func_147439_a(int x, int y, int z) {
        return blocks.getOrDefault(at(x, y, z), Blocks.field_150350_a);
    }

    @Override
    public int func_72805_g(int x, int y, int z) {
        return metas.getOrDefault(at(x, y, z), 0);
    }

    @Override
    public TileEntity func_147438_o(int x, int y, int z) {
        return tiles.get(at(x, y, z));
    }

    @Override
    public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
        if (block == Blocks.field_150350_a) {
            blocks.remove(at(x, y, z));
            tiles.remove(at(x, y, z));
        } else {
            blocks.put(at(x, y, z), block);
        }
        metas.put(at(x, y, z), meta);
        return true;
    }

    @Override
    public boolean func_72921_c(int x, int y, int z, int meta, int flags) {
        metas.put(at(x, y, z), meta);
        return true;
    }

    @Override
    public void func_147455_a(int x, int y, int z, TileEntity tile) {
        tile.func_145834_a(this);
        tile.field_145851_c = x;
        tile.field_145848_d = y;
        tile.field_145849_e = z;
        tiles.put(at(x, y, z), tile);
    }

    @Override
    public BiomeGenBase func_72807_a(int x, int z) {
        return biome != null ? biome : super.func_72807_a(x, z);
    }

    @Override
    public boolean func_72899_e(int x, int y, int z) {
        return true;
    }

    @Override
    public boolean func_72904_c(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return true;
    }

    /** The boxes of the blocks the box touches. */
    @Override
    public List func_147461_a(AxisAlignedBB box) {
        List<AxisAlignedBB> touched = new ArrayList<>();
        for (List<Integer> pos : blocks.keySet()) {
            AxisAlignedBB cube = AxisAlignedBB.func_72330_a(pos.get(0), pos.get(1), pos.get(2),
                    pos.get(0) + 1, pos.get(1) + 1, pos.get(2) + 1);
            if (cube.func_72326_a(box)) touched.add(cube);
        }
        return touched;
    }

    @Override
    public List func_72945_a(Entity entity, AxisAlignedBB box) {
        return func_147461_a(box);
    }

    @Override
    public void func_72908_a(double x, double y, double z, String sound, float volume, float pitch) {
        sounds.add(sound + " " + (int) Math.floor(x) + " " + (int) Math.floor(y) + " " + (int) Math.floor(z));
    }

    @Override
    public void func_72926_e(int type, int x, int y, int z, int data) {
        effects.add(type + " " + x + " " + y + " " + z);
    }

    @Override
    public void func_72889_a(net.minecraft.entity.player.EntityPlayer except, int type, int x, int y, int z, int data) {
        func_72926_e(type, x, y, z, data);
    }
}
