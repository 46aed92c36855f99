/*
 * Drives the mod's history handlers by posting Forge events straight onto
 * MinecraftForge.EVENT_BUS, then reads back what was recorded through the console's /btb lookup,
 * filtered by player name. Each test uses its own player name and its own block coordinates, so
 * the records of the other tests here do not reach its assertions. Tests that switch a ModConfig
 * history flag off restore it in a finally block, because the flags are static and shared with
 * every later test.
 */
package com.talvatra.mc17101.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.example.BlockWorld;
import com.talvatra.mc17101.example.ModFixture;

import cpw.mods.fml.common.eventhandler.Event;

import java.util.ArrayList;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.world.ChunkPosition;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;

import org.junit.jupiter.api.Test;

/**
 * The history feed's other events (explosions, chat and commands, door use) and the inspector's right-click and
 * attack, as the mod registered them; the break and place feed and the inspector's left-click are HistoryCommandTest's.
 */
class HistoryHandlersTest {

    /**
     * Runs a console lookup with the given filter, such as "u:HisTalker", and returns the text
     * that HistoryCommandTest.answered collects while the command runs.
     */
    private static String lookup(String parameters) {
        return HistoryCommandTest.answered(() -> ModFixture.console().run("/btb lookup " + parameters));
    }

    /**
     * A command with the name "login", an empty usage text and a body that does nothing; it is
     * only handed to CommandEvent, so it never has to be registered with the server.
     */
    private static final CommandBase LOGIN = new CommandBase() {
        @Override
        public String func_71517_b() {
            return "login";
        }

        @Override
        public String func_71518_a(ICommandSender sender) {
            return "";
        }

        @Override
        public void func_71515_b(ICommandSender sender, String[] args) {
        }
    };

    @Test
    void chatAndCommandsAreKeptWithCredentialsMaskedWhileTheirSwitchesAreOn() {
        EntityPlayerMP talker = ModFixture.console().player("HisTalker");
        // Kept, because the chat switch is still on at this point.
        ModFixture.run("as HisTalker hello there");
        // Also kept, but the assertions below expect it as "/login ***", so the argument "hunter2"
        // has to be masked before it is stored.
        MinecraftForge.EVENT_BUS.post(new CommandEvent(LOGIN, talker, new String[] {"hunter2"}));
        // Both switches are off only for the two posts in the try block; the finally puts them
        // back even if a post throws, since otherwise they would stay off for later tests.
        ModConfig.historyLogChat = false;
        ModConfig.historyLogCommands = false;
        try {
            ModFixture.run("as HisTalker not kept");
            MinecraftForge.EVENT_BUS.post(new CommandEvent(LOGIN, talker, new String[] {"also not kept"}));
        } finally {
            ModConfig.historyLogChat = true;
            ModConfig.historyLogCommands = true;
        }

        String said = lookup("u:HisTalker");
        assertTrue(said.contains("hello there"), said);
        assertTrue(said.contains("/login ***"), said);
        // One check covers both the masked credential and the two messages sent while the switches
        // were off.
        assertFalse(said.contains("hunter2") || said.contains("not kept"), said);
    }

    @Test
    void anExplosionRecordsTheBlocksItDestroysAgainstWhoeverPlacedTheTnt() {
        BlockWorld world = new BlockWorld(0);
        EntityPlayerMP bomber = ModFixture.console().player("HisBomber");
        // Only (1500, 64, 0) gets a block from func_147449_b; (1501, 64, 0) is left as it is.
        world.func_147449_b(1500, 64, 0, Blocks.field_150348_b);
        // The bomber is passed to the TNT, and that is how the lookup by "u:HisBomber" below finds
        // the record.
        Explosion blast = new Explosion(world, new EntityTNTPrimed(world, 1500.5, 65, 0.5, bomber), 1500.5, 65, 0.5, 4.0F);
        // Both positions go into the blast's list, yet the assertions expect only the first one in
        // the history, the one given a block above.
        blast.field_77281_g.add(new ChunkPosition(1500, 64, 0));
        blast.field_77281_g.add(new ChunkPosition(1501, 64, 0));
        // Detonate is posted with an empty entity list, so only the blast's block positions reach
        // the handler.
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(world, blast, new ArrayList<>()));

        String blown = lookup("u:HisBomber");
        assertTrue(blown.contains("(1500 64 0)"), blown);
        assertFalse(blown.contains("(1501 64 0)"), blown);
    }

    @Test
    void usingADoorIsKeptUnlessInteractionsAreSwitchedOff() {
        BlockWorld world = new BlockWorld(0);
        EntityPlayerMP visitor = ModFixture.console().player("HisVisitor");
        // The same block goes at two neighbouring positions: the first is clicked with
        // interactions on, the second with them off.
        world.func_147449_b(1600, 64, 0, Blocks.field_150466_ao);
        world.func_147449_b(1601, 64, 0, Blocks.field_150466_ao);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent(visitor, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK,
                1600, 64, 0, 1, world));
        // Restored in the finally so that a failing post cannot leave interaction logging off for
        // other tests.
        ModConfig.historyLogInteractions = false;
        try {
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent(visitor, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK,
                    1601, 64, 0, 1, world));
        } finally {
            ModConfig.historyLogInteractions = true;
        }

        String used = lookup("u:HisVisitor");
        assertTrue(used.contains("(1600 64 0)"), used);
        assertFalse(used.contains("(1601 64 0)"), used);
    }

    @Test
    void anInspectorsRightClickShowsTheBlockOnTheClickedFaceAndAnAttackTheHangingThingsBlock() {
        // Unlike the other tests, this one uses the server's world 0 from the fixture instead of a
        // BlockWorld.
        World world = ModFixture.console().server().func_71218_a(0);
        EntityPlayerMP builder = ModFixture.console().player("HisBuilder");
        EntityPlayerMP inspector = ModFixture.console().player("HisInspector");
        // Two breaks by HisBuilder give the inspector something to show: one at (1700, 65, 0) for
        // the right-click and one at (1710, 70, 3) for the attack.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(1700, 65, 0, world, Blocks.field_150348_b, 0, builder));
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(1710, 70, 3, world, Blocks.field_150348_b, 0, builder));
        // toggle returns true here, so the inspector mode was off and is now on; the finally
        // toggles it again to turn it off.
        assertTrue(HistoryInspector.toggle(inspector));
        try {
            // The click is on (1700, 64, 0) with face 1, and the expected output names (1700 65
            // 0), the block one up on that face.
            PlayerInteractEvent click = new PlayerInteractEvent(inspector, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK,
                    1700, 64, 0, 1, world);
            String shown = HistoryCommandTest.answered(() -> MinecraftForge.EVENT_BUS.post(click));
            // The handler must both cancel the click and deny useBlock, so the inspector's click
            // does not also act on the block.
            assertTrue(click.isCanceled());
            assertEquals(Event.Result.DENY, click.useBlock);
            assertTrue(shown.contains("[to HisInspector] ") && shown.contains("1700 65 0"), shown);

            // The item frame stands at the second break's coordinates; the attack is expected to
            // report that block and to be cancelled.
            AttackEntityEvent hit = new AttackEntityEvent(inspector, new EntityItemFrame(world, 1710, 70, 3, 0));
            shown = HistoryCommandTest.answered(() -> MinecraftForge.EVENT_BUS.post(hit));
            assertTrue(hit.isCanceled());
            assertTrue(shown.contains("1710 70 3"), shown);
        } finally {
            HistoryInspector.toggle(inspector);
        }
    }
}
