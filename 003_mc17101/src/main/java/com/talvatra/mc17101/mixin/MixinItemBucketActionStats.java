/*
 * Records bucket fills and empties made through ItemBucket.onItemRightClick by wrapping three
 * calls inside it. A fill handled by a FillBucketEvent listener is caught at EventBus.post, a
 * vanilla fill at func_150910_a, and an empty at tryPlaceContainedLiquid. Each path bumps a
 * PlayerActionStats counter and the VanillaUseStatHelper use count for the bucket item, and logs a
 * HistoryRecorder entry with the position and a liquid or item name when a position is known.
 * Every wrapper returns the wrapped call's result unchanged, so the bucket's own behavior is not
 * altered.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.talvatra.mc17101.history.HistoryRecorder;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.eventhandler.EventBus;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBucket;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.player.FillBucketEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemBucket.class)
public abstract class MixinItemBucketActionStats
{
    @WrapOperation(method = "onItemRightClick",
            at = @At(value = "INVOKE", target = "Lcpw/mods/fml/common/eventhandler/EventBus;post(Lcpw/mods/fml/common/eventhandler/Event;)Z", remap = false))
    private boolean btb$recordForgeBucketFill(EventBus bus, Event rawEvent, Operation<Boolean> original)
    {
        // The event is posted first so that listeners have set its result before it is inspected.
        boolean canceled = original.call(bus, rawEvent);
        // A canceled post, or any event type other than FillBucketEvent, passes through without
        // recording.
        if (canceled || !(rawEvent instanceof FillBucketEvent))
            return canceled;

        FillBucketEvent event = (FillBucketEvent) rawEvent;
        // Only an event marked ALLOW that carries a result stack counts as a fill; DEFAULT or
        // DENY, or ALLOW with a null result, is skipped.
        if (event.getResult() != cpw.mods.fml.common.eventhandler.Event.Result.ALLOW || event.result == null)
            return canceled;

        PlayerActionStats.increment(event.entityPlayer, PlayerActionStats.bucketsFilled, 1);
        // event.current is the stack that was used, so the use stat goes to that item, not to the
        // filled result.
        VanillaUseStatHelper.increment(event.entityPlayer, event.current.func_77973_b());
        // The history entry needs both a hit position and a result item to name; if either is
        // missing, the counters are still bumped but nothing is logged.
        if (event.target != null && event.result.func_77973_b() != null)
        {
            HistoryRecorder.bucketFilled(event.entityPlayer, event.world,
                    event.target.field_72311_b, event.target.field_72312_c, event.target.field_72309_d,
                    HistoryRecorder.itemName(event.result.func_77973_b()));
        }
        return canceled;
    }

    @WrapOperation(method = "onItemRightClick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/item/ItemBucket;func_150910_a(Lnet/minecraft/item/ItemStack;Lnet/minecraft/entity/player/EntityPlayer;Lnet/minecraft/item/Item;)Lnet/minecraft/item/ItemStack;"))
    private ItemStack btb$recordVanillaBucketFill(
            ItemBucket bucket, ItemStack stack, EntityPlayer player, Item filledBucket,
            Operation<ItemStack> original,
            @Local MovingObjectPosition target)
    {
        // Unlike the Forge path, this counts on every call, after the original returns; the
        // returned stack is passed back as is.
        ItemStack result = original.call(bucket, stack, player, filledBucket);
        PlayerActionStats.increment(player, PlayerActionStats.bucketsFilled, 1);
        VanillaUseStatHelper.increment(player, stack.func_77973_b());
        // Without a MovingObjectPosition from the method's locals there is no position to log, so
        // only the counters change.
        if (target != null)
        {
            // The liquid is chosen from the filled bucket item: Items.field_151129_at maps to
            // Blocks.field_150353_l, and any other item maps to Blocks.field_150355_j.
            Block liquid = filledBucket == Items.field_151129_at
                    ? Blocks.field_150353_l : Blocks.field_150355_j;
            HistoryRecorder.bucketFilled(player, player.field_70170_p,
                    target.field_72311_b, target.field_72312_c, target.field_72309_d,
                    HistoryRecorder.blockName(liquid));
        }
        return result;
    }

    @WrapOperation(method = "onItemRightClick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/item/ItemBucket;tryPlaceContainedLiquid(Lnet/minecraft/world/World;III)Z"))
    private boolean btb$recordBucketEmpty(ItemBucket bucket, World world, int x, int y, int z,
                                          Operation<Boolean> original,
                                          @Local(argsOnly = true) ItemStack stack,
                                          @Local(argsOnly = true) EntityPlayer player)
    {
        boolean placed = original.call(bucket, world, x, y, z);
        // Only a placement that returns true counts as an empty; a false return records nothing.
        if (placed)
        {
            PlayerActionStats.increment(player, PlayerActionStats.bucketsEmptied, 1);
            VanillaUseStatHelper.increment(player, stack.func_77973_b());
            Item item = stack.func_77973_b();
            // The two known bucket items are logged by block name, Items.field_151129_at as
            // Blocks.field_150353_l and Items.field_151131_as as Blocks.field_150355_j; any other
            // item is logged under its own item name.
            String poured = item == Items.field_151129_at
                    ? HistoryRecorder.blockName(Blocks.field_150353_l)
                    : item == Items.field_151131_as
                    ? HistoryRecorder.blockName(Blocks.field_150355_j)
                    : HistoryRecorder.itemName(item);
            HistoryRecorder.bucketEmptied(player, world, x, y, z, poured);
        }
        return placed;
    }
}
