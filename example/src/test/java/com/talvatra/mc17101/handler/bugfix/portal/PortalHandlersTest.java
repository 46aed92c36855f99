/*
 * Checks the portal handlers on the fixture's server worlds. MountedPortalTravel carries a rider
 * who asked to travel, together with their horse, into another dimension when the server ticks.
 * Logging in loads a player's saved portal links into the PortalRegistry of both worlds each link
 * joins. The helpers look up a world by dimension, list the living horses in one, and mount a
 * player on a new horse. The first two tests remove the player or horse they leave behind.
 */
package com.talvatra.mc17101.handler.bugfix.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.WorldServer;

import org.junit.jupiter.api.Test;

/** Mounted portal trips and the portal registry seeded at login, as the mod registered them. */
class PortalHandlersTest {

    /**
     * Looks up a world on the fixture's server by dimension id. Only 0 and -1 are used here.
     */
    private static WorldServer world(int dimension) {
        return ModFixture.console().server().func_71218_a(dimension);
    }

    private static List<EntityHorse> horses(WorldServer world) {
        List<EntityHorse> found = new ArrayList<>();
        for (Object o : world.field_72996_f) {
            // Horses flagged dead are skipped, so the horse a trip left behind does not count.
            if (o instanceof EntityHorse && !((EntityHorse) o).field_70128_L) found.add((EntityHorse) o);
        }
        return found;
    }

    private static EntityHorse mount(EntityPlayerMP rider) {
        EntityHorse horse = new EntityHorse(world(0));
        // Places the horse at the rider and links both sides: the rider call on the player, and
        // the horse's field_70153_n.
        horse.func_70107_b(rider.field_70165_t, rider.field_70163_u, rider.field_70161_v);
        world(0).func_72838_d(horse);
        rider.func_70078_a(horse);
        horse.field_70153_n = rider;
        return horse;
    }

    @Test
    void aQueuedMountedTripTakesRiderAndMountThroughAtTheTicksEnd() {
        EntityPlayerMP rider = ModFixture.console().player("PortRider");
        rider.func_70107_b(600.5, 70, -600.5);
        EntityHorse horse = mount(rider);
        // Counts the horses already in dimension -1, so the check below holds even if earlier runs
        // left some there.
        int before = horses(world(-1)).size();
        // The request only queues the trip, which happens during the tick that run("") lets pass.
        MountedPortalTravel.requestTravel(rider, -1);
        ModFixture.run("");

        assertSame(world(-1), rider.field_70170_p);
        assertEquals(-1, rider.field_71093_bK);
        // The old horse is marked dead and a new one appears in -1 at the same x, 600.5.
        assertTrue(horse.field_70128_L);
        List<EntityHorse> arrived = horses(world(-1));
        assertEquals(before + 1, arrived.size());
        // The last horse in the entity list is taken to be the one that arrived.
        assertEquals(600.5, arrived.get(arrived.size() - 1).field_70165_t);
        ModFixture.run("quit PortRider");
    }

    @Test
    void aRiderWhoDismountedBeforeTheTickStays() {
        EntityPlayerMP walker = ModFixture.console().player("PortWalker");
        EntityHorse horse = mount(walker);
        MountedPortalTravel.requestTravel(walker, -1);
        // The rider leaves the horse after the request but before the tick. The queued trip is
        // then dropped, and rider and horse stay in dimension 0.
        walker.func_70078_a(null);
        horse.field_70153_n = null;
        ModFixture.run("");

        assertSame(world(0), walker.field_70170_p);
        assertTrue(horses(world(0)).contains(horse));
        horse.func_70106_y();
    }

    @Test
    void theLinksAPlayerRemembersAreSeededIntoBothWorldsRegistriesAtLogin() {
        EntityPlayerMP traveller = ModFixture.console().player("PortSeeder");
        // One link from 1000 70 1000 in dimension 0 to 125 40 125 in dimension -1, stored under
        // the keys the login handler reads.
        NBTTagCompound link = new NBTTagCompound();
        link.func_74768_a("FromDim", 0);
        link.func_74768_a("FromX", 1000);
        link.func_74768_a("FromY", 70);
        link.func_74768_a("FromZ", 1000);
        link.func_74768_a("ToDim", -1);
        link.func_74768_a("ToX", 125);
        link.func_74768_a("ToY", 40);
        link.func_74768_a("ToZ", 125);
        NBTTagList links = new NBTTagList();
        links.func_74742_a(link);
        NBTTagCompound persisted = new NBTTagCompound();
        persisted.func_74782_a("BtbNetherPortalLinks", links);
        // Saved under PlayerPersisted in the entity data. The player then logs out and back in,
        // which runs the seeding.
        traveller.getEntityData().func_74782_a("PlayerPersisted", persisted);
        ModFixture.run("quit PortSeeder");
        ModFixture.console().player("PortSeeder");

        // Searches within 1 block of each end's x and z. Each registry must hold exactly one
        // entry, with the saved y.
        List<PortalLocation> here = PortalRegistry.get(world(0)).candidatesWithin(0, 1000.5, 1000.5, 1);
        List<PortalLocation> there = PortalRegistry.get(world(-1)).candidatesWithin(-1, 125.5, 125.5, 1);
        assertEquals(1, here.size());
        assertEquals(70, here.get(0).y);
        assertEquals(1, there.size());
        assertEquals(40, there.get(0).y);
    }
}
