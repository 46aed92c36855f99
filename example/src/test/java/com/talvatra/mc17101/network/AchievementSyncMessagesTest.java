/*
 * Drives the mod's messages through ModFixture: a delivery with a player runs the server's
 * handling for that player, and a delivery with null is what fills the static client caches. The
 * sky tests compare how many MessageSyncSky ModFixture has recorded for the player before and
 * after, because that record is not cleared between tests. Raw packets from packet let a test send
 * lists whose counts and contents disagree.
 */
package com.talvatra.mc17101.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.client.weather.WeatherFx;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.example.TestWorld;
import com.talvatra.mc17101.handler.achievement.BalancedDietHandler;
import com.talvatra.mc17101.handler.achievement.ClientBiomeCache;
import com.talvatra.mc17101.handler.achievement.ClientDietCache;
import com.talvatra.mc17101.handler.achievement.ClientSkyCache;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Sky discoveries a client reports, and the lists the server keeps the client's achievement screens in step with
 * (diet, sky chart, biomes) and its fog, each taken in by the client's handler.
 */
class AchievementSyncMessagesTest {

    private final EntityPlayerMP sara = ModFixture.console().player("SyncSara");
    private final TestWorld night = new TestWorld(0);

    @AfterEach
    void reset() {
        // Only a player a test moved into a TestWorld is taken back out; the static caches are
        // emptied so one test's lists never carry into the next.
        if (sara.field_70170_p instanceof TestWorld) TestWorld.leave(sara);
        sara.func_70095_a(false);
        ClientDietCache.clear();
        ClientSkyCache.clear();
        ClientBiomeCache.clear();
    }

    /** A raw packet on the mod's channel: the discriminator byte, then what the writer puts. */
    private static FMLProxyPacket packet(int id, java.util.function.Consumer<ByteBuf> body) {
        // The id goes first as a byte, on the mod's channel; the writer can then put bodies that
        // the message constructors would never write.
        ByteBuf buf = Unpooled.buffer().writeByte(id);
        body.accept(buf);
        return new FMLProxyPacket(buf, "mc17101");
    }

    /** Sara crouching in the open at night, looking up. */
    private void stargaze() {
        night.enter(sara);
        night.func_72877_b(18_000L);
        sara.func_70080_a(0.5, 64, 0.5, 0, -30);
        sara.func_70095_a(true);
    }

    private int skySyncs() {
        return ModFixture.sentTo(sara, MessageSyncSky.class).size();
    }

    @Test
    void aStarFoundAtNightIsChartedAndTheChartReachesTheClient() {
        stargaze();
        int before = skySyncs();
        ModFixture.deliver(15, new MessageDiscoverBody("orion:2"), sara);
        List<MessageSyncSky> syncs = ModFixture.sentTo(sara, MessageSyncSky.class);
        // One accepted discovery sends exactly two sky syncs; once both reach the client, the key
        // "orion:2" is charted whole and its part before the colon, "orion", is marked discovered.
        assertEquals(before + 2, syncs.size());
        for (MessageSyncSky sync : syncs.subList(before, syncs.size())) ModFixture.deliver(14, sync, null);
        assertEquals(Set.of("orion"), ClientSkyCache.discovered);
        assertEquals(Set.of("orion:2"), ClientSkyCache.cartographed);
    }

    @Test
    void noDiscoveryByDayLookingDownStandingElsewhereOrOfAnUnknownBody() {
        int before = skySyncs();
        // The first attempt repeats stargaze's setup in a different TestWorld, so the world is the
        // only difference.
        TestWorld elsewhere = new TestWorld();
        elsewhere.enter(sara);
        elsewhere.func_72877_b(18_000L);
        sara.func_70080_a(0.5, 64, 0.5, 0, -30);
        sara.func_70095_a(true);
        ModFixture.deliver(15, new MessageDiscoverBody("dipper:1"), sara);
        stargaze();
        // Each later attempt changes one thing from stargaze and sets it back before the next:
        // 6_000 instead of 18_000, field_70125_A at 10 instead of -30, the crouch flag off, then
        // body number 99.
        night.func_72877_b(6_000L);
        ModFixture.deliver(15, new MessageDiscoverBody("dipper:1"), sara);
        night.func_72877_b(18_000L);
        sara.field_70125_A = 10;
        ModFixture.deliver(15, new MessageDiscoverBody("dipper:1"), sara);
        sara.field_70125_A = -30;
        sara.func_70095_a(false);
        ModFixture.deliver(15, new MessageDiscoverBody("dipper:1"), sara);
        sara.func_70095_a(true);
        ModFixture.deliver(15, new MessageDiscoverBody("dipper:99"), sara);
        // A key over 64 characters is cut, and no body has the cut name.
        ModFixture.deliver(15, new MessageDiscoverBody("dipper:1" + " ".repeat(60) + "tail"), sara);
        assertEquals(before, skySyncs());
    }

