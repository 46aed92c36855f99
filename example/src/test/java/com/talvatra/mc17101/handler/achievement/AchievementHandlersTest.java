/*
 * Drives the mod's achievement handlers through the event buses they are registered on, and checks
 * the results on players that the console fixture creates. The helpers post an END-phase player
 * tick, post a finished item use, or briefly swap the player's world field so that a tick sees a
 * chosen BlockWorld. Results are read back from the player's stats and from the per-player
 * PlayerPersisted NBT compound. Sync-message checks either compare against a baseline or expect an
 * exact count, so they depend on what the player was sent before. Each test uses a distinct player
 * name.
 */
package com.talvatra.mc17101.handler.achievement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.achievement.ModAchievements;
import com.talvatra.mc17101.example.BlockWorld;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.network.MessageSyncBiomes;
import com.talvatra.mc17101.network.MessageSyncDiet;
import com.talvatra.mc17101.network.MessageSyncSky;
import com.talvatra.mc17101.world.beta.BetaBiome;
import com.talvatra.mc17101.world.beta.BetaBiomes;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.stats.Achievement;
import net.minecraft.stats.StatList;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerUseItemEvent;

import org.junit.jupiter.api.Test;

/** The achievement handlers as the mod registered them: player ticks, logins and eating. */
class AchievementHandlersTest {

    private static boolean has(EntityPlayerMP player, Achievement achievement) {
        return player.func_147099_x().func_77443_a(achievement);
    }

