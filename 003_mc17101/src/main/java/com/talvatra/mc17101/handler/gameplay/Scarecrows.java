/*
 * Keeps an in-memory set of scarecrow base-block positions for each world, filled by add and
 * emptied by remove, and answers whether a point falls within any post's radius. SpawnGuard calls
 * protects on each server-side spawn check for an IMob and denies the spawn when the point is
 * covered. Every access to the shared map goes through synchronized static methods.
 */
package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.entity.monster.IMob;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.living.LivingSpawnEvent;

/**
 * 稻草人区域跟踪：每个世界维护一组稻草人坐标集，供敌对怪物自然生成拦截
 * （{@link SpawnGuard}）使用。仅存于内存、不持久化；世界被回收后随之释放。
 */
public final class Scarecrows {

    /** 威慑半径（方块）。 */
    public static final double RADIUS = 8.0D;

    /**
     * Because the keys are weak, a world that is no longer referenced can drop out of the map. A
     * world's set is created on its first add and stays in place even after it becomes empty.
     */
    private static final Map<World, Set<ChunkCoordinates>> POSTS = new WeakHashMap<World, Set<ChunkCoordinates>>();

    private Scarecrows() {}

    /** 注册一个稻草人（基础方块坐标）。 */
    public static synchronized void add(World world, int x, int y, int z) {
        Set<ChunkCoordinates> set = POSTS.get(world);
        if (set == null) {
            POSTS.put(world, set = new HashSet<ChunkCoordinates>());
        }
        // Registering the same block twice adds nothing, because ChunkCoordinates compares by
        // value.
        set.add(new ChunkCoordinates(x, y, z));
    }

    /** 注销一个稻草人。 */
    public static synchronized void remove(World world, int x, int y, int z) {
        Set<ChunkCoordinates> set = POSTS.get(world);
        if (set != null) {
            set.remove(new ChunkCoordinates(x, y, z));
        }
    }

    public static synchronized int count(World world) {
        Set<ChunkCoordinates> set = POSTS.get(world);
        return set == null ? 0 : set.size();
    }

    /**
     * 点 (x,y,z) 是否落进任一稻草人的威慑范围：水平距离 ≤ {@link #RADIUS} + margin，
     * 竖向差 ≤ 同量（竖向以基础方块上方 1.5 格为中心）。
     */
    public static synchronized boolean protects(World world, double x, double y, double z, double margin) {
        Set<ChunkCoordinates> set = POSTS.get(world);
        if (set == null || set.isEmpty()) {
            return false;
        }
        // The test is a cylinder, not a sphere. With margin 0 a post at (0,64,0) is centered at
        // (0.5,65.5,0.5). The point (6.5,70,0.5) gives dx²+dz² = 36 ≤ 64 and |dy| = 4.5 ≤ 8, so it
        // is covered. At x = 8.6, 65.61 > 64, so it is not.
        double horizontalMax2 = (RADIUS + margin) * (RADIUS + margin);
        double verticalMax = RADIUS + margin;
        for (ChunkCoordinates p : set) {
            double dx = x - (p.field_71574_a + 0.5D);
            double dz = z - (p.field_71573_c + 0.5D);
            double dy = y - (p.field_71572_b + 1.5D);
            if (dx * dx + dz * dz <= horizontalMax2 && Math.abs(dy) <= verticalMax) {
                return true;
            }
        }
        return false;
    }

    /** 敌对怪物自然生成拦截（仅 {@link IMob}）。 */
    public static final class SpawnGuard {
        @SubscribeEvent
        public void onCheckSpawn(LivingSpawnEvent.CheckSpawn event) {
            if (event.world.field_72995_K || !(event.entityLiving instanceof IMob)) {
                return;
            }
            // A zero margin means the area is exactly RADIUS blocks across horizontally and
            // vertically.
            if (protects(event.world, event.x, event.y, event.z, 0.0D)) {
                event.setResult(Event.Result.DENY);
            }
        }
    }
}
