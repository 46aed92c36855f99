package com.talvatra.mc17101.client.sound;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.BlockEvent;

/**
 * Plays the door's own place sound when a door is placed.
 */
public final class DoorPlaceSoundFix {

    /**
     * Adds 0.5 to each block coordinate so the sound comes from the centre of the block.
     */
    private static final double SOUND_OFFSET = 0.5;

    private static final float VOLUME_DIVISOR = 2.0F;

    private static final float PITCH_MULTIPLIER = 0.8F;

    /**
     * The constructor is private, so handlers are only created through register().
     */
    private DoorPlaceSoundFix() {}

    @SubscribeEvent
    public void onBlockPlace(BlockEvent.PlaceEvent event) {
        // Only the server world plays the sound; it is sent on to nearby clients.
        if (event.world.field_72995_K) return;

        Block placed = event.placedBlock;
        // The instanceof check matches any door subclass, not just the vanilla doors.
        if (!(placed instanceof BlockDoor)) return;

        Block.SoundType sound = placed.field_149762_H;
        if (sound == null) return;

        // Volume (v + 1) / 2 and pitch p * 0.8. For example, 1.0 and 1.0 give 1.0 and 0.8.
        event.world.func_72908_a(
                event.x + SOUND_OFFSET,
                event.y + SOUND_OFFSET,
                event.z + SOUND_OFFSET,
                sound.func_150496_b(),
                (sound.func_150497_c() + 1.0F) / VOLUME_DIVISOR,
                sound.func_150494_d() * PITCH_MULTIPLIER
        );
    }

    /**
     * Register the handler on the Forge bus. MinecraftForge.EVENT_BUS is chosen
     * because BlockEvent.PlaceEvent is fired on the Forge bus.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.register(new DoorPlaceSoundFix());
    }
}
