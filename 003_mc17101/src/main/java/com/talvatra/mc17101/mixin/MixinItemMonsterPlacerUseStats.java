/*
 * Makes spawn-egg use report only what was really spawned. The inner spawnCreature wrapper records
 * in a thread-local whether spawnEntityInWorld accepted the entity; the outer wrapper then returns
 * null unless it did, and the living-sound call is skipped unless it did. When world.field_72995_K
 * is false, onItemUse returns whether its spawnCreature call produced an entity, passed through a
 * second thread-local. The right-click handler adds a vanilla use stat for Items.field_151063_bx
 * when its spawnCreature call returns non-null. Each slot is set and read within one call on one
 * thread.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemMonsterPlacer;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemMonsterPlacer.class)
public abstract class MixinItemMonsterPlacerUseStats {

    /**
     * Holds TRUE during a spawnCreature call only after spawnEntityInWorld returned true there.
     * Read by the outer spawnCreature wrapper and by the sound wrapper.
     */
    @Unique
    private static final ThreadLocal<Boolean> btb$spawnCreatureSucceeded = new ThreadLocal<Boolean>();

    /**
     * Starts as FALSE in each onItemUse with field_72995_K false. It becomes TRUE only when the
     * spawnCreature call inside that onItemUse returns an entity.
     */
    @Unique
    private static final ThreadLocal<Boolean> btb$blockUseSucceeded = new ThreadLocal<Boolean>();

    /** Return only the entity that vanilla itself accepted into the world. */
    @WrapMethod(method = "spawnCreature")
    private static Entity btb$returnOnlySpawnedCreature(World world, int entityId,
                                                        double x, double y, double z,
                                                        Operation<Entity> original) {
        // Cleared before the call, so if spawnEntityInWorld is never reached the slot is null and
        // the entity is turned into null.
        btb$spawnCreatureSucceeded.remove();
        try {
            final Entity entity = original.call(world, entityId, x, y, z);
            // Example: spawnEntityInWorld returns false, so the slot holds FALSE and the caller
            // gets null even though an entity object was built.
            return Boolean.TRUE.equals(btb$spawnCreatureSucceeded.get()) ? entity : null;
        } finally {
            btb$spawnCreatureSucceeded.remove();
        }
    }

    @WrapOperation(method = "spawnCreature",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/World;"
                             + "spawnEntityInWorld(Lnet/minecraft/entity/Entity;)Z"))
    private static boolean btb$captureCreatureSpawn(World world, Entity entity,
                                                    Operation<Boolean> original) {
        final boolean spawned = original.call(world, entity);
        btb$spawnCreatureSucceeded.set(spawned);
        return spawned;
    }

    /** Play the creature's living sound only when it was actually spawned. */
    @WrapOperation(method = "spawnCreature",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/entity/EntityLiving;playLivingSound()V"))
    private static void btb$playSoundOnlyAfterSpawn(EntityLiving living, Operation<Void> original) {
        // Depends on spawnEntityInWorld having run earlier in the same spawnCreature call. An
        // empty slot or FALSE skips the sound.
        if (Boolean.TRUE.equals(btb$spawnCreatureSucceeded.get())) {
            original.call(living);
        }
    }

    /** On the server, block-targeted eggs report whether a creature actually spawned. */
    @WrapMethod(method = "onItemUse")
    private boolean btb$returnActualBlockSpawn(ItemStack stack, EntityPlayer player, World world,
                                               int x, int y, int z, int side,
                                               float hitX, float hitY, float hitZ,
                                               Operation<Boolean> original) {
        // With field_72995_K true, the original result is returned untouched and the second slot
        // is not used.
        if (world.field_72995_K) {
            return original.call(stack, player, world, x, y, z, side, hitX, hitY, hitZ);
        }

        // Set to FALSE rather than cleared, so an onItemUse that never reaches spawnCreature
        // returns false.
        btb$blockUseSucceeded.set(Boolean.FALSE);
        try {
            // The original's own return value is discarded; only the captured outcome decides the
            // result.
            original.call(stack, player, world, x, y, z, side, hitX, hitY, hitZ);
            return Boolean.TRUE.equals(btb$blockUseSucceeded.get());
        } finally {
            btb$blockUseSucceeded.remove();
        }
    }

    @WrapOperation(method = "onItemUse",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/item/ItemMonsterPlacer;"
                             + "spawnCreature(Lnet/minecraft/world/World;IDDD)"
                             + "Lnet/minecraft/entity/Entity;"))
    private Entity btb$captureBlockSpawn(World world, int entityId,
                                         double x, double y, double z,
                                         Operation<Entity> original) {
        final Entity entity = original.call(world, entityId, x, y, z);
        // Because spawnCreature is itself wrapped above, entity is already null here when
        // spawnEntityInWorld refused it.
        btb$blockUseSucceeded.set(entity != null);
        return entity;
    }

    @WrapOperation(method = "onItemRightClick",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/item/ItemMonsterPlacer;"
                             + "spawnCreature(Lnet/minecraft/world/World;IDDD)"
                             + "Lnet/minecraft/entity/Entity;"))
    private Entity btb$countLiquidSpawn(World world, int entityId,
                                        double x, double y, double z,
                                        Operation<Entity> original,
                                        @Local(argsOnly = true) EntityPlayer player) {
        final Entity entity = original.call(world, entityId, x, y, z);
        if (entity != null) {
            VanillaUseStatHelper.increment(player, Items.field_151063_bx);
        }
        return entity;
    }
}
