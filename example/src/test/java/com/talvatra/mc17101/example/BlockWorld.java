package com.talvatra.mc17101.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.ChunkProviderServer;

/**
 * Test data: a {@link TestWorld} of the overworld's dimension whose blocks are full cubes to collide with, whose
 * chunks keep the entities that joined them and whose tile entities know their place, with the biome set for it;
 * it notes the world effects played in it.
 */
public final class BlockWorld extends TestWorld {
    private final Set<List<Integer>> solid = new HashSet<>();
    private final Map<List<Integer>, Chunk> chunks = new HashMap<>();
    /** Each world effect played, as "id x y z". */
    public final List<String> effects = new ArrayList<>();
    /** The biome everywhere, when set. */
    public BiomeGenBase biome;

    public BlockWorld(int dimension) {
        super(dimension);
        field_73020_y = field_73059_b = new ChunkProviderServer(this, null, null) {
            @Override
            public boolean func_73149_a(int chunkX, int chunkZ) {
                return true;
            }

            @Override
            public Chunk func_73158_c(int chunkX, int chunkZ) {
                return chunks.computeIfAbsent(Arrays.asList(chunkX, chunkZ), k -> new Chunk(BlockWorld.this, chunkX, chunkZ));
            }
        };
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
    public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
        if (block == Blocks.field_150350_a) solid.remove(Arrays.asList(x, y, z));
        else solid.add(Arrays.asList(x, y, z));
        return super.func_147465_d(x, y, z, block, meta, flags);
    }

    @Override
    public void func_147455_a(int x, int y, int z, TileEntity tile) {
        tile.func_145834_a(this);
        tile.field_145851_c = x;
        tile.field_145848_d = y;
        tile.field_145849_e = z;
        super.func_147455_a(x, y, z, tile);
    }

    @Override
    public BiomeGenBase func_72807_a(int x, int z) {
        return biome != null ? biome : super.func_72807_a(x, z);
    }

    @Override
    public boolean func_72904_c(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return true;
    }

    /** The boxes of the blocks the box touches. */
    @Override
    public List func_147461_a(AxisAlignedBB box) {
        List<AxisAlignedBB> touched = new ArrayList<>();
        for (List<Integer> pos : solid) {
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
    public void func_72926_e(int type, int x, int y, int z, int data) {
        effects.add(type + " " + x + " " + y + " " + z);
    }

    @Override
    public void func_72889_a(EntityPlayer except, int type, int x, int y, int z, int data) {
        func_72926_e(type, x, y, z, data);
    }
}
