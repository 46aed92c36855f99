/*
 * Counts a use of Items.field_151033_d only when activating a TNT block with it actually spawned
 * an entity. The method wrapper arms a thread-local flag around onBlockActivated, and the
 * spawnEntityInWorld wrapper inside func_150114_a stores whether the spawn succeeded. The outer
 * wrapper reads the flag after the original returns.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.BlockTNT;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockTNT.class)
public abstract class MixinBlockTNTUseStats {

    /**
     * Has three states: null outside an armed activation, false while armed with no successful
     * spawn yet, and true after a spawn reported success.
     */
    @Unique
    private static final ThreadLocal<Boolean> btb$directFlintSpawnedTnt = new ThreadLocal<Boolean>();

    @WrapMethod(method = "onBlockActivated")
    private boolean btb$countDirectFlintIgnition(World world, int x, int y, int z, EntityPlayer player, int side,
            float hitX, float hitY, float hitZ, Operation<Boolean> original) {

        ItemStack held = player.func_71045_bC();

        boolean directFlintUse = !world.field_72995_K && held != null && held.func_77973_b() == Items.field_151033_d;
        if (!directFlintUse) {
            return original.call(
                world,
                x,
                y,
                z,
                player,
                side,
                hitX,
                hitY,
                hitZ);
        }

        // Arming with false means that an activation which never reaches the spawn, or whose spawn
        // fails, stays uncounted even when it returns true.
        btb$directFlintSpawnedTnt.set(false);
        try {
            boolean activated = original.call(
                world,
                x,
                y,
                z,
                player,
                side,
                hitX,
                hitY,
                hitZ);

            if (activated && Boolean.TRUE.equals(btb$directFlintSpawnedTnt.get())) {
                VanillaUseStatHelper.increment(
                    player,
                    Items.field_151033_d);
            }
            return activated;
        } finally {
            // Cleared in finally, even on an exception, so any later func_150114_a call on this
            // thread sees null and leaves the flag alone.
            btb$directFlintSpawnedTnt.remove();
        }
    }

    @WrapOperation(
        method = "func_150114_a",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/World;spawnEntityInWorld(Lnet/minecraft/entity/Entity;)Z"))
    private boolean btb$capturePrimedTntSpawn(World world, Entity primedTnt, Operation<Boolean> original) {
        boolean spawned = original.call(world, primedTnt);

        // Records only while armed; if two spawns happen in one activation, the last result wins,
        // so true then false ends uncounted.
        if (btb$directFlintSpawnedTnt.get() != null) {
            btb$directFlintSpawnedTnt.set(spawned);
        }

        return spawned;
    }
}
