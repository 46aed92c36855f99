/*
 * Tests the mod's world-tick handlers by posting server END-phase world ticks on the FML bus and
 * running fixture commands. It then checks fog state, network messages, game rules, world time,
 * sleeping, and items dropped in water. Messages are found by recording the size of
 * NetworkHandler's sent list before an action and serialising only the matching messages added
 * after it. Players moved into test worlds are tracked and sent back by reset(), which also turns
 * the fog switch back on.
 */
package com.talvatra.mc17101.handler.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.example.TestWorld;
import com.talvatra.mc17101.network.MessageShootingStar;
import com.talvatra.mc17101.network.MessageSyncFog;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityMinecartFurnace;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.GameRules;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The world-tick handlers the mod registers: fog, sky events, sleeping, items in water, furnace-cart trains. */
class WorldTickHandlersTest {

    /**
     * Each player entered into a test world is listed here so reset() can send it back with
     * TestWorld::leave.
     */
    private final List<EntityPlayerMP> moved = new ArrayList<>();

    @AfterEach
    void reset() {
        moved.forEach(TestWorld::leave);
        ModConfig.fogWeatherEnabled = true;
    }

    private EntityPlayerMP enter(TestWorld world, String name) {
        EntityPlayerMP player = world.enter(ModFixture.console().player(name));
        moved.add(player);
        return player;
    }

    private static void tick(World world) {
        FMLCommonHandler.instance().bus().post(new TickEvent.WorldTickEvent(Side.SERVER, TickEvent.Phase.END, world));
    }

    /** The messages of that type sent on the mod's channel since {@code from}, written out to their bytes. */
    private static List<ByteBuf> sent(Class<?> type, int from) {
        List<ByteBuf> found = new ArrayList<>();
        List<SimpleNetworkWrapper.Sent> sent = NetworkHandler.INSTANCE.sent;
        // The walk runs while holding the list's lock; subList is a view backed by that list, so
        // the list must not change during the iteration.
        synchronized (sent) {
            for (SimpleNetworkWrapper.Sent s : sent.subList(from, sent.size())) {
                if (!type.isInstance(s.message)) continue;
                ByteBuf buf = Unpooled.buffer();
                // Each match is written to a fresh buffer; tests then read its first boolean,
                // which is the fog on/off state in these checks.
                s.message.toBytes(buf);
                found.add(buf);
            }
        }
        return found;
    }

    @Test
    void weatherFogStartsFogForAllPlayersAndWeatherClearEndsIt() {
        // Taking the list size first means only messages sent by this test are counted.
        int from = NetworkHandler.INSTANCE.sent.size();
        String text = ModFixture.run("/weather fog 30");
        assertTrue(FogWeather.INSTANCE.isFogging());
        // No usage text in the output shows the command accepted "fog" as a weather type.
        assertFalse(text.contains("commands.weather.usage"), text);
        assertTrue(sent(MessageSyncFog.class, from).get(0).readBoolean());

        from = NetworkHandler.INSTANCE.sent.size();
        // A player joining while fog is on is sent a sync message that carries true.
        ModFixture.console().player("TickJoiner");
        assertTrue(sent(MessageSyncFog.class, from).get(0).readBoolean());

        from = NetworkHandler.INSTANCE.sent.size();
        ModFixture.run("/weather clear");
        assertFalse(FogWeather.INSTANCE.isFogging());
        assertFalse(sent(MessageSyncFog.class, from).get(0).readBoolean());
    }

    @Test
    void fogEndsOnItsOwnAndWithTheSwitchOffNoNewFogStarts() {
        ModFixture.run("/weather fog 1");
        // After "fog 1", 18 empty runs still have fog and the 19th ends it.
        for (int i = 0; i < 18; i++) ModFixture.run("");
        assertTrue(FogWeather.INSTANCE.isFogging());
        ModFixture.run("");
        assertFalse(FogWeather.INSTANCE.isFogging());

        FogWeatherData data = (FogWeatherData) ModFixture.console().server().func_71218_a(0).field_72988_C
                .func_75742_a(FogWeatherData.class, FogWeatherData.DATA_NAME);
        // With the switch off, a countdown of 1 expires without fog starting, and fogTime is reset
        // to a positive value.
        ModConfig.fogWeatherEnabled = false;
        data.fogTime = 1;
        ModFixture.run("");
        ModFixture.run("");
        assertFalse(FogWeather.INSTANCE.isFogging());
        assertTrue(data.fogTime > 0);
        ModConfig.fogWeatherEnabled = true;
        // With the switch back on, the same countdown of 1 starts fog on the next run.
        data.fogTime = 1;
        ModFixture.run("");
        assertTrue(FogWeather.INSTANCE.isFogging());
        // FogWeather.INSTANCE is shared, so fog is cleared before other tests run.
        ModFixture.run("/weather clear");
    }

    /** A random whose nextDouble always gives 0. */
    private static Random lucky() {
        return new Random() {
            @Override
            public double nextDouble() {
                // A 0.0 draw passes any check of the form nextDouble() < chance, so whether an
                // event fires depends only on the other conditions.
                return 0.0;
            }
        };
    }

