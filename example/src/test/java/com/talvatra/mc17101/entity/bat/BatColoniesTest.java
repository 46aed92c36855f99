/*
 * Checks that posting AllowDespawn for a bat gives DENY only when the bat's colony flag is set,
 * ModConfig.batColoniesEnabled is true and the caver holds its first values, and gives DEFAULT in
 * every other case tried. The two helpers build a bat with the colony flag set through
 * BatBrainHolder and read the result after the post. The static config flag and the world's player
 * list are shared state, so the finally block restores both.
 */
package com.talvatra.mc17101.entity.bat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvatra.mc17101.access.BatBrainHolder;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.example.BlockWorld;
import com.talvatra.mc17101.example.ModFixture;

import cpw.mods.fml.common.eventhandler.Event;

import net.minecraft.entity.passive.EntityBat;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingSpawnEvent;

import org.junit.jupiter.api.Test;

/** Colony bats near a player are kept from despawning, as the mod registered BatColonies.DespawnGuard. */
class BatColoniesTest {

    /**
     * Posting on the global Forge bus lets any handler the mod registered decide; if no handler
     * sets a result, the event keeps DEFAULT.
     */
    private static Event.Result despawn(EntityBat bat) {
        LivingSpawnEvent.AllowDespawn event = new LivingSpawnEvent.AllowDespawn(bat);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult();
    }

    private static EntityBat bat(BlockWorld world, boolean colony) {
        EntityBat bat = new EntityBat(world);
        // Every bat is given the same three values, so only the colony flag, the config flag and
        // the caver's values differ between the cases.
        bat.func_70107_b(10.5, 40, 10.5);
        ((BatBrainHolder) bat).btb$brain().colony = colony;
        return bat;
    }

    @Test
    void aColonyBatNearAPlayerStaysButALonerOrAFarOneMayGo() {
        BlockWorld world = new BlockWorld(0);
        EntityPlayerMP caver = ModFixture.console().player("BatCaver");
        world.field_73010_i.add(caver);
        caver.func_70107_b(20.5, 40, 10.5);
        try {
            assertEquals(Event.Result.DENY, despawn(bat(world, true)));
            assertEquals(Event.Result.DEFAULT, despawn(bat(world, false)));
            // The flag is static and seen by every test, so it is turned off only for the next
            // assert and set back again in finally if that assert fails.
            ModConfig.batColoniesEnabled = false;
            assertEquals(Event.Result.DEFAULT, despawn(bat(world, true)));
            ModConfig.batColoniesEnabled = true;
            // Only the first value changes, from 20.5 to 200.5, so the DEFAULT below comes from
            // that change alone.
            caver.func_70107_b(200.5, 40, 10.5);
            assertEquals(Event.Result.DEFAULT, despawn(bat(world, true)));
        } finally {
            ModConfig.batColoniesEnabled = true;
            world.field_73010_i.remove(caver);
        }
    }
}
