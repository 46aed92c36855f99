package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.PistonTileAccess;
import com.talvatra.mc17101.block.BlockObserver;
import com.talvatra.mc17101.block.BlockSlimeBlock;
import com.talvatra.mc17101.core.Observers;
import com.talvatra.mc17101.core.SlimePistons;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityPiston;
import net.minecraft.util.Facing;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// Moving-piston tile entity hooks: ticks and landings run with chunk loading
// suspended, a landed observer is reported to Observers, and an entity pushed
// by a moving slime block is launched along the piston's facing instead of
// being moved.
//
// `field_145874_j` is the piston's facing; `Entity.moveEntity` is called once
// per colliding entity with the displacement to apply.
@Mixin(TileEntityPiston.class)
public abstract class MixinTileEntityPistonSlimeLaunch implements PistonTileAccess {

    @Shadow
    private boolean field_145872_l;

    @Shadow
    private Block field_145869_a;

    @Shadow
    private int field_145874_j;

    @Shadow
    private boolean field_145875_k;

    @Shadow
    private float field_145873_m;

    /**
     * Exposes the shadowed field_145872_l to code holding a PistonTileAccess.
     */
    @Override
    public boolean btb$headRendered() {
        return field_145872_l;
    }

    // Runs the tick with chunk loading suspended for this piston.
    @WrapMethod(method = "updateEntity")
    private void btb$tickLoadsNoChunk(Operation<Void> original) {
        TileEntity self = (TileEntity) (Object) this;
        // The flag from beginNoLoad goes back to endNoLoad in the finally block, so the suspension
        // ends even if the tick throws.
        boolean began = SlimePistons.beginNoLoad(self.func_145831_w());
        try {
            // Once the move is complete, the supporting block is landed before
            // the vanilla tick runs.
            if (field_145873_m >= 1.0F && self.func_145831_w() != null) {
                // Skipped while the tile entity has no world.
                SlimePistons.landSupportFirst(self.func_145831_w(),
                        self.field_145851_c, self.field_145848_d, self.field_145849_e, field_145869_a);
            }
            // Only a tile entity that was still present before the tick and is
            // gone after it counts as a fresh landing.
            boolean wasMoving = !self.func_145837_r();
            original.call();
            if (wasMoving && self.func_145837_r() && self.func_145831_w() != null
                    && BlockObserver.isObserver(field_145869_a)) {
                Observers.landed(self.func_145831_w(),
                        self.field_145851_c, self.field_145848_d, self.field_145849_e);
            }
        } finally {
            SlimePistons.endNoLoad(began);
        }
    }

    // Same as the tick above, for a landing forced through clearPistonTileEntity.
    @WrapMethod(method = "clearPistonTileEntity")
    private void btb$landingLoadsNoChunk(Operation<Void> original) {
        TileEntity self = (TileEntity) (Object) this;
        boolean began = SlimePistons.beginNoLoad(self.func_145831_w());
        try {
            // Captured before the landing: a tile entity already invalidated is
            // not a fresh landing.
            boolean wasMoving = !self.func_145837_r();
            // Unlike the tick, no supporting block is landed before this call.
            original.call();
            if (wasMoving && self.func_145837_r() && self.func_145831_w() != null
                    && BlockObserver.isObserver(field_145869_a)) {
                Observers.landed(self.func_145831_w(),
                        self.field_145851_c, self.field_145848_d, self.field_145849_e);
            }
        } finally {
            SlimePistons.endNoLoad(began);
        }
    }

    @WrapOperation(method = "func_145863_a",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/entity/Entity;moveEntity(DDD)V"))
    private void btb$launchFromSlime(Entity entity, double dx, double dy, double dz,
            Operation<Void> original) {
        // An entity is launched only while field_145875_k is true and the moving block is slime.
        // In every other case it is moved normally.
        if (!field_145875_k || !BlockSlimeBlock.isSlime(field_145869_a)) {
            original.call(entity, dx, dy, dz);
            return;
        }
        int facing = field_145874_j;
        // facing indexes the six-entry Facing offset arrays below, so only 0 to 5 can be used.
        if (facing < 0 || facing > 5) {
            // Not a valid facing: fall back to the normal push.
            original.call(entity, dx, dy, dz);
            return;
        }
        // Sets the velocity on the facing's axis instead of moving the entity.
        switch (facing >> 1) {
            case 0: entity.field_70181_x = Facing.field_71587_c[facing]; break;
            case 1: entity.field_70179_y = Facing.field_71585_d[facing]; break;
            default: entity.field_70159_w = Facing.field_71586_b[facing]; break;
        }
    }
}
