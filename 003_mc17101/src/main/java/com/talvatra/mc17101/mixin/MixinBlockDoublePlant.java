/*
 * Adjusts shearing of tall plants, treating plant type 2 as double grass and type 3 as large fern.
 * The isShearable and onSheared injections always cancel and decide from func_149885_e at the
 * position. A HEAD injection on func_149886_b returns true early for positions already marked in
 * BlockBreakMarker.SHEARED; for large ferns it drops the fern itself, counts a stat and marks the
 * position. A RETURN injection marks the position whenever the original returns true. The marker
 * is shared with the dead bush break path, which consumes it.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.BlockBreakMarker;

import java.util.ArrayList;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoublePlant;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.stats.StatList;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockDoublePlant.class)
public abstract class MixinBlockDoublePlant {

    /**
     * These type codes are compared with the results of func_149885_e and func_149890_d.
     */
    @Unique
    private static final int btb$DOUBLE_GRASS_TYPE = 2;
    @Unique
    private static final int btb$LARGE_FERN_TYPE = 3;

    @Shadow
    public abstract int func_149885_e(IBlockAccess world, int x, int y, int z);

    /**
     * Double grass and large fern are shearable, judged by the actual plant type at the
     * position. Double grass drops two tall grass, large fern drops itself.
     */
    @Inject(method = "isShearable", at = @At("HEAD"), cancellable = true, remap = false)
    private void btb$useActualPlantTypeForShearing(ItemStack shears, IBlockAccess world,
            int x, int y, int z, CallbackInfoReturnable<Boolean> cir) {
        // The type comes from the world position, so any plant type other than 2 or 3 returns
        // false, and the vanilla check never runs.
        int plantType = this.func_149885_e(world, x, y, z);
        cir.setReturnValue(plantType == btb$DOUBLE_GRASS_TYPE || plantType == btb$LARGE_FERN_TYPE);
    }

    @Inject(method = "onSheared", at = @At("HEAD"), cancellable = true, remap = false)
    private void btb$dropActualShearedPlant(ItemStack shears, IBlockAccess world, int x, int y,
            int z, int fortune, CallbackInfoReturnable<ArrayList<ItemStack>> cir) {
        int plantType = this.func_149885_e(world, x, y, z);
        // Types other than 2 and 3 get an empty list, and vanilla onSheared never runs because a
        // return value is always set.
        ArrayList<ItemStack> drops = new ArrayList<ItemStack>();
        if (plantType == btb$DOUBLE_GRASS_TYPE) {
            // Double grass yields two of field_150329_H with damage 1, and large fern yields one
            // field_150398_cm with damage 3.
            drops.add(new ItemStack(Blocks.field_150329_H, 2, 1));
        } else if (plantType == btb$LARGE_FERN_TYPE) {
            drops.add(new ItemStack(Blocks.field_150398_cm, 1, 3));
        }
        cir.setReturnValue(drops);
    }

    @Inject(method = "func_149886_b(Lnet/minecraft/world/World;IIIILnet/minecraft/entity/player/EntityPlayer;)Z",
            at = @At("HEAD"),
            cancellable = true)
    private void btb$onShearDrop(World world, int x, int y, int z, int meta, EntityPlayer player,
            CallbackInfoReturnable<Boolean> ci) {
        // A marked position returns true at once without dropping again, so a repeated call at the
        // same coordinates cannot duplicate the item.
        if (BlockBreakMarker.SHEARED.isMarked(world, x, y, z)) {
            ci.setReturnValue(true);
            return;
        }
        // Here the type is derived from the metadata argument with the static func_149890_d,
        // unlike the world lookup used in the shear hooks.
        int plantType = BlockDoublePlant.func_149890_d(meta);
        // Every type except large fern falls through to the original method, whose true result the
        // RETURN injection marks.
        if (plantType != btb$LARGE_FERN_TYPE) {
            return;
        }

        // The counted stat is the StatList.field_75934_C entry indexed by the block id of
        // field_150398_cm, raised by 1.
        player.func_71064_a(StatList.field_75934_C[Block.func_149682_b(Blocks.field_150398_cm)], 1);
        ItemStack drop = new ItemStack(Blocks.field_150398_cm, 1, 3);
        // The item spawns at the block centre, offset by 0.5 on each axis.
        EntityItem entityItem = new EntityItem(world, x + 0.5d, y + 0.5d, z + 0.5d, drop);
        entityItem.field_145804_b = 10;
        world.func_72838_d(entityItem);
        // Marking after spawning lets the early return at the top block a second drop at these
        // coordinates.
        BlockBreakMarker.SHEARED.mark(world, x, y, z);
        ci.setReturnValue(true);
    }

    @Inject(method = "func_149886_b(Lnet/minecraft/world/World;IIIILnet/minecraft/entity/player/EntityPlayer;)Z",
            at = @At("RETURN"))
    private void btb$markVanillaShear(World world, int x, int y, int z, int meta, EntityPlayer player,
            CallbackInfoReturnable<Boolean> cir) {
        // Only a true result from the original marks the position; a false result leaves it
        // unmarked.
        if (cir.getReturnValueZ()) {
            BlockBreakMarker.SHEARED.mark(world, x, y, z);
        }
    }
}
