/*
 * Tests that items from a player's death outlast their lifespan until that player respawns,
 * through handlers on both the Forge bus and the FML bus. A death tags each dropped item with the
 * owner's UUID string and records the owner as waiting in DeathDropsWait's data. An expire event
 * on a tagged item is cancelled with its age reset, and a respawn or the owner being alive clears
 * the tag and the record. The player is never entered into a TestWorld, so items go into the
 * player's own world and are killed after each test, together with the owner's record.
 */
package com.talvatra.mc17101.handler.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.example.ModFixture;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.player.PlayerDropsEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A dead player's drops wait in the world until they respawn, through the handler the mod registers on both buses. */
class DeathDropsWaitTest {

    private final EntityPlayerMP alice = ModFixture.console().player("DeathAlice");
    /**
     * The owner key is the player's UUID as a string, matching the value read back from OWNER_TAG.
     */
    private final String owner = alice.func_110124_au().toString();
    private final List<EntityItem> items = new ArrayList<>();

    @AfterEach
    void stop() {
        ModConfig.deathDropsWaitEnabled = true;
        alice.field_70128_L = false;
        alice.func_70606_j(20.0F);
        // The waiting record lives in shared data, so it is removed after each test to keep later
        // tests from finding it still present.
        DeathDropsWait.data().removeForTest(owner);
        items.forEach(EntityItem::func_70106_y);
    }

    private EntityItem drop() {
        EntityItem item = new EntityItem(alice.field_70170_p, 0, 64, 0, new ItemStack(Items.field_151045_i));
        alice.field_70170_p.field_72996_f.add(item);
        items.add(item);
        return item;
    }

    /**
     * Ages the item to 6000 and posts an expire event. Kept means the event was cancelled and
     * field_70292_b was reset to 0, so the item's lifespan starts again.
     */
    private boolean expireKept(EntityItem item) {
        item.field_70292_b = 6000;
        ItemExpireEvent event = new ItemExpireEvent(item, 0);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled() && item.field_70292_b == 0;
    }

    private EntityItem die() {
        EntityItem death = drop();
        ArrayList<EntityItem> drops = new ArrayList<>();
        drops.add(death);
        // The player is marked dead before the drops event is posted, in the state a real death
        // would leave.
        alice.field_70128_L = true;
        MinecraftForge.EVENT_BUS.post(new PlayerDropsEvent(alice, DamageSource.field_76377_j, drops, false));
        return death;
    }

    @Test
    void deathDropsOutliveTheirLifespanUntilTheOwnerRespawns() {
        EntityItem death = die();
        EntityItem other = drop();
        assertEquals(owner, death.getEntityData().func_74779_i(DeathDropsWait.OWNER_TAG));

        assertTrue(expireKept(death));
        // An item dropped without a death carries no tag and is left to expire.
        assertFalse(expireKept(other));

        alice.field_70128_L = false;
        alice.func_70606_j(20.0F);
        // Before posting the respawn the player is set alive again; the respawn then removes the
        // tag and ends the wait.
        FMLCommonHandler.instance().bus().post(new PlayerEvent.PlayerRespawnEvent(alice));
        assertFalse(death.getEntityData().func_74764_b(DeathDropsWait.OWNER_TAG));
        assertFalse(DeathDropsWait.waiting(owner));
    }

    @Test
    void theWaitEndsAfterAWeekOrWhenTheOwnerIsAliveOnline() {
        alice.field_70128_L = true;
        // A stamp 1000 ms older than MAX_WAIT_MS is over the limit, so waiting() answers false and
        // the record is dropped, which isWaiting confirms.
        DeathDropsWait.data().putForTest(owner, System.currentTimeMillis() - DeathDropsWait.MAX_WAIT_MS - 1000L);
        assertFalse(DeathDropsWait.waiting(owner));
        assertFalse(DeathDropsWait.data().isWaiting(owner));

        DeathDropsWait.data().putForTest(owner, System.currentTimeMillis());
        assertTrue(DeathDropsWait.waiting(owner));
        alice.field_70128_L = false;
        alice.func_70606_j(20.0F);
        // With a fresh stamp, waiting holds while the player is dead. Once they are alive again it
        // ends and the record is cleared, without any respawn event.
        assertFalse(DeathDropsWait.waiting(owner));
        assertFalse(DeathDropsWait.data().isWaiting(owner));
    }

    @Test
    void withTheSwitchOffDeathDropsAreNotHeld() {
        ModConfig.deathDropsWaitEnabled = false;
        EntityItem death = die();
        assertFalse(death.getEntityData().func_74764_b(DeathDropsWait.OWNER_TAG));
        assertFalse(DeathDropsWait.data().isWaiting(owner));
    }
}