    @Test
    void theEatenFoodsSentAtLoginFillTheClientsDietList() {
        EntityPlayerMP eve = ModFixture.console().player("SyncEve");
        List<String> foods = new ArrayList<>();
        // Two names from ALLOWED_FOODS, nested as EatenFoods inside BalancedDietTracker inside
        // PlayerPersisted.
        Iterator<String> allowed = BalancedDietHandler.ALLOWED_FOODS.iterator();
        foods.add(allowed.next());
        foods.add(allowed.next());
        NBTTagList list = new NBTTagList();
        for (String food : foods) list.func_74742_a(new NBTTagString(food));
        NBTTagCompound tracker = new NBTTagCompound();
        tracker.func_74782_a("EatenFoods", list);
        NBTTagCompound persisted = new NBTTagCompound();
        persisted.func_74782_a("BalancedDietTracker", tracker);
        eve.getEntityData().func_74782_a("PlayerPersisted", persisted);
        // Quitting and fetching the player again runs a fresh login; the last MessageSyncDiet
        // recorded is the one that login sent.
        ModFixture.run("quit SyncEve");
        eve = ModFixture.console().player("SyncEve");
        List<MessageSyncDiet> sent = ModFixture.sentTo(eve, MessageSyncDiet.class);
        ModFixture.deliver(9, sent.get(sent.size() - 1), null);
        assertEquals(Set.copyOf(foods), ClientDietCache.eatenFoods);
    }

    @Test
    void aDietListTooLongOrCutShortEmptiesTheClientsListAndLongNamesAreCut() {
        ModFixture.deliver(9, new MessageSyncDiet(new String[] {"x".repeat(300)}), null);
        assertEquals(Set.of("x".repeat(256)), ClientDietCache.eatenFoods);
        // A count of 1001 with nothing after it empties the list; "apple" is then put back in so
        // the next packet, count 2 followed by a single byte, is seen to empty a non-empty list.
        ModFixture.deliver(9, packet(9, buf -> buf.writeInt(1001)), null);
        assertTrue(ClientDietCache.eatenFoods.isEmpty());
        ModFixture.deliver(9, new MessageSyncDiet(new String[] {"apple"}), null);
        ModFixture.deliver(9, packet(9, buf -> buf.writeInt(2).writeByte(5)), null);
        assertTrue(ClientDietCache.eatenFoods.isEmpty());
    }

    @Test
    void skyListsTooLongCutShortOrOfAnUnknownKindAreBoundedOrIgnored() {
        ModFixture.deliver(14, packet(14, buf -> {
            // The count says 3 but only two strings follow; unlike the diet list, the two that
            // arrived are kept, the 70-character key cut to 64.
            buf.writeByte(MessageSyncSky.KIND_EXPERIENCE).writeInt(3);
            ByteBufUtils.writeUTF8String(buf, "comet");
            ByteBufUtils.writeUTF8String(buf, "k".repeat(70));
        }), null);
        assertEquals(Set.of("comet", "k".repeat(64)), ClientSkyCache.experienced);
        ModFixture.deliver(14, packet(14, buf -> buf.writeByte(MessageSyncSky.KIND_EXPERIENCE).writeInt(257)), null);
        assertTrue(ClientSkyCache.experienced.isEmpty());
        // The list was just emptied, so this checks that the unknown kind 9 puts "aurora" into
        // neither list.
        ModFixture.deliver(14, new MessageSyncSky((byte) 9, new String[] {"aurora"}), null);
        assertTrue(ClientSkyCache.experienced.isEmpty() && ClientSkyCache.discovered.isEmpty());
    }

    @Test
    void visitedAndRareBiomesReachTheClientAndAMissingRareListKeepsTheLastOne() {
        ModFixture.deliver(22, new MessageSyncBiomes(new String[] {"Plains"}, new String[] {"Desert M"}), null);
        assertEquals(Set.of("Plains"), ClientBiomeCache.visitedBiomes);
        assertEquals(Set.of("Desert M"), ClientBiomeCache.rareBiomes);
        // Only a visited list is written; with no rare list after it, the rare set keeps "Desert
        // M".
        ModFixture.deliver(22, packet(22, buf -> {
            buf.writeInt(1);
            ByteBufUtils.writeUTF8String(buf, "Forest");
        }), null);
        assertEquals(Set.of("Forest"), ClientBiomeCache.visitedBiomes);
        assertEquals(Set.of("Desert M"), ClientBiomeCache.rareBiomes);
        ModFixture.deliver(22, packet(22, buf -> buf.writeInt(1001)), null);
        assertTrue(ClientBiomeCache.visitedBiomes.isEmpty());
        assertTrue(ClientBiomeCache.rareSynced);
    }

    @Test
    void theServersFogReachesTheClientsWeather() {
        // Only the first flag is checked, through the "serverFog=" prefix of WeatherFx's test
        // description.
        ModFixture.deliver(23, new MessageSyncFog(true, true), null);
        assertTrue(WeatherFx.describeForTest().startsWith("serverFog=true"), WeatherFx.describeForTest());
        // The second byte (instant) may be left out.
        ModFixture.deliver(23, packet(23, buf -> buf.writeBoolean(false)), null);
        assertTrue(WeatherFx.describeForTest().startsWith("serverFog=false"), WeatherFx.describeForTest());
    }
}
