/*
 * Gives the bed block a different sound type and plays a cloth step sound centred on each bed
 * block placed in a world whose field_72995_K flag is false. apply() both changes the block and
 * registers a new place handler on the Forge bus, so each extra call adds another handler.
 */
package com.talvatra.mc17101.client.sound;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.BlockEvent;

public final class BedSoundFix {

    private BedSoundFix() {}

    public static void apply() {
        Blocks.field_150324_C.func_149672_a(Block.field_149775_l);

        MinecraftForge.EVENT_BUS.register(new BedPlaceSoundHandler());
    }

    public static final class BedPlaceSoundHandler {

        private static final float SOUND_VOLUME = 0.9F;
        private static final float SOUND_PITCH  = 1.0F;

        /**
         * Weakly keyed, so an entry can vanish once its player is no longer referenced elsewhere.
         * Each value is the world tick at which that player last triggered a sound.
         */
        private final Map<EntityPlayer, Long> lastSoundTick = new WeakHashMap<EntityPlayer, Long>();

        @SubscribeEvent
        public void onPlace(BlockEvent.PlaceEvent event) {
            if (event.world.field_72995_K)            return;
            if (event.placedBlock != Blocks.field_150324_C) return;
            if (!(event.player instanceof EntityPlayer)) return;

            EntityPlayer player = event.player;
            long nowTick = event.world.func_82737_E();
            // Play at most one sound per player per tick
            Long last = lastSoundTick.get(player);
            // A second place event from the same player at the same world tick returns here. For
            // example, an event at tick 500 after one at tick 500 is dropped, while one at tick
            // 501 plays.
            if (last != null && last.longValue() == nowTick) return;

            event.world.func_72908_a(
                event.x + 0.5, event.y + 0.5, event.z + 0.5,
                "step.cloth", SOUND_VOLUME, SOUND_PITCH
            );
            lastSoundTick.put(player, nowTick);
        }
    }
}
