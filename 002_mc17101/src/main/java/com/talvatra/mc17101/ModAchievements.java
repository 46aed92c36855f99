/*
 * Builds eleven achievements in three columns and registers them on one AchievementPage. The
 * column at x 0 holds the disc chain and two roots, x = -2 holds the tool and armour chain, and x
 * = 2 holds the third chain.
 */
package com.talvatra.mc17101;

import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.stats.Achievement;
import net.minecraftforge.common.AchievementPage;

public class ModAchievements {
   public static Achievement DJ_1710;
   public static Achievement ELEVEN;
   public static Achievement COLLECTORS_EDITION;
   public static Achievement OVERPOWERED;
   public static Achievement SUIT_UP;
   public static Achievement HOT_STUFF;
   public static Achievement IRON_PICK;
   public static Achievement DIAMOND_ARMOR;
   public static Achievement UNEASY_ALLIANCE;
   public static Achievement WITHER_SKULL;
   public static Achievement HELLO_THERE;

   /**
    * Reads ModItems.CALM4_DISC and ELEVEN_DISC, so it must run after they are assigned. Each
    * parent is built before the child that names it, so the order of these statements matters.
    */
   public static void init() {
   // Parentless entries call func_75966_h before func_75971_g, while child entries call only
   // func_75971_g.
   DJ_1710 = (new Achievement("achievement.dj1710", "dj1710", 0, 0, ModItems.CALM4_DISC, null)).func_75966_h().func_75971_g();

   ELEVEN = (new Achievement("achievement.eleven", "eleven", 0, -2, ModItems.ELEVEN_DISC, DJ_1710)).func_75971_g();
   COLLECTORS_EDITION = (new Achievement("achievement.collectors_edition", "collectors_edition", 0, -4, ModItems.CALM4_DISC, ELEVEN)).func_75971_g();

   OVERPOWERED = (new Achievement("achievement.overpowered", "overpowered", 0, 2, new ItemStack(Items.field_151153_ao, 1, 1), null)).func_75966_h().func_75971_g();
   HELLO_THERE = (new Achievement("achievement.hello_there", "hello_there", 0, 4, Items.field_151166_bC, null)).func_75966_h().func_75971_g();

      IRON_PICK = (new Achievement("achievement.iron_pick", "iron_pick", -2, 0, Items.field_151035_b, null)).func_75966_h().func_75971_g();
      SUIT_UP = (new Achievement("achievement.suit_up", "suit_up", -2, 2, new ItemStack(Items.field_151030_Z), IRON_PICK)).func_75971_g();
      DIAMOND_ARMOR = (new Achievement("achievement.diamond_armor", "diamond_armor", -2, 4, new ItemStack(Items.field_151163_ad), SUIT_UP)).func_75971_g();

      HOT_STUFF = (new Achievement("achievement.hot_stuff", "hot_stuff", 2, 0, Items.field_151129_at, null)).func_75966_h().func_75971_g();
      UNEASY_ALLIANCE = (new Achievement("achievement.uneasy_alliance", "uneasy_alliance", 2, 2, new ItemStack(Items.field_151073_bk), HOT_STUFF)).func_75971_g();
      WITHER_SKULL = (new Achievement("achievement.wither_skull", "wither_skull", 2, 4, new ItemStack(Items.field_151144_bL, 1, 1), UNEASY_ALLIANCE)).func_75971_g();

      AchievementPage.registerAchievementPage(new AchievementPage("Minecraft 1.7.10.4", new Achievement[]{DJ_1710, ELEVEN, COLLECTORS_EDITION, OVERPOWERED, SUIT_UP, HOT_STUFF, IRON_PICK, DIAMOND_ARMOR, UNEASY_ALLIANCE, WITHER_SKULL, HELLO_THERE}));
   }
}
