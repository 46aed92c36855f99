package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PistonDoors;
import com.talvatra.mc17101.core.SlimePistons;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockPistonBase;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link PistonDoors} decide which blocks pistons may push and makes the
 * other half of a pushed door move along with it.
 */
@Mixin(BlockPistonBase.class)
public abstract class MixinBlockPistonBasePush {

    /**
     * Shadow stub: Mixin routes calls to the vanilla method, so this body is never meant to run.
     */
    @Shadow
    private static boolean func_150077_h(World world, int x, int y, int z, int side) {
        throw new AssertionError();
    }

    /**
     * Uses the verdict of {@link PistonDoors#canPush} where it gives one.
     */
    @Inject(method = "canPushBlock", at = @At("HEAD"), cancellable = true)
    private static void btb$pushDoorsAndSensors(Block block, World world,
                                                int x, int y, int z,
                                                boolean pushing,
                                                CallbackInfoReturnable<Boolean> cir) {
        // A null verdict leaves the vanilla check in charge, while true or false overrides it.
        Boolean verdict = PistonDoors.canPush(block, pushing);
        if (verdict != null) {
            cir.setReturnValue(verdict);
        }
    }

    /**
     * A path the piston itself already rules out must stay ruled out, which is
     * why the partner can only add refusals here and never lift one.
     */
    @Inject(method = "canExtend", at = @At("RETURN"), cancellable = true)
    private static void btb$doorHalvesFollow(World world, int x, int y, int z,
                                             int side, CallbackInfoReturnable<Boolean> cir) {
        // An extension already refused stays refused, without asking about partners.
        if (!cir.getReturnValueZ()) {
            return;
        }
        List<int[]> partners = PistonDoors.partners(world, x, y, z, side);
        if (partners.isEmpty()) {
            return;
        }
        if (!PistonDoors.canCarry(world, partners, side)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * For a vanilla extension with door halves in the way, checks that the
     * piston can extend, moves the partner halves and then extends.
     */
    @WrapMethod(method = "tryExtend")
    private boolean btb$carryDoorHalves(World world, int x, int y, int z, int side, Operation<Boolean> original) {
        // Non-vanilla plans get no partner carrying.
        if (SlimePistons.extensionPlan(world, x, y, z, side) != SlimePistons.Plan.VANILLA) {
            return original.call(world, x, y, z, side);
        }
        List<int[]> partners = PistonDoors.partners(world, x, y, z, side);
        if (partners.isEmpty()) {
            return original.call(world, x, y, z, side);
        }
        // The extend check comes before carry, so partner halves are never moved for a piston that
        // cannot extend.
        if (!func_150077_h(world, x, y, z, side)) {
            return false;
        }
        PistonDoors.carry(world, partners, side);
        return original.call(world, x, y, z, side);
    }
}
