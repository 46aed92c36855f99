/*
 * Drives each server command through ModFixture.run and asserts on the chat text it returns, using
 * console lines such as "/cmd", "as Name /cmd" and "quit Name"; a line meant for one player is
 * marked "[to Name]". Players, the overworld and NetworkHandler's list of sent messages are shared
 * by all tests. So tests that op a player, switch a game mode, give a perk or set a colour undo it
 * at the end, and tests that summon entities remove the ones still alive. Network checks note the
 * list's size before the command and read only what came after. SkyCommandsTest reuses the static
 * helpers here.
 */
package com.talvatra.mc17101.command;

import static com.talvatra.mc17101.example.ModFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.NicknameRegistry;
import com.talvatra.mc17101.core.config.NameColorManager;
import com.talvatra.mc17101.core.config.WikiStatsConfig;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.handler.admin.AdminLog;
import com.talvatra.mc17101.network.MessageRequestModList;
import com.talvatra.mc17101.network.MessageRequestResourcePack;
import com.talvatra.mc17101.network.MessageShootingStar;
import com.talvatra.mc17101.util.ShootingStarSeeds;
import com.talvatra.mc17101.world.BrickPyramidGenerator;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.world.BlockEvent;

import org.dynmap.DynmapCommonAPI;
import org.dynmap.DynmapCommonAPIListener;
import org.junit.jupiter.api.Test;

/** One short test for each server command the mod registers (but /btb and /wikistats), typed through the command manager. */
class ServerCommandsTest {

    /** The online player of that name; the first use logs the player in. */
    static EntityPlayerMP player(String name) {
        return ModFixture.console().player(name);
    }

    /** Summons the entity with /summon and returns it. */
    static Entity summon(String type, double x, double y, double z) {
        run("/summon " + type + " " + x + " " + y + " " + z);
        // The new entity is taken to be the last element of the overworld's field_72996_f list,
        // read right after /summon; this holds only while the summon lands in the overworld and
        // nothing else joins that list in between.
        List<?> loaded = ModFixture.overworld().field_72996_f;
        return (Entity) loaded.get(loaded.size() - 1);
    }

    /** The messages of that type sent from this point on. */
    static <T extends IMessage> List<SimpleNetworkWrapper.Sent> sentSince(int from, Class<T> type) {
        List<SimpleNetworkWrapper.Sent> sent = NetworkHandler.INSTANCE.sent;
        // The copy is made while holding the list's own lock, and the subList view becomes a new
        // list before the lock is released; from is a size noted earlier, so only later messages
        // are looked at.
        synchronized (sent) {
            return sent.subList(from, sent.size()).stream().filter(s -> type.isInstance(s.message))
                    .collect(Collectors.toList());
        }
    }

    /** The message as its bytes on the wire. */
    static ByteBuf wire(IMessage message) {
        // toBytes writes into a fresh buffer starting at index 0, so tests can read fields by
        // absolute offset: the long at 0, the byte at 8 and the floats at 9 and 13.
        ByteBuf buf = Unpooled.buffer();
        message.toBytes(buf);
        return buf;
    }

    @Test
    void levelTwoCommandsAreForOperatorsAndTheOthersForEveryone() {
        // ScPat is never opped here, so each of these must be refused, with the permission key
        // sent to ScPat alone.
        for (String command : new String[] {"g c", "debugentities", "grieflog", "audit ScPat", "pyramids", "star info",
                "logins", "packcheck ScPat", "modlist ScPat", "killchunk", "mobs", "canvas info", "speed"}) {
            assertTrue(run("as ScPat /" + command).contains("[to ScPat] commands.generic.permission"), command);
        }
        // These must run for a non-operator: the reply only has to reach ScPat and must carry no
        // commands.generic. key, whether the command then succeeds or not.
        for (String command : new String[] {"namecolor ScPat c", "nick Pat", "setjoinmsg hi", "setleavemsg bye",
                "tps", "hide"}) {
            String said = run("as ScPat /" + command);
            assertTrue(said.contains("[to ScPat] ") && !said.contains("commands.generic."), said);
        }
    }