    @Test
    void aNightSkyEventIsSentToTheOverworldsPlayers() {
        TestWorld world = new TestWorld(0);
        world.field_73012_v = lucky();
        world.func_82738_a(20L);
        world.func_72877_b(15000L);
        int from = NetworkHandler.INSTANCE.sent.size();
        tick(world);
        // With no players in the world, even the lucky roll at time 15000 sends nothing.
        assertTrue(sent(MessageShootingStar.class, from).isEmpty());

        enter(world, "TickAlice");
        world.func_72877_b(6000L);
        tick(world);
        // `from` is kept from before the first tick, so both later checks cover every message
        // since then; at time 6000 none is sent, at 15000 one is.
        assertTrue(sent(MessageShootingStar.class, from).isEmpty());
        world.func_72877_b(15000L);
        tick(world);
        assertFalse(sent(MessageShootingStar.class, from).isEmpty());
    }

    @Test
    void worldsGetTheSleepRulesWhenTheyLoadAndKeepTheirOwn() {
        for (World started : ModFixture.console().server().field_71305_c) {
            // Worlds already running have playersSleepingPercentage set to 100 and instantSleep
            // set to false.
            assertEquals("100", started.func_82736_K().func_82767_a("playersSleepingPercentage"));
            assertEquals("false", started.func_82736_K().func_82767_a("instantSleep"));
        }
        TestWorld world = new TestWorld();
        GameRules rules = world.func_82736_K();
        rules.func_82764_b("playersSleepingPercentage", "30");
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(world));
        // A value already set before the Load event, 30 here, is kept, and the missing rule is
        // still added as false.
        assertEquals("30", rules.func_82767_a("playersSleepingPercentage"));
        assertEquals("false", rules.func_82767_a("instantSleep"));
    }

    private TestWorld night(String percentage) {
        TestWorld world = new TestWorld();
        world.func_82736_K().func_82764_b("playersSleepingPercentage", percentage);
        world.func_82738_a(40L);
        // Time 18000 is the night start both sleep tests rely on.
        world.func_72877_b(18000L);
        world.field_73008_k = 11;
        return world;
    }

    @Test
    void theNightIsSkippedOnceTheRuledShareSleeps() {
        TestWorld world = night("50");
        EntityPlayerMP alice = enter(world, "TickAlice");
        enter(world, "TickBob");
        alice.func_71018_a(0, 64, 0);
        tick(world);
        // With the rule at 50 and 1 of 2 players asleep, one tick moves time to 24000 and wakes
        // the sleeper.
        assertEquals(24000L, world.func_72820_D());
        assertFalse(alice.func_70608_bn());
    }

    @Test
    void whileMoreSleepersAreNeededTheCountIsAnnouncedOnce() {
        TestWorld world = night("100");
        EntityPlayerMP alice = enter(world, "TickAlice");
        enter(world, "TickBob");
        alice.func_71018_a(0, 64, 0);
        String text = ModFixture.printed(() -> tick(world));
        // With the rule at 100 the other player is told 1 of 2 are asleep and 1 more is needed;
        // time stays at 18000 and the sleeper stays in bed.
        assertTrue(text.contains("[to TickBob] \u00a7e1 of 2 players are sleeping; 1 more needed"), text);
        assertEquals(18000L, world.func_72820_D());
        assertTrue(alice.func_70608_bn());
        world.func_82738_a(60L);
        // After the total time moves on to 60, another tick prints no count, so the line goes out
        // only once.
        assertFalse(ModFixture.printed(() -> tick(world)).contains("players are sleeping"));
    }

    private static EntityItem dropIn(TestWorld world, Item item, int count) {
        // Items are dropped at height 64.2 over block (0, 64, 0), which the test later sets to
        // another block.
        EntityItem entity = new EntityItem(world, 0.5, 64.2, 0.5, new ItemStack(item, count));
        entity.field_70175_ag = true;
        world.func_72838_d(entity);
        return entity;
    }

    @Test
    void lavaBucketsCoolAndFireGoesOutInWater() {
        TestWorld world = new TestWorld();
        world.func_82738_a(10L);
        EntityItem lava = dropIn(world, Items.field_151129_at, 3);
        EntityItem fire = dropIn(world, Item.func_150898_a(Blocks.field_150480_ab), 1);
        tick(world);
        // Before the block changes, a tick leaves the bucket as it is and the fire item alive.
        assertSame(Items.field_151129_at, lava.func_92059_d().func_77973_b());
        assertFalse(fire.field_70128_L);

        world.func_147449_b(0, 64, 0, Blocks.field_150355_j);
        tick(world);
        assertSame(Items.field_151133_ar, lava.func_92059_d().func_77973_b());
        // After the block is set to Blocks.field_150355_j, the bucket stack becomes
        // Items.field_151133_ar and keeps all 3, the fire item is removed, and "random.fizz" is
        // played.
        assertEquals(3, lava.func_92059_d().field_77994_a);
        assertTrue(fire.field_70128_L);
        assertTrue(world.sounds.contains("random.fizz"), world.sounds.toString());
    }

    @Test
    void aFurnaceCartTrainsStartupHoldLastsSixtyTicksAndOneMore() {
        TestWorld world = new TestWorld();
        EntityMinecartFurnace cart = new EntityMinecartFurnace(world);
        world.field_72996_f.add(cart);
        FurnaceMinecartTrainThrustHandler.armStartupDelay(cart);
        // After exactly STARTUP_DELAY_TICKS ticks the cart is still held, and only the tick after
        // that releases it.
        for (int i = 0; i < FurnaceMinecartTrainThrustHandler.STARTUP_DELAY_TICKS; i++) tick(world);
        assertTrue(FurnaceMinecartTrainThrustHandler.isStartupHeld(cart));
        tick(world);
        assertFalse(FurnaceMinecartTrainThrustHandler.isStartupHeld(cart));
    }
}
