package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.init.Blocks;
import net.minecraftforge.event.entity.player.BonemealEvent;

/**
 * Lets bone meal grow sugar cane by one block per use, up to a height of three. Implemented as a low-priority
 * {@link BonemealEvent} handler that only acts when no other handler has set a result.
 */
public final class SugarcaneBonemealHandler {

    /** Maximum plant height counted from the base block. */
    private static final int MAX_SUGARCANE_HEIGHT = 3;

    /**
     * Lowest priority plus the DEFAULT check lets any other handler's decision win.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onBonemeal(BonemealEvent event) {
        if (event.isCanceled() || event.getResult() != Event.Result.DEFAULT || event.block != Blocks.field_150436_aH) {
            return;
        }

        int topY = event.y;
        while (event.world.func_147439_a(event.x, topY + 1, event.z) == Blocks.field_150436_aH) {
            topY++;
        }
        int bottomY = event.y;
        while (event.world.func_147439_a(event.x, bottomY - 1, event.z) == Blocks.field_150436_aH) {
            bottomY--;
        }

        // Example: cane at y 64 and 65 has height 2 whichever block is clicked, so one block grows
        // at 66. At height 3 nothing grows.
        int currentHeight = topY - bottomY + 1;
        // The new block must stay below the world height limit.
        if (topY + 1 >= event.world.func_72800_K() || currentHeight >= MAX_SUGARCANE_HEIGHT) {
            return;
        }
        if (!event.world.func_147437_c(event.x, topY + 1, event.z)) {
            return;
        }

        int growthY = topY + 1;
        // The client only reports ALLOW without placing anything. The block is placed on the
        // server.
        if (event.world.field_72995_K) {
            event.setResult(Event.Result.ALLOW);
            return;
        }

        // Place the new cane block, then confirm it is there.
        if (!event.world.func_147449_b(event.x, growthY, event.z, Blocks.field_150436_aH)) {
            return;
        }
        if (event.world.func_147439_a(event.x, growthY, event.z) != Blocks.field_150436_aH) {
            return;
        }

        event.setResult(Event.Result.ALLOW);
    }

}