    @Test
    void gSwitchesTheSendersOrTheNamedPlayersGameMode() {
        EntityPlayerMP ada = player("ScAda");
        EntityPlayerMP ben = player("ScBen");
        // ScAda is opped first because /g needs operator level, as the test above shows; /g s and
        // /deop at the end put ScAda back for later tests.
        run("/op ScAda");
        String self = run("as ScAda /g c");
        assertTrue(self.contains("commands.gamemode.success.self gameMode.creative"), self);
        assertTrue(ada.field_71075_bZ.field_75098_d);
        // The console first makes ScBen creative, so the switch below has something to undo.
        run("/g creative ScBen");
        // Here 0 selects survival, as the success message shows; ScAda's own flag must stay set,
        // which proves only the named player changed.
        String other = run("as ScAda /g 0 ScBen");
        assertTrue(other.contains("commands.gamemode.success.other ScBen, gameMode.survival"), other);
        assertFalse(ben.field_71075_bZ.field_75098_d);
        assertTrue(ada.field_71075_bZ.field_75098_d);
        run("/g s ScAda");
        run("/deop ScAda");
    }

    @Test
    void debugEntitiesCountsEveryLoadedEntityAndKillsOneType() {
        Entity first = summon("Squid", 300, 60, 300);
        Entity second = summon("Squid", 310, 60, 300);
        Entity cow = summon("Cow", 305, 64, 300);
        int total = 0;
        // The total is counted over every loaded dimension's list before the command runs, because
        // the census counts all worlds, not only the overworld.
        for (WorldServer world : DimensionManager.getWorlds()) total += world.field_72996_f.size();
        String census = run("/debugentities");
        assertTrue(census.contains("Total Entities: " + total), census);
        // Squids are counted over the whole overworld rather than assumed to be the two summoned,
        // since others may already be loaded there.
        long squids = ModFixture.overworld().field_72996_f.stream().filter(e -> e.getClass() == first.getClass()).count();
        assertTrue(census.contains("- EntitySquid: \u00a7f" + squids), census);

        // The lower-case "squid" must match EntitySquid, and the number killed must equal the
        // number the census counted.
        String kill = run("/debugentities kill squid");
        assertTrue(kill.contains("Killed \u00a7f" + squids + "\u00a7a entities matching \u00a7f\"squid\""), kill);
        // Only the two squids may have field_70128_L set; the cow is then removed so it does not
        // linger in the shared world.
        assertTrue(first.field_70128_L && second.field_70128_L && !cow.field_70128_L);
        cow.func_70106_y();
    }

    @Test
    void nameColorColoursThePlayersDisplayName() {
        EntityPlayerMP ada = player("ScAda");
        EntityPlayerMP ben = player("ScBen");
        // The console sets ScAda's colour directly, while ScBen is given the perk first and then
        // sets his own.
        String set = run("/namecolor ScAda c");
        assertTrue(set.contains("Name colour of ScAda set to &c."), set);
        assertTrue(set.contains("[to ScAda] \u00a7aYour name colour has changed."), set);
        run("/btb perk give ScBen");
        run("as ScBen /namecolor ScBen 9");
        // The display name wraps the player's name in the chosen colour code followed by a reset
        // code: c for ScAda, 9 for ScBen.
        assertEquals("\u00a7cScAda\u00a7r", ada.getDisplayName());
        assertEquals("\u00a79ScBen\u00a7r", ben.getDisplayName());
        // Resetting clears the stored colour, so getColor returns null and the plain name comes
        // back.
        run("/namecolor ScAda reset");
        run("/namecolor ScBen reset");
        run("/btb perk remove ScBen");
        assertEquals(null, NameColorManager.getColor(ada.func_110124_au()));
        assertEquals("ScAda", ada.getDisplayName());
    }

