/*
 * Feeds the mod's admin loggers and guards the Forge events they listen for, and checks what ends
 * up in the admin log, the security log, the grief logger or the world's login log. Before
 * reading, logged() and securityLog() flush the admin log with a 5-second limit, so lines from
 * just-posted events are included. The log files are shared across tests, so each test filters on
 * a player name or on coordinates that only it uses. Tests that change static ModConfig switches
 * or op status restore them in finally blocks.
 */
package com.talvatra.mc17101.handler.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.talvatra.mc17101.command.CommandTps;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.example.BlockWorld;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.network.MessageRequestModList;
import com.talvatra.mc17101.network.MessageRequestResourcePack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.block.Block;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.boss.EntityWither;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.DamageSource;
import net.minecraft.world.ChunkPosition;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;

import org.junit.jupiter.api.Test;

/** The admin loggers and guards as the mod registered them, fed the events they listen for. */
class AdminHandlersTest {

    private static EntityPlayerMP player(String name) {
        return ModFixture.console().player(name);
    }

    /** The admin log's lines of the category (today) that contain the text. */
    private static List<String> logged(String category, String text) {
        // The flush result is asserted, so a flush that times out fails the test instead of
        // producing a short read.
        assertTrue(AdminLog.flush(5_000L));
        // The 1 asks for a single day of lines; filtering on text unique to the caller keeps lines
        // from other tests out.
        return AdminLog.readCategoryLines(category, 1).stream().filter(l -> l.contains(text)).collect(Collectors.toList());
    }

    private static String securityLog() throws Exception {
        assertTrue(AdminLog.flush(5_000L));
        // The whole file is returned and callers search it with contains, so content already
        // written by other tests does no harm while player names stay unique.
        return new String(Files.readAllBytes(AdminLog.securityLogFile().toPath()), StandardCharsets.UTF_8);
    }

