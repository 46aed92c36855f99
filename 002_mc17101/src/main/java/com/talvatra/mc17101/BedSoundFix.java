package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.BlockEvent;

/**
 * Ustawia łóżku dźwięk tkaniny i odgrywa dźwięk przy stawianiu łóżka.
 */
public final class BedSoundFix {
    private BedSoundFix() {}

    /**
     * Ustawia dźwięk łóżka i rejestruje handler.
     */
    public static void apply() {
        // Dźwięk tkaniny ("step.cloth")
        Blocks.field_150324_C.func_149672_a(Block.field_149775_l);

        // Each call registers another handler with its own dedup map, so apply must run only once.
        MinecraftForge.EVENT_BUS.register(new BedPlaceSoundHandler());
    }

    public static final class BedPlaceSoundHandler {
        // Najwyżej 1 dźwięk na tick per gracz
        private final Map<EntityPlayer, Long> lastSoundTick = new WeakHashMap<EntityPlayer, Long>();

        @SubscribeEvent
        public void onPlace(BlockEvent.PlaceEvent e) {
            if (e.world.field_72995_K) return;

            if (e.placedBlock != Blocks.field_150324_C) return;
            // e.player is already typed EntityPlayer, so this only filters out null.
            if (!(e.player instanceof EntityPlayer)) return;
            EntityPlayer p = e.player;

            final long nowTick = e.world.func_82737_E();

            // Deduplikacja: co najwyżej 1 dźwięk / tick / gracz
            Long last = lastSoundTick.get(p);
            // A second bed placed by the same player at the same world time is silent. Map entries
            // go away once the player is no longer referenced.
            if (last != null && last == nowTick) return;

            e.world.func_72908_a(e.x + 0.5D, e.y + 0.5D, e.z + 0.5D, "step.cloth", 0.9f, 1.0f);

            lastSoundTick.put(p, nowTick);
        }
    }
}
