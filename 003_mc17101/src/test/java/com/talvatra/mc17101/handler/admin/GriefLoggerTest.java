package com.talvatra.mc17101.handler.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.world.BlockEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TNT, fire and lava placed by players, kept for /grieflog and read back from the admin log after a restart. */
class GriefLoggerTest {

    private final GriefLogger grief = GriefLogger.INSTANCE;
    private WorldServer world;
    private EntityPlayerMP mallory;

    @BeforeEach
    void start(@TempDir Path dir) {
        MinecraftServer server = new MinecraftServer(new File(dir.toFile(), "world"));
        AdminLog.resetSession();
        grief.resetSession();
        world = server.func_71218_a(0);
        mallory = new EntityPlayerMP(server, world, new GameProfile(UUID.randomUUID(), "Mallory"),
                new ItemInWorldManager(world));
        MinecraftForge.EVENT_BUS.register(grief);
    }

    @AfterEach
    void stop() {
        MinecraftForge.EVENT_BUS.unregister(grief);
        grief.resetSession();
    }

    private void place(Block block, int x, int y, int z) {
        MinecraftForge.EVENT_BUS.post(new BlockEvent.PlaceEvent(new BlockSnapshot(world, x, y, z, Blocks.field_150350_a, 0),
                block, Blocks.field_150348_b, null, mallory));
    }

    @Test
    void placedTntFireAndLavaAreKeptAndSeededBackFromTheLog() {
        place(Blocks.field_150335_W, 10, 64, -5);
        place(Blocks.field_150348_b, 11, 64, -5);
        place(Blocks.field_150356_k, 40, 64, -5);
        place(Blocks.field_150480_ab, 10, 70, -5);
        assertEquals(3, grief.getByPlayer("mallory", 10).size());
        assertTrue(AdminLog.flush(5_000L));

        grief.resetSession();
        grief.loadFromAdminLog();
        List<GriefLogger.LogEntry> near = grief.getNear(10, 64, -5, 0, 6, 10);
        assertEquals(2, near.size());
        assertEquals("placed TNT", near.get(0).action);
        assertEquals("placed FIRE", near.get(1).action);
        assertEquals(0, grief.getNear(10, 64, -5, -1, 6, 10).size());
        assertEquals("placed LAVA", grief.getRecent(2).get(0).action);
        assertEquals(40, grief.getByPlayer("Mallory", 10).get(1).x);
    }
}
