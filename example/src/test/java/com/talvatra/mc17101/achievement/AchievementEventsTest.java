package com.talvatra.mc17101.achievement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.BlockWorld;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.monster.EntityGhast;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.stats.Achievement;
import net.minecraft.util.DamageSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityInteractEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerUseItemEvent;

import org.junit.jupiter.api.Test;

/** The server-side triggers of the mod's achievements, as the mod registered them. */
class AchievementEventsTest {

    private static boolean has(EntityPlayerMP player, Achievement achievement) {
        return player.func_147099_x().func_77443_a(achievement);
    }

    private static void hold(EntityPlayerMP player, ItemStack stack) {
        player.field_71071_by.func_70299_a(0, stack);
        player.field_71071_by.field_70461_c = 0;
    }

    @Test
    void puttingTheCalmDiscIntoAnEmptyJukeboxEarnsDj() {
        BlockWorld world = new BlockWorld(0);
        world.func_147465_d(5, 64, 5, Blocks.field_150421_aI, 1, 3);
        world.func_147465_d(7, 64, 5, Blocks.field_150421_aI, 0, 3);
        EntityPlayerMP dj = ModFixture.console().player("AchDj");
        hold(dj, new ItemStack(ModItems.CALM4_DISC));
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent(dj, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK, 5, 64, 5, 1, world));
        assertFalse(has(dj, ModAchievements.DJ_1710));
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent(dj, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK, 7, 64, 5, 1, world));
        assertTrue(has(dj, ModAchievements.DJ_1710));
    }

    @Test
    void theInventoryScanNeedsAllFourDiamondPiecesForTheArmourAchievement() {
        EntityPlayerMP collector = ModFixture.console().player("AchCollector");
        collector.field_71071_by.func_70299_a(1, new ItemStack(Items.field_151028_Y));
        collector.field_71071_by.func_70299_a(2, new ItemStack(Items.field_151161_ac));
        collector.field_71071_by.func_70299_a(3, new ItemStack(Items.field_151163_ad));
        collector.field_71071_by.func_70299_a(4, new ItemStack(Items.field_151173_ae));
        FMLCommonHandler.instance().bus().post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, collector));
        assertTrue(has(collector, ModAchievements.SUIT_UP));
        assertFalse(has(collector, ModAchievements.DIAMOND_ARMOR));

        collector.field_71071_by.func_70299_a(5, new ItemStack(Items.field_151175_af));
        FMLCommonHandler.instance().bus().post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, collector));
        assertTrue(has(collector, ModAchievements.DIAMOND_ARMOR));
    }

    @Test
    void theOneShotTriggersEachEarnTheirAchievement() {
        EntityPlayerMP hero = ModFixture.console().player("AchHero");
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(new EntityGhast(hero.field_70170_p), DamageSource.func_76365_a(hero)));
        MinecraftForge.EVENT_BUS.post(new EntityInteractEvent(hero, new EntityVillager(hero.field_70170_p)));
        MinecraftForge.EVENT_BUS.post(new PlayerUseItemEvent.Finish(hero, new ItemStack(Items.field_151153_ao, 1, 1), 0, null));
        FMLCommonHandler.instance().bus().post(new PlayerEvent.ItemCraftedEvent(hero, new ItemStack(ModItems.ELEVEN_DISC), null));
        assertTrue(has(hero, ModAchievements.UNEASY_ALLIANCE));
        assertTrue(has(hero, ModAchievements.HELLO_THERE));
        assertTrue(has(hero, ModAchievements.OVERPOWERED));
        assertTrue(has(hero, ModAchievements.ELEVEN));
    }

    @Test
    void aGhastKilledOutsideTheOverworldAndAPlainGoldenAppleEarnNothing() {
        EntityPlayerMP raider = ModFixture.console().player("AchRaider");
        raider.field_70170_p = ModFixture.console().server().func_71218_a(-1);
        try {
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(new EntityGhast(raider.field_70170_p), DamageSource.func_76365_a(raider)));
        } finally {
            raider.field_70170_p = ModFixture.console().server().func_71218_a(0);
        }
        MinecraftForge.EVENT_BUS.post(new PlayerUseItemEvent.Finish(raider, new ItemStack(Items.field_151153_ao), 0, null));
        assertFalse(has(raider, ModAchievements.UNEASY_ALLIANCE));
        assertFalse(has(raider, ModAchievements.OVERPOWERED));
    }
}
