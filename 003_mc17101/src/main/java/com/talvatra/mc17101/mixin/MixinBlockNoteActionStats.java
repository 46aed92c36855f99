/*
 * Wraps two calls in BlockNote's player handlers to count note block use in PlayerActionStats. A
 * left-click counts noteBlocksPlayed after the note fires, but only depending on the block above.
 * A right-click counts noteBlocksTuned only when the pitch byte differs across the wrapped call.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.block.BlockNote;
import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntityNote;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockNote.class)
public abstract class MixinBlockNoteActionStats {

    @WrapOperation(
        method = "onBlockClicked",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/tileentity/TileEntityNote;triggerNote(Lnet/minecraft/world/World;III)V"))
    private void btb$countPlayedNote(TileEntityNote note, World world, int x, int y, int z,
            Operation<Void> original, @Local(argsOnly = true) EntityPlayer player) {

        // The original trigger always runs first, so the wrapper never suppresses the note; the
        // stat check only follows it.
        original.call(note, world, x, y, z);

        // Counts only when the material at (x, y + 1, z) is Material.field_151579_a; any other
        // material above leaves the stat alone.
        if (world.func_147439_a(x, y + 1, z).func_149688_o() == Material.field_151579_a) {
            PlayerActionStats.increment(
                player,
                PlayerActionStats.noteBlocksPlayed,
                1);
        }
    }

    @WrapOperation(
        method = "onBlockActivated",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/tileentity/TileEntityNote;changePitch()V"))
    private void btb$countAcceptedPitchChange(TileEntityNote note, Operation<Void> original,
            @Local(argsOnly = true) EntityPlayer player) {

        // The pitch is read before the call so that the comparison can separate a real change from
        // a call that left the byte as it was.
        byte previousPitch = note.field_145879_a;
        original.call(note);

        if (note.field_145879_a != previousPitch) {
            PlayerActionStats.increment(
                player,
                PlayerActionStats.noteBlocksTuned,
                1);
        }
    }
}
