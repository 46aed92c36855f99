/*
 * Defines the mod's custom player statistics and the server-side rules for raising them. A static
 * REGISTRY of key and setter pairs drives init(), which finds or creates a StatBase for each key
 * and stores it in the matching public static field. Callers then pass those fields to increment
 * or call the record helpers, and all counting ends in increment(EntityPlayer, ...), which accepts
 * only real server players and saturates at Integer.MAX_VALUE. Golem and wither builds are
 * credited through per-thread attribution scopes that recordSpawnedEntity consumes, and a
 * per-thread depth counter marks nested XP charges. The remaining methods supply key sets, wiki
 * labels and registry names for display.
 */
package com.talvatra.mc17101.core;

import com.talvatra.mc17101.entity.projectile.EntityExplosiveArrow;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.entity.Entity;
import net.minecraft.entity.boss.EntityWither;
import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.item.EntityExpBottle;
import net.minecraft.entity.monster.EntityIronGolem;
import net.minecraft.entity.monster.EntitySnowman;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.entity.projectile.EntityEgg;
import net.minecraft.entity.projectile.EntityFishHook;
import net.minecraft.entity.projectile.EntityPotion;
import net.minecraft.entity.projectile.EntitySnowball;
import net.minecraft.entity.projectile.EntityThrowable;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.stats.IStatType;
import net.minecraft.stats.StatBase;
import net.minecraft.stats.StatBasic;
import net.minecraft.stats.StatList;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraftforge.common.util.FakePlayer;

/**
 * Static-only holder; the private constructor blocks instances. The static StatBase fields stay
 * null until init() runs, and increment ignores a null statistic, so anything counted before
 * init() is silently dropped.
 */
public final class PlayerActionStats {

    /**
     * Per-thread nesting depth of tracked XP charges, starting at 0 on every thread.
     * beginTrackedXpCharge adds one and endTrackedXpCharge takes one off, so after two nested
     * begins the depth is 2 and isTrackedXpCharge stays true until both ends have run.
     */
    private static final ThreadLocal<Integer> TRACKED_XP_CHARGE_DEPTH = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    /**
     * Per-thread stack of open golem or wither attributions, with the newest at the tail. It is
     * created on the first begin and removed when the last scope closes, so a thread with no open
     * scope holds no deque and get() returns null; every reader checks for that.
     */
    private static final ThreadLocal<ArrayDeque<SpawnAttribution>> SPAWN_ATTRIBUTIONS = new ThreadLocal<ArrayDeque<SpawnAttribution>>();

    /**
     * Shared scope with no attribution, returned when the player does not qualify. Its close()
     * returns at once because attribution is null, before the closed flag is ever set, so one
     * instance can serve every caller and try-with-resources works whether or not anything was
     * pushed.
     */
    private static final SpawnAttributionScope INACTIVE_SPAWN_SCOPE = new SpawnAttributionScope(null);

    /**
     * Each key string has three roles: it is the StatList lookup key in ensureStat, the
     * translation key of a newly created stat's ChatComponentTranslation, and the identity
     * compared by wikiLabel, statType, isDurablyAllTimeStatKey and addWikiRegistryNames. Changing
     * the text renames the stat for lookups and translations alike.
     */
    public static final String ARROWS_FIRED_KEY = "stat.mc17101.arrowsFired";
    public static final String EXPLOSIVE_ARROWS_FIRED_KEY = "stat.mc17101.explosiveArrowsFired";

    public static final String SNOWBALLS_THROWN_KEY = "stat.mc17101.snowballsThrown";
    public static final String EGGS_THROWN_KEY = "stat.mc17101.eggsThrown";
    public static final String ENDER_PEARLS_THROWN_KEY = "stat.mc17101.enderPearlsThrown";
    public static final String SPLASH_POTIONS_THROWN_KEY = "stat.mc17101.splashPotionsThrown";
    public static final String XP_BOTTLES_THROWN_KEY = "stat.mc17101.xpBottlesThrown";
    public static final String FISHING_ROD_CASTS_KEY = "stat.mc17101.fishingRodCasts";

    public static final String BUCKETS_FILLED_KEY = "stat.mc17101.bucketsFilled";
    public static final String BUCKETS_EMPTIED_KEY = "stat.mc17101.bucketsEmptied";

    public static final String SHEEP_SHEARED_KEY = "stat.mc17101.sheepSheared";
    public static final String SHEEP_DYED_KEY = "stat.mc17101.sheepDyed";
    public static final String NAME_TAGS_USED_KEY = "stat.mc17101.nameTagsUsed";

    public static final String XP_COLLECTED_KEY = "stat.mc17101.xpCollected";
    public static final String XP_SPENT_KEY = "stat.mc17101.xpSpent";
    public static final String PHOTOS_TAKEN_KEY = "stat.mc17101.photosTaken";
    public static final String FLASHBANGS_TRIGGERED_KEY = "stat.mc17101.flashbangsTriggered";
    public static final String CRACKED_BLOCKS_DESTROYED_KEY = "stat.mc17101.crackedBlocksDestroyed";

    public static final String SADDLES_DYED_KEY = "stat.mc17101.saddlesDyed";

    public static final String WOOL_RECOLORED_KEY = "stat.mc17101.woolRecolored";
    public static final String TERRACOTTA_RECOLORED_KEY = "stat.mc17101.terracottaRecolored";
    public static final String GLASS_RECOLORED_KEY = "stat.mc17101.glassRecolored";
    public static final String FURNACE_MINECARTS_FUELED_KEY = "stat.mc17101.furnaceMinecartsFueled";

    public static final String CAKE_SLICES_EATEN_KEY = "stat.mc17101.cakeSlicesEaten";
    public static final String FIRES_EXTINGUISHED_KEY = "stat.mc17101.firesExtinguished";
    public static final String VILLAGER_TRADES_COMPLETED_KEY = "stat.mc17101.villagerTradesCompleted";
    public static final String FOOD_ITEMS_EATEN_KEY = "stat.mc17101.foodItemsEaten";
    public static final String POTIONS_DRUNK_KEY = "stat.mc17101.potionsDrunk";
    public static final String ITEMS_ENCHANTED_KEY = "stat.mc17101.itemsEnchanted";
    public static final String ANVIL_OPERATIONS_COMPLETED_KEY = "stat.mc17101.anvilOperationsCompleted";
    public static final String ANIMALS_TAMED_KEY = "stat.mc17101.animalsTamed";
    public static final String WOLF_COLLARS_DYED_KEY = "stat.mc17101.wolfCollarsDyed";
    public static final String EYES_OF_ENDER_THROWN_KEY = "stat.mc17101.eyesOfEnderThrown";
    public static final String GIANTS_SUMMONED_KEY = "stat.mc17101.giantsSummoned";
    public static final String SPAWNERS_RETUNED_KEY = "stat.mc17101.spawnersRetuned";
    public static final String GLASS_WASHED_KEY = "stat.mc17101.glassWashed";
    public static final String TERRACOTTA_WASHED_KEY = "stat.mc17101.terracottaWashed";
    public static final String BOTTLES_FILLED_KEY = "stat.mc17101.bottlesFilled";
    public static final String MAPS_CREATED_KEY = "stat.mc17101.mapsCreated";

