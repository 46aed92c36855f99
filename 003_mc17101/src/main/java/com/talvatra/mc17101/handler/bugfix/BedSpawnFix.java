/*
 * Sets a player's respawn point on the server when they right-click a bed during the day while it
 * isn't thundering, so the click never reaches vanilla's sleep attempt. register() puts one new
 * instance on the Forge event bus, and onBedRightClick then runs a chain of early returns: the
 * action and result, the side, the block, sneaking, the dimension and the weather. A click on the
 * foot half is moved one block to the head half using the bed's metadata. Only after the head is
 * confirmed does it set the spawn, send a green chat message and deny both block and item use.
 */
package com.talvatra.mc17101.handler.bugfix;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * Updates a player's respawn point by right-clicking a bed during the day (when it isn't thundering).
 *
 * <p>If the foot half of the bed is clicked, the head half is used as the spawn point.
 */
public final class BedSpawnFix {

    /**
     * The switch in onBedRightClick compares the direction read from the bed's metadata against
     * these four values; each one picks which coordinate moves one block toward the head.
     */
    private static final int DIR_SOUTH = 0;
    private static final int DIR_WEST = 1;
    private static final int DIR_NORTH = 2;
    private static final int DIR_EAST = 3;

    private static final int OFFSET_DISTANCE = 1;

    private BedSpawnFix() {
    }

    /**
     * Each call registers another new instance, so calling this twice would handle every click
     * twice.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.register(new BedSpawnFix());
    }

    /**
     * LOWEST priority lets every other handler run first; a DENY one of them sets on useBlock is
     * honoured just below.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onBedRightClick(PlayerInteractEvent e) {
        if (e.action != PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK) return;
        if (e.useBlock == Event.Result.DENY) return;
        // only relevant on the server
        if (e.world.field_72995_K) return;

        World world = e.world;
        Block block = world.func_147439_a(e.x, e.y, e.z);
        if (!(block instanceof BlockBed)) return;

        EntityPlayer player = e.entityPlayer;

        // vanilla skips onBlockActivated when sneaking with a held item - oblige
        if (player.func_70093_af() && player.func_70694_bm() != null) return;

        // Dimensions whose provider refuses respawning are left to vanilla's handling.
        if (!world.field_73011_w.func_76567_e()) return;

        boolean isDaytime = world.func_72935_r();
        if (!isDaytime || world.func_72911_I()) return;

        // move from the foot half to the head half
        int x = e.x;
        int y = e.y;
        int z = e.z;
        // The bed half and its facing both come from this metadata. For example, a foot half at
        // (10, 64, 20) with direction 0 moves to (10, 64, 21).
        int meta = world.func_72805_g(x, y, z);
        if (!BlockBed.func_149975_b(meta)) {
            int dir = BlockBed.func_149895_l(meta);
            switch (dir) {
                case DIR_SOUTH -> z++;
                case DIR_WEST -> x--;
                case DIR_NORTH -> z--;
                case DIR_EAST -> x++;
                default -> {
                }
            }
        }

        // The biome is checked at the head column, because that is the position that becomes the
        // spawn.
        if (world.func_72807_a(x, z) == BiomeGenBase.field_76778_j) return;
        // After stepping, the target must be the same bed block and a head half, so a lone foot
        // half or a mismatched block stops here without setting a spawn.
        if (world.func_147439_a(x, y, z) != block) return;
        if (!BlockBed.func_149975_b(world.func_72805_g(x, y, z))) return;

        // Clamps the stored height to at least 1, so a bed at y 0 records y 1.
        if (y < 1) y = 1;
        ChunkCoordinates bed = new ChunkCoordinates(x, y, z);
        // The spawn is stored for the world's current dimension id, and false leaves it unforced.
        player.setSpawnChunk(bed, false, world.field_73011_w.field_76574_g);
        ChatComponentTranslation msg = new ChatComponentTranslation("message.mc17101.bedspawn.set");
        msg.func_150256_b().func_150238_a(EnumChatFormatting.GREEN);
        player.func_145747_a(msg);
        // Denying both results stops vanilla bed activation and any item use for this click, once
        // the spawn has been set.
        e.useBlock = Event.Result.DENY;
        e.useItem = Event.Result.DENY;
    }
}
