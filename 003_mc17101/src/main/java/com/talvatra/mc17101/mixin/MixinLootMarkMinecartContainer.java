/*
 * Gives EntityMinecartContainer a LootMark slot through LootMarkHolder and carries it through
 * entity saving and loading. The getter and setter share one unique field. writeEntityToNBT
 * appends the mark at TAIL, after vanilla data, and readEntityFromNBT replaces the field with
 * whatever LootMark.readFrom returns.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.LootMarkHolder;
import com.talvatra.mc17101.world.loot.LootMark;

import net.minecraft.entity.item.EntityMinecartContainer;
import net.minecraft.nbt.NBTTagCompound;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityMinecartContainer.class)
public abstract class MixinLootMarkMinecartContainer implements LootMarkHolder {

    @Unique private LootMark btb$lootMark;

    @Override public LootMark btb$lootMark()               { return btb$lootMark; }
    @Override public void btb$setLootMark(LootMark mark)   { this.btb$lootMark = mark; }

    @Inject(method = "writeEntityToNBT", at = @At("TAIL"))
    private void btb$writeLootMark(NBTTagCompound tag, CallbackInfo ci) {
        // A cart with no mark adds nothing to the tag.
        if (btb$lootMark != null) {
            btb$lootMark.writeTo(tag);
        }
    }

    @Inject(method = "readEntityFromNBT", at = @At("TAIL"))
    private void btb$readLootMark(NBTTagCompound tag, CallbackInfo ci) {
        // Assigned unconditionally, so any mark set before loading is replaced by readFrom's
        // result, even when that result is null.
        btb$lootMark = LootMark.readFrom(tag);
    }
}
