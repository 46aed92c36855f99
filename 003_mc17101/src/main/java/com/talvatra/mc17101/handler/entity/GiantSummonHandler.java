/*
 * Turns a column of two Blocks.field_150341_Y blocks topped by a newly placed
 * Blocks.field_150465_bP block into an EntitySmartGiant. onBlockPlace filters placements by block
 * and item value and passes them to checkAndSummon. That method saves the column's blocks,
 * metadata and head tile data, clears the column, then positions and stuns the giant. Only after
 * that does it test whether the giant can be added to the world. If any check fails, the saved
 * state is written back so the structure reappears unchanged; on success it plays sound and
 * particles and records the achievement and stat.
 */
package com.talvatra.mc17101.handler.entity;

import com.talvatra.mc17101.achievement.ModAchievements;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.entity.EntitySmartGiant;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.block.Block;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.event.world.BlockEvent;

public final class GiantSummonHandler {

    /** Metadata value indicating a zombie skull (vs skeleton, wither, etc.). */
    private static final int ZOMBIE_SKULL_META = 2;

    /** Offset to center the giant on the block in the X and Z axes. */
    private static final double BLOCK_CENTER_OFFSET = 0.5;

    /** Spawn 2 blocks below the head, at the lowest block of the structure. */
    private static final double GIANT_SPAWN_Y_OFFSET = 2.0;

    /** Yaw offset to rotate the giant 180 degrees so it faces the player. */
    private static final float ROTATION_OFFSET = 180.0f;

    /** Pitch angle of zero, keeping the giant level with the horizon. */
    private static final float PITCH_LEVEL = 0.0f;

    /** Duration of the stun, in ticks (3 seconds). */
    private static final int STUN_DURATION_TICKS = 60;

    /** Amplifier for the slowness and weakness effects. */
    private static final int STUN_AMPLIFIER = 10;

    /** Blindness potion amplifier. */
    private static final int BLINDNESS_AMPLIFIER = 0;

    /** Summon sound volume. */
    private static final float SUMMON_SOUND_VOLUME = 1.0f;

    /** Summon sound pitch. */
    private static final float SUMMON_SOUND_PITCH = 0.5f;

    /** World event ID 2004: mob spawner particle effect. */
    private static final int PARTICLE_EFFECT_SUMMON = 2004;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onBlockPlace(BlockEvent.PlaceEvent event) {
        // Runs at LOWEST priority, so the other handlers have already had a chance to cancel the
        // placement, and a cancelled placement never summons.
        if (event.isCanceled()) return;

        if (event.placedBlock == Blocks.field_150465_bP) {
            ItemStack stack = event.itemInHand;
            // A null stack is skipped; only a func_77960_j value of ZOMBIE_SKULL_META (2)
            // continues.
            if (stack != null && stack.func_77960_j() == ZOMBIE_SKULL_META) {
                checkAndSummon(event.world, event.x, event.y, event.z, event.player);
            }
        }
    }

    private void checkAndSummon(World world, int x, int y, int z, EntityPlayer player) {
        Block blockUnder = world.func_147439_a(x, y - 1, z);
        Block blockTwoUnder = world.func_147439_a(x, y - 2, z);

        if (blockUnder == Blocks.field_150341_Y && blockTwoUnder == Blocks.field_150341_Y) {
            // The structure is matched on both sides, but only the server (field_72995_K false)
            // changes blocks and spawns.
            if (world.field_72995_K) return;

            // The whole column is captured before clearing, because the restore path after a
            // failed spawn needs it.
            Block headBlock = world.func_147439_a(x, y, z);
            int headMeta = world.func_72805_g(x, y, z);
            int bodyMeta = world.func_72805_g(x, y - 1, z);
            int baseMeta = world.func_72805_g(x, y - 2, z);

            NBTTagCompound headData = new NBTTagCompound();
            TileEntity headTile = world.func_147438_o(x, y, z);
            if (headTile != null) {
                headTile.func_145841_b(headData);
            }

            // The column is cleared before the spawn checks, so the giant's box is not blocked by
            // the blocks it replaces.
            world.func_147468_f(x, y, z);
            world.func_147468_f(x, y - 1, z);
            world.func_147468_f(x, y - 2, z);

            EntitySmartGiant giant = new EntitySmartGiant(world);

            // The giant is centered on the column with its feet at the base block; a head at y=64
            // gives y=62.
            giant.func_70107_b(
                x + BLOCK_CENTER_OFFSET,
                y - GIANT_SPAWN_Y_OFFSET,
                z + BLOCK_CENTER_OFFSET);
            // Adding 180 to the player's yaw turns the giant toward the player, e.g. 90 becomes
            // 270; with no player the yaw is 180.
            float giantYaw = (player == null ? 0.0f : player.field_70177_z) + ROTATION_OFFSET;
            giant.func_70012_b(giant.field_70165_t, giant.field_70163_u, giant.field_70161_v, giantYaw, PITCH_LEVEL);
            giant.field_70759_as = giantYaw;

            applyStunEffects(giant);
            giant.stun(STUN_DURATION_TICKS);

            // The conditions are tested in order and stop at the first failure, so func_72838_d
            // runs only after the height range and the three box checks pass, and a rejected giant
            // is never added.
            boolean spawned = giant.field_70121_D.field_72338_b >= 0.0
                    && giant.field_70121_D.field_72337_e <= world.func_72800_K()
                    && world.func_72855_b(giant.field_70121_D)
                    && world.func_72945_a(giant, giant.field_70121_D).isEmpty()
                    && !world.func_72953_d(giant.field_70121_D)
                    && world.func_72838_d(giant);

            if (!spawned) {
                // Blocks are restored bottom to top with flag 3, so the head goes back last onto
                // its original support.
                world.func_147465_d(x, y - 2, z, blockTwoUnder, baseMeta, 3);
                world.func_147465_d(x, y - 1, z, blockUnder, bodyMeta, 3);
                world.func_147465_d(x, y, z, headBlock, headMeta, 3);

                TileEntity restoredHead = world.func_147438_o(x, y, z);
                // Tile data is reapplied only when a tile exists again and the saved compound is
                // non-empty.
                if (restoredHead != null && !headData.func_82582_d()) {
                    restoredHead.func_145839_a(headData);
                    restoredHead.func_70296_d();
                    world.func_147471_g(x, y, z);
                }
                return;
            }

            world.func_72908_a(x, y, z, "mob.zombie.say", SUMMON_SOUND_VOLUME, SUMMON_SOUND_PITCH);
            world.func_72926_e(PARTICLE_EFFECT_SUMMON, x, y - 1, z, 0);

            if (player != null) {
                player.func_71029_a(ModAchievements.GIANT_SUMMON);
            }
            // Called even when player is null, with the null passed as given.
            PlayerActionStats.increment(player,
                PlayerActionStats.giantsSummoned, 1);
        }
    }

    private void applyStunEffects(EntityLivingBase entity) {
        // All three effects use STUN_DURATION_TICKS, the same value passed to giant.stun.
        entity.func_70690_d(new PotionEffect(
            Potion.field_76421_d.field_76415_H,
            STUN_DURATION_TICKS,
            STUN_AMPLIFIER));

        entity.func_70690_d(new PotionEffect(
            Potion.field_76437_t.field_76415_H,
            STUN_DURATION_TICKS,
            STUN_AMPLIFIER));

        entity.func_70690_d(new PotionEffect(
            Potion.field_76440_q.field_76415_H,
            STUN_DURATION_TICKS,
            BLINDNESS_AMPLIFIER));
    }
}
