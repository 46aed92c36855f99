/*
 * Wraps World.spawnEntityInWorld so that PlayerActionStats records an entity only when the spawn
 * actually succeeds.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(World.class)
public abstract class MixinWorldSpawnActionStats {

    @WrapMethod(method = "spawnEntityInWorld")
    private boolean btb$recordSuccessfulActionSpawn(Entity entity, Operation<Boolean> original) {
        // The original runs first; a false result means the entity was refused and is not
        // recorded.
        boolean spawned = original.call(entity);
        if (spawned) {
            PlayerActionStats.recordSpawnedEntity(entity);
        }
        return spawned;
    }
}
