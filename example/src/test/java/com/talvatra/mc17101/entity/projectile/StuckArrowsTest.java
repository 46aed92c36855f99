/*
 * Checks that a player who starts tracking a body is sent MessageStuckArrows only if the body has
 * a recorded hit. The hit is recorded for one zombie through StuckArrows.recordHit and
 * func_85034_r(1). A StartTracking post for the other zombie sends nothing, while a post for the
 * hit one sends one message.
 */
package com.talvatra.mc17101.entity.projectile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.network.MessageStuckArrows;

import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** Arrow hits on a body, sent to a player who starts tracking it, as the mod registered StuckArrows. */
class StuckArrowsTest {

    @Test
    void aPlayerWhoStartsTrackingAHitBodyIsSentItsArrowsButNotForAnUnhitOne() {
        EntityPlayerMP watcher = ModFixture.console().player("ArrowWatcher");
        EntityZombie hit = new EntityZombie(watcher.field_70170_p);
        EntityZombie unhit = new EntityZombie(watcher.field_70170_p);
        EntityArrow arrow = new EntityArrow(watcher.field_70170_p, 0.3, 1.2, 0.1);
        arrow.field_70159_w = 1.5;
        StuckArrows.recordHit(arrow, hit);
        hit.func_85034_r(1);

        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(watcher, unhit));
        // sentTo counts every message the channel has recorded for this watcher. The unhit case
        // therefore runs first, while that count is still zero.
        assertTrue(ModFixture.sentTo(watcher, MessageStuckArrows.class).isEmpty());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(watcher, hit));
        // Exactly one, because the earlier post for the unhit zombie added none.
        assertEquals(1, ModFixture.sentTo(watcher, MessageStuckArrows.class).size());
    }
}