    public static final String MOOSHROOMS_SHEARED_KEY = "stat.mc17101.mooshroomsSheared";
    public static final String ANIMALS_SADDLED_KEY = "stat.mc17101.animalsSaddled";
    public static final String ZOMBIE_VILLAGER_CURES_STARTED_KEY = "stat.mc17101.zombieVillagerCuresStarted";
    public static final String LEATHER_ARMOR_WASHED_KEY = "stat.mc17101.leatherArmorWashed";
    public static final String SNOW_GOLEMS_BUILT_KEY = "stat.mc17101.snowGolemsBuilt";
    public static final String IRON_GOLEMS_BUILT_KEY = "stat.mc17101.ironGolemsBuilt";
    public static final String WITHERS_SUMMONED_KEY = "stat.mc17101.withersSummoned";
    public static final String BOOKS_SIGNED_KEY = "stat.mc17101.booksSigned";
    public static final String SIGNS_EDITED_KEY = "stat.mc17101.signsEdited";
    public static final String DAYLIGHT_SENSORS_TOGGLED_KEY = "stat.mc17101.daylightSensorsToggled";
    public static final String END_CRYSTALS_DESTROYED_KEY = "stat.mc17101.endCrystalsDestroyed";
    /**
     * The key text of the two distance stats differs from the constant names. statType matches on
     * these constants and gives both a different IStatType from the plain counters.
     */
    public static final String SPRINT_DISTANCE_KEY = "stat.mc17101.sprintOneCm";
    public static final String CROUCH_DISTANCE_KEY = "stat.mc17101.crouchOneCm";
    public static final String CRITICAL_HITS_KEY = "stat.mc17101.criticalHits";
    public static final String NORMAL_ARROW_HITS_KEY = "stat.mc17101.normalArrowHits";
    public static final String EXPLOSIVE_ARROW_DIRECT_HITS_KEY = "stat.mc17101.explosiveArrowDirectHits";
    public static final String CHESTS_OPENED_KEY = "stat.mc17101.chestsOpened";
    public static final String ENDER_CHESTS_OPENED_KEY = "stat.mc17101.enderChestsOpened";
    public static final String VILLAGERS_TALKED_TO_KEY = "stat.mc17101.villagersTalkedTo";
    public static final String FLOWERS_POTTED_KEY = "stat.mc17101.flowersPotted";
    public static final String ITEM_FRAMES_FILLED_KEY = "stat.mc17101.itemFramesFilled";
    public static final String NETHER_PORTAL_TRAVERSALS_KEY = "stat.mc17101.netherPortalTraversals";
    public static final String NOTE_BLOCKS_TUNED_KEY = "stat.mc17101.noteBlocksTuned";
    public static final String BEACON_CONFIGURATIONS_APPLIED_KEY = "stat.mc17101.beaconConfigurationsApplied";
    public static final String GHAST_FIREBALLS_DEFLECTED_KEY = "stat.mc17101.ghastFireballsDeflected";
    public static final String ITEM_FRAME_ROTATIONS_KEY = "stat.mc17101.itemFrameRotations";
    public static final String LEVER_TOGGLES_KEY = "stat.mc17101.leverToggles";
    public static final String BUTTON_PRESSES_KEY = "stat.mc17101.buttonPresses";
    public static final String REPEATER_ADJUSTMENTS_KEY = "stat.mc17101.repeaterAdjustments";
    public static final String COMPARATOR_MODE_TOGGLES_KEY = "stat.mc17101.comparatorModeToggles";
    public static final String CUSHIONED_FALLS_KEY = "stat.mc17101.cushionedFalls";
    public static final String CACTUS_BLOCKS_BROKEN_BAREHANDED_KEY = "stat.mc17101.cactusBlocksBrokenBarehanded";
    public static final String END_ENTRIES_KEY = "stat.mc17101.endEntries";
    /**
     * One of the two keys statType maps to SECONDS_STAT_TYPE; the stored count is in seconds and
     * is scaled only when formatted.
     */
    public static final String VOICE_CHAT_SECONDS_KEY = "stat.mc17101.voiceChatSeconds";
    public static final String SUPERBOLIDE_HITS_KEY = "stat.mc17101.superbolideHits";
    public static final String CHAT_MESSAGES_SENT_KEY = "stat.mc17101.chatMessagesSent";
    /**
     * Kept as a high-water mark rather than a running count: recordXpLevelHighWater adds only the
     * gap above the stored value.
     */
    public static final String HIGHEST_XP_LEVEL_KEY = "stat.mc17101.highestXpLevel";
    public static final String PHOTOS_FEATURED_IN_KEY = "stat.mc17101.photosFeaturedIn";
    public static final String ENDERMAN_HEADS_STARED_AT_KEY = "stat.mc17101.endermanHeadsStaredAt";
    public static final String CANVASES_CREATED_KEY = "stat.mc17101.canvasesCreated";
    public static final String CANVASES_SIGNED_KEY = "stat.mc17101.canvasesSigned";
    public static final String LOOT_CONTAINERS_FOUND_KEY = "stat.mc17101.lootContainersFound";
    public static final String FURNACE_BOATS_FUELED_KEY = "stat.mc17101.furnaceBoatsFueled";
    public static final String LECTERN_BOOKS_READ_KEY = "stat.mc17101.lecternBooksRead";
    public static final String MINECART_HELMET_DEFLECTIONS_KEY = "stat.mc17101.minecartHelmetDeflections";
    public static final String BETA_REGIONS_DISCOVERED_KEY = "stat.mc17101.betaRegionsDiscovered";
    public static final String TIMES_SLEPT_KEY = "stat.mc17101.timesSlept";
    public static final String FURNACES_OPENED_KEY = "stat.mc17101.furnacesOpened";
    public static final String CRAFTING_TABLES_OPENED_KEY = "stat.mc17101.craftingTablesOpened";
    public static final String BREWING_STANDS_OPENED_KEY = "stat.mc17101.brewingStandsOpened";
    public static final String DISPENSERS_OPENED_KEY = "stat.mc17101.dispensersOpened";
    public static final String DROPPERS_OPENED_KEY = "stat.mc17101.droppersOpened";
    public static final String HOPPERS_OPENED_KEY = "stat.mc17101.hoppersOpened";
    public static final String TRAPPED_CHESTS_TRIGGERED_KEY = "stat.mc17101.trappedChestsTriggered";
    public static final String NOTE_BLOCKS_PLAYED_KEY = "stat.mc17101.noteBlocksPlayed";
    /**
     * Like HIGHEST_XP_LEVEL_KEY this is a high-water mark, raised by recordLifeHighWater, and like
     * VOICE_CHAT_SECONDS_KEY it is formatted with SECONDS_STAT_TYPE.
     */
    public static final String LONGEST_LIFE_KEY = "stat.mc17101.longestLifeSeconds";

    /**
     * Published by init() through the REGISTRY setters; each field is null before that call. The
     * fields are public and writable, so whatever init() last assigned is what callers pass to
     * increment.
     */
    public static StatBase arrowsFired;
    public static StatBase explosiveArrowsFired;

    public static StatBase snowballsThrown;
    public static StatBase eggsThrown;
    public static StatBase enderPearlsThrown;
    public static StatBase splashPotionsThrown;
    public static StatBase xpBottlesThrown;
    public static StatBase fishingRodCasts;

    public static StatBase bucketsFilled;
    public static StatBase bucketsEmptied;

    public static StatBase sheepSheared;
    public static StatBase sheepDyed;
    public static StatBase nameTagsUsed;

    public static StatBase xpCollected;
    public static StatBase xpSpent;
    public static StatBase photosTaken;
    public static StatBase flashbangsTriggered;
    public static StatBase crackedBlocksDestroyed;

    public static StatBase saddlesDyed;

    public static StatBase woolRecolored;
    public static StatBase terracottaRecolored;
    public static StatBase glassRecolored;
    public static StatBase furnaceMinecartsFueled;
    public static StatBase cakeSlicesEaten;
    public static StatBase firesExtinguished;
    public static StatBase villagerTradesCompleted;
    public static StatBase foodItemsEaten;
    public static StatBase potionsDrunk;
    public static StatBase itemsEnchanted;
    public static StatBase anvilOperationsCompleted;

    public static StatBase animalsTamed;
    public static StatBase wolfCollarsDyed;
    public static StatBase eyesOfEnderThrown;
    public static StatBase giantsSummoned;
    public static StatBase spawnersRetuned;
    public static StatBase glassWashed;
    public static StatBase terracottaWashed;
    public static StatBase bottlesFilled;
    public static StatBase mapsCreated;

    public static StatBase mooshroomsSheared;
    public static StatBase animalsSaddled;
    public static StatBase zombieVillagerCuresStarted;
    public static StatBase leatherArmorWashed;
    public static StatBase snowGolemsBuilt;
    public static StatBase ironGolemsBuilt;
    public static StatBase withersSummoned;
    public static StatBase booksSigned;
    public static StatBase signsEdited;
    public static StatBase daylightSensorsToggled;
    public static StatBase endCrystalsDestroyed;
    public static StatBase sprintDistance;
    public static StatBase crouchDistance;
    public static StatBase criticalHits;
    public static StatBase normalArrowHits;
    public static StatBase explosiveArrowDirectHits;
    public static StatBase chestsOpened;
    public static StatBase enderChestsOpened;
    public static StatBase villagersTalkedTo;
    public static StatBase flowersPotted;
    public static StatBase itemFramesFilled;
    public static StatBase netherPortalTraversals;
    public static StatBase noteBlocksTuned;
    public static StatBase beaconConfigurationsApplied;
    public static StatBase ghastFireballsDeflected;
    public static StatBase itemFrameRotations;
    public static StatBase leverToggles;
    public static StatBase buttonPresses;
    public static StatBase repeaterAdjustments;
    public static StatBase comparatorModeToggles;
    public static StatBase cushionedFalls;
    public static StatBase cactusBlocksBrokenBarehanded;
    public static StatBase endEntries;
    public static StatBase voiceChatSeconds;
    public static StatBase superbolideHits;
    public static StatBase chatMessagesSent;
    public static StatBase highestXpLevel;
    public static StatBase photosFeaturedIn;
    public static StatBase endermanHeadsStaredAt;
    public static StatBase canvasesCreated;
    public static StatBase canvasesSigned;
    public static StatBase lootContainersFound;
    public static StatBase furnaceBoatsFueled;
    public static StatBase lecternBooksRead;
    public static StatBase minecartHelmetDeflections;
    public static StatBase betaRegionsDiscovered;
    public static StatBase timesSlept;
    public static StatBase furnacesOpened;
    public static StatBase craftingTablesOpened;
    public static StatBase brewingStandsOpened;
    public static StatBase dispensersOpened;
    public static StatBase droppersOpened;
    public static StatBase hoppersOpened;
    public static StatBase trappedChestsTriggered;
    public static StatBase noteBlocksPlayed;
    public static StatBase longestLife;

    private PlayerActionStats() {
    }

    /**
     * One REGISTRY row: the stat key, the setter that publishes the resolved StatBase into its
     * static field, and the octoberRollout flag reported by isOctoberRolloutStatKey.
     */
    private static final class Registration {
        final String key;
        final StatField field;
        final boolean octoberRollout;