    @Test
    void nickGivesADisplayNameThatNobodyElseMayTake() {
        EntityPlayerMP ada = player("ScAda");
        player("ScBen");
        // Both players get the perk, so ScBen's refusal below can only come from the name clash.
        run("/btb perk give ScAda");
        run("/btb perk give ScBen");
        String set = run("as ScAda /nick The Shooting Star");
        assertTrue(set.contains("[to ScAda] \u00a7aYou are now known as The Shooting Star."), set);
        assertEquals("The Shooting Star", ada.getDisplayName());
        // The tab name is cut to 16 characters: "The Shooting Star" has 17, so the final r is
        // dropped.
        assertEquals("The Shooting Sta", NicknameRegistry.tabNameFor("ScAda"));
        // A lower-case copy is still refused, so the check ignores case, and ScBen ends up with no
        // nickname.
        String taken = run("as ScBen /nick the shooting star");
        assertTrue(taken.contains("[to ScBen] \u00a7cThe name \"the shooting star\" is already taken."), taken);
        assertEquals(null, NicknameRegistry.displayFor("ScBen"));
        run("as ScAda /nick reset");
        run("/btb perk remove ScAda");
        run("/btb perk remove ScBen");
        assertEquals("ScAda", ada.getDisplayName());
    }

    @Test
    void setJoinMsgIsShownWhenThePlayerJoins() {
        player("ScCid");
        player("ScDee");
        run("/btb perk give ScCid");
        String set = run("as ScCid /setjoinmsg Welcome back, %player%!");
        assertTrue(set.contains("[to ScCid] \u00a7aJoin message set: \u00a7fWelcome back, %player%!"), set);
        run("quit ScCid");
        // With no command after it, the line brings ScCid back online; that join sends ScDee the
        // message, with %player% replaced by ScCid.
        String joined = run("as ScCid");
        assertTrue(joined.contains("[to ScDee] \u00a7eWelcome back, ScCid\u00a7e!"), joined);
        // Run with no text, alongside removing the perk, as cleanup for later tests.
        run("as ScCid /setjoinmsg");
        run("/btb perk remove ScCid");
    }

    @Test
    void setLeaveMsgIsShownWhenThePlayerLeaves() {
        player("ScEve");
        player("ScFay");
        run("/btb perk give ScEve");
        run("as ScEve /setleavemsg off to bed");
        // ScFay, who is still online, gets the message with ScEve's name placed before the text.
        String left = run("quit ScEve");
        assertTrue(left.contains("[to ScFay] \u00a7eScEve\u00a7e off to bed"), left);
        run("as ScEve /setleavemsg");
        run("/btb perk remove ScEve");
    }

    @Test
    void tpsIsTheMeanTickRate() {
        // Every slot holds 62,500,000, which the reply reads as 62.5 ms per tick; 1000 / 62.5
        // gives 16.0 TPS.
        Arrays.fill(ModFixture.console().server().field_71311_j, 62_500_000L);
        String text = run("as ScAda /tps");
        assertTrue(text.contains("[to ScAda] \u00a76[TPS] \u00a7e16.0 TPS \u00a77(62.5ms per tick)"), text);
    }

    @Test
    void hideTogglesThePlayerOnTheWebMapWhileDynmapRuns() {
        // Two /hide calls in a row hide ScAda and then show ScAda again, leaving the player as
        // before.
        assertTrue(run("as ScAda /hide").contains("[to ScAda] \u00a7aYou are now hidden from the web map."));
        assertTrue(run("as ScAda /hide").contains("[to ScAda] \u00a7aYou are now shown on the web map."));
        DynmapCommonAPI dynmap = DynmapCommonAPIListener.dynmapapi;
        // With the API reported as terminated, /hide must answer that the map is unavailable; the
        // finally block announces the API again so later tests still have the web map.
        DynmapCommonAPIListener.apiTerminated(dynmap);
        try {
            String text = run("as ScAda /hide on");
            assertTrue(text.contains("[to ScAda] \u00a7cThe web map is not available."), text);
        } finally {
            DynmapCommonAPIListener.apiInitialized(dynmap);
        }
    }

