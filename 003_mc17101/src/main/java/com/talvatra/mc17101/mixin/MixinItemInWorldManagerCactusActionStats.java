/*
 * Wraps the server-side tryHarvestBlock. A harvest that succeeds on Blocks.field_150434_aF, while
 * the player's func_71045_bC returns null, adds one to cactusBlocksBrokenBarehanded. The block and
 * the empty-hand test are captured before the original call and its result after.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ItemInWorldManager.class)
public abstract class MixinItemInWorldManagerCactusActionStats {

    @Shadow public World field_73092_a;
    @Shadow public EntityPlayerMP field_73090_b;

    @WrapMethod(method = "tryHarvestBlock")
    private boolean btb$countSuccessfulBarehandedCactusBreak(int x, int y, int z,
                                                             Operation<Boolean> original) {
        // Read before the original call, because after a successful harvest a read at this
        // position could see a different block.
        final Block originalBlock = this.field_73092_a.func_147439_a(x, y, z);
        final boolean barehanded = this.field_73090_b.func_71045_bC() == null;
        final boolean removed = original.call(x, y, z);

        // All three conditions must hold. A refused harvest (false) counts nothing even when the
        // block matched.
        if (removed && barehanded && originalBlock == Blocks.field_150434_aF) {
            PlayerActionStats.increment(
                    this.field_73090_b,
                    PlayerActionStats.cactusBlocksBrokenBarehanded,
                    1
            );
        }

        return removed;
    }
}
