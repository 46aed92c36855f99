/*
 * Wraps the Forge place-event call inside the lily pad's right-click handler. After the event
 * returns and the placement stands, it adds one vanilla use stat for the item of
 * Blocks.field_150392_bi. The event object is passed back unchanged, so the handler's own handling
 * of a cancelled event is unaffected.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemLilyPad;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.event.world.BlockEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemLilyPad.class)
public abstract class MixinItemLilyPadUseStats {

    @WrapOperation(method = "onItemRightClick",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraftforge/event/ForgeEventFactory;"
                             + "onPlayerBlockPlace(Lnet/minecraft/entity/player/EntityPlayer;"
                             + "Lnet/minecraftforge/common/util/BlockSnapshot;"
                             + "Lnet/minecraftforge/common/util/ForgeDirection;)"
                             + "Lnet/minecraftforge/event/world/BlockEvent$PlaceEvent;",
                    remap = false))
    private BlockEvent.PlaceEvent btb$countPlacedLilyPad(EntityPlayer player,
                                                           BlockSnapshot snapshot,
                                                           ForgeDirection direction,
                                                           Operation<BlockEvent.PlaceEvent> original) {
        final BlockEvent.PlaceEvent event = original.call(player, snapshot, direction);

        // Counts only when the event exists, is not cancelled, the snapshot and its world are
        // present, and the snapshot's current block is Blocks.field_150392_bi. A cancelled event
        // or a different block counts nothing. The null checks come first, so getCurrentBlock is
        // not reached on a null snapshot.
        if (event != null && !event.isCanceled()
                && snapshot != null && snapshot.world != null
                && snapshot.getCurrentBlock() == Blocks.field_150392_bi) {
            VanillaUseStatHelper.increment(player, Item.func_150898_a(Blocks.field_150392_bi));
        }

        return event;
    }
}
