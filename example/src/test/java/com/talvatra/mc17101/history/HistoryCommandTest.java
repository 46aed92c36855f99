/*
 * Tests the block-history words of /btb. Breaks and places are posted as Forge BlockEvents in the
 * host's order and recorded by the mod's history handler; console lines typed as players then look
 * up, inspect, roll back and restore. Room is a WorldServer for dimension 7 whose blocks and tile
 * entities live in two maps, so rollback and restore are checked by reading those maps. Other
 * tests use the server's world 0. Searches answer later, so answered() queues a countdown task
 * with the history store's async, waits up to ten seconds for it and ticks the console before
 * collecting output. Each test uses its own player names and coordinates because the store is
 * shared, and players opped for a test are deopped in finally.
 */
package com.talvatra.mc17101.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The block-history words of /btb (lookup, near, inspect, who, chest, rollback, restore, history), over records the
 * mod's history handler wrote for the break and place events the host posted.
 */
class HistoryCommandTest {

    /** Test data: a world of a dimension of its own (7) that keeps the blocks and tile entities set in it. */
    static final class Room extends WorldServer {
        /**
         * Keys are Arrays.asList(x, y, z) lists, which compare by content; a position with no
         * entry reads as Blocks.field_150350_a.
         */
        final Map<List<Integer>, Block> blocks = new HashMap<>();
        final Map<List<Integer>, TileEntity> tiles = new HashMap<>();

        Room() {
            // Built once per class for dimension 7, with seed 0 in survival settings; close
            // removes it from DimensionManager.
            super(ModFixture.console().server(), null, "room", 7,
                    new WorldSettings(0L, WorldSettings.GameType.SURVIVAL, true, false, WorldType.field_77137_b));
        }

        @Override
        public Block func_147439_a(int x, int y, int z) {
            return blocks.getOrDefault(Arrays.asList(x, y, z), Blocks.field_150350_a);
        }

        @Override
        public TileEntity func_147438_o(int x, int y, int z) {
            return tiles.get(Arrays.asList(x, y, z));
        }

