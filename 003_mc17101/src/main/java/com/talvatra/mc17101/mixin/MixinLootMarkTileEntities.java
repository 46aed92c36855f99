/*
 * Adds one LootMark field and an NBT round trip to both TileEntityChest and TileEntityDispenser,
 * so either can be handled as a LootMarkHolder. writeToNBT writes the mark at TAIL when one is
 * set, and readFromNBT reloads it at TAIL from the same tag.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.LootMarkHolder;
import com.talvatra.mc17101.world.loot.LootMark;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntityDispenser;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({
        TileEntityChest.class,
        TileEntityDispenser.class
})
public abstract class MixinLootMarkTileEntities implements LootMarkHolder {

    // An instance field, so each chest or dispenser holds its own mark, null until it is set or
    // read.
    @Unique private LootMark btb$lootMark;

    @Override public LootMark btb$lootMark()              { return btb$lootMark; }
    @Override public void btb$setLootMark(LootMark mark)  { this.btb$lootMark = mark; }

    @Inject(method = "writeToNBT", at = @At("TAIL"))
    private void btb$writeLootMark(NBTTagCompound tag, CallbackInfo ci) {
        if (btb$lootMark != null) btb$lootMark.writeTo(tag);
    }

    @Inject(method = "readFromNBT", at = @At("TAIL"))
    private void btb$readLootMark(NBTTagCompound tag, CallbackInfo ci) {
        // Overwrites any existing mark with whatever readFrom yields from the loaded tag.
        this.btb$lootMark = LootMark.readFrom(tag);
    }
}
