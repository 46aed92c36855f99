/*
 * Builds the mod's achievements in init(). Each one is chained to a vanilla parent or to one built
 * earlier, finished with func_75971_g, and then recorded in the identity set OUR_ACHIEVEMENTS.
 * init() also re-parents one vanilla achievement under WITHER_SKULL through
 * AchievementParentAccess, and records it plus two other vanilla achievements in REHUNG. isOurs
 * and skipsParentGate only check membership in these two sets, so both return false for every
 * input until init() has run.
 */
package com.talvatra.mc17101.achievement;

import com.talvatra.mc17101.access.AchievementParentAccess;
import com.talvatra.mc17101.item.ModItems;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.stats.Achievement;
import net.minecraft.stats.AchievementList;

/**
 * Registers all custom achievements.
 */
public final class ModAchievements {

    /**
     * These stay null until init() runs. Each assignment there needs its parent assigned first;
     * for example, SUIT_UP passes IRON_PICK.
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
    public static Achievement PLAY_100_DAYS;
    public static Achievement BREED_WOLVES;
    public static Achievement TAME_OCELOT;
    public static Achievement BALANCED_DIET;
    public static Achievement SKY_DISCOVERY;
    public static Achievement SKY_EXPERIENCE;
    public static Achievement SKY_CARTOGRAPHER;
    public static Achievement SKY_CARTOGRAPHER_PART_TWO;
    public static Achievement SKY_CARTOGRAPHER_PART_THREE;
    public static Achievement SKY_CARTOGRAPHER_PART_FOUR;
    public static Achievement SKY_CARTOGRAPHER_PART_FIVE;
    public static Achievement BETA_REGION;
    public static Achievement HOW_DID_WE_GET_HERE;
    public static Achievement RARE_BIOMES;

    /** Item metadata values. */
    private static final int FISH_META_PUFFERFISH = 3;
    /**
     * Metadata values passed as the third ItemStack argument to pick an icon variant. For example,
     * SKULL_META_ZOMBIE (2) gives GIANT_SUMMON's skull icon.
     */
    private static final int SKULL_META_WITHER_SKELETON = 1;
    private static final int SKULL_META_ZOMBIE = 2;
    private static final int GOLDEN_APPLE_META_ENCHANTED = 1;
    private static final int FISH_META_RAW_COD = 0;

    /** Achievements this mod registered. */
    private static final Set<Achievement> OUR_ACHIEVEMENTS =
            Collections.newSetFromMap(new IdentityHashMap<Achievement, Boolean>());

    /**
     * Vanilla achievements re-hung onto our own chain; they skip the
     * parent-met gate like our own achievements.
     */
    private static final Set<Achievement> REHUNG =
            Collections.newSetFromMap(new IdentityHashMap<Achievement, Boolean>());

    private ModAchievements() {
    }

    /** True if {@code achievement} is one this mod registered. */
    public static boolean isOurs(Achievement achievement) {
        // The set compares by identity, so only the exact instances built in init() match; an
        // equal-looking Achievement created elsewhere gives false. Null gives false.
        return achievement != null && OUR_ACHIEVEMENTS.contains(achievement);
    }

    /** True if the achievement should bypass the parent-met gate (ours or re-hung). */
    public static boolean skipsParentGate(Achievement achievement) {
        // REHUNG is consulted only for non-null input. A re-hung vanilla achievement returns true
        // here but false from isOurs.
        return isOurs(achievement) || (achievement != null && REHUNG.contains(achievement));
    }

