/*
 * Drives the mod's background sampling through server ticks and Forge events on small hand-built
 * BlockWorlds. Tests that switch the static WikiStatsConfig.backgroundSampling on turn it off
 * again in a finally block, so later tests see it off. The probe test likewise puts the server's
 * own dimension-0 world back into DimensionManager. Results are read back through
 * ProbeDirector.count, AcousticTraces.count and ReferenceSites.countForTest, and sound packets
 * through a connection that records instead of sending.
 */
package com.talvatra.mc17101.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.talvatra.mc17101.core.config.WikiStatsConfig;
import com.talvatra.mc17101.example.BlockWorld;
import com.talvatra.mc17101.example.ModFixture;

import io.netty.util.concurrent.GenericFutureListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.entity.EntityList;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S29PacketSoundEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.world.BlockEvent;

import org.junit.jupiter.api.Test;

/** Background sampling (off unless switched on): the probe scheduler, the acoustic traces and the reference sites. */
class DiagHandlersTest {

    /**
     * Gives the shared fixture's server, used both to build players and to restore dimension 0.
     */
    private static MinecraftServer server() {
        return ModFixture.console().server();
    }

    /** Test data: a connection that keeps the packets sent on it. */
    private static final class KeptPackets extends NetworkManager {
        /**
         * Every packet passed to the overridden send is appended here in send order instead of
         * being written out. The listeners are ignored.
         */
        final List<Packet> packets = new ArrayList<>();

        @Override
        public void func_150725_a(Packet packet, GenericFutureListener... listeners) {
            packets.add(packet);
        }
    }