    private static void place(World world, EntityPlayerMP player, Block block, int x, int y, int z) {
        // The snapshot sits at the target coordinates with metadata 0; only the placed block, the
        // position and the player vary between callers.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.PlaceEvent(new BlockSnapshot(world, x, y, z, Blocks.field_150350_a, 0),
                block, Blocks.field_150348_b, null, player));
    }

    private static void breakBlock(World world, EntityPlayerMP player, Block block, int x, int y, int z) {
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(x, y, z, world, block, 0, player));
    }

    @Test
    void bossSpawnIsLoggedOnceAndItsDeathCountsTheBlocksItsBlastsDestroyed() {
        // A fresh BlockWorld holds only the two blocks set next, so the blast's count comes from
        // them alone.
        BlockWorld world = new BlockWorld(0);
        world.func_147449_b(1100, 70, 1100, Blocks.field_150348_b);
        world.func_147449_b(1101, 70, 1100, Blocks.field_150348_b);
        EntityWither wither = new EntityWither(world);
        wither.func_70107_b(1100.5, 71, 1100.5);
        world.func_72838_d(wither);
        // The wither is added twice on purpose, and the log must still show a single spawn line.
        world.func_72838_d(wither);
        Explosion blast = new Explosion(world, wither, 1100.5, 71, 1100.5, 7.0F);
        blast.field_77281_g.add(new ChunkPosition(1100, 70, 1100));
        blast.field_77281_g.add(new ChunkPosition(1101, 70, 1100));
        // This third position has no block set in the world, so it does not count: two of the
        // three positions give "destroyed 2 blocks".
        blast.field_77281_g.add(new ChunkPosition(1100, 75, 1100));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(world, blast, new ArrayList<>()));
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(wither, DamageSource.field_76377_j));

        // Filtering on the coordinates singles out this boss among others logged the same day;
        // positions 1100.5 and 71 show as 1100, 71.
        List<String> lines = logged("BOSS", "1100, 71, 1100");
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(0).endsWith("A Wither spawned at 1100, 71, 1100 (Overworld)"), lines.get(0));
        assertTrue(lines.get(1).endsWith("A Wither died at 1100, 71, 1100 (Overworld) - it destroyed 2 blocks"), lines.get(1));
    }

    @Test
    void joinersAreAskedForModsAndPacksAndASilentOneIsLogged() throws Exception {
        // Joining alone must send exactly one mod-list request and one resource-pack request.
        EntityPlayerMP asked = player("AdmAudit");
        assertEquals(1, ModFixture.sentTo(asked, MessageRequestModList.class).size());
        assertEquals(1, ModFixture.sentTo(asked, MessageRequestResourcePack.class).size());

        // The player's pending audit is marked as expired so the test need not wait the 30
        // seconds; the 20 ticks that follow let the server act on it.
        ClientModAudit.awaitExpiredForTest(asked.func_110124_au());
        for (int i = 0; i < 20; i++) ModFixture.console().tick();
        assertEquals(1, logged("MODS", "AdmAudit did not answer the mod list check within 30 s").size());
        assertTrue(securityLog().contains("[NO MOD LIST] AdmAudit ("), securityLog());
        // Once the timeout has been handled, the player is no longer awaited, which is why exactly
        // one MODS line is expected.
        assertFalse(ClientModAudit.awaitingForTest(asked.func_110124_au()));
    }

    @Test
    void theAuditSwitchedOffAsksNobody() {
        // The switch is static and shared, so it is turned back on in finally whatever the
        // outcome.
        ModConfig.clientAuditEnabled = false;
        try {
            EntityPlayerMP unasked = player("AdmNoAudit");
            assertTrue(ModFixture.sentTo(unasked, MessageRequestModList.class).isEmpty());
            assertTrue(ModFixture.sentTo(unasked, MessageRequestResourcePack.class).isEmpty());
            assertFalse(ClientModAudit.awaitingForTest(unasked.func_110124_au()));
        } finally {
            ModConfig.clientAuditEnabled = true;
        }
    }

    @Test
    void typedCommandsAreLoggedOnOneLineWithCredentialsMasked() {
        // One command goes through the console's "as" path and two are posted directly as
        // CommandEvents; all three must show up as CMD lines, in this order.
        ModFixture.run("as AdmCmd /tps now");
        EntityPlayerMP eve = player("AdmCmd");
        // A throwaway command named LOGIN whose two arguments are expected to be written as "***
        // ***" rather than as given.
        CommandBase login = new CommandBase() {
            @Override
            public String func_71517_b() {
                return "LOGIN";
            }

            @Override
            public String func_71518_a(ICommandSender sender) {
                return "";
            }

            @Override
            public void func_71515_b(ICommandSender sender, String[] args) {
            }
        };
        MinecraftForge.EVENT_BUS.post(new CommandEvent(login, eve, new String[] {"hunter2", "hunter2"}));
        // The argument holds a newline and a section sign; the expected "a b c" shows both
        // replaced by spaces, which keeps the log entry on one line.
        MinecraftForge.EVENT_BUS.post(new CommandEvent(new CommandTps(), eve, new String[] {"a\nb\u00a7c"}));

        List<String> lines = logged("CMD", "AdmCmd ran: ");
        assertEquals(3, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains("AdmCmd ran: /tps now at "), lines.get(0));
        assertTrue(lines.get(1).contains("AdmCmd ran: /LOGIN *** *** at "), lines.get(1));
        assertTrue(lines.get(2).contains("AdmCmd ran: /tps a b c at "), lines.get(2));
    }

    @Test
    void aPlayersDeathNamesTheDiamondsCarried() {
        EntityPlayerMP dead = player("AdmDeath");
        // Position -0.5, 64, 2000.5 is logged as -1, 64, 2000, so coordinates are floored, not
        // truncated toward zero.
        dead.func_70107_b(-0.5, 64, 2000.5);
        // Stacks of 3 and 2 of the same item in slots 3 and 7 add up to the "5x" in the line; the
        // other item in slot 8 does not appear in the expected text.
        dead.field_71071_by.func_70299_a(3, new ItemStack(Items.field_151045_i, 3));
        dead.field_71071_by.func_70299_a(7, new ItemStack(Items.field_151045_i, 2));
        dead.field_71071_by.func_70299_a(8, new ItemStack(Items.field_151042_j, 9));
        // The display name is read at run time, so the expectation does not hard-code the item's
        // name.
        String diamond = new ItemStack(Items.field_151045_i).func_82833_r();
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(dead, DamageSource.field_76377_j));

        List<String> lines = logged("DEATH", "-1, 64, 2000");
        assertEquals(1, lines.size(), lines.toString());
        assertTrue(lines.get(0).endsWith(" at -1, 64, 2000 (Overworld) - carrying: 5x " + diamond), lines.get(0));
    }

    @Test
    void onlyTamedPetsDeathsAreLogged() {
        EntityWolf rex = new EntityWolf(ModFixture.overworld());
        // Only rex gets this extra call with true, and only rex's death may be logged; stray
        // differs in nothing else.
        rex.func_70903_f(true);
        rex.func_94058_c("AdmRex");
        EntityWolf stray = new EntityWolf(ModFixture.overworld());
        stray.func_94058_c("AdmStray");
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(rex, DamageSource.field_76377_j));
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(stray, DamageSource.field_76377_j));

        // The filter prefix matches both wolves' names, so the single line proves that the second
        // death was skipped.
        List<String> lines = logged("PET", "Wolf \"Adm");
        assertEquals(1, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains("A Wolf \"AdmRex\": "), lines.get(0));
    }

    /**
     * Puts the tool in slot 0 (null leaves the slot empty) and sets the inventory field to 0, then
     * breaks the block at the same spot each time.
     */
    private static void mine(EntityPlayerMP miner, ItemStack tool) {
        miner.field_71071_by.func_70299_a(0, tool);
        miner.field_71071_by.field_70461_c = 0;
        breakBlock(ModFixture.overworld(), miner, Blocks.field_150482_ag, 1, 12, -2);
    }

    @Test
    void miningDiamondOreNotesSilkTouchOverFortune() {
        EntityPlayerMP alice = player("AdmDiamond");
        ItemStack both = new ItemStack(Items.field_151046_w);
        // This stack carries both enchantments, and its line names Silk Touch only, so Silk Touch
        // is reported in preference to Fortune.
        both.func_77966_a(Enchantment.field_77346_s, 3);
        both.func_77966_a(Enchantment.field_77348_q, 1);
        ItemStack fortune = new ItemStack(Items.field_151046_w);
        fortune.func_77966_a(Enchantment.field_77346_s, 3);
        mine(alice, both);
        mine(alice, fortune);
        // No tool at all gives a line with no enchantment note.
        mine(alice, null);
        // A different block at another spot must add no DIAMOND line, which keeps the total at
        // three.
        breakBlock(ModFixture.overworld(), alice, Blocks.field_150348_b, 0, 70, 0);

        List<String> lines = logged("DIAMOND", "AdmDiamond ");
        assertEquals(3, lines.size(), lines.toString());
        assertTrue(lines.get(0).endsWith("AdmDiamond mined diamond ore (Silk Touch) at 1, 12, -2 (Overworld)"), lines.get(0));
        assertTrue(lines.get(1).endsWith("AdmDiamond mined diamond ore (Fortune 3) at 1, 12, -2 (Overworld)"), lines.get(1));
        assertTrue(lines.get(2).endsWith("AdmDiamond mined diamond ore at 1, 12, -2 (Overworld)"), lines.get(2));
    }

    @Test
    void tossedValuablesAreLoggedByCategoryWithTheirRealName() {
        EntityPlayerMP alice = player("AdmToss");
        // The renamed book's line shows the custom name with the item's base name in parentheses,
        // so the real item stays visible.
        ItemStack book = new ItemStack(Items.field_151134_bR, 2).func_151001_c("Free stuff");
        String base = Items.field_151134_bR.func_77653_i(book);
        // 5.7, 64.2, -0.5 floors to 5, 64, -1.
        MinecraftForge.EVENT_BUS.post(new ItemTossEvent(new EntityItem(ModFixture.overworld(), 5.7, 64.2, -0.5, book), alice));
        // This second toss must produce neither a VALUABLE line nor a DIAMOND line.
        MinecraftForge.EVENT_BUS.post(new ItemTossEvent(new EntityItem(ModFixture.overworld(), 0, 64, 0,
                new ItemStack(Items.field_151042_j, 9)), alice));

        List<String> lines = logged("VALUABLE", "AdmToss ");
        assertEquals(1, lines.size(), lines.toString());
        assertTrue(lines.get(0).endsWith("AdmToss dropped 2x Free stuff (" + base + ") at 5, 64, -1 (Overworld)"), lines.get(0));
        assertTrue(logged("DIAMOND", "AdmToss ").isEmpty());
    }

    @Test
    void theEndTrapKicksAtTheTicksEndAndLetsOperatorsThrough() throws Exception {
        EntityPlayerMP trapped = player("AdmTrapped");
        EntityPlayerMP op = player("AdmTrapOp");
        // Making the second player an operator sets up the case the trap must let through.
        ModFixture.run("/op AdmTrapOp");
        ModConfig.endTrapEnabled = true;
        try {
            trapped.func_70107_b(40.5, 30, -7.5);
            String printed = ModFixture.printed(() -> {
                // Springing twice on the trapped player returns true both times, while the
                // operator is let through; no kick shows in this output yet.
                assertTrue(EndTrap.spring(trapped));
                assertTrue(EndTrap.spring(trapped));
                assertFalse(EndTrap.spring(op));
            });
            assertTrue(printed.contains("[to AdmTrapOp] "), printed);
            assertFalse(printed.contains("[kick"), printed);
            ChunkCoordinates spawn = ModFixture.overworld().func_72861_E();
            // The trapped player is moved to the spawn column: x becomes spawn x plus 0.5, and y
            // becomes the value the world returns for spawn x and z, plus 0.1.
            assertEquals(spawn.field_71574_a + 0.5, trapped.field_70165_t, 1e-9);
            assertEquals(ModFixture.overworld().func_72825_h(spawn.field_71574_a, spawn.field_71573_c) + 0.1, trapped.field_70163_u, 1e-9);

            // Running an empty console line moves the server on, and only then does the kick
            // appear, with the configured message.
            printed = ModFixture.run("");
            assertTrue(printed.contains("[kick AdmTrapped] " + ModConfig.endTrapMessage), printed);
            assertNull(ModFixture.console().server().func_71203_ab().func_152612_a("AdmTrapped"));
            // 40.5, 30, -7.5 floors to 40, 30, -8, and this log writes it with spaces and no
            // commas.
            assertEquals(1, logged("ENDTRAP", "AdmTrapped stepped into an End portal at 40 30 -8").size());
            String security = securityLog();
            assertTrue(security.contains("AdmTrapOp (" + op.func_110124_au() + ") stepped into an End portal at "), security);
            assertTrue(security.contains(": let through (op)"), security);

            // With the trap switched off, even a player who is not an operator is not caught.
            ModConfig.endTrapEnabled = false;
            assertFalse(EndTrap.spring(player("AdmTrapOff")));
        } finally {
            ModConfig.endTrapEnabled = false;
            ModFixture.run("/deop AdmTrapOp");
        }
    }

    @Test
    void placedTntFireAndLavaAreKeptAndSeededBackFromTheLog() {
        GriefLogger grief = GriefLogger.INSTANCE;
        EntityPlayerMP mallory = player("AdmMallory");
        // Of the four placements, the one at 11, 64, -5 is not kept; the other three come back in
        // order as TNT (x 10), LAVA (x 40) and FIRE (y 70).
        place(ModFixture.overworld(), mallory, Blocks.field_150335_W, 10, 64, -5);
        place(ModFixture.overworld(), mallory, Blocks.field_150348_b, 11, 64, -5);
        place(ModFixture.overworld(), mallory, Blocks.field_150356_k, 40, 64, -5);
        place(ModFixture.overworld(), mallory, Blocks.field_150480_ab, 10, 70, -5);
        // The lower-case name finds the same entries as "AdmMallory" does below, so the lookup
        // ignores case.
        assertEquals(3, grief.getByPlayer("admmallory", 10).size());
        assertTrue(AdminLog.flush(5_000L));

        // After the reset, the entries can come back only from the flushed admin log, which is why
        // the flush above must come first.
        grief.resetSession();
        grief.loadFromAdminLog();
        List<GriefLogger.LogEntry> near = grief.getByPlayer("AdmMallory", 10);
        assertEquals(3, near.size());
        assertEquals("placed TNT", near.get(0).action);
        assertEquals("placed LAVA", near.get(1).action);
        assertEquals(40, near.get(1).x);
        assertEquals("placed FIRE", near.get(2).action);
    }

    @Test
    void ignitingTntAndItsBlastAreBlamedOnThePlayer() {
        BlockWorld world = new BlockWorld(0);
        EntityPlayerMP bomber = player("AdmBomber");
        world.func_147449_b(300, 64, 300, Blocks.field_150335_W);
        world.func_147449_b(301, 64, 300, Blocks.field_150348_b);
        bomber.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151033_d));
        bomber.field_71071_by.field_70461_c = 0;
        // The first click targets the block at 301, which is not the TNT, so only the second click
        // at 300 yields "ignited TNT".
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent(bomber, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK,
                301, 64, 300, 1, world));
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent(bomber, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK,
                300, 64, 300, 1, world));
        // The blast's source is primed TNT with the bomber as its placer, which lets the explosion
        // be blamed on the player.
        Explosion blast = new Explosion(world, new EntityTNTPrimed(world, 300.5, 64, 300.5, bomber), 300.5, 64, 300.5, 4.0F);
        // Of these two positions, only 301 holds a block in this world, hence "destroyed 1 block".
        blast.field_77281_g.add(new ChunkPosition(301, 64, 300));
        blast.field_77281_g.add(new ChunkPosition(302, 64, 300));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(world, blast, new ArrayList<>()));

        List<GriefLogger.LogEntry> entries = GriefLogger.INSTANCE.getByPlayer("AdmBomber", 10);
        assertEquals(2, entries.size());
        assertEquals("ignited TNT", entries.get(0).action);
        assertEquals("caused a TNT explosion that destroyed 1 block", entries.get(1).action);
    }

    @Test
    void loginsAndLogoutsAreAppendedToTheWorldsLoginLog() throws Exception {
        player("AdmLogin");
        ModFixture.run("quit AdmLogin");
        assertTrue(LoginLogger.flush(5_000L));
        // The login log lives at world/btb_loginlog.txt under the fixture folder; other logins
        // share the file, so lines are filtered on the name suffix.
        File file = new File(ModFixture.folder(), "world/btb_loginlog.txt");
        List<String> lines = Files.readAllLines(file.toPath()).stream().filter(l -> l.endsWith("|AdmLogin"))
                .collect(Collectors.toList());
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(0).endsWith("|LOGIN|AdmLogin"), lines.get(0));
        assertTrue(lines.get(1).endsWith("|LOGOUT|AdmLogin"), lines.get(1));
    }

    @Test
    void aPositionIsLoggedAfterFifteenMinutesOnline() {
        EntityPlayerMP walker = player("AdmWalker");
        walker.func_70107_b(-3000.5, 80, 77.2);
        // 18,000 ticks at 20 ticks per second is fifteen minutes, and exactly one POS line must
        // result.
        for (int i = 0; i < 18_000; i++) ModFixture.console().tick();
        List<String> lines = logged("POS", "AdmWalker at ");
        assertEquals(1, lines.size(), lines.toString());
        // -3000.5, 80, 77.2 floors to -3001, 80, 77.
        assertTrue(lines.get(0).endsWith("AdmWalker at -3001, 80, 77 (Overworld)"), lines.get(0));
    }

    @Test
    void repeatedJoinAttemptsCollapseIntoOneLineClosedByTheTick() throws Exception {
        GameProfile ghost = new GameProfile(UUID.randomUUID(), "AdmGhost");
        // Three refusals in quick succession: the first is written at once, and the other two must
        // not yet show as a repeat count.
        for (int i = 0; i < 3; i++) SecurityLog.joinRefused(ghost, "You are not white-listed on this server!");
        String before = securityLog();
        assertTrue(before.contains("[NOT WHITELISTED] AdmGhost (" + ghost.getId() + ") tried to join"), before);
        assertFalse(before.contains("AdmGhost (" + ghost.getId() + ") tried 2 more times"), before);

        // The open burst is ended, and the 20 ticks let its closing line, "tried 2 more times", be
        // written.
        SecurityLog.endBurstsForTest();
        for (int i = 0; i < 20; i++) ModFixture.console().tick();
        String after = securityLog();
        assertTrue(after.contains("AdmGhost (" + ghost.getId() + ") tried 2 more times within the minute"), after);
    }

    @Test
    void xrayFlagsALowFillerRatioButNotOwnPlacedOre() {
        EntityPlayerMP miner = player("AdmMole");
        place(ModFixture.overworld(), miner, Blocks.field_150482_ag, 0, 12, 0);
        for (int round = 0; round < 2; round++) {
            // Round 0 breaks 440 filler blocks and 11 ore, one of them the ore placed above, which
            // is not counted: 10 ore gives a ratio of 44 and a flag. Round 1 breaks 450 and 10, a
            // ratio of 45, and must add no second flag.
            int filler = round == 0 ? 440 : 450;
            for (int i = 0; i < filler; i++) breakBlock(ModFixture.overworld(), miner, Blocks.field_150348_b, 0, 12, 0);
            for (int i = 0; i < 11 - round; i++) breakBlock(ModFixture.overworld(), miner, Blocks.field_150482_ag, 0, 12, 0);
        }

        List<String> flagged = logged("XRAY", "AdmMole ");
        assertEquals(1, flagged.size(), flagged.toString());
        assertTrue(flagged.get(0).contains("AdmMole found 10 diamond ore while breaking only 440 stone/dirt/gravel (44"),
                flagged.get(0));
    }

    @Test
    void aBrokenContainerIsLoggedWithItsContentsButAnEmptyOneIsNot() {
        BlockWorld world = new BlockWorld(0);
        EntityPlayerMP breaker = player("AdmBreaker");
        TileEntityChest full = new TileEntityChest();
        full.func_70299_a(0, new ItemStack(Items.field_151045_i, 2));
        // Stacks of 2 and 3 in slots 0 and 5 are reported as 5x; the second container at 22 is
        // empty and must produce no line.
        full.func_70299_a(5, new ItemStack(Items.field_151045_i, 3));
        world.func_147455_a(20, 64, 20, full);
        world.func_147455_a(22, 64, 20, new TileEntityChest());
        String diamond = new ItemStack(Items.field_151045_i).func_82833_r();
        breakBlock(world, breaker, Blocks.field_150486_ae, 20, 64, 20);
        breakBlock(world, breaker, Blocks.field_150486_ae, 22, 64, 20);

        List<String> lines = logged("BREAK", "AdmBreaker ");
        assertEquals(1, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains(" at 20, 64, 20 (Overworld) containing 5x " + diamond), lines.get(0));
    }
}
