package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.BlockBreakMarker;
import com.talvatra.mc17101.util.MushroomBlocks;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockHugeMushroom;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemShears;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Huge mushroom block variants: creative listing, placement metadata, silk
 * touch items and drops after shearing. Targets {@link Block} and only acts on
 * {@link BlockHugeMushroom}.
 */
@Mixin(Block.class)
public abstract class MixinBlockHugeMushroom {

    /**
     * Lists meta 14 for huge mushroom blocks in creative, plus meta 15 for
     * {@code Blocks.field_150420_aW}.
     */
    @Inject(method = "getSubBlocks", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void btb$showMushroomCapInCreative(Item item, CreativeTabs tab,
                                               List list, CallbackInfo ci) {
        // The mixin targets Block, so every block runs these hooks. Non-mushroom blocks return at
        // once and keep vanilla behaviour.
        if (!((Object) this instanceof BlockHugeMushroom)) {
            return;
        }
        list.add(new ItemStack(item, 1, 14));
        if ((Object) this == Blocks.field_150420_aW) {
            list.add(new ItemStack(item, 1, 15));
        }
        // Cancelling skips the vanilla listing, so these are the only entries shown.
        ci.cancel();
    }

    /**
     * Keeps the placed metadata for meta 14 and stem variants.
     */
    @Inject(method = "onBlockPlaced", at = @At("HEAD"), cancellable = true)
    private void btb$preserveMushroomMeta(World world, int x, int y, int z,
                                          int side, float hitX, float hitY,
                                          float hitZ, int metadata,
                                          CallbackInfoReturnable<Integer> cir) {
        if (!((Object) this instanceof BlockHugeMushroom)) {
            return;
        }
        // Other metadata falls through to the default behaviour.
        if (metadata == 14 || MushroomBlocks.isStem(metadata)) {
            cir.setReturnValue(metadata);
        }
    }

    @Inject(method = "onPostBlockPlaced", at = @At("HEAD"), cancellable = true)
    private void btb$preserveMushroomMetaPost(World world, int x, int y, int z,
                                              int meta, CallbackInfo ci) {
        if (!((Object) this instanceof BlockHugeMushroom)) {
            return;
        }
        // This must match the condition in btb$preserveMushroomMeta, so the post-placement step is
        // skipped for exactly the metadata kept there.
        if (meta == 14 || MushroomBlocks.isStem(meta)) {
            ci.cancel();
        }
    }

    /**
     * Silk touch yields the stack that matches this block and its metadata.
     */
    @Inject(method = "createStackedBlock", at = @At("HEAD"), cancellable = true)
    private void btb$silkTouchMushroomItem(int meta,
                                           CallbackInfoReturnable<ItemStack> cir) {
        if (!((Object) this instanceof BlockHugeMushroom)) {
            return;
        }
        // Every meta goes through stackFor, so the vanilla silk touch stack is never used for huge
        // mushroom blocks.
        cir.setReturnValue(MushroomBlocks.stackFor((Block) (Object) this, meta));
    }

    /**
     * Skips the vanilla drops when the block was sheared, either as marked by
     * {@link BlockBreakMarker} or because the player holds shears.
     */
    @Inject(method = "harvestBlock", at = @At("HEAD"), cancellable = true)
    private void btb$skipVanillaMushroomDropsAfterShearing(World world,
                                                           EntityPlayer player,
                                                           int x, int y, int z,
                                                           int meta,
                                                           CallbackInfo ci) {
        if (!((Object) this instanceof BlockHugeMushroom)) {
            return;
        }
        // consume always runs first and clears the mark. The shears test runs only when no mark
        // was found, and && binds tighter than ||, so a null held item is never dereferenced.
        boolean sheared = BlockBreakMarker.SHEARED.consume(world, x, y, z)
                || player.func_70694_bm() != null
                && player.func_70694_bm().func_77973_b() instanceof ItemShears;
        if (sheared) {
            // Cancelling skips all of harvestBlock for this break, not only its drops.
            ci.cancel();
        }
    }
}