    /** A floor of stone at y 63 around the origin, to walk and place things on. */
    private static BlockWorld floored() {
        // Covers 33 by 33 blocks, with x and z each from -16 to 16, all at y 63. Nothing else in
        // the world is set.
        BlockWorld world = new BlockWorld(0);
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) world.func_147449_b(x, 63, z, Blocks.field_150348_b);
        }
        return world;
    }

    @Test
    void theProbesNameIsSealedAtTheSchedulersWake() {
        // Puts the probe's name into both EntityList maps by hand; ticking must then remove both.
        // The loop waits on the class-to-name entry, running up to 3001 ticks and stopping early
        // once it is gone.
        EntityList.field_75625_b.put("mc17101.spawn_probe", EntitySpawnProbe.class);
        EntityList.field_75626_c.put(EntitySpawnProbe.class, "mc17101.spawn_probe");
        for (int i = 0; i < 3001 && EntityList.field_75626_c.containsKey(EntitySpawnProbe.class); i++) {
            ModFixture.console().tick();
        }
        assertFalse(EntityList.field_75626_c.containsKey(EntitySpawnProbe.class));
        assertFalse(EntityList.field_75625_b.containsKey("mc17101.spawn_probe"));
    }

    @Test
    void withSamplingOnAWinningRollPlacesAProbeFarFromAPlayer() {
        // This world is not the server's. It serves as dimension 0 through DimensionManager only
        // while the ticks below run.
        BlockWorld world = new BlockWorld(0);
        EntityPlayerMP player = new EntityPlayerMP(server(), world, new GameProfile(UUID.randomUUID(), "DiagSampled"),
                new ItemInWorldManager(world));
        // The player is added straight to the world's player list, with no spawning.
        world.field_73010_i.add(player);
        // Every nextDouble from the world's random returns 0.0, the lowest value, which the test's
        // name takes as a winning roll. Other Random methods are left as they are.
        world.field_73012_v = new Random() {
            @Override
            public double nextDouble() {
                return 0.0;
            }
        };
        WikiStatsConfig.backgroundSampling = true;
        DimensionManager.setWorld(0, world);
        try {
            // Runs up to 3001 ticks and stops at the first probe. The assertion below needs
            // exactly one, so two probes appearing by the same tick would fail it.
            for (int i = 0; i < 3001 && ProbeDirector.count(world) == 0; i++) ModFixture.console().tick();
        } finally {
            // Restores the server's own dimension-0 world and turns sampling off even when ticking
            // throws.
            DimensionManager.setWorld(0, server().func_71218_a(0));
            WikiStatsConfig.backgroundSampling = false;
        }
        assertEquals(1, ProbeDirector.count(world));
    }

    @Test
    void aTraceStartedForALonePlayerPlaysItsFootstepsThenEnds() {
        BlockWorld world = floored();
        EntityPlayerMP listener = ModFixture.console().player("DiagListener");
        KeptPackets connection = new KeptPackets();
        // The handler's constructor attaches itself to listener, so packets sent to that player
        // land in connection. The handler reference itself isn't kept.
        new NetHandlerPlayServer(server(), connection, listener);
        // The listener stands at 0.5, 64, 0.5, just above the y 63 floor.
        world.enter(listener).func_70012_b(0.5, 64, 0.5, 0.0F, 0.0F);
        try {
            assertTrue(AcousticTraces.start(listener, true));
            // Ticks until no trace is left, at most 200 times. A trace that never ends leaves the
            // count above 0 and fails the next line.
            for (int i = 0; i < 200 && AcousticTraces.count() > 0; i++) ModFixture.console().tick();
            assertEquals(0, AcousticTraces.count());
            // At least one sound-effect packet must have been recorded. The failure message lists
            // every packet seen.
            assertTrue(connection.packets.stream().anyMatch(p -> p instanceof S29PacketSoundEffect), connection.packets.toString());
        } finally {
            // Runs even when an assertion above fails, so DiagListener is always quit.
            ModFixture.run("quit DiagListener");
        }
    }

    /** A reference site's shape at the origin, with or without one of its four torches. */
    private static BlockWorld siteWorld(boolean complete) {
        // Builds a 3x3 base at y 63, a centre block at (0, 64, 0), and four side blocks on y 64,
        // the one at z = -1 only when complete. A final block is set at (0, 65, 0).
        BlockWorld world = new BlockWorld(0);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) world.func_147449_b(x, 63, z, Blocks.field_150340_R);
        }
        world.func_147449_b(0, 64, 0, Blocks.field_150424_aL);
        world.func_147449_b(1, 64, 0, Blocks.field_150429_aA);
        world.func_147449_b(-1, 64, 0, Blocks.field_150429_aA);
        world.func_147449_b(0, 64, 1, Blocks.field_150429_aA);
        if (complete) world.func_147449_b(0, 64, -1, Blocks.field_150429_aA);
        world.func_147449_b(0, 65, 0, Blocks.field_150480_ab);
        return world;
    }

    private static void lightFire(BlockWorld world) {
        // Posts a place event for (0, 65, 0) naming the block siteWorld put there and the centre
        // block below it, made by a fixture player. The snapshot records Blocks.field_150350_a at
        // metadata 0.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.PlaceEvent(new BlockSnapshot(world, 0, 65, 0, Blocks.field_150350_a, 0),
                Blocks.field_150480_ab, Blocks.field_150424_aL, null, ModFixture.console().player("DiagLighter")));
    }

    @Test
    void aFireLitOnACompleteSiteIsRememberedWhileSamplingIsOn() {
        // Three separate worlds keep the counts apart. The world named off is lit before sampling
        // is switched on; complete and torchless are lit while it is on.
        BlockWorld off = siteWorld(true);
        BlockWorld complete = siteWorld(true);
        BlockWorld torchless = siteWorld(false);
        lightFire(off);
        WikiStatsConfig.backgroundSampling = true;
        try {
            lightFire(complete);
            lightFire(torchless);
        } finally {
            WikiStatsConfig.backgroundSampling = false;
        }
        // Only the complete site lit with sampling on is counted. A missing side block, or
        // sampling off, leaves 0.
        assertEquals(0, ReferenceSites.countForTest(off));
        assertEquals(1, ReferenceSites.countForTest(complete));
        assertEquals(0, ReferenceSites.countForTest(torchless));
    }
}