    /**
     * Posts on the FML bus, not the Forge bus, because player ticks are delivered there; only the
     * END phase is sent.
     */
    private static void tick(EntityPlayerMP player) {
        FMLCommonHandler.instance().bus().post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    /** One player tick with the player standing in the world. */
    private static void tickIn(EntityPlayerMP player, World world) {
        // The player's own world is restored in finally, so an exception thrown by a handler
        // during the tick cannot leave the player pointing at a test world that later tests would
        // inherit.
        World home = player.field_70170_p;
        player.field_70170_p = world;
        try {
            tick(player);
        } finally {
            player.field_70170_p = home;
        }
    }

    private static NBTTagCompound persisted(EntityPlayerMP player) {
        return player.getEntityData().func_74775_l("PlayerPersisted");
    }

    /**
     * The Finish event is built with a duration of 0 and null as the last argument; only the
     * player and the stack vary between calls.
     */
    private static void eat(EntityPlayerMP player, ItemStack food) {
        MinecraftForge.EVENT_BUS.post(new PlayerUseItemEvent.Finish(player, food, 0, null));
    }

    @Test
    void eatenFoodsAreRememberedAndSyncedOnlyWhenNew() {
        EntityPlayerMP eater = ModFixture.console().player("AchvEater");
        // This count is a baseline, because the player may already have been sent diet syncs when
        // it joined, so only the increase is checked below.
        int synced = ModFixture.sentTo(eater, MessageSyncDiet.class).size();
        eat(eater, new ItemStack(Items.field_151034_e));
        // The same food is eaten a second time, so the second meal is a duplicate that must add no
        // list entry and send no extra sync.
        eat(eater, new ItemStack(Items.field_151034_e));
        NBTTagList eaten = persisted(eater).func_74775_l("BalancedDietTracker").func_150295_c("EatenFoods", 8);
        assertEquals(1, eaten.func_74745_c());
        // The expected entry is built with the handler's own key function, so the test does not
        // depend on the key format.
        assertEquals(BalancedDietHandler.getFoodKey(new ItemStack(Items.field_151034_e)), eaten.func_150307_f(0));
        assertEquals(synced + 1, ModFixture.sentTo(eater, MessageSyncDiet.class).size());
        // One food is not the whole list, so the achievement must stay locked.
        assertFalse(has(eater, ModAchievements.BALANCED_DIET));
    }

    @Test
    void eatingEveryListedFoodEarnsBalancedDiet() {
        EntityPlayerMP gourmet = ModFixture.console().player("AchvGourmet");
        // Each key is an item name, then '#', then the metadata, so a key "a:b#3" splits into
        // "a:b" and 3; lastIndexOf keeps any earlier '#' in the name part.
        for (String key : BalancedDietHandler.ALLOWED_FOODS) {
            int hash = key.lastIndexOf('#');
            Item item = (Item) Item.field_150901_e.func_82594_a(key.substring(0, hash));
            eat(gourmet, new ItemStack(item, 1, Integer.parseInt(key.substring(hash + 1))));
        }
        assertTrue(has(gourmet, ModAchievements.BALANCED_DIET));
    }

    @Test
    void standingInABetaBiomeEarnsTheBetaRegionAchievement() {
        EntityPlayerMP explorer = ModFixture.console().player("AchvBeta");
        // The first tick in the world's starting biome is the negative control; the award must
        // appear only after the biome is set to a beta one.
        BlockWorld world = new BlockWorld(0);
        tickIn(explorer, world);
        assertFalse(has(explorer, ModAchievements.BETA_REGION));
        // Any beta kind will do, so the first one in declaration order is used.
        world.biome = BetaBiomes.of(BetaBiome.Kind.values()[0]);
        tickIn(explorer, world);
        assertTrue(has(explorer, ModAchievements.BETA_REGION));
    }

    @Test
    void allEighteenEffectsAtOnceEarnHowDidWeGetHere() {
        EntityPlayerMP brewer = ModFixture.console().player("AchvBrewer");
        try {
            // Every required effect except the last is applied, each for 600 ticks at amplifier 0,
            // so one tick shows that a set one short earns nothing.
            for (int i = 0; i < HowDidWeGetHereHandler.REQUIRED.length - 1; i++) {
                brewer.func_70690_d(new PotionEffect(HowDidWeGetHereHandler.REQUIRED[i].field_76415_H, 600, 0));
            }
            tick(brewer);
            assertFalse(has(brewer, ModAchievements.HOW_DID_WE_GET_HERE));
            Potion last = HowDidWeGetHereHandler.REQUIRED[HowDidWeGetHereHandler.REQUIRED.length - 1];
            brewer.func_70690_d(new PotionEffect(last.field_76415_H, 600, 0));
            tick(brewer);
            assertTrue(has(brewer, ModAchievements.HOW_DID_WE_GET_HERE));
        } finally {
            brewer.func_70674_bp();
        }
    }

    @Test
    void aHundredDaysOfPlayTimeEarnTheirAchievement() {
        EntityPlayerMP veteran = ModFixture.console().player("AchvVeteran");
        // The two values are one apart, so the pair of ticks pins the threshold at exactly
        // 2,400,000: nothing is awarded below it, and the award comes at it.
        veteran.func_147099_x().func_150873_a(veteran, StatList.field_75948_k, 2_399_999);
        tick(veteran);
        assertFalse(has(veteran, ModAchievements.PLAY_100_DAYS));
        veteran.func_147099_x().func_150873_a(veteran, StatList.field_75948_k, 2_400_000);
        tick(veteran);
        assertTrue(has(veteran, ModAchievements.PLAY_100_DAYS));
    }

    @Test
    void aRareBiomeIsNotedAndSyncedWhenTheCountChanges() {
        EntityPlayerMP traveller = ModFixture.console().player("AchvTraveller");
        BlockWorld world = new BlockWorld(0);
        // The biome already registered at index 130 is reused when it exists; otherwise one is
        // built with that id and the name "Desert M", so the test works either way.
        BiomeGenBase desertM = BiomeGenBase.func_150565_n()[130] != null ? BiomeGenBase.func_150565_n()[130]
                : new BiomeGenBase(130).func_76735_a("Desert M");
        // A tick in the starting biome already sends one biome sync, which sets the exact count of
        // 1 asserted next.
        tickIn(traveller, world);
        assertEquals(1, ModFixture.sentTo(traveller, MessageSyncBiomes.class).size());
        world.biome = desertM;
        // A second tick in the same rare biome must change nothing: the biome is already noted, so
        // the sync count rises by one only and the list holds one entry.
        tickIn(traveller, world);
        tickIn(traveller, world);
        assertEquals(2, ModFixture.sentTo(traveller, MessageSyncBiomes.class).size());
        NBTTagList rare = persisted(traveller).func_150295_c("BTBRareBiomes", 8);
        assertEquals(1, rare.func_74745_c());
        // The rare biome is stored by its name, not by its id.
        assertEquals("Desert M", rare.func_150307_f(0));
    }

    /**
     * Writes the keys as a string list under "Keys", inside a compound named after the tracker,
     * and creates the PlayerPersisted compound first when the player has none.
     */
    private static void store(EntityPlayerMP player, String tracker, Iterable<String> keys) {
        NBTTagList list = new NBTTagList();
        for (String key : keys) list.func_74742_a(new NBTTagString(key));
        NBTTagCompound compound = new NBTTagCompound();
        compound.func_74782_a("Keys", list);
        NBTTagCompound data = player.getEntityData();
        if (!data.func_74764_b("PlayerPersisted")) data.func_74782_a("PlayerPersisted", new NBTTagCompound());
        persisted(player).func_74782_a(tracker, compound);
    }

    @Test
    void aLoginSyncsTheSkyListsAndAwardsACompletedOne() {
        EntityPlayerMP stargazer = ModFixture.console().player("AchvStargazer");
        // Every discovery key is stored as already found, so the next login sees a completed list.
        store(stargazer, "SkyDiscoveryTracker", SkyAchievements.DISCOVERY_KEYS);
        stargazer.func_147099_x().func_150873_a(stargazer, ModAchievements.SKY_DISCOVERY.field_75992_c, 1);
        // Quitting and asking for the same name again gives a new login, so the variable is
        // reassigned and the assertions read the player that the login produced.
        ModFixture.run("quit AchvStargazer");
        stargazer = ModFixture.console().player("AchvStargazer");
        assertTrue(has(stargazer, ModAchievements.SKY_DISCOVERY));
        assertFalse(ModFixture.sentTo(stargazer, MessageSyncSky.class).isEmpty());
    }

    @Test
    void aLoginTakesBackPartTwoOfTheStarChartWithoutPartOne() {
        EntityPlayerMP skipper = ModFixture.console().player("AchvSkipper");
        // Part two is granted without part one, which is the state the login handling must undo.
        skipper.func_147099_x().func_150873_a(skipper, ModAchievements.SKY_CARTOGRAPHER_PART_TWO, 1);
        ModFixture.run("quit AchvSkipper");
        skipper = ModFixture.console().player("AchvSkipper");
        assertFalse(has(skipper, ModAchievements.SKY_CARTOGRAPHER_PART_TWO));
    }
}
