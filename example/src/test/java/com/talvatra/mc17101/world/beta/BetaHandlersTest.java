package com.talvatra.mc17101.world.beta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.BlockWorld;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.network.MessageBetaEdges;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.World;
import net.minecraft.world.WorldType;
import net.minecraft.world.gen.layer.GenLayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.terraingen.WorldTypeEvent;
import net.minecraftforge.event.world.WorldEvent;

import org.junit.jupiter.api.Test;

/** The Beta region layer injected and bound, and the region edges sent to players, as the mod registered them. */
class BetaHandlersTest {

    /**
     * A layer that returns zero ids of the requested size. The same instance fills both slots, so
     * the flat-world check can compare by identity.
     */
    private static GenLayer[] layers() {
        GenLayer plains = new GenLayer(1L) {
            @Override
            public int[] func_75904_a(int areaX, int areaZ, int width, int depth) {
                return new int[width * depth];
            }
        };
        return new GenLayer[] {plains, plains};
    }

    /**
     * Returns the event so the caller can compare newBiomeGens, which handlers may replace,
     * against originalBiomeGens.
     */
    private static WorldTypeEvent.InitBiomeGens initBiomeGens(WorldType type, long seed) {
        WorldTypeEvent.InitBiomeGens event = new WorldTypeEvent.InitBiomeGens(type, seed, layers());
        MinecraftForge.TERRAIN_GEN_BUS.post(event);
        return event;
    }

    @Test
    void aFlatWorldKeepsItsBiomeLayers() {
        // For this world type both layers must come back as the very same objects.
        WorldTypeEvent.InitBiomeGens flat = initBiomeGens(WorldType.field_77138_c, 5L);
        assertSame(flat.originalBiomeGens[0], flat.newBiomeGens[0]);
        assertSame(flat.originalBiomeGens[1], flat.newBiomeGens[1]);
    }

    @Test
    void theRegionLayersAreBoundWhenTheOverworldLoadsItsPlayersGetTheirEdgesAndAnUnloadReleasesThem() {
        BlockWorld world = new BlockWorld(0);
        EntityPlayerMP player = ModFixture.console().player("BetaWanderer");
        // The event carries the test world's seed, so the injected layers match the world that is
        // loaded next.
        WorldTypeEvent.InitBiomeGens normal = initBiomeGens(WorldType.field_77137_b, world.func_72905_C());
        assertTrue(normal.newBiomeGens[0] instanceof GenLayerBetaRegion);
        assertTrue(normal.newBiomeGens[1] instanceof GenLayerBetaRegion);
        // Load must come after the injection; it binds the region data to this world, which
        // overworldRegions().world() then returns.
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(world));
        try {
            assertSame(world, BetaWorldGen.overworldRegions().world());
            // The player's world is pointed at the test world so the tick handler finds the player
            // under the bound regions. The finally block restores it even if a post throws.
            World home = player.field_70170_p;
            player.field_70170_p = world;
            try {
                FMLCommonHandler.instance().bus().post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
                // A second END tick with the player unmoved must not send again, so exactly one
                // edge message is expected.
                FMLCommonHandler.instance().bus().post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            } finally {
                player.field_70170_p = home;
            }
            assertEquals(1, ModFixture.sentTo(player, MessageBetaEdges.class).size());
        } finally {
            MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(world));
        }
        // After the Unload the binding is gone and the accessor gives null.
        assertNull(BetaWorldGen.overworldRegions());
    }
}