        Registration(String key, StatField field, boolean octoberRollout) {
            this.key = key;
            this.field = field;
            this.octoberRollout = octoberRollout;
        }
    }

    /**
     * Builds a row whose octoberRollout flag is false.
     */
    private static Registration reg(String key, StatField field) {
        return new Registration(key, field, false);
    }

    /**
     * Builds a row whose octoberRollout flag is true; otherwise identical to reg().
     */
    private static Registration october(String key, StatField field) {
        return new Registration(key, field, true);
    }

    /**
     * Single list of the stats that exist: init(), trackedStatKeys() and isOctoberRolloutStatKey()
     * all walk this array. Adding a stat needs a key constant, a field and one row here, while
     * wikiLabel, addWikiRegistryNames and statType are separate lists that must be extended by
     * hand. Row order is the iteration order of trackedStatKeys(). The lambdas assign static
     * fields and only run when init() calls them.
     */
    private static final Registration[] REGISTRY = new Registration[]{
            reg(ARROWS_FIRED_KEY, s -> arrowsFired = s),
            reg(EXPLOSIVE_ARROWS_FIRED_KEY, s -> explosiveArrowsFired = s),
            reg(SNOWBALLS_THROWN_KEY, s -> snowballsThrown = s),
            reg(EGGS_THROWN_KEY, s -> eggsThrown = s),
            reg(ENDER_PEARLS_THROWN_KEY, s -> enderPearlsThrown = s),
            reg(SPLASH_POTIONS_THROWN_KEY, s -> splashPotionsThrown = s),
            reg(XP_BOTTLES_THROWN_KEY, s -> xpBottlesThrown = s),
            reg(FISHING_ROD_CASTS_KEY, s -> fishingRodCasts = s),
            reg(BUCKETS_FILLED_KEY, s -> bucketsFilled = s),
            reg(BUCKETS_EMPTIED_KEY, s -> bucketsEmptied = s),
            reg(SHEEP_SHEARED_KEY, s -> sheepSheared = s),
            reg(SHEEP_DYED_KEY, s -> sheepDyed = s),
            reg(NAME_TAGS_USED_KEY, s -> nameTagsUsed = s),
            reg(XP_COLLECTED_KEY, s -> xpCollected = s),
            reg(XP_SPENT_KEY, s -> xpSpent = s),
            reg(PHOTOS_TAKEN_KEY, s -> photosTaken = s),
            reg(FLASHBANGS_TRIGGERED_KEY, s -> flashbangsTriggered = s),
            reg(CRACKED_BLOCKS_DESTROYED_KEY, s -> crackedBlocksDestroyed = s),
            reg(SADDLES_DYED_KEY, s -> saddlesDyed = s),
            reg(WOOL_RECOLORED_KEY, s -> woolRecolored = s),
            reg(TERRACOTTA_RECOLORED_KEY, s -> terracottaRecolored = s),
            reg(GLASS_RECOLORED_KEY, s -> glassRecolored = s),
            reg(FURNACE_MINECARTS_FUELED_KEY, s -> furnaceMinecartsFueled = s),
            reg(CAKE_SLICES_EATEN_KEY, s -> cakeSlicesEaten = s),
            reg(FIRES_EXTINGUISHED_KEY, s -> firesExtinguished = s),
            reg(VILLAGER_TRADES_COMPLETED_KEY, s -> villagerTradesCompleted = s),
            reg(FOOD_ITEMS_EATEN_KEY, s -> foodItemsEaten = s),
            reg(POTIONS_DRUNK_KEY, s -> potionsDrunk = s),
            reg(ITEMS_ENCHANTED_KEY, s -> itemsEnchanted = s),
            reg(ANVIL_OPERATIONS_COMPLETED_KEY, s -> anvilOperationsCompleted = s),
            reg(ANIMALS_TAMED_KEY, s -> animalsTamed = s),
            reg(WOLF_COLLARS_DYED_KEY, s -> wolfCollarsDyed = s),
            reg(EYES_OF_ENDER_THROWN_KEY, s -> eyesOfEnderThrown = s),
            reg(GIANTS_SUMMONED_KEY, s -> giantsSummoned = s),
            reg(SPAWNERS_RETUNED_KEY, s -> spawnersRetuned = s),
            reg(GLASS_WASHED_KEY, s -> glassWashed = s),
            reg(TERRACOTTA_WASHED_KEY, s -> terracottaWashed = s),
            reg(BOTTLES_FILLED_KEY, s -> bottlesFilled = s),
            reg(MAPS_CREATED_KEY, s -> mapsCreated = s),
            reg(MOOSHROOMS_SHEARED_KEY, s -> mooshroomsSheared = s),
            reg(ANIMALS_SADDLED_KEY, s -> animalsSaddled = s),
            reg(ZOMBIE_VILLAGER_CURES_STARTED_KEY, s -> zombieVillagerCuresStarted = s),
            reg(LEATHER_ARMOR_WASHED_KEY, s -> leatherArmorWashed = s),
            reg(SNOW_GOLEMS_BUILT_KEY, s -> snowGolemsBuilt = s),
            reg(IRON_GOLEMS_BUILT_KEY, s -> ironGolemsBuilt = s),
            reg(WITHERS_SUMMONED_KEY, s -> withersSummoned = s),
            reg(BOOKS_SIGNED_KEY, s -> booksSigned = s),
            reg(SIGNS_EDITED_KEY, s -> signsEdited = s),
            reg(DAYLIGHT_SENSORS_TOGGLED_KEY, s -> daylightSensorsToggled = s),
            reg(END_CRYSTALS_DESTROYED_KEY, s -> endCrystalsDestroyed = s),
            reg(SPRINT_DISTANCE_KEY, s -> sprintDistance = s),
            reg(CROUCH_DISTANCE_KEY, s -> crouchDistance = s),
            reg(CRITICAL_HITS_KEY, s -> criticalHits = s),
            reg(NORMAL_ARROW_HITS_KEY, s -> normalArrowHits = s),
            reg(EXPLOSIVE_ARROW_DIRECT_HITS_KEY, s -> explosiveArrowDirectHits = s),
            reg(CHESTS_OPENED_KEY, s -> chestsOpened = s),
            reg(ENDER_CHESTS_OPENED_KEY, s -> enderChestsOpened = s),
            reg(VILLAGERS_TALKED_TO_KEY, s -> villagersTalkedTo = s),
            reg(FLOWERS_POTTED_KEY, s -> flowersPotted = s),
            reg(ITEM_FRAMES_FILLED_KEY, s -> itemFramesFilled = s),
            reg(NETHER_PORTAL_TRAVERSALS_KEY, s -> netherPortalTraversals = s),
            reg(NOTE_BLOCKS_TUNED_KEY, s -> noteBlocksTuned = s),
            reg(BEACON_CONFIGURATIONS_APPLIED_KEY, s -> beaconConfigurationsApplied = s),
            reg(GHAST_FIREBALLS_DEFLECTED_KEY, s -> ghastFireballsDeflected = s),
            reg(ITEM_FRAME_ROTATIONS_KEY, s -> itemFrameRotations = s),
            reg(LEVER_TOGGLES_KEY, s -> leverToggles = s),
            reg(BUTTON_PRESSES_KEY, s -> buttonPresses = s),
            reg(REPEATER_ADJUSTMENTS_KEY, s -> repeaterAdjustments = s),
            reg(COMPARATOR_MODE_TOGGLES_KEY, s -> comparatorModeToggles = s),
            reg(CUSHIONED_FALLS_KEY, s -> cushionedFalls = s),
            reg(CACTUS_BLOCKS_BROKEN_BAREHANDED_KEY, s -> cactusBlocksBrokenBarehanded = s),
            reg(END_ENTRIES_KEY, s -> endEntries = s),
            reg(VOICE_CHAT_SECONDS_KEY, s -> voiceChatSeconds = s),
            reg(SUPERBOLIDE_HITS_KEY, s -> superbolideHits = s),
            reg(CHAT_MESSAGES_SENT_KEY, s -> chatMessagesSent = s),
            reg(HIGHEST_XP_LEVEL_KEY, s -> highestXpLevel = s),
            reg(PHOTOS_FEATURED_IN_KEY, s -> photosFeaturedIn = s),
            reg(ENDERMAN_HEADS_STARED_AT_KEY, s -> endermanHeadsStaredAt = s),
            october(CANVASES_CREATED_KEY, s -> canvasesCreated = s),
            october(CANVASES_SIGNED_KEY, s -> canvasesSigned = s),
            october(LOOT_CONTAINERS_FOUND_KEY, s -> lootContainersFound = s),
            october(FURNACE_BOATS_FUELED_KEY, s -> furnaceBoatsFueled = s),
            october(LECTERN_BOOKS_READ_KEY, s -> lecternBooksRead = s),
            october(MINECART_HELMET_DEFLECTIONS_KEY, s -> minecartHelmetDeflections = s),
            october(BETA_REGIONS_DISCOVERED_KEY, s -> betaRegionsDiscovered = s),
            october(TIMES_SLEPT_KEY, s -> timesSlept = s),
            october(FURNACES_OPENED_KEY, s -> furnacesOpened = s),
            october(CRAFTING_TABLES_OPENED_KEY, s -> craftingTablesOpened = s),
            october(BREWING_STANDS_OPENED_KEY, s -> brewingStandsOpened = s),
            october(DISPENSERS_OPENED_KEY, s -> dispensersOpened = s),
            october(DROPPERS_OPENED_KEY, s -> droppersOpened = s),
            october(HOPPERS_OPENED_KEY, s -> hoppersOpened = s),
            october(TRAPPED_CHESTS_TRIGGERED_KEY, s -> trappedChestsTriggered = s),
            october(NOTE_BLOCKS_PLAYED_KEY, s -> noteBlocksPlayed = s),
            october(LONGEST_LIFE_KEY, s -> longestLife = s)
    };

