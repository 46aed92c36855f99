/*
 * Changes what a note block plays by wrapping both its sound call and its particle call. The sound
 * wrapper floors the event coordinates to a block and picks an instrument from the block below. A
 * skull on top then overrides both the sound and the pitch. The particle wrapper drops the note
 * particle when the same skull lookup finds a sound. Each wrapper logs any exception and still
 * makes the vanilla call, so a note is always played.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.OnePointSevenMod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.Block;
import net.minecraft.block.BlockNote;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntitySkull;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adds mob-head note-block sounds and extra instrument sounds by wrapping
 * {@code World.playSoundEffect} inside {@code BlockNote.onBlockEventReceived}:
 *
 * <ul>
 *   <li>A skull above the note block plays its mob sound at a fixed pitch
 *       and suppresses the note particle.</li>
 *   <li>Otherwise the block beneath the note block picks the instrument.</li>
 * </ul>
 */
@Mixin(BlockNote.class)
public abstract class MixinBlockNote {

    /**
     * Skull type numbers read from the skull tile, mapped to sounds by btb$soundForSkullType. Type
     * 0 is also the fallback when the type cannot be read.
     */
    private static final int SKULL_SKELETON = 0;
    private static final int SKULL_WITHER   = 1;
    private static final int SKULL_ZOMBIE   = 2;
    private static final int SKULL_PLAYER   = 3;
    private static final int SKULL_CREEPER  = 4;
    /**
     * Replaces the note's own pitch whenever a mob-head sound is used.
     */
    private static final float MOB_HEAD_PITCH = 1.0F;

    @WrapOperation(
            method = "onBlockEventReceived",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/World;playSoundEffect(DDDLjava/lang/String;FF)V"))
    private void btb$playMobHeadSound(World world, double x, double y, double z,
            String vanillaSound, float volume, float pitch,
            Operation<Void> original) {
        // Starts from vanilla's sound, so an exception part-way through keeps whatever was chosen
        // up to that point.
        String sound = vanillaSound;
        try {
            // Flooring turns a coordinate into a block index: 10.5 gives 10, and -3.5 gives -4.
            int bx = MathHelper.func_76128_c(x);
            int by = MathHelper.func_76128_c(y);
            int bz = MathHelper.func_76128_c(z);

            // Checked before the skull, so a skull found next takes precedence over the
            // instrument.
            String instrument = btb$instrumentBelow(world, bx, by - 1, bz);
            if (instrument != null) {
                sound = instrument;
            }

            String head = btb$mobHeadSound(world, bx, by, bz);
            if (head != null) {
                sound = head;
                // Overwriting the parameter makes the call below use 1.0 instead of the note's
                // pitch.
                pitch = MOB_HEAD_PITCH;
            }
        } catch (Throwable t) {
            OnePointSevenMod.LOG.warn(
                    "Note-block mob-head sound failed at ({},{},{})",
                    x, y, z, t);
        }
        // Reached even after a failure, with the sound and pitch chosen so far.
        original.call(world, x, y, z, sound, volume, pitch);
    }

    @WrapOperation(
            method = "onBlockEventReceived",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/World;spawnParticle(Ljava/lang/String;DDDDDD)V"))
    private void btb$noNoteOverMobHead(World world, String particle,
            double x, double y, double z, double a, double b, double c,
            Operation<Void> original) {
        try {
            // y is lowered by one before flooring because the lookup adds one back. For example, y
            // = 5.2 floors to 4, so the skull is looked for in block 5.
            if (btb$mobHeadSound(world, MathHelper.func_76128_c(x),
                    MathHelper.func_76128_c(y - 1),
                    MathHelper.func_76128_c(z)) != null) {
                // Returning without the original call spawns no particle.
                return;
            }
        } catch (Throwable t) {
            OnePointSevenMod.LOG.warn(
                    "Note-block mob-head particle check failed at ({},{},{})",
                    x, y, z, t);
        }
        original.call(world, particle, x, y, z, a, b, c);
    }

    /**
     * Looks one block above by and needs both the skull block and a skull tile entity there. If
     * either is missing, or the skull type is unknown, it returns null.
     */
    private static String btb$mobHeadSound(World world, int bx, int by, int bz) {
        if (world.func_147439_a(bx, by + 1, bz) != Blocks.field_150465_bP) {
            return null;
        }
        TileEntity te = world.func_147438_o(bx, by + 1, bz);
        if (!(te instanceof TileEntitySkull)) {
            return null;
        }
        return btb$soundForSkullType(
                btb$readSkullType((TileEntitySkull) te));
    }

    /**
     * Reads the skull type through the getter, falling back to the saved
     * NBT tag if that fails.
     */
    private static int btb$readSkullType(TileEntitySkull skull) {
        try {
            return skull.func_145904_a();
        } catch (Throwable ignored) {
            try {
                NBTTagCompound tag = new NBTTagCompound();
                skull.func_145841_b(tag);
                // A missing tag, or any failure in this fallback, yields the skeleton type.
                if (!tag.func_74764_b("SkullType")) {
                    return SKULL_SKELETON;
                }
                return tag.func_74771_c("SkullType");
            } catch (Throwable e) {
                return SKULL_SKELETON;
            }
        }
    }

    private static String btb$instrumentBelow(World world, int bx, int by, int bz) {
        // Returns null for any block not listed, which leaves vanilla's sound in place.
        Block below = world.func_147439_a(bx, by, bz);
        // Block field_150371_ca counts only with metadata 2 to 4. Any other metadata falls through
        // the later checks to null.
        if (below == Blocks.field_150371_ca && btb$isQuartzPillar(world.func_72805_g(bx, by, bz))) {
            return "mc17101:btb.note.xylobone";
        }
        if (below == Blocks.field_150426_aN)  return "note.pling";
        if (below == Blocks.field_150340_R)   return "mc17101:btb.note.bell";
        if (below == Blocks.field_150435_aG)  return "mc17101:btb.note.flute";
        if (below == Blocks.field_150325_L)   return "mc17101:btb.note.guitar";
        if (below == Blocks.field_150403_cj)  return "mc17101:btb.note.icechime";
        if (below == Blocks.field_150339_S)   return "mc17101:btb.note.iron_xylophone";
        if (below == Blocks.field_150425_aM)  return "mc17101:btb.note.cow_bell";
        // Two different blocks give the same didgeridoo sound.
        if (below == Blocks.field_150423_aK || below == Blocks.field_150428_aP)
            return "mc17101:btb.note.didgeridoo";
        if (below == Blocks.field_150475_bE)  return "mc17101:btb.note.bit";
        if (below == Blocks.field_150407_cf)  return "mc17101:btb.note.banjo";
        return null;
    }

    private static boolean btb$isQuartzPillar(int metadata) {
        // Inclusive range: 2, 3 and 4 pass, while 1 and 5 do not.
        return metadata >= 2 && metadata <= 4;
    }

    private static String btb$soundForSkullType(int type) {
        switch (type) {
            case SKULL_ZOMBIE:   return "mob.zombie.say";
            case SKULL_CREEPER:  return "creeper.primed";
            case SKULL_WITHER:   return "mob.wither.idle";
            case SKULL_PLAYER:   return "game.player.hurt";
            case SKULL_SKELETON: return "mob.skeleton.say";
            // Any other type, e.g. 7, gives null, so neither the sound nor the particle is
            // changed.
            default:             return null;
        }
    }
}
