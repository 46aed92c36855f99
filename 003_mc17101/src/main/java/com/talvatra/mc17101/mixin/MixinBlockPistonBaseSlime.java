package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.PistonPushAccess;
import com.talvatra.mc17101.core.PistonReplay;
import com.talvatra.mc17101.core.SlimePistons;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.Block;
import net.minecraft.block.BlockPistonBase;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Slime pistons: extension and sticky retraction are handed to SlimePistons whenever it claims the
 * move, and block events run without loading chunks and are recorded for PistonReplay.
 */
@Mixin(BlockPistonBase.class)
public abstract class MixinBlockPistonBaseSlime implements PistonPushAccess {

    /**
     * Read-only flag passed to SlimePistons.extend; the retraction takeover below runs only while
     * it is true.
     */
    @Shadow @Final private boolean field_150082_a;

    /** Vanilla canPushBlock, for SlimePistons' reach math. */
    @Shadow
    private static boolean func_150080_a(Block blockAtPos, World world,
                                         int x, int y, int z, boolean pullingAllowed) {
        // Mixin replaces this body with the target method, so the throw only fires if the shadow
        // is not applied.
        throw new AssertionError();
    }

    /**
     * Asked on the server before a takeover retraction; a true result keeps the piston extended
     * and rejects the event.
     */
    @Shadow
    private boolean func_150072_a(World world, int x, int y, int z, int facing) {
        throw new AssertionError();
    }

    /**
     * Bridge for PistonPushAccess, since the vanilla method is private static and cannot be called
     * from outside.
     */
    @Override
    public boolean btb$canPushBlock(Block block, World world,
                                    int x, int y, int z, boolean destroy) {
        return func_150080_a(block, world, x, y, z, destroy);
    }

    /**
     * Runs every block event under SlimePistons' no-load mode, so nothing inside it can force a chunk
     * to load, and records the event with PistonReplay.
     */
    @WrapMethod(method = "onBlockEventReceived")
    private boolean btb$eventLoadsNoChunk(World world, int x, int y, int z, int eventId, int eventParam,
                                          Operation<Boolean> original) {
        // beginNoLoad returns the earlier state so endNoLoad can restore it instead of simply
        // switching no-load off.
        boolean prev = SlimePistons.beginNoLoad(world);
        boolean recording = PistonReplay.begin(world);
        // Stays false if the original call throws, so PistonReplay.end is told the event did not
        // succeed.
        boolean done = false;
        try {
            done = original.call(world, x, y, z, eventId, eventParam);
            return done;
        } finally {
            // Closed in the reverse order of opening, so recording ends while no-load mode is
            // still active.
            PistonReplay.end(recording, world, x, y, z, done);
            SlimePistons.endNoLoad(prev);
        }
    }

    /**
     * On the client every block event is accepted as it is; the server has already decided.
     */
    @Inject(method = "onBlockEventReceived", at = @At("HEAD"), cancellable = true)
    private void btb$clientFollowsServer(World world, int x, int y, int z, int eventId,
                                         int eventParam, CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value cancels the call, so on the client the vanilla body and the
        // other head injection do not run.
        if (world.field_72995_K) cir.setReturnValue(true);
    }

    /**
     * On the server, power is only read from positions SlimePistons reports as loaded; anything else
     * counts as unpowered. The client always reads the real value.
     */
    @WrapOperation(method = "isIndirectlyPowered",
                   at = @At(value = "INVOKE", target = "Lnet/minecraft/world/World;getIndirectPowerOutput(IIII)Z"))
    private boolean btb$powerFromLoadedOnly(World world, int x, int y, int z, int side,
                                            Operation<Boolean> original) {
        // Loading is checked per column, so only x and z are passed.
        if (world.field_72995_K || SlimePistons.loaded(world, x, z)) {
            return original.call(world, x, y, z, side);
        }
        // Unpowered, so a neighbour in an unloaded position never powers the piston on the server.
        return false;
    }

    /**
     * SLIME hands the check to SlimePistons, BLOCKED refuses, and any other plan leaves the return
     * value unset so vanilla runs.
     */
    @Inject(method = "canExtend", at = @At("HEAD"), cancellable = true)
    private static void btb$slimeCanExtend(World world, int x, int y, int z, int facing,
                                           CallbackInfoReturnable<Boolean> cir) {
        SlimePistons.Plan plan = SlimePistons.extensionPlan(world, x, y, z, facing);
        if (plan == SlimePistons.Plan.SLIME) {
            cir.setReturnValue(SlimePistons.canExtend(world, x, y, z, facing));
        } else if (plan == SlimePistons.Plan.BLOCKED) {
            cir.setReturnValue(false);
        }
        // Otherwise vanilla decides.
    }

    /**
     * Uses the same plan as canExtend, so the check and the actual move choose the same path.
     */
    @Inject(method = "tryExtend", at = @At("HEAD"), cancellable = true)
    private void btb$slimeExtend(World world, int x, int y, int z, int facing,
                                 CallbackInfoReturnable<Boolean> cir) {
        SlimePistons.Plan plan = SlimePistons.extensionPlan(world, x, y, z, facing);
        if (plan == SlimePistons.Plan.SLIME) {
            cir.setReturnValue(SlimePistons.extend(world, x, y, z, facing, field_150082_a));
        } else if (plan == SlimePistons.Plan.BLOCKED) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Event 1 is the retraction; eventParam is the facing, and anything outside 0 to 5 is left to
     * vanilla.
     */
    @Inject(method = "onBlockEventReceived", at = @At("HEAD"), cancellable = true)
    private void btb$slimeRetract(World world, int x, int y, int z, int eventId, int eventParam,
                                  CallbackInfoReturnable<Boolean> cir) {
        // Only the sticky retract event belongs to this mixin, and only once SlimePistons says yes.
        if (eventId != 1 || !field_150082_a || eventParam < 0 || eventParam > 5) return;
        // When SlimePistons declines, vanilla handles the retraction.
        if (!SlimePistons.handlesRetraction(world, x, y, z, eventParam)) return;

        if (!world.field_72995_K && func_150072_a(world, x, y, z, eventParam)) {
            // Keep the extended bit set and reject the event.
            world.func_72921_c(x, y, z, eventParam | 8, 2);
            cir.setReturnValue(false);
            return;
        }
        // The cast through Object is needed because this mixin class is not a Block at compile
        // time.
        SlimePistons.retract(world, x, y, z, eventParam, (Block) (Object) this);
        cir.setReturnValue(true);
    }
}