        @Override
        public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
            // Setting Blocks.field_150350_a removes the key, so the map holds only other blocks;
            // the call always reports success.
            if (block == Blocks.field_150350_a) blocks.remove(Arrays.asList(x, y, z));
            else blocks.put(Arrays.asList(x, y, z), block);
            return true;
        }
    }

    private static Room room;

    @BeforeAll
    static void open() {
        room = new Room();
    }

    @AfterAll
    static void close() {
        // Logs out the players moved into Room, then removes dimension 7.
        for (String name : new String[] {"HcNils", "HcOla", "HcPer", "HcRen"}) ModFixture.run("quit " + name);
        DimensionManager.setWorld(7, null);
    }

    /** The player, logged in, standing at the spot of the world, looking along yaw and pitch. */
    private static EntityPlayerMP at(String name, World world, double x, double y, double z, float yaw, float pitch) {
        EntityPlayerMP player = ModFixture.console().player(name);
        // The player leaves the old world's player list before joining the new one, so it is never
        // listed in both.
        player.field_70170_p.field_73010_i.remove(player);
        player.field_70170_p = world;
        world.field_73010_i.add(player);
        player.func_70012_b(x, y, z, yaw, pitch);
        return player;
    }

    private static EntityPlayerMP player(String name) {
        return ModFixture.console().player(name);
    }

    /** The player breaks the block, as the host does it: the break event, then the block goes. */
    private static void broke(EntityPlayerMP player, World world, int x, int y, int z, Block block) {
        // The event is posted while the block is still set; func_147468_f runs after it.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(x, y, z, world, block, 0, player));
        world.func_147468_f(x, y, z);
    }

    /** The player places the block, as the host does it: the block is set, then the place event. */
    private static void placed(EntityPlayerMP player, World world, int x, int y, int z, Block block) {
        // The snapshot is taken before the block is set, so it holds what was replaced, with meta
        // 0; the event names Blocks.field_150348_b as the block placed against and no item.
        BlockSnapshot replaced = new BlockSnapshot(world, x, y, z, world.func_147439_a(x, y, z), 0);
        world.func_147449_b(x, y, z, block);
        MinecraftForge.EVENT_BUS.post(new BlockEvent.PlaceEvent(replaced, block, Blocks.field_150348_b, null, player));
    }

    /** What the action printed, the history's searches it started answered. */
    static String answered(Runnable action) {
        return ModFixture.printed(() -> {
            action.run();
            CountDownLatch done = new CountDownLatch(1);
            // Hands the store a countdown task; when it runs, the searches the action started have
            // answered.
            HistoryStore.active().async(done::countDown);
            try {
                // Fails the test if the store has not reached the task within ten seconds.
                assertTrue(done.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // The tick lets answers waiting for the server thread reach the output before it is
            // collected.
            ModFixture.console().tick();
        });
    }

    private static String typed(String line) {
        return answered(() -> ModFixture.console().run(line));
    }

    @Test
    void lookupFindsWhatPlayersBrokeAndPlacedByPlayerActionAndBlock() {
        // Coordinates from 1000 up keep these records apart from other tests' in the shared store.
        broke(player("HcHugo"), room, 1000, 64, 0, Blocks.field_150348_b);
        broke(player("HcHugo"), room, 1001, 64, 0, Blocks.field_150346_d);
        placed(player("HcHugo"), room, 1002, 64, 0, Blocks.field_150347_e);
        broke(player("HcIda"), room, 1003, 64, 0, Blocks.field_150348_b);

        String hugo = typed("/btb lookup u:HcHugo");
        // Hugo has three records and Ida's break is left out, so the header counts 3.
        assertTrue(hugo.contains("§6--- History u:HcHugo: §f3§6 ---"), hugo);
        assertTrue(hugo.contains("HcHugo placed tile.cobblestone.name (1002 64 0)"), hugo);
        assertTrue(hugo.contains("HcHugo broke tile.dirt.name (1001 64 0)"), hugo);
        // Newest first: the place at 1002 came last and is listed above the first break at 1000.
        assertTrue(hugo.indexOf("(1002 64 0)") < hugo.indexOf("(1000 64 0)"), hugo);
        // "l" is short for lookup; two users, breaks only and the block stone match Hugo's break
        // at 1000 and Ida's at 1003, so 2.
        String stone = typed("/btb l u:HcHugo,HcIda a:break i:stone");
        assertTrue(stone.contains("§6--- History u:HcHugo,HcIda a:break i:stone: §f2§6 ---"), stone);
        assertTrue(stone.contains("HcIda broke tile.stone.name (1003 64 0)"), stone);
        // u:! leaves Hugo out; Ida broke only stone, so there is no dirt.
        assertTrue(typed("/btb l u:!HcHugo i:dirt").contains("§7Nothing found u:!HcHugo i:dirt."));
    }

    @Test
    void lookupRefusesParametersItCannotRead() {
        // Each pair is a parameter and the start of the expected error. Lookup allows radius 250
        // at most; a radius from the console needs a player; t:5 has no unit; t:1h5 ends with a
        // bare number.
        String[][] cases = {{"x", "§cCannot read \"x\""},
            {"u:", "§cCannot read \"u:\""}, {"zz:1", "§cCannot read \"zz:1\""},
            {"u:HcNobody", "§cNo player called \"HcNobody\" in the history."},
            {"r:251", "§cBad radius \"251\": use a number up to 250, or global."}, {"r:near", "§cBad radius \"near\""},
            {"r:10", "§cOnly a player can search around themselves."}, {"t:5", "§cBad time \"5\""},
            {"t:1h5", "§cBad time \"1h5\""}, {"a:dance", "§cUnknown action \"dance\". Use: "},
            {"i:unobtainium", "§cUnknown block or item \"unobtainium\"."}};
        for (String[] c : cases) {
            String said = ModFixture.run("/btb lookup " + c[0]);
            assertTrue(said.contains(c[1]), c[0] + ": " + said);
            // A refused parameter must not start a search at all.
            assertFalse(said.contains("Searching"), c[0] + ": " + said);
        }
    }

    @Test
    void resultsComeInPagesOfEight() {
        // The server's world 0, where the command's player can search globally.
        World world = ModFixture.console().server().func_71218_a(0);
        // Ten breaks at 1100 to 1109 in turn.
        for (int i = 0; i < 10; i++) broke(player("HcJon"), world, 1100 + i, 64, 0, Blocks.field_150348_b);
        ModFixture.run("/op HcJon");
        try {
            // Paging is refused before any lookup has been made.
            assertTrue(ModFixture.run("as HcJon /btb l page 1").contains("§cNo search to page through; run a lookup first."));
            String first = typed("as HcJon /btb lookup u:HcJon r:global a:break");
            assertTrue(first.contains("§f10§6 ---"), first);
            // Counting "broke" by splitting: eight pieces past the first give 8 results on page 1
            // of 10.
            assertEquals(8, first.split("broke").length - 1, first);
            assertTrue(first.contains("§7Page 1 of 2 §b[>>]"), first);
            String second = ModFixture.run("as HcJon /btb l page 2");
            assertEquals(2, second.split("broke").length - 1, second);
            // Newest first, so the oldest break, at 1100, falls on page 2.
            assertTrue(second.contains("(1100 64 0)") && second.contains("§7Page 2 of 2 §b[<<]"), second);
            // A bare number is read as a page, and there are only 2.
            assertTrue(ModFixture.run("as HcJon /btb lookup 3").contains("§cThere is no page 3."));
        } finally {
            ModFixture.run("/deop HcJon");
        }
    }

    @Test
    void nearSearchesAroundThePlayerAcrossARegionBorder() {
        World world = ModFixture.console().server().func_71218_a(0);
        // -513 and -510 lie on either side of -512, a region border, and the player stands between
        // them; -530 is 18.5 blocks away along the first axis.
        broke(player("HcKai"), world, -513, 64, 10, Blocks.field_150348_b);
        broke(player("HcKai"), world, -510, 64, 12, Blocks.field_150348_b);
        broke(player("HcKai"), world, -530, 64, 11, Blocks.field_150348_b);
        ModFixture.run("/op HcLea");
        at("HcLea", world, -511.5, 64, 11.5, 0, 0);
        try {
            String close = typed("as HcLea /btb near 3");
            // Radius 3 finds the two near breaks plus the record of the command itself, at the
            // player's block -512 64 11: 3 in all.
            assertTrue(close.contains("§6--- History r:3: §f3§6 ---"), close);
            assertTrue(close.contains("§fHcLea §7ran §f/btb near 3 §8(-512 64 11)"), close);
            assertTrue(close.contains("§fHcKai §cbroke §ftile.stone.name §8(-513 64 10)"), close);
            assertTrue(close.contains("(-510 64 12)") && !close.contains("(-530 64 11)"), close);
            String wide = typed("as HcLea /btb near 20 1h");
            // Radius 20 also reaches -530, and both ran records count: 3 breaks plus 2 commands
            // make 5.
            assertTrue(wide.contains("§6--- History r:20 t:1h: §f5§6 ---") && wide.contains("(-530 64 11)"), wide);
            String plain = typed("as HcLea /btb near");
            // With no number the radius is 10, which still leaves out -530.
            assertTrue(plain.contains("§6--- History r:10: ") && !plain.contains("(-530 64 11)"), plain);
            // 300 is over the lookup limit of 250.
            assertTrue(ModFixture.run("as HcLea /btb near 300").contains("§cBad radius \"300\""));
            assertTrue(ModFixture.run("/btb near").contains("§cOnly a player can do that."));
        } finally {
            ModFixture.run("/deop HcLea");
        }
    }

    @Test
    void inspectModeShowsTheHistoryOfAClickedBlockInsteadOfBreakingIt() {
        World world = ModFixture.console().server().func_71218_a(0);
        broke(player("HcMia"), world, 1200, 64, 0, Blocks.field_150348_b);
        ModFixture.run("/op HcMia");
        try {
            assertTrue(ModFixture.run("as HcMia /btb inspect").contains("[to HcMia] §aInspect mode on"));
            // A left click on the recorded block, from face 1.
            PlayerInteractEvent click = new PlayerInteractEvent(player("HcMia"), PlayerInteractEvent.Action.LEFT_CLICK_BLOCK,
                    1200, 64, 0, 1, world);
            String shown = answered(() -> MinecraftForge.EVENT_BUS.post(click));
            // In inspect mode the click is cancelled, so the block stays, and its one record is
            // shown.
            assertTrue(click.isCanceled());
            assertTrue(shown.contains("§6--- History at 1200 64 0: §f1§6 ---"), shown);
            assertTrue(ModFixture.run("as HcMia /btb i").contains("[to HcMia] §7Inspect mode off."));
            PlayerInteractEvent again = new PlayerInteractEvent(player("HcMia"), PlayerInteractEvent.Action.LEFT_CLICK_BLOCK,
                    1200, 64, 0, 1, world);
            MinecraftForge.EVENT_BUS.post(again);
            // With inspect mode off, the same click is left to go ahead.
            assertFalse(again.isCanceled());
        } finally {
            ModFixture.run("/deop HcMia");
        }
    }

    @Test
    void whoShowsTheBlockInSightAndChestBothHalvesOfADoubleChest() {
        // Facing yaw 180 at eye height, the stone placed at 0 64 -3 is the block in sight, as the
        // who answer shows.
        EntityPlayerMP nils = at("HcNils", room, 0.5, 64.5, 0.5, 180, 0);
        placed(nils, room, 0, 64, -3, Blocks.field_150348_b);
        placed(nils, room, 0, 64, 3, Blocks.field_150486_ae);
        placed(nils, room, 1, 64, 3, Blocks.field_150486_ae);
        // Only one half gets a chest tile entity, yet the chest answer counts both placements, at
        // 0 and 1, as 2.
        room.tiles.put(Arrays.asList(0, 64, 3), new TileEntityChest());
        ModFixture.run("/op HcNils");
        try {
            String who = typed("as HcNils /btb who");
            assertTrue(who.contains("§6--- History at 0 64 -3: §f1§6 ---"), who);
            // vem answers as who does, and kista is refused like chest on the stone in sight.
            assertTrue(typed("as HcNils /btb vem").contains("at 0 64 -3: §f1"));
            assertTrue(ModFixture.run("as HcNils /btb kista").contains("§cThat block is not a container."));
            nils.func_70012_b(0.5, 64.5, 0.5, 0, 0);
            String chest = typed("as HcNils /btb chest");
            assertTrue(chest.contains("§6--- History at 0 64 3: §f2§6 ---"), chest);
            // Pitch -90 looks straight up, where Room has nothing set.
            nils.func_70012_b(0.5, 64.5, 0.5, 0, -90);
            assertTrue(ModFixture.run("as HcNils /btb who").contains("§cYou are not looking at a block."));
            assertTrue(ModFixture.run("/btb who").contains("§cOnly a player can do that."));
        } finally {
            ModFixture.run("/deop HcNils");
        }
    }

    @Test
    void rollbackUndoesAPlayersBreaksAndPlacesAndRestorePutsThemBack() {
        EntityPlayerMP ola = at("HcOla", room, 0.5, 64, 0.5, 0, 0);
        // The stone is set first so each break has something to remove, and a rollback has
        // something to put back.
        room.blocks.put(Arrays.asList(5, 64, 0), Blocks.field_150348_b);
        room.blocks.put(Arrays.asList(6, 64, 0), Blocks.field_150348_b);
        broke(ola, room, 5, 64, 0, Blocks.field_150348_b);
        broke(ola, room, 6, 64, 0, Blocks.field_150348_b);
        placed(ola, room, 5, 65, 0, Blocks.field_150347_e);
        ModFixture.run("/op HcOla");
        try {
            String preview = typed("as HcOla /btb rollback t:1h u:HcOla");
            assertTrue(preview.contains("§6Rollback preview t:1h u:HcOla r:10:"), preview);
            // Two breaks to put back and one place to remove; a restore confirm is refused because
            // the pending preview is a rollback.
            assertTrue(preview.contains("§7 2 blocks put back\n"), preview);
            assertTrue(preview.contains("§7 1 blocks removed\n"), preview);
            assertTrue(preview.contains("§eType /btb rollback confirm within 120 seconds"), preview);
            assertTrue(ModFixture.run("as HcOla /btb restore confirm").contains("§cThere is no preview to confirm."));
            String done = ModFixture.run("as HcOla /btb rb confirm");
            assertTrue(done.contains("§aRollback done: 3 of 3 changes undone."), done);
            assertEquals(Blocks.field_150348_b, room.func_147439_a(6, 64, 0));
            assertEquals(Blocks.field_150350_a, room.func_147439_a(5, 65, 0));

            String again = typed("as HcOla /btb rb t:1h u:HcOla");
            // Run again, nothing is left: all 3 changes are marked undone.
            assertTrue(again.contains("§7Nothing to roll back t:1h u:HcOla r:10.") && again.contains("§73 changes are already undone"), again);
            String back = typed("as HcOla /btb restore t:1h u:HcOla");
            assertTrue(back.contains("§6Restore preview t:1h u:HcOla r:10:"), back);
            // Restore confirms its own preview and puts the breaks and the place back.
            assertTrue(ModFixture.run("as HcOla /btb restore confirm").contains("§aRestore done: 3 of 3 changes put back."));
            assertEquals(Blocks.field_150350_a, room.func_147439_a(6, 64, 0));
            assertEquals(Blocks.field_150347_e, room.func_147439_a(5, 65, 0));
        } finally {
            ModFixture.run("/deop HcOla");
        }
    }

    @Test
    void aRollbackThatLeaves26ChangedBlocksAloneCountsTheOneNotShownInChat() {
        EntityPlayerMP ren = at("HcRen", room, 200.5, 64, 0.5, 0, 0);
        for (int i = 0; i < 26; i++) {
            // i % 13 and i / 13 spread 26 spots over x 195 to 207 and two rows; for example, i =
            // 14 gives 196 64 1. Dirt is set after each stone break.
            room.blocks.put(Arrays.asList(195 + i % 13, 64, i / 13), Blocks.field_150348_b);
            broke(ren, room, 195 + i % 13, 64, i / 13, Blocks.field_150348_b);
            room.blocks.put(Arrays.asList(195 + i % 13, 64, i / 13), Blocks.field_150346_d);
        }
        ModFixture.run("/op HcRen");
        try {
            // The preview still counts all 26 breaks to put back.
            assertTrue(typed("as HcRen /btb rb t:1h u:HcRen").contains("§7 26 blocks put back\n"));
            String done = ModFixture.run("as HcRen /btb rb confirm");
            // The reply ends by counting one change not shown in chat.
            assertTrue(done.contains("§7... and 1 more in the admin log."), done);
        } finally {
            ModFixture.run("/deop HcRen");
        }
    }

    @Test
    void aLookupCutAtTheLimitSaysSoWhenAnOlderDayHoldsMore() {
        HistoryStore store = HistoryStore.active();
        // Records are written straight to the store with ids from its dictionary, skipping the
        // event handler.
        int user = store.dictionary().userId(UUID.randomUUID(), "HcRuth");
        int stone = store.dictionary().nameId(HistoryRecorder.blockName(Blocks.field_150348_b));
        long now = System.currentTimeMillis();
        // DEFAULT_LIMIT records now plus one a day older, each at its own coordinate, so the
        // lookup finds one more than its limit.
        for (int i = 0; i <= HistoryQuery.DEFAULT_LIMIT; i++) {
            long time = i < HistoryQuery.DEFAULT_LIMIT ? now : now - TimeUnit.DAYS.toMillis(1);
            store.record(new HistoryRecord(time, 0, 1400, 64, i, HistoryAction.BREAK, user, stone, 0, 0));
        }
        String said = typed("/btb lookup u:HcRuth");
        // The lookup is cut at 2000 and says so.
        assertTrue(said.contains("§f2000§6") && said.contains("(only the newest 2000 kept)"), said);
    }

    @Test
    void rollbackNeedsATimeANamedPlayerForGlobalAndAnUndoableAction() {
        at("HcPer", room, 100.5, 64, 0.5, 0, 0);
        ModFixture.run("/op HcPer");
        try {
            // A rollback is refused without t:.
            assertTrue(ModFixture.run("as HcPer /btb rollback u:HcPer").contains("§cA rollback needs a time, e.g. t:1h."));
            // r:global needs a named player; an excluded one, u:!, does not count.
            assertTrue(ModFixture.run("as HcPer /btb rb t:1h r:global").contains("§cA global rollback needs u:<player>"));
            assertTrue(ModFixture.run("as HcPer /btb rb t:1h r:global u:!HcPer").contains("§cA global rollback needs"));
            // a:kill gives nothing to undo.
            assertTrue(ModFixture.run("as HcPer /btb rb t:1h a:kill").contains("§cNothing to undo for those actions."));
            // Rollback allows radius 100 at most, lower than lookup's 250.
            assertTrue(ModFixture.run("as HcPer /btb rb t:1h r:101").contains("§cBad radius \"101\": use a number up to 100"));
            // HcPer stands at 100.5, where nothing was recorded within radius 10.
            assertTrue(typed("as HcPer /btb rb t:1h").contains("§7Nothing to roll back t:1h r:10."));
            assertTrue(ModFixture.run("as HcPer /btb rb cancel").contains("§cThere is no preview to confirm."));
            // Rollback needs a player, since its radius is around them.
            assertTrue(ModFixture.run("/btb rb t:1h").contains("§cOnly a player can do that."));
        } finally {
            ModFixture.run("/deop HcPer");
        }
    }

    @Test
    void historyReportsTheStoreAndWritesItToDisk() {
        World world = ModFixture.console().server().func_71218_a(0);
        broke(player("HcQuin"), world, 1300, 64, 0, Blocks.field_150348_b);
        String status = typed("/btb history");
        // (?s) lets .* span lines; the counts may be any number, and the group's parentheses mean
        // the text matched is plain "kept 90 days".
        assertTrue(status.matches("(?s).*§6Block history: §f\\d+ §7recorded, §f\\d+ §7written, .*(kept 90 days).*"), status);
        // flush answers once the history has been written to disk.
        assertTrue(typed("/btb history flush").contains("§aHistory written to disk."));
    }
}
