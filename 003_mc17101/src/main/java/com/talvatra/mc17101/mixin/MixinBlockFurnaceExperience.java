package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.FurnaceExperienceAccess;

import net.minecraft.block.Block;
import net.minecraft.block.BlockFurnace;
import net.minecraft.entity.item.EntityXPOrb;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pays out the experience banked in the furnace tile entity when the
 * furnace block is broken.
 *
 * <p>Hooks {@code BlockFurnace.breakBlock} at the head and, if the tile
 * entity implements {@link FurnaceExperienceAccess} and has banked XP,
 * spawns {@link EntityXPOrb}s at the furnace's position, split with
 * {@code EntityXPOrb.func_70527_a}.
 *
 * <p>Skipped on the client and while vanilla's static keep-inventory flag
 * {@code field_149934_M} is set.
 */
@Mixin(BlockFurnace.class)
public abstract class MixinBlockFurnaceExperience {

    @Shadow private static boolean field_149934_M;

    @Inject(method = "breakBlock", at = @At("HEAD"))
    private void btb$releaseBankedExperience(World world, int x, int y, int z, Block oldBlock, int oldMeta, CallbackInfo ci) {
        // The flag is static and shared by all furnaces, so while it is set no break pays out. XP
        // orbs are only spawned when field_72995_K is false.
        if (field_149934_M || world.field_72995_K) {
            return;
        }

        TileEntity tile = world.func_147438_o(x, y, z);
        if (!(tile instanceof FurnaceExperienceAccess)) {
            return;
        }

        FurnaceExperienceAccess accessor = (FurnaceExperienceAccess) tile;
        if (!accessor.btb$hasBankedExperience()) {
            return;
        }

        // The amount is claimed once, before the loop. The loop then spends all of it.
        int remaining = accessor.btb$claimSmeltingExperience();
        while (remaining > 0) {
            // Each orb gets the value func_70527_a picks from what is left. The loop ends only if
            // that value is positive and no larger than remaining.
            int value = EntityXPOrb.func_70527_a(remaining);
            remaining -= value;
            // Orbs appear at the block's centre, offset by 0.5 on each axis.
            world.func_72838_d(new EntityXPOrb(world, x + 0.5, y + 0.5, z + 0.5, value));
        }
    }
}