    /**
     * Resolves each REGISTRY key through ensureStat and publishes the result into its field, in
     * array order. If it runs again, any key StatList already finds is reused and published again.
     * The record methods and increment depend on it having run first.
     */
    public static void init() {
        for (Registration registration : REGISTRY) {
            registration.field.publish(ensureStat(registration.key));
        }
    }

    /**
     * Copies the keys into a LinkedHashSet, so the result keeps REGISTRY order and holds a
     * duplicate key only once, then wraps it read-only. A fresh set is built on each call.
     */
    public static Set<String> trackedStatKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        for (Registration registration : REGISTRY) {
            keys.add(registration.key);
        }
        return Collections.unmodifiableSet(keys);
    }

    /**
     * Linear scan of REGISTRY that returns the flag of the first row whose key matches. A key not
     * in REGISTRY, including null, gives false, as does any row built with reg().
     */
    public static boolean isOctoberRolloutStatKey(String key) {
        for (Registration registration : REGISTRY) {
            if (registration.key.equals(key)) {
                return registration.octoberRollout;
            }
        }
        return false;
    }

    /**
     * Returns the same read-only set as trackedStatKeys(), so every registered key is reported
     * here.
     */
    public static Set<String> emptyLeaderboardStatKeys() {
        return trackedStatKeys();
    }

    /**
     * True only for the end-crystal and end-entry keys. Any other key, including null, gives false
     * because the constant is the receiver of equals.
     */
    public static boolean isDurablyAllTimeStatKey(String key) {
        return END_CRYSTALS_DESTROYED_KEY.equals(key) || END_ENTRIES_KEY.equals(key);
    }

    /**
     * Writes a registry name for each stat key into the caller's map, replacing any value already
     * held for these keys. Several keys share a name (sheep dyeing and wolf collar dyeing both map
     * to minecraft:dye), and a few values use an entity: prefix instead of an item name.
     */
    public static void addWikiRegistryNames(Map<String, String> registryNamesByStatKey) {
        registryNamesByStatKey.put(ARROWS_FIRED_KEY, "minecraft:arrow");
        registryNamesByStatKey.put(EXPLOSIVE_ARROWS_FIRED_KEY, "mc17101:explosive_arrow");
        registryNamesByStatKey.put(SNOWBALLS_THROWN_KEY, "minecraft:snowball");
        registryNamesByStatKey.put(EGGS_THROWN_KEY, "minecraft:egg");
        registryNamesByStatKey.put(ENDER_PEARLS_THROWN_KEY, "minecraft:ender_pearl");
        registryNamesByStatKey.put(SPLASH_POTIONS_THROWN_KEY, "minecraft:potion");
        registryNamesByStatKey.put(XP_BOTTLES_THROWN_KEY, "minecraft:experience_bottle");
        registryNamesByStatKey.put(FISHING_ROD_CASTS_KEY, "minecraft:fishing_rod");
        registryNamesByStatKey.put(BUCKETS_FILLED_KEY, "minecraft:water_bucket");
        registryNamesByStatKey.put(BUCKETS_EMPTIED_KEY, "minecraft:bucket");
        registryNamesByStatKey.put(SHEEP_SHEARED_KEY, "minecraft:shears");
        registryNamesByStatKey.put(SHEEP_DYED_KEY, "minecraft:dye");
        registryNamesByStatKey.put(NAME_TAGS_USED_KEY, "minecraft:name_tag");
        registryNamesByStatKey.put(XP_COLLECTED_KEY, "minecraft:experience_bottle");
        registryNamesByStatKey.put(XP_SPENT_KEY, "minecraft:enchanting_table");
        registryNamesByStatKey.put(PHOTOS_TAKEN_KEY, "mc17101:photo_item");
        registryNamesByStatKey.put(FLASHBANGS_TRIGGERED_KEY, "mc17101:camera_item");
        registryNamesByStatKey.put(CRACKED_BLOCKS_DESTROYED_KEY, "mc17101:cracked_nether_bricks");
        registryNamesByStatKey.put(SADDLES_DYED_KEY, "minecraft:saddle");
        registryNamesByStatKey.put(WOOL_RECOLORED_KEY, "minecraft:wool");
        registryNamesByStatKey.put(TERRACOTTA_RECOLORED_KEY, "minecraft:stained_hardened_clay");
        registryNamesByStatKey.put(GLASS_RECOLORED_KEY, "mc17101:wiki_glass_recolored");
        registryNamesByStatKey.put(FURNACE_MINECARTS_FUELED_KEY, "minecraft:furnace_minecart");
        registryNamesByStatKey.put(CAKE_SLICES_EATEN_KEY, "minecraft:cake");
        registryNamesByStatKey.put(FIRES_EXTINGUISHED_KEY, "minecraft:fire");
        registryNamesByStatKey.put(VILLAGER_TRADES_COMPLETED_KEY, "minecraft:emerald");
        registryNamesByStatKey.put(FOOD_ITEMS_EATEN_KEY, "minecraft:apple");
        registryNamesByStatKey.put(POTIONS_DRUNK_KEY, "minecraft:potion");
        registryNamesByStatKey.put(ITEMS_ENCHANTED_KEY, "minecraft:enchanting_table");
        registryNamesByStatKey.put(ANVIL_OPERATIONS_COMPLETED_KEY, "minecraft:anvil");
        registryNamesByStatKey.put(ANIMALS_TAMED_KEY, "minecraft:bone");
        registryNamesByStatKey.put(WOLF_COLLARS_DYED_KEY, "minecraft:dye");
        registryNamesByStatKey.put(EYES_OF_ENDER_THROWN_KEY, "minecraft:ender_eye");
        registryNamesByStatKey.put(GIANTS_SUMMONED_KEY, "mc17101:giant_egg");
        registryNamesByStatKey.put(SPAWNERS_RETUNED_KEY, "minecraft:mob_spawner");
        registryNamesByStatKey.put(GLASS_WASHED_KEY, "minecraft:glass");
        registryNamesByStatKey.put(TERRACOTTA_WASHED_KEY, "minecraft:hardened_clay");
        registryNamesByStatKey.put(BOTTLES_FILLED_KEY, "minecraft:glass_bottle");
        registryNamesByStatKey.put(MAPS_CREATED_KEY, "minecraft:map");
        registryNamesByStatKey.put(MOOSHROOMS_SHEARED_KEY, "minecraft:shears");
        registryNamesByStatKey.put(ANIMALS_SADDLED_KEY, "minecraft:saddle");
        registryNamesByStatKey.put(ZOMBIE_VILLAGER_CURES_STARTED_KEY, "minecraft:golden_apple");
        registryNamesByStatKey.put(LEATHER_ARMOR_WASHED_KEY, "minecraft:leather_chestplate");
        registryNamesByStatKey.put(SNOW_GOLEMS_BUILT_KEY, "entity:snowman");
        registryNamesByStatKey.put(IRON_GOLEMS_BUILT_KEY, "entity:villagergolem");
        registryNamesByStatKey.put(WITHERS_SUMMONED_KEY, "entity:witherboss");
        registryNamesByStatKey.put(BOOKS_SIGNED_KEY, "minecraft:written_book");
        registryNamesByStatKey.put(SIGNS_EDITED_KEY, "minecraft:sign");
        registryNamesByStatKey.put(DAYLIGHT_SENSORS_TOGGLED_KEY, "minecraft:daylight_detector");
        registryNamesByStatKey.put(END_CRYSTALS_DESTROYED_KEY, "entity:endercrystal");
        registryNamesByStatKey.put(SPRINT_DISTANCE_KEY, "minecraft:leather_boots");
        registryNamesByStatKey.put(CROUCH_DISTANCE_KEY, "minecraft:leather_boots");
        registryNamesByStatKey.put(CRITICAL_HITS_KEY, "minecraft:diamond_sword");
        registryNamesByStatKey.put(NORMAL_ARROW_HITS_KEY, "minecraft:arrow");
        registryNamesByStatKey.put(EXPLOSIVE_ARROW_DIRECT_HITS_KEY, "mc17101:explosive_arrow");
        registryNamesByStatKey.put(CHESTS_OPENED_KEY, "minecraft:chest");
        registryNamesByStatKey.put(ENDER_CHESTS_OPENED_KEY, "minecraft:ender_chest");
        registryNamesByStatKey.put(VILLAGERS_TALKED_TO_KEY, "minecraft:emerald");
        registryNamesByStatKey.put(FLOWERS_POTTED_KEY, "minecraft:flower_pot");
        registryNamesByStatKey.put(ITEM_FRAMES_FILLED_KEY, "minecraft:item_frame");
        registryNamesByStatKey.put(NETHER_PORTAL_TRAVERSALS_KEY, "minecraft:obsidian");
        registryNamesByStatKey.put(NOTE_BLOCKS_TUNED_KEY, "minecraft:noteblock");
        registryNamesByStatKey.put(BEACON_CONFIGURATIONS_APPLIED_KEY, "minecraft:beacon");
        registryNamesByStatKey.put(GHAST_FIREBALLS_DEFLECTED_KEY, "minecraft:fire_charge");
        registryNamesByStatKey.put(ITEM_FRAME_ROTATIONS_KEY, "minecraft:item_frame");
        registryNamesByStatKey.put(LEVER_TOGGLES_KEY, "minecraft:lever");
        registryNamesByStatKey.put(BUTTON_PRESSES_KEY, "minecraft:stone_button");
        registryNamesByStatKey.put(REPEATER_ADJUSTMENTS_KEY, "minecraft:repeater");
        registryNamesByStatKey.put(COMPARATOR_MODE_TOGGLES_KEY, "minecraft:comparator");
        registryNamesByStatKey.put(CUSHIONED_FALLS_KEY, "minecraft:hay_block");
        registryNamesByStatKey.put(CACTUS_BLOCKS_BROKEN_BAREHANDED_KEY, "minecraft:cactus");
        registryNamesByStatKey.put(END_ENTRIES_KEY, "minecraft:end_stone");
        registryNamesByStatKey.put(VOICE_CHAT_SECONDS_KEY, "minecraft:noteblock");
        registryNamesByStatKey.put(SUPERBOLIDE_HITS_KEY, "minecraft:fire_charge");
        registryNamesByStatKey.put(CHAT_MESSAGES_SENT_KEY, "minecraft:paper");
        registryNamesByStatKey.put(HIGHEST_XP_LEVEL_KEY, "minecraft:experience_bottle");
        registryNamesByStatKey.put(PHOTOS_FEATURED_IN_KEY, "mc17101:photo_item");
        registryNamesByStatKey.put(ENDERMAN_HEADS_STARED_AT_KEY, "mc17101:enderman_head");
        registryNamesByStatKey.put(CANVASES_CREATED_KEY, "minecraft:painting");
        registryNamesByStatKey.put(CANVASES_SIGNED_KEY, "minecraft:painting");
        registryNamesByStatKey.put(LOOT_CONTAINERS_FOUND_KEY, "minecraft:mossy_cobblestone");
        registryNamesByStatKey.put(FURNACE_BOATS_FUELED_KEY, "mc17101:furnace_boat");
        registryNamesByStatKey.put(LECTERN_BOOKS_READ_KEY, "mc17101:lectern");
        registryNamesByStatKey.put(MINECART_HELMET_DEFLECTIONS_KEY, "minecraft:minecart");
        registryNamesByStatKey.put(BETA_REGIONS_DISCOVERED_KEY, "mc17101:cyan_flower");
        registryNamesByStatKey.put(TIMES_SLEPT_KEY, "minecraft:bed");
        registryNamesByStatKey.put(FURNACES_OPENED_KEY, "minecraft:furnace");
        registryNamesByStatKey.put(CRAFTING_TABLES_OPENED_KEY, "minecraft:crafting_table");
        registryNamesByStatKey.put(BREWING_STANDS_OPENED_KEY, "minecraft:brewing_stand");
        registryNamesByStatKey.put(DISPENSERS_OPENED_KEY, "minecraft:dispenser");
        registryNamesByStatKey.put(DROPPERS_OPENED_KEY, "minecraft:dropper");
        registryNamesByStatKey.put(HOPPERS_OPENED_KEY, "minecraft:hopper");
        registryNamesByStatKey.put(TRAPPED_CHESTS_TRIGGERED_KEY, "minecraft:trapped_chest");
        registryNamesByStatKey.put(NOTE_BLOCKS_PLAYED_KEY, "minecraft:noteblock");
        registryNamesByStatKey.put(LONGEST_LIFE_KEY, "minecraft:golden_apple");
    }

    /**
     * Maps each REGISTRY key to an English display label through a chain of equals checks. A key
     * with no branch, including null, returns null, so callers must handle null. Because the keys
     * are distinct, the order of the checks does not change any result, and a label need not echo
     * its key text.
     */
    public static String wikiLabel(String key) {
        if (ARROWS_FIRED_KEY.equals(key)) {
            return "Normal Arrows Fired";
        }
        if (EXPLOSIVE_ARROWS_FIRED_KEY.equals(key)) {
            return "Explosive Arrows Fired";
        }
        if (SNOWBALLS_THROWN_KEY.equals(key)) {
            return "Snowballs Thrown";
        }
        if (EGGS_THROWN_KEY.equals(key)) {
            return "Eggs Thrown";
        }
        if (ENDER_PEARLS_THROWN_KEY.equals(key)) {
            return "Ender Pearls Thrown";
        }
        if (SPLASH_POTIONS_THROWN_KEY.equals(key)) {
            return "Splash Potions Thrown";
        }
        if (XP_BOTTLES_THROWN_KEY.equals(key)) {
            return "XP Bottles Thrown";
        }
        if (FISHING_ROD_CASTS_KEY.equals(key)) {
            return "Fishing Rod Casts";
        }
        if (BUCKETS_FILLED_KEY.equals(key)) {
            return "Buckets Filled";
        }
        if (BUCKETS_EMPTIED_KEY.equals(key)) {
            return "Buckets Emptied";
        }
        if (SHEEP_SHEARED_KEY.equals(key)) {
            return "Sheep Sheared";
        }
        if (SHEEP_DYED_KEY.equals(key)) {
            return "Sheep Dyed";
        }
        if (NAME_TAGS_USED_KEY.equals(key)) {
            return "Name Tags Used";
        }
        if (XP_COLLECTED_KEY.equals(key)) {
            return "XP Collected from Orbs";
        }
        if (XP_SPENT_KEY.equals(key)) {
            return "XP Spent";
        }
        if (PHOTOS_TAKEN_KEY.equals(key)) {
            return "Photos Taken";
        }
        if (FLASHBANGS_TRIGGERED_KEY.equals(key)) {
            return "Flashbangs Triggered";
        }
        if (CRACKED_BLOCKS_DESTROYED_KEY.equals(key)) {
            return "Cracked Blocks Destroyed by Explosive Arrows";
        }
        if (SADDLES_DYED_KEY.equals(key)) {
            return "Saddles Dyed";
        }
        if (WOOL_RECOLORED_KEY.equals(key)) {
            return "Wool Recolored through Dyed Cauldrons";
        }
        if (TERRACOTTA_RECOLORED_KEY.equals(key)) {
            return "Terracotta Recolored through Dyed Cauldrons";
        }
        if (GLASS_RECOLORED_KEY.equals(key)) {
            return "Glass Recolored through Dyed Cauldrons";
        }
        if (FURNACE_MINECARTS_FUELED_KEY.equals(key)) {
            return "Furnace Minecart Fuelings by Players";
        }
        if (CAKE_SLICES_EATEN_KEY.equals(key)) {
            return "Cake Slices Eaten";
        }
        if (FIRES_EXTINGUISHED_KEY.equals(key)) {
            return "Fires Extinguished by Hand";
        }
        if (VILLAGER_TRADES_COMPLETED_KEY.equals(key)) {
            return "Villager Trades Completed";
        }
        if (FOOD_ITEMS_EATEN_KEY.equals(key)) {
            return "Food Items Eaten";
        }
        if (POTIONS_DRUNK_KEY.equals(key)) {
            return "Potions Drunk";
        }
        if (ITEMS_ENCHANTED_KEY.equals(key)) {
            return "Items Enchanted at Enchanting Tables";
        }
        if (ANVIL_OPERATIONS_COMPLETED_KEY.equals(key)) {
            return "Anvil Operations Completed";
        }
        if (ANIMALS_TAMED_KEY.equals(key)) {
            return "Animals Tamed";
        }
        if (WOLF_COLLARS_DYED_KEY.equals(key)) {
            return "Wolf Collars Dyed";
        }
        if (EYES_OF_ENDER_THROWN_KEY.equals(key)) {
            return "Eyes of Ender Thrown";
        }
        if (GIANTS_SUMMONED_KEY.equals(key)) {
            return "Giants Summoned";
        }
        if (SPAWNERS_RETUNED_KEY.equals(key)) {
            return "Spawners Retuned with Spawn Eggs";
        }
        if (GLASS_WASHED_KEY.equals(key)) {
            return "Glass Items Washed through Cauldrons";
        }
        if (TERRACOTTA_WASHED_KEY.equals(key)) {
            return "Terracotta Items Washed through Cauldrons";
        }
        if (BOTTLES_FILLED_KEY.equals(key)) {
            return "Bottles Filled";
        }
        if (MAPS_CREATED_KEY.equals(key)) {
            return "Maps Created";
        }
        if (MOOSHROOMS_SHEARED_KEY.equals(key)) {
            return "Mooshrooms Sheared";
        }
        if (ANIMALS_SADDLED_KEY.equals(key)) {
            return "Animals Saddled";
        }
        if (ZOMBIE_VILLAGER_CURES_STARTED_KEY.equals(key)) {
            return "Zombie Villager Cures Started";
        }
        if (LEATHER_ARMOR_WASHED_KEY.equals(key)) {
            return "Leather Armor Pieces Washed";
        }
        if (SNOW_GOLEMS_BUILT_KEY.equals(key)) {
            return "Snow Golems Built";
        }
        if (IRON_GOLEMS_BUILT_KEY.equals(key)) {
            return "Iron Golems Built";
        }
        if (WITHERS_SUMMONED_KEY.equals(key)) {
            return "Withers Summoned";
        }
        if (BOOKS_SIGNED_KEY.equals(key)) {
            return "Books Signed";
        }
        if (SIGNS_EDITED_KEY.equals(key)) {
            return "Signs Reopened";
        }
        if (DAYLIGHT_SENSORS_TOGGLED_KEY.equals(key)) {
            return "Daylight Sensors Toggled";
        }
        if (END_CRYSTALS_DESTROYED_KEY.equals(key)) {
            return "End Crystals Destroyed";
        }
        if (SPRINT_DISTANCE_KEY.equals(key)) {
            return "Sprint Distance";
        }
        if (CROUCH_DISTANCE_KEY.equals(key)) {
            return "Crouch Distance";
        }
        if (CRITICAL_HITS_KEY.equals(key)) {
            return "Critical Hits";
        }
        if (NORMAL_ARROW_HITS_KEY.equals(key)) {
            return "Normal Arrow Hits";
        }
        if (EXPLOSIVE_ARROW_DIRECT_HITS_KEY.equals(key)) {
            return "Explosive Arrow Direct Hits";
        }
        if (CHESTS_OPENED_KEY.equals(key)) {
            return "Chests Opened";
        }
        if (ENDER_CHESTS_OPENED_KEY.equals(key)) {
            return "Ender Chests Opened";
        }
        if (VILLAGERS_TALKED_TO_KEY.equals(key)) {
            return "Villagers Talked To";
        }
        if (FLOWERS_POTTED_KEY.equals(key)) {
            return "Flowers Potted";
        }
        if (ITEM_FRAMES_FILLED_KEY.equals(key)) {
            return "Item Frames Filled";
        }
        if (NETHER_PORTAL_TRAVERSALS_KEY.equals(key)) {
            return "Nether Portal Traversals";
        }
        if (NOTE_BLOCKS_TUNED_KEY.equals(key)) {
            return "Note Blocks Tuned";
        }
        if (BEACON_CONFIGURATIONS_APPLIED_KEY.equals(key)) {
            return "Beacon Configurations Applied";
        }
        if (GHAST_FIREBALLS_DEFLECTED_KEY.equals(key)) {
            return "Ghast Fireballs Deflected";
        }
        if (ITEM_FRAME_ROTATIONS_KEY.equals(key)) {
            return "Item Frame Rotations";
        }
        if (LEVER_TOGGLES_KEY.equals(key)) {
            return "Lever Toggles";
        }
        if (BUTTON_PRESSES_KEY.equals(key)) {
            return "Button Presses";
        }
        if (REPEATER_ADJUSTMENTS_KEY.equals(key)) {
            return "Repeater Adjustments";
        }
        if (COMPARATOR_MODE_TOGGLES_KEY.equals(key)) {
            return "Comparator Mode Toggles";
        }
        if (CUSHIONED_FALLS_KEY.equals(key)) {
            return "Hay/Bed-Cushioned Falls";
        }
        if (CACTUS_BLOCKS_BROKEN_BAREHANDED_KEY.equals(key)) {
            return "Cactus Blocks Broken Barehanded";
        }
        if (END_ENTRIES_KEY.equals(key)) {
            return "End Entries";
        }
        if (VOICE_CHAT_SECONDS_KEY.equals(key)) {
            return "Voice Chat Time";
        }
        if (SUPERBOLIDE_HITS_KEY.equals(key)) {
            return "Struck by Superbolides";
        }
        if (CHAT_MESSAGES_SENT_KEY.equals(key)) {
            return "Chat Messages Sent";
        }
        if (HIGHEST_XP_LEVEL_KEY.equals(key)) {
            return "Highest XP Level Reached";
        }
        if (PHOTOS_FEATURED_IN_KEY.equals(key)) {
            return "Photos Featured In";
        }
        if (ENDERMAN_HEADS_STARED_AT_KEY.equals(key)) {
            return "Enderman Heads Stared At";
        }
        if (CANVASES_CREATED_KEY.equals(key)) {
            return "Canvases Created";
        }
        if (CANVASES_SIGNED_KEY.equals(key)) {
            return "Canvases Signed";
        }
        if (LOOT_CONTAINERS_FOUND_KEY.equals(key)) {
            return "Loot Containers Opened First";
        }
        if (FURNACE_BOATS_FUELED_KEY.equals(key)) {
            return "Furnace Boat Fuelings by Players";
        }
        if (LECTERN_BOOKS_READ_KEY.equals(key)) {
            return "Lectern Books Opened";
        }
        if (MINECART_HELMET_DEFLECTIONS_KEY.equals(key)) {
            return "Projectiles Deflected by a Minecart Helmet";
        }
        if (BETA_REGIONS_DISCOVERED_KEY.equals(key)) {
            return "Beta Regions Discovered";
        }
        if (TIMES_SLEPT_KEY.equals(key)) {
            return "Times Slept in a Bed";
        }
        if (FURNACES_OPENED_KEY.equals(key)) {
            return "Furnaces Opened";
        }
        if (CRAFTING_TABLES_OPENED_KEY.equals(key)) {
            return "Crafting Tables Opened";
        }
        if (BREWING_STANDS_OPENED_KEY.equals(key)) {
            return "Brewing Stands Opened";
        }
        if (DISPENSERS_OPENED_KEY.equals(key)) {
            return "Dispensers Opened";
        }
        if (DROPPERS_OPENED_KEY.equals(key)) {
            return "Droppers Opened";
        }
        if (HOPPERS_OPENED_KEY.equals(key)) {
            return "Hoppers Opened";
        }
        if (TRAPPED_CHESTS_TRIGGERED_KEY.equals(key)) {
            return "Trapped Chests Triggered";
        }
        if (NOTE_BLOCKS_PLAYED_KEY.equals(key)) {
            return "Note Blocks Played";
        }
        if (LONGEST_LIFE_KEY.equals(key)) {
            return "Longest Life";
        }
        return null;
    }

    /**
     * Entry point for every newly spawned entity. It first offers the entity to any open golem or
     * wither scopes on this thread. It then matches the projectile type and counts the throw stat
     * for the shooter or thrower, plus the vanilla use stat of the launching item through
     * VanillaUseStatHelper.
     */
    public static void recordSpawnedEntity(Entity entity) {
        // Skips null entities, entities with a null field_70170_p, and entities whose
        // field_70170_p has field_72995_K set; nothing below runs for them.
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            return;
        }
        // Runs before the type dispatch so that snow golems, iron golems and withers, which match
        // none of the branches below, can still be credited to an open scope.
        recordAttributedSpawn(entity);
        // EntityExplosiveArrow must be tested before EntityArrow. It is cast to EntityArrow on the
        // next line, so if the plain arrow check came first every explosive arrow would land in
        // arrowsFired. Both arrow branches record the same vanilla item use, so only the custom
        // stat tells them apart.
        if (entity instanceof EntityExplosiveArrow) {
            Entity shooter = ((EntityArrow) entity).field_70250_c;
            // The shooter may be null or a non-player; the Entity overload of increment drops
            // those. The instanceof check below keeps such shooters away from
            // VanillaUseStatHelper.
            increment(shooter, explosiveArrowsFired, 1);
            if (shooter instanceof EntityPlayer) {
                VanillaUseStatHelper.increment((EntityPlayer) shooter, Items.field_151031_f);
            }
        } else if (entity instanceof EntityArrow) {
            Entity shooter = ((EntityArrow) entity).field_70250_c;
            increment(shooter, arrowsFired, 1);
            if (shooter instanceof EntityPlayer) {
                VanillaUseStatHelper.increment((EntityPlayer) shooter, Items.field_151031_f);
            }
        } else if (entity instanceof EntitySnowball) {
            // thrower() yields null unless an EntityPlayer threw the projectile, and increment
            // treats null as failing isRealServerPlayer, so no custom stat is counted for it.
            EntityPlayer player = thrower((EntitySnowball) entity);
            increment(player, snowballsThrown, 1);
            VanillaUseStatHelper.increment(player, Items.field_151126_ay);
        } else if (entity instanceof EntityEgg) {
            EntityPlayer player = thrower((EntityEgg) entity);
            increment(player, eggsThrown, 1);
            VanillaUseStatHelper.increment(player, Items.field_151110_aK);
        } else if (entity instanceof EntityEnderPearl) {
            EntityPlayer player = thrower((EntityEnderPearl) entity);
            increment(player, enderPearlsThrown, 1);
            VanillaUseStatHelper.increment(player, Items.field_151079_bi);
        } else if (entity instanceof EntityPotion) {
            EntityPlayer player = thrower((EntityPotion) entity);
            increment(player, splashPotionsThrown, 1);
            VanillaUseStatHelper.increment(player, Items.field_151068_bn);
        } else if (entity instanceof EntityExpBottle) {
            EntityPlayer player = thrower((EntityExpBottle) entity);
            increment(player, xpBottlesThrown, 1);
            VanillaUseStatHelper.increment(player, Items.field_151062_by);
        } else if (entity instanceof EntityFishHook) {
            // The hook's field_146042_b is already typed EntityPlayer, so it is used directly
            // instead of going through thrower().
            EntityPlayer player = ((EntityFishHook) entity).field_146042_b;
            increment(player, fishingRodCasts, 1);
            VanillaUseStatHelper.increment(player, Items.field_151112_aM);
        }
    }

    /**
     * Opens a scope that credits the first snow golem or iron golem spawned in this player's
     * field_70170_p on this thread while the scope is open. Wrap the building code in
     * try-with-resources so the entry is popped even when building throws.
     */
    public static SpawnAttributionScope beginGolemConstruction(EntityPlayer player) {
        return beginSpawnAttribution(player, SpawnAction.GOLEM);
    }

    /**
     * Same as beginGolemConstruction, except that only an EntityWither spawn is credited, to
     * withersSummoned.
     */
    public static SpawnAttributionScope beginWitherSummoning(EntityPlayer player) {
        return beginSpawnAttribution(player, SpawnAction.WITHER);
    }

    /**
     * Adds points unchanged. Zero or negative points are ignored by increment, so a loss never
     * lowers the stat.
     */
    public static void recordXpCollected(EntityPlayer player, int points) {
        increment(player, xpCollected, points);
    }

    /**
     * Seconds are stored raw; SECONDS_STAT_TYPE scales them only when the value is formatted.
     */
    public static void recordVoiceChatSeconds(EntityPlayer player, int seconds) {
        increment(player, voiceChatSeconds, seconds);
    }

    /**
     * Counts one hit. Like the other single-step recorders below, it does nothing before init() or
     * for players that increment rejects.
     */
    public static void recordSuperbolideHit(EntityPlayer player) {
        increment(player, superbolideHits, 1);
    }

    public static void recordChatMessage(EntityPlayer player) {
        increment(player, chatMessagesSent, 1);
    }

    public static void recordPhotoFeature(EntityPlayer player) {
        increment(player, photosFeaturedIn, 1);
    }

    public static void recordEndermanHeadStare(EntityPlayer player) {
        increment(player, endermanHeadsStaredAt, 1);
    }

    /**
     * Turns highestXpLevel into a maximum by adding only the difference above the stored value.
     * Example: with 10 stored and a current field_71068_ca of 14, it adds 4 and leaves 14; a later
     * level of 12 adds nothing.
     */
    public static void recordXpLevelHighWater(EntityPlayer player) {
        if (!isRealServerPlayer(player)) {
            return;
        }
        EntityPlayerMP serverPlayer = (EntityPlayerMP) player;
        int recorded = serverPlayer.func_147099_x().func_77444_a(highestXpLevel);
        int level = player.field_71068_ca;
        // A negative stored value skips the update entirely, whereas increment would pin it at
        // Integer.MAX_VALUE.
        if (recorded >= 0 && level > recorded) {
            increment(player, highestXpLevel, level - recorded);
        }
    }

    /**
     * Same high-water rule for longestLife: with 300 stored, lifeSeconds 420 adds 120, and
     * lifeSeconds 250 adds nothing. The caller measures the life; this method only compares.
     */
    public static void recordLifeHighWater(EntityPlayer player, int lifeSeconds) {
        if (!isRealServerPlayer(player)) {
            return;
        }
        int recorded = ((EntityPlayerMP) player).func_147099_x().func_77444_a(longestLife);
        if (recorded >= 0 && lifeSeconds > recorded) {
            increment(player, longestLife, lifeSeconds - recorded);
        }
    }

    /**
     * Converts the before and after level/progress pairs into total XP points and credits the drop
     * to xpSpent. A gain or no change records nothing.
     */
    public static void recordXpSpent(EntityPlayer player, int oldLevel, float oldProgress, int newLevel, float newProgress) {
        if (!isRealServerPlayer(player)) {
            return;
        }
        // Negative levels count as level 0, and progress is clamped to the range 0 to 1 with NaN
        // read as 0, so odd input cannot produce a negative or NaN total.
        int safeOldLevel = Math.max(0, oldLevel);
        int safeNewLevel = Math.max(0, newLevel);
        // Example: level 30 at 0.5 is 825 + 0.5 × 62 = 856 points, and level 27 at 0.5 is 657 +
        // 0.5 × 53 = 683.5. The difference of 172.5 is credited as 173.
        double oldPoints = totalXpAtLevel(safeOldLevel) + clampedProgress(oldProgress) * xpBarCapacity(safeOldLevel);
        double newPoints = totalXpAtLevel(safeNewLevel) + clampedProgress(newProgress) * xpBarCapacity(safeNewLevel);
        double points = oldPoints - newPoints;
        // Written as a negated greater-than so that both zero and negative differences return
        // here.
        if (!(points > 0.0D)) {
            return;
        }
        // A difference at or beyond int range is capped at Integer.MAX_VALUE. Otherwise Math.round
        // rounds halves up, and the result fits in an int.
        int boundedPoints = points >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.round(points);
        increment(player, xpSpent, boundedPoints);
    }

    /**
     * Marks the current thread as inside an XP charge. Calls nest, so each one must be matched by
     * endTrackedXpCharge, for example in a finally block; otherwise isTrackedXpCharge stays true
     * for later work on this thread.
     */
    public static void beginTrackedXpCharge() {
        TRACKED_XP_CHARGE_DEPTH.set(TRACKED_XP_CHARGE_DEPTH.get() + 1);
    }

    /**
     * Decrements the depth. At depth 1 or below it removes the thread-local, which returns the
     * thread to the initial 0, so an extra end with no open begin leaves the depth at 0 instead of
     * going negative.
     */
    public static void endTrackedXpCharge() {
        int depth = TRACKED_XP_CHARGE_DEPTH.get();
        if (depth <= 1) {
            TRACKED_XP_CHARGE_DEPTH.remove();
        } else {
            TRACKED_XP_CHARGE_DEPTH.set(depth - 1);
        }
    }

    /**
     * True while at least one begin on this thread is unmatched; other threads see only their own
     * depth.
     */
    public static boolean isTrackedXpCharge() {
        return TRACKED_XP_CHARGE_DEPTH.get() > 0;
    }

    /**
     * Counts statistic when an interaction actually opened a container of the given type. The
     * caller reads the player's field_71070_bA before the interaction and passes it as before. If
     * afterwards the field holds a different object that is an instance of type, one is added; if
     * it still holds the same object, or a null, nothing is counted.
     */
    public static void recordOpenedContainer(EntityPlayer player, Container before, Class<? extends Container> type, StatBase statistic) {
        // Only EntityPlayerMP is checked here; increment applies the rest of the
        // isRealServerPlayer filter.
        if (!(player instanceof EntityPlayerMP)) {
            return;
        }
        Container after = player.field_71070_bA;
        if (after != before && type.isInstance(after)) {
            increment(player, statistic, 1);
        }
    }

    /**
     * Overload for callers holding a plain Entity, such as an arrow shooter. Anything that is not
     * an EntityPlayer, including null, is dropped before the player overload runs.
     */
    public static void increment(Entity entity, StatBase statistic, int amount) {
        if (!(entity instanceof EntityPlayer)) {
            return;
        }
        increment((EntityPlayer) entity, statistic, amount);
    }

    /**
     * Single write path for every stat in this class. It ignores a null statistic, non-positive
     * amounts and players that fail isRealServerPlayer. It then adds amount, unless the sum would
     * reach Integer.MAX_VALUE, in which case the value is pinned there.
     */
    public static void increment(EntityPlayer player, StatBase statistic, int amount) {
        if (statistic == null || amount <= 0 || !isRealServerPlayer(player)) {
            return;
        }
        EntityPlayerMP serverPlayer = (EntityPlayerMP) player;
        int current = serverPlayer.func_147099_x().func_77444_a(statistic);
        // A negative stored value is pinned to Integer.MAX_VALUE through func_150873_a instead of
        // being added to.
        if (current < 0) {
            serverPlayer.func_147099_x().func_150873_a(serverPlayer, statistic, Integer.MAX_VALUE);
            return;
        }
        // The sum is computed as a long so it cannot wrap. Example: current 2,147,483,640 plus 10
        // gives 2,147,483,650, which is at least Integer.MAX_VALUE, so the value is written as
        // exactly Integer.MAX_VALUE. Smaller sums go through func_71064_a with the original
        // amount.
        long next = (long) current + amount;
        if (next >= Integer.MAX_VALUE) {
            serverPlayer.func_147099_x().func_150873_a(serverPlayer, statistic, Integer.MAX_VALUE);
        } else {
            serverPlayer.func_71064_a(statistic, amount);
        }
    }

    /**
     * Returns the projectile's func_85052_h result only when it is an EntityPlayer, and null
     * otherwise.
     */
    private static EntityPlayer thrower(EntityThrowable projectile) {
        Entity thrower = projectile.func_85052_h();
        return thrower instanceof EntityPlayer ? (EntityPlayer) thrower : null;
    }

    /**
     * Accepts only EntityPlayerMP instances that are not Forge FakePlayers and whose field_70170_p
     * is non-null with field_72995_K false. Every stat write, both high-water checks,
     * recordXpSpent and beginSpawnAttribution go through this test, so FakePlayers never accrue
     * stats here.
     */
    private static boolean isRealServerPlayer(EntityPlayer player) {
        return player instanceof EntityPlayerMP && !(player instanceof FakePlayer) && player.field_70170_p != null && !player.field_70170_p.field_72995_K;
    }

    /**
     * Pushes a new attribution onto this thread's stack, creating the stack if needed, and returns
     * a scope bound to that exact object so close() can find it even when scopes close out of
     * order. Players that fail isRealServerPlayer get the shared inactive scope and nothing is
     * pushed.
     */
    private static SpawnAttributionScope beginSpawnAttribution(EntityPlayer player, SpawnAction action) {
        if (!isRealServerPlayer(player)) {
            return INACTIVE_SPAWN_SCOPE;
        }
        ArrayDeque<SpawnAttribution> attributions = SPAWN_ATTRIBUTIONS.get();
        if (attributions == null) {
            attributions = new ArrayDeque<SpawnAttribution>();
            SPAWN_ATTRIBUTIONS.set(attributions);
        }
        SpawnAttribution attribution = new SpawnAttribution((EntityPlayerMP) player, action);
        attributions.addLast(attribution);
        return new SpawnAttributionScope(attribution);
    }

    /**
     * Offers a spawn to the open attributions, newest first. An entry is skipped once credited, or
     * when its player's field_70170_p is a different object from the entity's. The first remaining
     * entry whose action fits the entity type takes the credit and the loop stops, so one spawn
     * credits at most one player and one scope credits at most one spawn.
     */
    private static void recordAttributedSpawn(Entity entity) {
        ArrayDeque<SpawnAttribution> attributions = SPAWN_ATTRIBUTIONS.get();
        if (attributions == null || attributions.isEmpty()) {
            return;
        }
        Iterator<SpawnAttribution> iterator = attributions.descendingIterator();
        while (iterator.hasNext()) {
            SpawnAttribution attribution = iterator.next();
            if (attribution.credited || entity.field_70170_p != attribution.player.field_70170_p) {
                continue;
            }
            // Example: an outer GOLEM scope and an inner WITHER scope are open and a snow golem
            // spawns. The inner entry leaves statistic null and is skipped, so the outer entry
            // credits snowGolemsBuilt.
            StatBase statistic = null;
            if (attribution.action == SpawnAction.GOLEM) {
                if (entity instanceof EntitySnowman) {
                    statistic = snowGolemsBuilt;
                } else if (entity instanceof EntityIronGolem) {
                    statistic = ironGolemsBuilt;
                }
            } else if (attribution.action == SpawnAction.WITHER && entity instanceof EntityWither) {
                statistic = withersSummoned;
            }
            if (statistic == null) {
                continue;
            }
            // credited is set before increment runs, so the entry stays used even if increment
            // declines to count. A second golem built under the same scope earns nothing.
            attribution.credited = true;
            increment(attribution.player, statistic, 1);
            return;
        }
    }

    /**
     * The kinds of spawn a scope may credit: GOLEM matches EntitySnowman or EntityIronGolem, and
     * WITHER matches EntityWither.
     */
    private enum SpawnAction {
        GOLEM,
        WITHER
    }

    /**
     * One stack entry: the player to credit, the kind of spawn that counts, and whether the entry
     * has already been used. credited starts false and is only ever set to true.
     */
    private static final class SpawnAttribution {
        private final EntityPlayerMP player;
        private final SpawnAction action;
        private boolean credited;

        private SpawnAttribution(EntityPlayerMP player, SpawnAction action) {
            this.player = player;
            this.action = action;
        }
    }

    /**
     * Handle returned by beginGolemConstruction and beginWitherSummoning. Close it on the thread
     * that opened it, because the stack it removes from is per thread; a close on another thread
     * reads that thread's stack instead.
     */
    public static final class SpawnAttributionScope implements AutoCloseable {
        private final SpawnAttribution attribution;
        private boolean closed;

        private SpawnAttributionScope(SpawnAttribution attribution) {
            this.attribution = attribution;
        }

        @Override
        public void close() {
            // Repeat closes and the inactive scope return here. closed is set before the stack
            // lookup, so a second close removes nothing even if the first close found no stack.
            if (closed || attribution == null) {
                return;
            }
            closed = true;
            ArrayDeque<SpawnAttribution> attributions = SPAWN_ATTRIBUTIONS.get();
            if (attributions == null) {
                return;
            }
            // The usual nested case closes last-in first-out, so the tail is checked first. An
            // out-of-order close falls back to removeLastOccurrence, which compares with equals;
            // SpawnAttribution does not override equals, so this is an identity match.
            if (attributions.peekLast() == attribution) {
                attributions.removeLast();
            } else {
                attributions.removeLastOccurrence(attribution);
            }
            // Dropping the thread-local once the stack is empty leaves idle threads holding no
            // deque, and the next begin starts a fresh one.
            if (attributions.isEmpty()) {
                SPAWN_ATTRIBUTIONS.remove();
            }
        }
    }

    /**
     * Total points needed to reach the start of level, in three bands that match xpBarCapacity. Up
     * to level 15 it is 17 per level (level 15 gives 255). Up to 30 each level costs 17 plus 3
     * more than the one before (level 16 gives 272, level 30 gives 825). Beyond 30 the cost starts
     * at 62 and grows by 7 per level (level 31 gives 887). Each band starts from the previous
     * band's total, so there is no jump at 15 or 30.
     */
    private static double totalXpAtLevel(int level) {
        if (level <= 0) {
            return 0.0D;
        }
        if (level <= 15) {
            return 17.0D * level;
        }
        if (level <= 30) {
            double levelsAboveFifteen = level - 15.0D;
            return 255.0D + levelsAboveFifteen * 17.0D + 3.0D * levelsAboveFifteen * (levelsAboveFifteen - 1.0D) / 2.0D;
        }
        double levelsAboveThirty = level - 30.0D;
        return 825.0D + levelsAboveThirty * 62.0D + 7.0D * levelsAboveThirty * (levelsAboveThirty - 1.0D) / 2.0D;
    }

    /**
     * Points held by the bar of the given level, which is also the step to the next level. It is
     * 17 below level 15, then 17 plus 3 per level from 15 (level 16 gives 20), then 62 plus 7 per
     * level from 30 (level 31 gives 69). Check: totalXpAtLevel(17) − totalXpAtLevel(16) = 292 −
     * 272 = 20 = xpBarCapacity(16).
     */
    private static int xpBarCapacity(int level) {
        if (level >= 30) {
            return 62 + (level - 30) * 7;
        }
        if (level >= 15) {
            return 17 + (level - 15) * 3;
        }
        return 17;
    }

    /**
     * Maps NaN and non-positive progress to 0 and caps it at 1, so a bar reading above full never
     * counts for more than one level's capacity.
     */
    private static double clampedProgress(float progress) {
        if (Float.isNaN(progress) || progress <= 0.0F) {
            return 0.0D;
        }
        return Math.min(1.0D, progress);
    }

    /**
     * Reuses a stat that StatList already returns for key. Otherwise it builds a StatBasic named
     * by a translation of the key itself, with its type from statType, and returns the result of
     * calling func_75971_g on it.
     */
    private static StatBase ensureStat(String key) {
        StatBase existing = StatList.func_151177_a(key);
        return existing == null
                ? new StatBasic(key, new ChatComponentTranslation(key), statType(key)).func_75971_g()
                : existing;
    }

    /**
     * Picks the IStatType whose func_75843_a turns a stored int into text. Sprint and crouch
     * distance get StatBase.field_75979_j, the two seconds-based keys get SECONDS_STAT_TYPE, and
     * all other keys get StatBase.field_75980_h. Stored numbers are the same whichever type is
     * chosen.
     */
    private static IStatType statType(String key) {
        if (SPRINT_DISTANCE_KEY.equals(key) || CROUCH_DISTANCE_KEY.equals(key)) {
            return StatBase.field_75979_j;
        }
        if (VOICE_CHAT_SECONDS_KEY.equals(key) || LONGEST_LIFE_KEY.equals(key)) {
            return SECONDS_STAT_TYPE;
        }
        return StatBase.field_75980_h;
    }

    /**
     * Formats a seconds count by multiplying it by 20 in long arithmetic and passing the result,
     * capped at Integer.MAX_VALUE, to the formatter of StatBase.field_75981_i; the method is
     * marked client-only. Example: 90 seconds becomes 1800, and any count above 107,374,182 caps
     * at Integer.MAX_VALUE. It is declared after REGISTRY but read only through statType during
     * init(), so it is set whenever it is used.
     */
    private static final IStatType SECONDS_STAT_TYPE = new IStatType() {
        @Override
        @SideOnly(Side.CLIENT)
        public String func_75843_a(int seconds) {
            return StatBase.field_75981_i.func_75843_a((int) Math.min(Integer.MAX_VALUE, seconds * 20L));
        }
    };

    /**
     * Setter callback each REGISTRY row uses to store its resolved StatBase. It has a single
     * abstract method so that rows can supply lambdas.
     */
    private interface StatField {
        void publish(StatBase statistic);
    }
}
