/*
 * Plays a sound on the server when either of two door blocks is placed. The sound set is borrowed
 * from Blocks.field_150344_f for the wooden door and from Blocks.field_150339_S for the iron one.
 * register attaches a new instance to MinecraftForge.EVENT_BUS and logs one line; CommonProxy.init
 * calls it.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.BlockEvent;

public class DoorPlaceSoundFix {
    
    /** When a wooden or iron door block is PLACED (right-click), play a matching block sound once. */
    @SubscribeEvent
   public void onBlockPlace(BlockEvent.PlaceEvent event) {
        if (event.world.field_72995_K) return; // server authority
                net.minecraft.block.Block placed = event.placedBlock;
            if (placed == null) return;
                boolean isWoodenDoor = placed == Blocks.field_150466_ao;
                boolean isIronDoor = placed == Blocks.field_150454_av;
        if (!(isWoodenDoor || isIronDoor)) return;
        Block.SoundType st = isWoodenDoor ? Blocks.field_150344_f.field_149762_H : Blocks.field_150339_S.field_149762_H;
        // The sound is centred in the placed block; volume and pitch come from (func_150497_c() +
        // 1) / 2 and func_150494_d() * 0.8, so 1.0 and 1.0 give 1.0 and 0.8.
        event.world.func_72908_a(event.x + 0.5D, event.y + 0.5D, event.z + 0.5D,
            st.func_150496_b(), (st.func_150497_c() + 1.0F) / 2.0F, st.func_150494_d() * 0.8F);
    }

    /**
     * Each call adds one more instance, and every registered instance plays its own sound per
     * placement.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.register(new DoorPlaceSoundFix());
        MyMod.LOG.info("[DoorPlaceSoundFix] Registered door placement sound handler");
    }
}