    @Test
    void griefLogListsWhatPlayersPlaced() {
        EntityPlayerMP ada = player("ScAda");
        EntityPlayerMP ben = player("ScBen");
        // The placements are posted as events, not made through commands; grieflog must list both
        // with block, coordinates and dimension.
        place(ada, Blocks.field_150335_W, 10, 64, -5);
        place(ben, Blocks.field_150353_l, -20, 70, 4);
        String recent = run("/grieflog");
        assertTrue(recent.contains("\u00a7fScAda \u00a7eplaced TNT \u00a77at \u00a7f10, 64, -5 \u00a77(Overworld)"), recent);
        assertTrue(recent.contains("\u00a7fScBen \u00a7eplaced LAVA \u00a77at \u00a7f-20, 70, 4 \u00a77(Overworld)"), recent);
        // The lower-case name still finds ScBen's single entry, and ScAda's TNT stays out of it.
        String ben1 = run("/grieflog player scben");
        assertTrue(ben1.contains("1 entries for \u00a7escben"), ben1);
        assertFalse(ben1.contains("placed TNT"), ben1);
    }

    /** A player places a block, as the host posts it on the Forge bus. */
    static void place(EntityPlayerMP who, net.minecraft.block.Block block, int x, int y, int z) {
        // The snapshot sits at the given coordinates in the player's own world, which is where the
        // grieflog entries report the block.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.PlaceEvent(new BlockSnapshot(who.field_70170_p, x, y, z,
                Blocks.field_150350_a, 0), block, Blocks.field_150348_b, null, who));
    }

    @Test
    void auditPagesAPlayersLoggedCommands() {
        // ScHal's /tps runs in between, so the test can check that the per-player filter leaves it
        // out.
        run("as ScGus /tps");
        run("as ScGus /hide");
        run("as ScHal /tps");
        // /audit is asked only once AdminLog.flush, given 5_000L, returns true, so the three
        // commands above are expected to be in what it reads.
        assertTrue(AdminLog.flush(5_000L));
        String text = run("/audit ScGus");
        assertTrue(text.contains("ScGus ran: /tps"), text);
        assertTrue(text.contains("ScGus ran: /hide"), text);
        assertFalse(text.contains("ScHal"), text);
    }

    @Test
    void pyramidsListsTheSeedsCentresWithDistanceAndDirection() {
        long[] centers = BrickPyramidGenerator.getActiveCenters(ModFixture.overworld());
        // Each centre packs a chunk X in the high 32 bits and a chunk Z in the low 32; times 16
        // plus 8 gives the block at the chunk's middle, e.g. chunk 3, -2 gives x=56, z=-24.
        int x = (int) (centers[0] >> 32) * 16 + 8;
        int z = (int) centers[0] * 16 + 8;
        EntityPlayerMP ivy = player("ScIvy");
        // ScIvy stands 100 blocks from the first centre toward greater z, so the readout must
        // place that centre 100m N.
        ivy.func_70107_b(x, 64, z + 100);
        run("/op ScIvy");
        String text = run("as ScIvy /pyramids");
        run("/deop ScIvy");
        assertTrue(text.contains(centers.length + " positions for this seed:"), text);
        assertTrue(text.contains("#1: \u00a7fx=" + x + ", z=" + z + " \u00a77- 100m N"), text);
    }

    @Test
    void starSendsTheChosenClassToTheSenderOrToEveryone() {
        EntityPlayerMP ada = player("ScAda");
        run("/op ScAda");
        // The size before the commands marks where sentSince starts, so messages from other tests
        // are ignored.
        int from = NetworkHandler.INSTANCE.sent.size();
        String mine = run("as ScAda /star fireball");
        String all = run("/star comet");
        run("/deop ScAda");
        assertTrue(mine.contains("Spawned a fireball - look up!"), mine);
        assertTrue(all.contains("Comet visible (2 min)"), all);
        List<SimpleNetworkWrapper.Sent> stars = sentSince(from, MessageShootingStar.class);
        assertEquals(2, stars.size());
        // The player's own star goes to ScAda, and its first long names the fireball class; the
        // console's comet goes out per dimension, with the comet type in byte 8.
        assertEquals(ada, stars.get(0).target);
        assertEquals("fireball", ShootingStarSeeds.classKeyOf(wire(stars.get(0).message).readLong()));
        assertEquals("dimension", stars.get(1).how);
        assertEquals(MessageShootingStar.TYPE_COMET, wire(stars.get(1).message).getByte(8));
    }

    @Test
    void loginsShowsOnePlayersLoginsAndLogouts() {
        // ScKim logs in as well, so the test can check that ScJon's history leaves other players
        // out.
        run("as ScJon");
        run("as ScKim");
        run("quit ScJon");
        String text = run("/logins ScJon");
        assertTrue(text.contains("History for \u00a7eScJon"), text);
        assertTrue(text.contains("\u00a7aLOGIN \u00a7fScJon"), text);
        assertTrue(text.contains("\u00a7cLOGOUT \u00a7fScJon"), text);
        assertFalse(text.contains("ScKim"), text);
    }

    @Test
    void packCheckAsksThePlayersClientForItsResourcePacks() {
        EntityPlayerMP ada = player("ScAda");
        int from = NetworkHandler.INSTANCE.sent.size();
        // The lower-case name still finds ScAda; run from the console, the request's first int is
        // -1.
        String text = run("/packcheck scada");
        assertTrue(text.contains("Asking ScAda for their resource packs..."), text);
        List<SimpleNetworkWrapper.Sent> asked = sentSince(from, MessageRequestResourcePack.class);
        assertEquals(1, asked.size());
        assertEquals(ada, asked.get(0).target);
        assertEquals(-1, wire(asked.get(0).message).readInt());
    }

    @Test
    void modListAsksThePlayersClientForItsMods() {
        EntityPlayerMP ben = player("ScBen");
        // ScAda is opped only to run /modlist; the request goes to ScBen, yet its first int is
        // ScAda's func_145782_y value, not ScBen's.
        run("/op ScAda");
        int from = NetworkHandler.INSTANCE.sent.size();
        String text = run("as ScAda /modlist ScBen");
        run("/deop ScAda");
        assertTrue(text.contains("[to ScAda] \u00a77Asking ScBen for their mod list..."), text);
        List<SimpleNetworkWrapper.Sent> asked = sentSince(from, MessageRequestModList.class);
        assertEquals(1, asked.size());
        assertEquals(ben, asked.get(0).target);
        assertEquals(player("ScAda").func_145782_y(), wire(asked.get(0).message).readInt());
    }

    @Test
    void killChunkListsAndKillsWhatIsInTheSendersChunk() {
        EntityPlayerMP lee = player("ScLee");
        // At 1608.5 ScLee is in chunk 100, 100 (1608 / 16 = 100); the cow at 1600.5, 1610.5 and
        // the pig at 1615.5, 1601.5 share that chunk, while the cow at x 1630.5 is in chunk 101.
        lee.func_70107_b(1608.5, 64, 1608.5);
        Entity cow = summon("Cow", 1600.5, 64, 1610.5);
        Entity pig = summon("Pig", 1615.5, 64, 1601.5);
        Entity outside = summon("Cow", 1630.5, 64, 1608.5);
        run("/op ScLee");
        String list = run("as ScLee /killchunk");
        // "killchunk cow" must kill only the cow in the sender's chunk; the pig and the outside
        // cow survive and are removed at the end.
        String kill = run("as ScLee /killchunk cow");
        run("/deop ScLee");
        assertTrue(list.contains("Chunk 100, 100"), list);
        assertTrue(list.contains("EntityCow\u00a77: 1") && list.contains("EntityPig\u00a77: 1"), list);
        assertTrue(kill.contains("Killed \u00a7f1\u00a7a entities matching \u00a7f\"cow\"\u00a7a in chunk \u00a7f100, 100"), kill);
        assertTrue(cow.field_70128_L && !pig.field_70128_L && !outside.field_70128_L);
        pig.func_70106_y();
        outside.func_70106_y();
    }

    @Test
    void mobsFindsTheBusiestChunksOfAType() {
        // The first two bats fall in chunk 200, 200 (3201 / 16 and 3210 / 16 both round down to
        // 200), the third in chunk 203, 200; the readout gives each chunk's middle, 200 * 16 + 8 =
        // 3208 and 203 * 16 + 8 = 3256.
        Entity[] bats = {summon("Bat", 3201, 40, 3202), summon("Bat", 3203, 40, 3210), summon("Bat", 3250, 40, 3202)};
        String text = run("/mobs find bat 2");
        // The header's total counts every bat in the overworld, so it is taken from the list
        // rather than assumed to be 3.
        long all = ModFixture.overworld().field_72996_f.stream().filter(e -> e.getClass() == bats[0].getClass()).count();
        assertTrue(text.contains(all + " \u00a76\"bat\"\u00a7f in"), text);
        assertTrue(text.contains("#1: 2\u00a77\u00d7 \u00a7fdim 0 x=3208 z=3208"), text);
        assertTrue(text.contains("#2: 1\u00a77\u00d7 \u00a7fdim 0 x=3256 z=3208"), text);
        for (Entity bat : bats) bat.func_70106_y();
    }

    @Test
    void wikiSyncSwitchesBackgroundSampling() {
        // Sampling is switched off again before the assertions, so a failing check cannot leave it
        // on; the last line confirms the config flag followed.
        String on = run("/wikisync sampling on");
        String status = run("/wikisync status");
        run("/wikisync sampling off");
        assertTrue(on.contains("Background sampling on"), on);
        assertTrue(status.contains("Background sampling on, probes 0, traces 0"), status);
        assertFalse(WikiStatsConfig.backgroundSampling);
    }

    @Test
    void canvasBudgetIsTheAreaEachPlayerHasHung() {
        EntityPlayerMP mia = player("ScMia");
        EntityPlayerMP ned = player("ScNed");
        // Budgets count area: ScMia's 2 by 1 canvas is 2 blocks, and ScNed's 2 by 2 plus 1 by 1
        // make 4 + 1 = 5; both show the same budget of 96.
        EntityCanvas small = hang(mia, 2, 1);
        EntityCanvas big = hang(ned, 2, 2);
        EntityCanvas second = hang(ned, 1, 1);
        String miaBudget = run("/canvas budget ScMia");
        String nedBudget = run("/canvas budget ScNed");
        assertTrue(miaBudget.contains("ScMia has 2 canvas blocks placed (budget: 96)."), miaBudget);
        assertTrue(nedBudget.contains("ScNed has 5 canvas blocks placed (budget: 96)."), nedBudget);
        for (EntityCanvas canvas : new EntityCanvas[] {small, big, second}) canvas.func_70106_y();
    }

    /** A canvas of the player's, hung in the world as a placed one joins it. */
    static EntityCanvas hang(EntityPlayerMP owner, int wide, int high) {
        EntityCanvas canvas = new EntityCanvas(owner.field_70170_p, 0, 70, 0, 0, wide, high);
        // The id is random with the sign bit cleared, so it is never negative and two hung
        // canvases are unlikely to share one.
        canvas.setCanvasId(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        canvas.setOwner(owner.func_110124_au(), owner.func_70005_c_());
        owner.field_70170_p.func_72838_d(canvas);
        return canvas;
    }

    @Test
    void speedSetsAndReportsTheCreativeSpeedFactor() {
        EntityPlayerMP ola = player("ScOla");
        run("/op ScOla");
        // ScOla is switched to creative before /speed and back to survival at the end, along with
        // the reset and deop.
        run("as ScOla /g c");
        String set = run("as ScOla /speed 2.5");
        String now = run("as ScOla /speed");
        assertTrue(set.contains("[to ScOla] \u00a7aSpeed factor set to 2.50."), set);
        assertTrue(now.contains("[to ScOla] \u00a77Your speed factor is 2.50."), now);
        // A factor of 2.5 on the vanilla fly speed of 0.05 gives 0.125.
        assertEquals(0.125F, ola.field_71075_bZ.func_75093_a(), 1e-6F);
        assertEquals(2.5F, CommandSpeed.chosen(ola));
        run("as ScOla /speed reset");
        run("as ScOla /g s");
        run("/deop ScOla");
    }
}