    /**
     * Builds and registers every achievement.
     */
    public static void init() {
        // Parents are constructor arguments, so each chain must be built top-down: IRON_PICK, then
        // SUIT_UP, then DIAMOND_ARMOR. Swapping the order would pass a still-null field as the
        // parent. The two ints after the display name are grid positions; this chain shares x 25
        // with y stepping by 2.
        IRON_PICK = new Achievement("achievement.iron_pick", "iron_pick", 25, 4,
                Items.field_151035_b, AchievementList.field_76012_o).func_75971_g();
        SUIT_UP = new Achievement("achievement.suit_up", "suit_up", 25, 6,
                new ItemStack(Items.field_151030_Z), IRON_PICK).func_75971_g();
        DIAMOND_ARMOR = new Achievement("achievement.diamond_armor", "diamond_armor", 25, 8,
                new ItemStack(Items.field_151163_ad), SUIT_UP).func_75971_g();

        // The DJ_1710 chain sits in column 31, each entry hanging off the previous one. Icons come
        // from ModItems, so those fields must already be set when init() runs.
        DJ_1710 = new Achievement("achievement.dj1710", "dj1710", 31, 6,
                ModItems.CALM4_DISC, AchievementList.field_76020_v).func_75971_g();
        ELEVEN = new Achievement("achievement.eleven", "eleven", 31, 8,
                ModItems.ELEVEN_DISC, DJ_1710).func_75971_g();
        // COLLECTORS_EDITION, like many later entries, also calls func_75987_b before
        // func_75971_g; the first entries in each chain skip it.
        COLLECTORS_EDITION = new Achievement("achievement.collectors_edition", "collectors_edition",
                31, 10, ModItems.DOUBLETIME_DISC, ELEVEN).func_75987_b().func_75971_g();

        HOT_STUFF = new Achievement("achievement.hot_stuff", "hot_stuff", 21, 4,
                Items.field_151129_at, AchievementList.field_76015_j).func_75971_g();
        UNEASY_ALLIANCE = new Achievement("achievement.uneasy_alliance", "uneasy_alliance", 19, 6,
                new ItemStack(Items.field_151073_bk), HOT_STUFF).func_75971_g();
        // UNEASY_ALLIANCE, WITHER_SKULL and GIANT_SUMMON all hang off HOT_STUFF, sitting at x 19,
        // 21 and 23 on row 6.
        WITHER_SKULL = new Achievement("achievement.wither_skull", "wither_skull", 21, 6,
                new ItemStack(Items.field_151144_bL, 1, SKULL_META_WITHER_SKELETON), HOT_STUFF).func_75971_g();

        // Hang a vanilla achievement off WITHER_SKULL and let it and the two
        // following ones skip the parent-met gate.
        ((AchievementParentAccess) AchievementList.field_150963_I).btb$setParent(WITHER_SKULL);
        // Only field_150963_I gets a new parent. field_150964_J and field_150965_K keep theirs,
        // but all three join REHUNG, so skipsParentGate is true for each. The cast above throws
        // ClassCastException if the object doesn't implement AchievementParentAccess. It must run
        // after WITHER_SKULL is assigned, or the new parent would be null.
        Collections.addAll(REHUNG,
                AchievementList.field_150963_I,
                AchievementList.field_150964_J,
                AchievementList.field_150965_K);

        GIANT_SUMMON = new Achievement("achievement.giant_summon", "giant_summon", 23, 6,
                new ItemStack(Items.field_151144_bL, 1, SKULL_META_ZOMBIE), HOT_STUFF).func_75987_b().func_75971_g();
        HELLO_THERE = new Achievement("achievement.hello_there", "hello_there", 3, 2,
                Items.field_151166_bC, AchievementList.field_76013_l).func_75971_g();
        OVERPOWERED = new Achievement("achievement.overpowered", "overpowered", 1, 4,
                new ItemStack(Items.field_151153_ao, 1, GOLDEN_APPLE_META_ENCHANTED), AchievementList.field_76011_n).func_75971_g();
        PLAY_100_DAYS = new Achievement("achievement.play_100_days", "play_100_days",
                -3, -4, Items.field_151113_aN, AchievementList.field_76004_f).func_75987_b().func_75971_g();
        BREED_WOLVES = new Achievement("achievement.breed_wolves", "breed_wolves", 29, 6,
                Items.field_151103_aS, AchievementList.field_150962_H).func_75971_g();
        TAME_OCELOT = new Achievement("achievement.tame_ocelot", "tame_ocelot", 5, 6,
                new ItemStack(Items.field_151115_aP, 1, FISH_META_RAW_COD), AchievementList.field_76026_p).func_75971_g();
        // BALANCED_DIET and the sky entries are subclasses with their own behaviour, yet they are
        // stored in plain Achievement fields like the rest.
        BALANCED_DIET = new AchievementBalancedDiet("achievement.balanced_diet", "balanced_diet",
                -1, 4, Items.field_151034_e, AchievementList.field_76014_m).func_75987_b().func_75971_g();
        // Sky chain: SKY_DISCOVERY is the root, and SKY_EXPERIENCE and SKY_CARTOGRAPHER both hang
        // off it. Cartographer parts two to five each hang off the one before, at x -5 with y
        // stepping by 2 from -2 to 6. The last constructor argument picks the tooltip kind.
        SKY_DISCOVERY = new AchievementSkyChecklist("achievement.sky_discovery", "sky_discovery",
                -6, -4,
                new ItemStack(Items.field_151156_bN), AchievementList.field_76004_f,
                AchievementSkyChecklist.KIND_DISCOVERY).func_75987_b().func_75971_g();
        SKY_EXPERIENCE = new AchievementSkyChecklist("achievement.sky_experience", "sky_experience",
                -7, -2,
                new ItemStack(Items.field_151152_bP), SKY_DISCOVERY,
                AchievementSkyChecklist.KIND_EXPERIENCE).func_75987_b().func_75971_g();
        SKY_CARTOGRAPHER = new AchievementSkyChecklist("achievement.sky_cartographer", "sky_cartographer",
                -5, -2,
                new ItemStack(Blocks.field_150461_bJ), SKY_DISCOVERY,
                AchievementSkyChecklist.KIND_CARTOGRAPHER).func_75987_b().func_75971_g();
        SKY_CARTOGRAPHER_PART_TWO = new AchievementSkyChecklist(
                "achievement.sky_cartographer_part_two", "sky_cartographer_part_two",
                -5, 0,
                new ItemStack(Items.field_151061_bv), SKY_CARTOGRAPHER,
                AchievementSkyChecklist.KIND_CARTOGRAPHER_PART_TWO).func_75987_b().func_75971_g();
        SKY_CARTOGRAPHER_PART_THREE = new AchievementSkyChecklist(
                "achievement.sky_cartographer_part_three", "sky_cartographer_part_three",
                -5, 2,
                new ItemStack(Items.field_151156_bN), SKY_CARTOGRAPHER_PART_TWO,
                AchievementSkyChecklist.KIND_CARTOGRAPHER_PART_THREE).func_75987_b().func_75971_g();
        SKY_CARTOGRAPHER_PART_FOUR = new AchievementSkyChecklist(
                "achievement.sky_cartographer_part_four", "sky_cartographer_part_four",
                -5, 4,
                new ItemStack(Items.field_151148_bJ), SKY_CARTOGRAPHER_PART_THREE,
                AchievementSkyChecklist.KIND_CARTOGRAPHER_PART_FOUR).func_75987_b().func_75971_g();
        SKY_CARTOGRAPHER_PART_FIVE = new AchievementSkyChecklist(
                "achievement.sky_cartographer_part_five", "sky_cartographer_part_five",
                -5, 6,
                new ItemStack(Items.field_151111_aL), SKY_CARTOGRAPHER_PART_FOUR,
                AchievementSkyChecklist.KIND_CARTOGRAPHER_PART_FIVE).func_75987_b().func_75971_g();

        // BETA_REGION, PLAY_100_DAYS and SKY_DISCOVERY share the parent
        // AchievementList.field_76004_f, on row -4 at x 1, -3 and -6. RARE_BIOMES below instead
        // hangs off AchievementList.field_150961_L, the achievement AdventuringTimeTooltip checks.
        BETA_REGION = new Achievement("achievement.beta_region", "beta_region",
                1, -4, new ItemStack(Blocks.field_150349_c), AchievementList.field_76004_f)
                .func_75987_b().func_75971_g();

        // Rare Biomes: hung off Adventuring Time.
        RARE_BIOMES = new AchievementRareBiomes("achievement.rare_biomes", "rare_biomes", -1, -2,
                new ItemStack(Blocks.field_150398_cm, 1, 0), AchievementList.field_150961_L)
                .func_75987_b().func_75971_g();

        // FISH_META_PUFFERFISH (3) picks this icon's variant of field_151115_aP, while TAME_OCELOT
        // uses metadata 0 of the same item.
        HOW_DID_WE_GET_HERE = new Achievement("achievement.how_did_we_get_here", "how_did_we_get_here",
                17, 14, new ItemStack(Items.field_151115_aP, 1, FISH_META_PUFFERFISH), AchievementList.field_76001_A)
                .func_75987_b().func_75971_g();

        // Filled last, after every field is assigned. The list names all 26 public fields, and any
        // field left out would fail isOurs and skipsParentGate. A second init() call would add new
        // instances while the old ones stay in the set.
        Collections.addAll(OUR_ACHIEVEMENTS,
                DJ_1710, ELEVEN, COLLECTORS_EDITION, OVERPOWERED, SUIT_UP, HOT_STUFF, IRON_PICK,
                DIAMOND_ARMOR, UNEASY_ALLIANCE, WITHER_SKULL, HELLO_THERE, GIANT_SUMMON,
                PLAY_100_DAYS, BREED_WOLVES, TAME_OCELOT, BALANCED_DIET,
                SKY_DISCOVERY, SKY_EXPERIENCE, SKY_CARTOGRAPHER, SKY_CARTOGRAPHER_PART_TWO,
                SKY_CARTOGRAPHER_PART_THREE, SKY_CARTOGRAPHER_PART_FOUR, SKY_CARTOGRAPHER_PART_FIVE,
                BETA_REGION, HOW_DID_WE_GET_HERE, RARE_BIOMES);
    }
}
