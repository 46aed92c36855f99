/*
 * Builds the mod's achievements as three columns of parent chains and registers them all on one
 * page. Each Achievement takes a key, a name, a column and row, an icon and a parent. init must
 * run after ModItems.init, because two icons read its disc items. It must also run before any code
 * awards these achievements, because the fields stay null until then.
 */
package com.talvatra.mc17101;

import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.stats.Achievement;
import net.minecraftforge.common.AchievementPage;

public class ModAchievements {

    /**
     * Public static so event handlers can award them; all are null until init runs.
     */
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
    public static Achievement GIANT_SUMMON;

    /**
     * Roots with a null parent get one extra chained call that children do not, and every entry
     * ends with the same final chained call.
     */
    public static void init() {
        // --- Column X=0 ---
        DJ_1710 = new Achievement("achievement.dj1710", "dj1710", 0, 0, ModItems.CALM4_DISC, null).func_75966_h().func_75971_g();

        // Each child is built after its parent because the constructor takes the parent's
        // reference, and building it earlier would pass null.
        ELEVEN = new Achievement("achievement.eleven", "eleven", 0, -2, ModItems.ELEVEN_DISC, DJ_1710).func_75971_g();

        COLLECTORS_EDITION = new Achievement("achievement.collectors_edition", "collectors_edition", 0, -4, ModItems.CALM4_DISC, ELEVEN).func_75971_g();

        OVERPOWERED = new Achievement("achievement.overpowered", "overpowered", 0, 2, new ItemStack(Items.field_151153_ao, 1, 1), null).func_75966_h().func_75971_g();

        // OVERPOWERED at row 2 and HELLO_THERE at row 4 sit in column 0 below DJ_1710 but have no
        // parent, while ELEVEN and COLLECTORS_EDITION climb upward to rows -2 and -4.
        HELLO_THERE = new Achievement("achievement.hello_there", "hello_there", 0, 4, Items.field_151166_bC, null).func_75966_h().func_75971_g();

        // --- Column X=-2 ---
        IRON_PICK = new Achievement("achievement.iron_pick", "iron_pick", -2, 0, Items.field_151035_b, null).func_75966_h().func_75971_g();
        SUIT_UP = new Achievement("achievement.suit_up", "suit_up", -2, 2, new ItemStack(Items.field_151030_Z), IRON_PICK).func_75971_g();
        DIAMOND_ARMOR = new Achievement("achievement.diamond_armor", "diamond_armor", -2, 4, new ItemStack(Items.field_151163_ad), SUIT_UP).func_75971_g();

        // --- Column X=2 ---
        HOT_STUFF = new Achievement("achievement.hot_stuff", "hot_stuff", 2, 0, Items.field_151129_at, null).func_75966_h().func_75971_g();
        UNEASY_ALLIANCE = new Achievement("achievement.uneasy_alliance", "uneasy_alliance", 2, 2, new ItemStack(Items.field_151073_bk), HOT_STUFF).func_75971_g();
        WITHER_SKULL = new Achievement("achievement.wither_skull", "wither_skull", 2, 4, new ItemStack(Items.field_151144_bL, 1, 1), UNEASY_ALLIANCE).func_75971_g();
        // Ends the column-2 chain at row 6 below WITHER_SKULL at row 4, with the same icon item
        // but damage 2 instead of 1.
        GIANT_SUMMON = new Achievement("achievement.giant_summon", "giant_summon", 2, 6, new ItemStack(Items.field_151144_bL, 1, 2), WITHER_SKULL).func_75971_g();

        // The page lists all twelve fields, so a new achievement must also be added here to appear
        // on it.
        AchievementPage.registerAchievementPage(new AchievementPage(
                "Minecraft 1.7.10.5",
                new Achievement[] {
                        DJ_1710,
                        ELEVEN,
                        COLLECTORS_EDITION,
                        OVERPOWERED,
                        SUIT_UP,
                        HOT_STUFF,
                        IRON_PICK,
                        DIAMOND_ARMOR,
                        UNEASY_ALLIANCE,
                        WITHER_SKULL,
                        HELLO_THERE,
                        GIANT_SUMMON
                }
        ));
    }
}
