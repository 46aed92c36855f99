/*
 * Supplies extra statistic counters, plus ordered key catalogues, labels and registry names, for a
 * fixed set of blocks, items and entities. init must run first: it checks by reflection whether
 * the Hodgepodge mod counts per-entity kills, then claims kill and killed-by stats for five
 * entities unless that mod is taking them over. Entities left unresolved are later settled by
 * onFirstServerTick or lazily by entityStats, which consult Hodgepodge's ownership map and
 * register only what it does not cover, so one death is not counted twice. onLivingDeath credits
 * those stats to real players. The static set methods return read-only, insertion-ordered sets of
 * stat key strings built from the same key helpers.
 */
package com.talvatra.mc17101.core;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.entity.EntitySmartGiant;
import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.registry.GameData;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.boss.EntityDragon;
import net.minecraft.entity.boss.EntityWither;
import net.minecraft.entity.monster.EntityIronGolem;
import net.minecraft.entity.monster.EntitySnowman;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBucket;
import net.minecraft.item.ItemBucketMilk;
import net.minecraft.item.ItemFood;
import net.minecraft.item.ItemPotion;
import net.minecraft.item.ItemStack;
import net.minecraft.stats.StatBase;
import net.minecraft.stats.StatList;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.oredict.OreDictionary;

/**
 * All state is held in static fields; only the two event handlers are instance methods, so an
 * instance such as INSTANCE must be subscribed for them to fire.
 */
public final class SupplementalStats {

    public static final SupplementalStats INSTANCE = new SupplementalStats();

    /**
     * Both prefixes are joined to an entity id to form a stat key, e.g. KILL_PREFIX with WITHER_ID
     * gives stat.killEntity.WitherBoss. The same joining is used when registering stats, building
     * key sets, rewriting keys and matching labels, so they must stay in step.
     */
    private static final String KILL_PREFIX = "stat.killEntity.";
    private static final String KILLED_BY_PREFIX = "stat.entityKilledBy.";
    private static final String ENDER_DRAGON_ID = "EnderDragon";
    private static final String MOOSHROOM_ID = "MushroomCow";
    private static final String WITHER_ID = "WitherBoss";
    private static final String IRON_GOLEM_ID = "VillagerGolem";
    private static final String SNOW_GOLEM_ID = "SnowMan";
    /**
     * canonicalWikiEntityStatKey folds keys ending in VANILLA_GIANT_ID onto keys ending in this
     * id.
     */
    private static final String SMART_GIANT_ID = "mc17101.smart_giant";
    private static final String VANILLA_GIANT_ID = "Giant";
    /**
     * Kill and killed-by keys ending in either camera id are mapped to null by
     * canonicalWikiEntityStatKey, compared ignoring case.
     */
    private static final String CAMERA_ID = "mc17101.camera";
    private static final String CAMERA_ENTITY_ID = "mc17101.camera_entity";
    /**
     * Loaded by name without initialising the class, so Hodgepodge is only needed at run time; a
     * missing class is caught in detectHodgepodgeEntityStats.
     */
    private static final String HODGEPODGE_CONFIG_CLASS = "com.mitchej123.hodgepodge.config.TweaksConfig";
    private static final String HODGEPODGE_STAT_HANDLER_CLASS = "com.mitchej123.hodgepodge.util.StatHandler";
    /**
     * 29 entity ids whose kill keys emptyLeaderboardKillStatKeys lists, in this order.
     */
    private static final String[] KILL_CATALOGUE_ENTITY_IDS = new String[] {
        "Creeper", "Skeleton", "Spider", "Zombie", "Slime", "Ghast", "PigZombie",
        "Enderman", "CaveSpider", "Silverfish", "Blaze", "LavaSlime", "Bat", "Witch",
        "Pig", "Sheep", "Cow", "Chicken", "Squid", "Wolf", MOOSHROOM_ID,
        "Ozelot", "EntityHorse", "Villager", ENDER_DRAGON_ID, WITHER_ID,
        SNOW_GOLEM_ID, IRON_GOLEM_ID, SMART_GIANT_ID
    };
    /**
     * 18 ids for killed-by keys; compared with the kill catalogue it drops eleven: Bat, Pig,
     * Sheep, Cow, Chicken, Squid, the mooshroom, Ozelot, EntityHorse, Villager and the snow golem.
     */
    private static final String[] MEANINGFUL_KILLED_BY_ENTITY_IDS = new String[] {
        "Creeper", "Skeleton", "Spider", "Zombie", "Slime", "Ghast", "PigZombie",
        "Enderman", "CaveSpider", "Silverfish", "Blaze", "LavaSlime", "Witch", "Wolf",
        ENDER_DRAGON_ID, WITHER_ID, IRON_GOLEM_ID, SMART_GIANT_ID
    };

    /**
     * Guards init so a second call neither re-runs detection nor registers stats again.
     */
    private static boolean initialized;
    /**
     * True when Hodgepodge's entity stats are on, and also when its configuration could not be
     * read; while true, init leaves ids outside the exclusions unregistered.
     */
    private static boolean hodgepodgeEntityStats;
    /**
     * Ids Hodgepodge leaves to this class; both init and the fallback path claim a full stat pair
     * for these.
     */
    private static Set<String> hodgepodgeEntityExclusions = Collections.emptySet();
    /**
     * Read reflectively on every ownership check; while null, ownership is unknown and no fallback
     * stats are registered.
     */
    private static Field hodgepodgeAdditionalEntityEggsField;
    /**
     * Keeps the ownership-lookup warning to a single log entry, since the lookup can repeat on
     * every death of an unresolved entity type.
     */
    private static boolean hodgepodgeOwnershipLookupWarningLogged;
    /**
     * Set on the first START-phase server tick so the fallback pass runs once.
     */
    private static boolean entityOwnershipFinalized;
    /**
     * Per-entity stat pairs; null means not yet resolved or left to Hodgepodge, and entityStats
     * retries resolution for a type whenever its field is still null.
     */
    private static EntityStats enderDragonStats;
    private static EntityStats witherStats;
    private static EntityStats ironGolemStats;
    private static EntityStats snowGolemStats;
    private static EntityStats smartGiantStats;

    private SupplementalStats() {
    }

    /**
     * When Hodgepodge is absent, deaths of the five entities are not counted until this has run,
     * because the fallback path then returns null.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        // Must come before the registrations, which read the flag and exclusions it sets.
        detectHodgepodgeEntityStats();

        enderDragonStats = registerEntityStatsIfNeeded(
            ENDER_DRAGON_ID, "entity.EnderDragon.name");
        witherStats = registerEntityStatsIfNeeded(
            WITHER_ID, "entity.WitherBoss.name");
        ironGolemStats = registerEntityStatsIfNeeded(
            IRON_GOLEM_ID, "entity.VillagerGolem.name");
        snowGolemStats = registerEntityStatsIfNeeded(
            SNOW_GOLEM_ID, "entity.SnowMan.name");
        smartGiantStats = registerEntityStatsIfNeeded(
            SMART_GIANT_ID, "entity.mc17101.smart_giant.name");
    }

    /**
     * Maps a block onto the one whose mining key is tracked: three blocks fold onto another listed
     * block, the 22 listed blocks map to themselves, anything else gives null. For example
     * Blocks.field_150444_as returns Blocks.field_150472_an. Identity is kept, so
     * blockForMiningKey can test membership with canonicalMiningBlock(block) == block.
     */
    public static Block canonicalMiningBlock(Block block) {
        if (block == Blocks.field_150444_as) {
            return Blocks.field_150472_an;
        }
        if (block == Blocks.field_150416_aS) {
            return Blocks.field_150413_aR;
        }
        if (block == Blocks.field_150455_bV) {
            return Blocks.field_150441_bU;
        }
        if (block == Blocks.field_150324_C
            || block == Blocks.field_150474_ac
            || block == Blocks.field_150488_af
            || block == Blocks.field_150472_an
            || block == Blocks.field_150466_ao
            || block == Blocks.field_150454_av
            || block == Blocks.field_150436_aH
            || block == Blocks.field_150414_aQ
            || block == Blocks.field_150413_aR
            || block == Blocks.field_150415_aT
            || block == Blocks.field_150441_bU
            || block == Blocks.field_150464_aj
            || block == Blocks.field_150388_bm
            || block == Blocks.field_150382_bo
            || block == Blocks.field_150383_bp
            || block == Blocks.field_150457_bL
            || block == Blocks.field_150465_bP
            || block == Blocks.field_150459_bM
            || block == Blocks.field_150469_bN
            || block == Blocks.field_150393_bb
            || block == Blocks.field_150394_bc
            || block == Blocks.field_150473_bD) {
            return block;
        }
        return null;
    }

    /**
     * Expects the result of canonicalMiningBlock: it covers the same 22 blocks, so an aliased
     * block passed directly, or any other block, gets null. Two blocks are shown by the Item that
     * Item.func_150898_a returns for the block itself.
     */
    public static Item miningDisplayItem(Block canonicalBlock) {
        if (canonicalBlock == Blocks.field_150324_C) {
            return Items.field_151104_aV;
        }
        if (canonicalBlock == Blocks.field_150474_ac) {
            return Item.func_150898_a(Blocks.field_150474_ac);
        }
        if (canonicalBlock == Blocks.field_150488_af) {
            return Items.field_151137_ax;
        }
        if (canonicalBlock == Blocks.field_150472_an) {
            return Items.field_151155_ap;
        }
        if (canonicalBlock == Blocks.field_150466_ao) {
            return Items.field_151135_aq;
        }
        if (canonicalBlock == Blocks.field_150454_av) {
            return Items.field_151139_aw;
        }
        if (canonicalBlock == Blocks.field_150436_aH) {
            return Items.field_151120_aE;
        }
        if (canonicalBlock == Blocks.field_150414_aQ) {
            return Items.field_151105_aU;
        }
        if (canonicalBlock == Blocks.field_150413_aR) {
            return Items.field_151107_aW;
        }
        if (canonicalBlock == Blocks.field_150415_aT) {
            return Item.func_150898_a(Blocks.field_150415_aT);
        }
        if (canonicalBlock == Blocks.field_150441_bU) {
            return Items.field_151132_bS;
        }
        if (canonicalBlock == Blocks.field_150464_aj) {
            return Items.field_151015_O;
        }
        if (canonicalBlock == Blocks.field_150388_bm) {
            return Items.field_151075_bm;
        }
        if (canonicalBlock == Blocks.field_150382_bo) {
            return Items.field_151067_bt;
        }
        if (canonicalBlock == Blocks.field_150383_bp) {
            return Items.field_151066_bu;
        }
        if (canonicalBlock == Blocks.field_150457_bL) {
            return Items.field_151162_bE;
        }
        if (canonicalBlock == Blocks.field_150465_bP) {
            return Items.field_151144_bL;
        }
        if (canonicalBlock == Blocks.field_150459_bM) {
            return Items.field_151172_bF;
        }
        if (canonicalBlock == Blocks.field_150469_bN) {
            return Items.field_151174_bG;
        }
        if (canonicalBlock == Blocks.field_150393_bb) {
            return Items.field_151080_bb;
        }
        if (canonicalBlock == Blocks.field_150394_bc) {
            return Items.field_151081_bc;
        }
        if (canonicalBlock == Blocks.field_150473_bD) {
            return Items.field_151007_F;
        }
        return null;
    }

    /**
     * Builds the full tracked set: the 22 canonical mining keys, then entity keys, then craft, use
     * and break keys; the LinkedHashSet keeps first-insertion order and drops repeats.
     */
    public static Set<String> trackedStatKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        addMiningKey(keys, Blocks.field_150324_C);
        addMiningKey(keys, Blocks.field_150474_ac);
        addMiningKey(keys, Blocks.field_150488_af);
        addMiningKey(keys, Blocks.field_150472_an);
        addMiningKey(keys, Blocks.field_150466_ao);
        addMiningKey(keys, Blocks.field_150454_av);
        addMiningKey(keys, Blocks.field_150436_aH);
        addMiningKey(keys, Blocks.field_150414_aQ);
        addMiningKey(keys, Blocks.field_150413_aR);
        addMiningKey(keys, Blocks.field_150415_aT);
        addMiningKey(keys, Blocks.field_150441_bU);
        addMiningKey(keys, Blocks.field_150464_aj);
        addMiningKey(keys, Blocks.field_150388_bm);
        addMiningKey(keys, Blocks.field_150382_bo);
        addMiningKey(keys, Blocks.field_150383_bp);
        addMiningKey(keys, Blocks.field_150457_bL);
        addMiningKey(keys, Blocks.field_150465_bP);
        addMiningKey(keys, Blocks.field_150459_bM);
        addMiningKey(keys, Blocks.field_150469_bN);
        addMiningKey(keys, Blocks.field_150393_bb);
        addMiningKey(keys, Blocks.field_150394_bc);
        addMiningKey(keys, Blocks.field_150473_bD);
        // Entity keys come only from halves this class holds at call time, so before init, or
        // while a type is unresolved, they are missing and a later call can return a larger set.
        addOwnedEntityKeys(keys, ENDER_DRAGON_ID, enderDragonStats);
        addOwnedEntityKeys(keys, WITHER_ID, witherStats);
        addOwnedEntityKeys(keys, IRON_GOLEM_ID, ironGolemStats);
        addOwnedEntityKeys(keys, SNOW_GOLEM_ID, snowGolemStats);
        addOwnedEntityKeys(keys, SMART_GIANT_ID, smartGiantStats);
        // Items present in more than one helper set are listed once.
        keys.addAll(introducedCraftStatKeys());
        keys.addAll(introducedUseStatKeys());
        keys.addAll(resumedUseStatKeys());
        keys.addAll(resumedBreakStatKeys());
        return Collections.unmodifiableSet(keys);
    }

    /**
     * Two mining keys, reused by emptyLeaderboardMiningStatKeys.
     */
    public static Set<String> resumedMiningStatKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        addMiningKey(keys, Blocks.field_150459_bM);
        addMiningKey(keys, Blocks.field_150469_bN);
        return Collections.unmodifiableSet(keys);
    }

    /**
     * 19 mining keys: the 14 introduced ones, the two resumed ones and three stems; of the 22
     * tracked mining blocks, field_150474_ac, field_150415_aT and field_150383_bp are left out.
     */
    public static Set<String> emptyLeaderboardMiningStatKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<String>(introducedMiningStatKeys());
        keys.addAll(resumedMiningStatKeys());
        addMiningKey(keys, Blocks.field_150393_bb);
        addMiningKey(keys, Blocks.field_150394_bc);
        addMiningKey(keys, Blocks.field_150473_bD);
        return Collections.unmodifiableSet(keys);
    }

    /**
     * Starts from the 19 mining keys and adds block and item keys through addStatKey, which
     * prefers the key stored on a registered stat; the mod's own blocks are skipped when null. The
     * four introduced craft items are added again here and collapse as duplicates.
     */
    public static Set<String> emptyLeaderboardStatKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<String>(emptyLeaderboardMiningStatKeys());
        // Unlike addMiningKey, addMiningStatKey reads the registered stat's key and tolerates a
        // null block.
        addMiningStatKey(keys, Blocks.field_150319_E);
        addMiningStatKey(keys, Blocks.field_150391_bh);
        addMiningStatKey(keys, Blocks.field_150377_bs);
        addMiningStatKey(keys, Blocks.field_150380_bt);
        addMiningStatKey(keys, Blocks.field_150445_bS);
        addMiningStatKey(keys, ModBlocks.NETHER_FENCE_GATE);
        addMiningStatKey(keys, ModBlocks.CRACKED_NETHER_BRICKS);
        addMiningStatKey(keys, ModBlocks.OBSIDIAN_PRESSURE_PLATE);
        addMiningStatKey(keys, ModBlocks.IRON_TRAPDOOR);
        addMiningStatKey(keys, ModBlocks.SOLID_COBBLE);
        addMiningStatKey(keys, ModBlocks.CHARCOAL_BLOCK);
        addMiningStatKey(keys, ModBlocks.ENDERMAN_HEAD);
        addMiningStatKey(keys, ModBlocks.LECTERN);
        addCraftStatKey(keys, Item.func_150898_a(ModBlocks.LECTERN));
        addCraftStatKey(keys, Item.func_150898_a(ModBlocks.ENDERMAN_HEAD));
        addCraftStatKey(keys, Item.func_150898_a(ModBlocks.CHARCOAL_BLOCK));
        addCraftStatKey(keys, Item.func_150898_a(ModBlocks.SOLID_COBBLE));
        addCraftStatKey(keys, Item.func_150898_a(ModBlocks.IRON_TRAPDOOR));
        addCraftStatKey(keys, Item.func_150898_a(ModBlocks.OBSIDIAN_PRESSURE_PLATE));
        addCraftStatKey(keys, Item.func_150898_a(ModBlocks.NETHER_FENCE_GATE));
        addCraftStatKey(keys, Items.field_151006_E);
        addCraftStatKey(keys, Items.field_151059_bz);
        addCraftStatKey(keys, Items.field_151152_bP);
        addCraftStatKey(keys, Items.field_151154_bQ);
        addCraftStatKey(keys, Items.field_151098_aY);
        addCraftStatKey(keys, Items.field_151164_bB);
        addCraftStatKey(keys, Item.func_150898_a(Blocks.field_150341_Y));
        addUseStatKey(keys, Item.func_150898_a(Blocks.field_150319_E));
        addUseStatKey(keys, Item.func_150898_a(Blocks.field_150391_bh));
        addUseStatKey(keys, Item.func_150898_a(Blocks.field_150377_bs));
        addUseStatKey(keys, Item.func_150898_a(Blocks.field_150380_bt));
        addUseStatKey(keys, Item.func_150898_a(Blocks.field_150445_bS));
        addUseStatKey(keys, Item.func_150898_a(ModBlocks.NETHER_FENCE_GATE));
        addUseStatKey(keys, Item.func_150898_a(ModBlocks.CRACKED_NETHER_BRICKS));
        addUseStatKey(keys, Item.func_150898_a(ModBlocks.OBSIDIAN_PRESSURE_PLATE));
        addUseStatKey(keys, Item.func_150898_a(ModBlocks.IRON_TRAPDOOR));
        addUseStatKey(keys, Item.func_150898_a(ModBlocks.SOLID_COBBLE));
        addUseStatKey(keys, Item.func_150898_a(ModBlocks.CHARCOAL_BLOCK));
        addUseStatKey(keys, Item.func_150898_a(ModBlocks.ENDERMAN_HEAD));
        addUseStatKey(keys, Item.func_150898_a(ModBlocks.LECTERN));
        addUseStatKey(keys, Items.field_151006_E);
        addUseStatKey(keys, Items.field_151013_M);
        addUseStatKey(keys, Items.field_151011_C);
        addUseStatKey(keys, Items.field_151059_bz);
        addUseStatKey(keys, Items.field_151061_bv);
        keys.addAll(introducedUseStatKeys());
        keys.addAll(resumedUseStatKeys());
        addBreakStatKey(keys, Items.field_151006_E);
        addBreakStatKey(keys, Items.field_151013_M);
        addBreakStatKey(keys, Items.field_151005_D);
        addBreakStatKey(keys, Items.field_151011_C);
        keys.addAll(resumedBreakStatKeys());
        // Achievement keys are added as literal strings without any registry check.
        keys.add("achievement.theEnd");
        keys.add("achievement.theEnd2");
        keys.add("achievement.spawnWither");
        keys.add("achievement.killWither");
        keys.add("achievement.fullBeacon");
        return Collections.unmodifiableSet(keys);
    }

    /**
     * Five use keys; ModItems.MILK_BOTTLE is skipped by addUseStatKey if null.
     */
    public static Set<String> introducedUseStatKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        addUseStatKey(keys, Item.func_150898_a(Blocks.field_150392_bi));
        addUseStatKey(keys, Items.field_151124_az);
        addUseStatKey(keys, Items.field_151146_bM);
        addUseStatKey(keys, Items.field_151054_z);
        addUseStatKey(keys, ModItems.MILK_BOTTLE);
        return Collections.unmodifiableSet(keys);
    }

    /**
     * Four craft keys, also repeated one by one in emptyLeaderboardStatKeys.
     */
    public static Set<String> introducedCraftStatKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        addCraftStatKey(keys, Items.field_151152_bP);
        addCraftStatKey(keys, Items.field_151154_bQ);
        addCraftStatKey(keys, Items.field_151098_aY);
        addCraftStatKey(keys, Items.field_151164_bB);
        return Collections.unmodifiableSet(keys);
    }

    /**
     * Scans the live item registry, so the result depends on which items are registered when it is
     * called.
     */
    public static Set<String> resumedUseStatKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        // Each registered Item that is an ItemFood, ItemPotion, ItemBucket or ItemBucketMilk gets
        // a use key.
        for (Object object : GameData.getItemRegistry()) {
            if (object instanceof ItemFood || object instanceof ItemPotion
                    || object instanceof ItemBucket || object instanceof ItemBucketMilk) {
                addUseStatKey(keys, (Item) object);
            }
        }
        // For each ore id in DyeOreIds.IDS, every item registered under that ore name gets a use
        // key; getOres is asked not to create an entry for an unknown name, and null stacks are
        // skipped.
        for (int oreId : DyeOreIds.IDS) {
            String oreName = OreDictionary.getOreName(oreId);
            for (ItemStack stack : OreDictionary.getOres(oreName, false)) {
                if (stack != null) {
                    addUseStatKey(keys, stack.func_77973_b());
                }
            }
        }
        // Fixed items follow; any already found above collapse in the set, and the two mod eggs
        // are skipped if null.
        addUseStatKey(keys, Items.field_151060_bw);
        addUseStatKey(keys, Items.field_151031_f);
        addUseStatKey(keys, Items.field_151126_ay);
        addUseStatKey(keys, Items.field_151110_aK);
        addUseStatKey(keys, Items.field_151079_bi);
        addUseStatKey(keys, Items.field_151062_by);
        addUseStatKey(keys, Items.field_151112_aM);
        addUseStatKey(keys, Items.field_151133_ar);
        addUseStatKey(keys, Items.field_151131_as);
        addUseStatKey(keys, Items.field_151129_at);
        addUseStatKey(keys, Items.field_151117_aB);
        addUseStatKey(keys, Items.field_151069_bo);
        addUseStatKey(keys, Items.field_151148_bJ);
        addUseStatKey(keys, Items.field_151061_bv);
        addUseStatKey(keys, Items.field_151100_aR);
        addUseStatKey(keys, Items.field_151057_cb);
        addUseStatKey(keys, Items.field_151141_av);
        addUseStatKey(keys, Items.field_151097_aZ);
        addUseStatKey(keys, Items.field_151058_ca);
        addUseStatKey(keys, Items.field_151033_d);
        addUseStatKey(keys, ModItems.GIANT_EGG);
        addUseStatKey(keys, ModItems.MULE_EGG);
        return Collections.unmodifiableSet(keys);
    }

    public static Set<String> resumedBreakStatKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        addBreakStatKey(keys, ModItems.CAMERA_ITEM);
        return Collections.unmodifiableSet(keys);
    }

    /**
     * Keys are built as strings from the catalogue without checking for a registered stat, so
     * every id appears even when no stat exists for it.
     */
    public static Set<String> emptyLeaderboardKillStatKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        for (String entityId : KILL_CATALOGUE_ENTITY_IDS) {
            keys.add(KILL_PREFIX + entityId);
        }
        return Collections.unmodifiableSet(keys);
    }

    public static Set<String> emptyLeaderboardKilledByStatKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        for (String entityId : MEANINGFUL_KILLED_BY_ENTITY_IDS) {
            keys.add(KILLED_BY_PREFIX + entityId);
        }
        return Collections.unmodifiableSet(keys);
    }

    /**
     * Normalises one entity stat key: null and keys without either prefix come back unchanged,
     * camera keys become null so callers can drop them, and both giant ids become the mod giant's
     * key. Prefix tests are case-sensitive but suffix tests ignore case, e.g.
     * stat.killEntity.giant becomes stat.killEntity.mc17101.smart_giant.
     */
    public static String canonicalWikiEntityStatKey(String key) {
        String prefix;
        if (key != null && key.startsWith(KILL_PREFIX)) {
            prefix = KILL_PREFIX;
        } else if (key != null && key.startsWith(KILLED_BY_PREFIX)) {
            prefix = KILLED_BY_PREFIX;
        } else {
            return key;
        }
        String suffix = key.substring(prefix.length());
        if (CAMERA_ID.equalsIgnoreCase(suffix) || CAMERA_ENTITY_ID.equalsIgnoreCase(suffix)) {
            return null;
        }
        if (VANILLA_GIANT_ID.equalsIgnoreCase(suffix)
                || SMART_GIANT_ID.equalsIgnoreCase(suffix)) {
            return prefix + SMART_GIANT_ID;
        }
        return key;
    }

    /**
     * 14 mining keys, the first part of emptyLeaderboardMiningStatKeys.
     */
    public static Set<String> introducedMiningStatKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        addMiningKey(keys, Blocks.field_150324_C);
        addMiningKey(keys, Blocks.field_150488_af);
        addMiningKey(keys, Blocks.field_150472_an);
        addMiningKey(keys, Blocks.field_150466_ao);
        addMiningKey(keys, Blocks.field_150454_av);
        addMiningKey(keys, Blocks.field_150436_aH);
        addMiningKey(keys, Blocks.field_150414_aQ);
        addMiningKey(keys, Blocks.field_150413_aR);
        addMiningKey(keys, Blocks.field_150441_bU);
        addMiningKey(keys, Blocks.field_150464_aj);
        addMiningKey(keys, Blocks.field_150388_bm);
        addMiningKey(keys, Blocks.field_150382_bo);
        addMiningKey(keys, Blocks.field_150457_bL);
        addMiningKey(keys, Blocks.field_150465_bP);
        return Collections.unmodifiableSet(keys);
    }

    /**
     * Writes registry names for tracked mining keys into the caller's map, replacing any entry
     * already there for the same key. Each key is turned back into a block by blockForMiningKey;
     * keys whose block does not round-trip, or whose registry name is null, are skipped.
     */
    public static void addWikiRegistryNames(Map<String, String> registryNamesByStatKey) {
        for (String key : trackedStatKeys()) {
            if (!key.startsWith("stat.mineBlock.")) {
                continue;
            }
            Block block = blockForMiningKey(key);
            if (block == null) {
                continue;
            }
            Object name = GameData.getBlockRegistry().func_148750_c(block);
            if (name != null) {
                registryNamesByStatKey.put(key, name.toString());
            }
        }
        // Put after the loop, so this fixed name replaces whatever the registry gave for that
        // block.
        registryNamesByStatKey.put(miningKey(Blocks.field_150472_an), "minecraft:sign");
        // Both giant entity keys are reported under entity:giant.
        registryNamesByStatKey.put(KILL_PREFIX + SMART_GIANT_ID, "entity:giant");
        registryNamesByStatKey.put(KILLED_BY_PREFIX + SMART_GIANT_ID, "entity:giant");
    }

    /**
     * Returns a fixed English label for the 22 canonical mining keys and for kill or killed-by
     * keys of four entities; every other key, including the ender dragon and mooshroom keys, gives
     * null. Mining keys are rebuilt from block ids on each call.
     */
    public static String wikiLabel(String key) {
        if (miningKey(Blocks.field_150324_C).equals(key)) return "Bed";
        if (miningKey(Blocks.field_150474_ac).equals(key)) return "Monster Spawner";
        if (miningKey(Blocks.field_150488_af).equals(key)) return "Redstone Wire";
        if (miningKey(Blocks.field_150472_an).equals(key)) return "Sign";
        if (miningKey(Blocks.field_150466_ao).equals(key)) return "Wooden Door";
        if (miningKey(Blocks.field_150454_av).equals(key)) return "Iron Door";
        if (miningKey(Blocks.field_150436_aH).equals(key)) return "Sugar Cane";
        if (miningKey(Blocks.field_150414_aQ).equals(key)) return "Cake";
        if (miningKey(Blocks.field_150413_aR).equals(key)) return "Redstone Repeater";
        if (miningKey(Blocks.field_150415_aT).equals(key)) return "Trapdoor";
        if (miningKey(Blocks.field_150441_bU).equals(key)) return "Redstone Comparator";
        if (miningKey(Blocks.field_150464_aj).equals(key)) return "Wheat";
        if (miningKey(Blocks.field_150388_bm).equals(key)) return "Nether Wart";
        if (miningKey(Blocks.field_150382_bo).equals(key)) return "Brewing Stand";
        if (miningKey(Blocks.field_150383_bp).equals(key)) return "Cauldron";
        if (miningKey(Blocks.field_150457_bL).equals(key)) return "Flower Pot";
        if (miningKey(Blocks.field_150465_bP).equals(key)) return "Skull";
        if (miningKey(Blocks.field_150459_bM).equals(key)) return "Carrots";
        if (miningKey(Blocks.field_150469_bN).equals(key)) return "Potatoes";
        if (miningKey(Blocks.field_150393_bb).equals(key)) return "Pumpkin Stem";
        if (miningKey(Blocks.field_150394_bc).equals(key)) return "Melon Stem";
        if (miningKey(Blocks.field_150473_bD).equals(key)) return "Tripwire";
        if (("stat.killEntity." + WITHER_ID).equals(key) || ("stat.entityKilledBy." + WITHER_ID).equals(key)) return "Wither";
        if (("stat.killEntity." + IRON_GOLEM_ID).equals(key) || ("stat.entityKilledBy." + IRON_GOLEM_ID).equals(key)) return "Iron Golem";
        if (("stat.killEntity." + SNOW_GOLEM_ID).equals(key) || ("stat.entityKilledBy." + SNOW_GOLEM_ID).equals(key)) return "Snow Golem";
        if (("stat.killEntity." + SMART_GIANT_ID).equals(key) || ("stat.entityKilledBy." + SMART_GIANT_ID).equals(key)) return "Giant";
        return null;
    }

    /**
     * Lowest priority makes it run after other listeners; since it does not ask for cancelled
     * events, a death another listener cancels is not counted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onLivingDeath(LivingDeathEvent event) {
        if (event.entityLiving.field_70170_p.field_72995_K) {
            return;
        }
        // The attacker may be null; isRealPlayer and entityStats both reject null, so neither
        // branch fires then.
        EntityLivingBase attacker = event.entityLiving.func_94060_bK();
        EntityStats victimStats = entityStats(event.entityLiving);
        // First branch: a real player who killed a tracked entity is passed its kill stat with
        // amount 1. A null kill half, left by registerMissingEntityStats when that key already
        // existed, skips this.
        if (victimStats != null && victimStats.killed != null && isRealPlayer(attacker)) {
            ((EntityPlayerMP) attacker).func_71064_a(victimStats.killed, 1);
        }

        // Second branch: a real player who died is passed the killed-by stat of the attacker's
        // type; player-versus-player deaths match neither branch, because entityStats gives null
        // for players.
        if (isRealPlayer(event.entityLiving)) {
            EntityStats attackerStats = entityStats(attacker);
            if (attackerStats != null && attackerStats.killedBy != null) {
                ((EntityPlayerMP) event.entityLiving).func_71064_a(attackerStats.killedBy, 1);
            }
        }
    }

    /**
     * Runs its body only at the START phase of the first server tick it sees; the flag is set
     * before the Hodgepodge check so later ticks return at once. Only fields still null are
     * resolved, using the base entity classes as lookup keys; any left null are retried by
     * entityStats on a later death.
     */
    @SubscribeEvent
    public void onFirstServerTick(TickEvent.ServerTickEvent event) {
        if (entityOwnershipFinalized || event.phase != TickEvent.Phase.START) {
            return;
        }
        entityOwnershipFinalized = true;
        // Without Hodgepodge counting, init, once run, has already claimed every pair, so nothing
        // is left to resolve.
        if (!hodgepodgeEntityStats) {
            return;
        }
        if (enderDragonStats == null) {
            enderDragonStats = resolveHodgepodgeFallback(
                EntityDragon.class, ENDER_DRAGON_ID, "entity.EnderDragon.name");
        }
        if (witherStats == null) {
            witherStats = resolveHodgepodgeFallback(
                EntityWither.class, WITHER_ID, "entity.WitherBoss.name");
        }
        if (ironGolemStats == null) {
            ironGolemStats = resolveHodgepodgeFallback(
                EntityIronGolem.class, IRON_GOLEM_ID, "entity.VillagerGolem.name");
        }
        if (snowGolemStats == null) {
            snowGolemStats = resolveHodgepodgeFallback(
                EntitySnowman.class, SNOW_GOLEM_ID, "entity.SnowMan.name");
        }
        if (smartGiantStats == null) {
            smartGiantStats = resolveHodgepodgeFallback(
                EntitySmartGiant.class, SMART_GIANT_ID, "entity.mc17101.smart_giant.name");
        }
    }

    /**
     * FakePlayer extends EntityPlayerMP in Forge, so it has to be excluded explicitly; null fails
     * the first instanceof test.
     */
    private static boolean isRealPlayer(EntityLivingBase entity) {
        return entity instanceof EntityPlayerMP && !(entity instanceof FakePlayer);
    }

    /**
     * Returns the stat pair for one of the five tracked types, resolving it through
     * resolveHodgepodgeFallback while the field is null and caching the first non-null answer.
     * Types that vanillaTracksEntity reports, and all other types, give null. EntitySmartGiant is
     * tested first, so it wins if an entity matches more than one check.
     */
    private static EntityStats entityStats(EntityLivingBase entity) {
        if (entity == null || vanillaTracksEntity(entity)) {
            return null;
        }
        if (entity instanceof EntitySmartGiant) {
            if (smartGiantStats == null) {
                smartGiantStats = resolveHodgepodgeFallback(
                    entity, SMART_GIANT_ID, "entity.mc17101.smart_giant.name");
            }
            return smartGiantStats;
        }
        if (entity instanceof EntityDragon) {
            if (enderDragonStats == null) {
                enderDragonStats = resolveHodgepodgeFallback(
                    entity, ENDER_DRAGON_ID, "entity.EnderDragon.name");
            }
            return enderDragonStats;
        }
        if (entity instanceof EntityWither) {
            if (witherStats == null) {
                witherStats = resolveHodgepodgeFallback(
                    entity, WITHER_ID, "entity.WitherBoss.name");
            }
            return witherStats;
        }
        if (entity instanceof EntityIronGolem) {
            if (ironGolemStats == null) {
                ironGolemStats = resolveHodgepodgeFallback(
                    entity, IRON_GOLEM_ID, "entity.VillagerGolem.name");
            }
            return ironGolemStats;
        }
        if (entity instanceof EntitySnowman) {
            if (snowGolemStats == null) {
                snowGolemStats = resolveHodgepodgeFallback(
                    entity, SNOW_GOLEM_ID, "entity.SnowMan.name");
            }
            return snowGolemStats;
        }
        return null;
    }

    /**
     * True when the id from EntityList.func_75619_a is a key of EntityList.field_75627_a;
     * entityStats then returns null, so this class adds no counter for such entities.
     */
    private static boolean vanillaTracksEntity(EntityLivingBase entity) {
        int entityId = EntityList.func_75619_a(entity);
        return EntityList.field_75627_a.containsKey(entityId);
    }

    /**
     * Returns null, leaving the entity for the fallback pass, when Hodgepodge counts entity stats
     * and has not excluded this id; otherwise claims both stats now.
     */
    private static EntityStats registerEntityStatsIfNeeded(String entityId,
                                                           String translationKey) {
        if (hodgepodgeEntityStats && !hodgepodgeEntityExclusions.contains(entityId)) {
            return null;
        }
        return claimEntityStats(entityId, translationKey);
    }

    /**
     * Builds both stats through ensureStat, so an existing stat under the same key is used instead
     * of a new one; each label wraps the entity's translated name in the stat.entityKill or
     * stat.entityKilledBy translation.
     */
    private static EntityStats claimEntityStats(String entityId, String translationKey) {
        ChatComponentTranslation entityName =
                new ChatComponentTranslation(translationKey);
        StatBase killed = ensureStat(KILL_PREFIX + entityId,
                new ChatComponentTranslation("stat.entityKill", entityName));
        StatBase killedBy = ensureStat(KILLED_BY_PREFIX + entityId,
                new ChatComponentTranslation("stat.entityKilledBy", entityName));
        return new EntityStats(killed, killedBy);
    }

    /**
     * Creates only the halves whose key is not yet present and leaves the others null, so
     * onLivingDeath never increments a stat it did not create here. For example, if
     * stat.killEntity.WitherBoss exists but stat.entityKilledBy.WitherBoss does not, the pair
     * holds only killedBy. If both keys exist the result is null and entityStats tries again on
     * the next death.
     */
    private static EntityStats registerMissingEntityStats(String entityId,
                                                          String translationKey) {
        ChatComponentTranslation entityName =
                new ChatComponentTranslation(translationKey);
        String killedKey = KILL_PREFIX + entityId;
        String killedByKey = KILLED_BY_PREFIX + entityId;
        StatBase killed = StatList.func_151177_a(killedKey) == null
                ? ensureStat(killedKey,
                    new ChatComponentTranslation("stat.entityKill", entityName))
                : null;
        StatBase killedBy = StatList.func_151177_a(killedByKey) == null
                ? ensureStat(killedByKey,
                    new ChatComponentTranslation("stat.entityKilledBy", entityName))
                : null;
        return killed == null && killedBy == null
                ? null
                : new EntityStats(killed, killedBy);
    }

    /**
     * Entry used by entityStats: does nothing unless Hodgepodge counting was detected, and looks
     * ownership up by the runtime class, which for a subclass differs from the class literal
     * onFirstServerTick passes.
     */
    private static EntityStats resolveHodgepodgeFallback(
            EntityLivingBase entity, String entityId, String translationKey) {
        if (!hodgepodgeEntityStats) {
            return null;
        }
        return resolveHodgepodgeFallback(entity.getClass(), entityId, translationKey);
    }

    /**
     * Acts only on a definite false from hodgepodgeOwnsEntity; true or unknown returns null, so
     * the type stays uncounted here. Excluded ids get a full claimed pair, others only the keys
     * not yet present.
     */
    private static EntityStats resolveHodgepodgeFallback(
            Class<?> entityClass, String entityId, String translationKey) {
        Boolean ownedByHodgepodge = hodgepodgeOwnsEntity(entityClass);
        if (ownedByHodgepodge != null && !ownedByHodgepodge) {
            return hodgepodgeEntityExclusions.contains(entityId)
                    ? claimEntityStats(entityId, translationKey)
                    : registerMissingEntityStats(entityId, translationKey);
        }
        return null;
    }

    /**
     * Reads the static map on every call and answers whether it has the class as a key; null means
     * the field was never found, its value is not a Map, or reading it failed.
     */
    private static Boolean hodgepodgeOwnsEntity(Class<?> entityClass) {
        if (hodgepodgeAdditionalEntityEggsField == null) {
            return null;
        }
        try {
            Object eggs = hodgepodgeAdditionalEntityEggsField.get(null);
            if (!(eggs instanceof Map)) {
                return null;
            }
            return ((Map<?, ?>) eggs).containsKey(entityClass);
        } catch (IllegalAccessException | LinkageError | RuntimeException exception) {
            // One warning covers all later failures.
            if (!hodgepodgeOwnershipLookupWarningLogged) {
                hodgepodgeOwnershipLookupWarningLogged = true;
                OnePointSevenMod.LOG.warn(
                    "Could not inspect Hodgepodge's per-entity statistic ownership; "
                            + "BTB fallbacks remain disabled to prevent double counting",
                    exception);
            }
            return null;
        }
    }

    /**
     * Leaves hodgepodgeEntityStats false when the mod is not loaded; otherwise reads
     * addModEntityStats and, when on, the exclusion list and the ownership field.
     */
    private static void detectHodgepodgeEntityStats() {
        if (!Loader.isModLoaded("hodgepodge")) {
            return;
        }
        try {
            Class<?> config = Class.forName(HODGEPODGE_CONFIG_CLASS,
                    false, SupplementalStats.class.getClassLoader());
            Field enabled = config.getField("addModEntityStats");
            hodgepodgeEntityStats = enabled.getBoolean(null);
            if (hodgepodgeEntityStats) {
                LinkedHashSet<String> exclusions = new LinkedHashSet<String>();
                Object configuredExclusions = config
                        .getField("entityStatsExclusions").get(null);
                // A value that is not a String[] adds no configured exclusions.
                if (configuredExclusions instanceof String[]) {
                    Collections.addAll(exclusions, (String[]) configuredExclusions);
                }
                if (Loader.isModLoaded("NotEnoughItems")) {
                    // With NEI present, golem statistics are treated as excluded from Hodgepodge.
                    exclusions.add(SNOW_GOLEM_ID);
                    exclusions.add(IRON_GOLEM_ID);
                }
                // Published before the handler class is loaded, so if that lookup fails the
                // exclusions still apply while ownership stays unknown.
                hodgepodgeEntityExclusions = Collections.unmodifiableSet(exclusions);
                Class<?> statHandler = Class.forName(HODGEPODGE_STAT_HANDLER_CLASS,
                        false, SupplementalStats.class.getClassLoader());
                hodgepodgeAdditionalEntityEggsField =
                        statHandler.getField("ADDITIONAL_ENTITY_EGGS");
                OnePointSevenMod.LOG.info("Hodgepodge owns or delegates enabled entity "
                        + "statistics; BTB will fill only per-entity exclusions");
            }
        } catch (ReflectiveOperationException | LinkageError | SecurityException
                exception) {
            // An unreadable configuration is treated as Hodgepodge counting, so init claims only
            // ids already in the exclusions, and with the ownership field unset no fallback
            // registers anything.
            hodgepodgeEntityStats = true;
            OnePointSevenMod.LOG.warn("Could not inspect Hodgepodge entity-stat "
                    + "configuration; standing down BTB entity counters to prevent "
                    + "double counting", exception);
        }
    }

    /**
     * Every stat this class creates goes through here, so a stat already found under the key by
     * StatList.func_151177_a is returned instead of a new one.
     */
    private static StatBase ensureStat(String key, ChatComponentTranslation label) {
        StatBase existing = StatList.func_151177_a(key);
        return existing == null ? new StatBase(key, label).func_75971_g() : existing;
    }

    /**
     * Always uses the numeric form, never a key stored on a registered stat, e.g. a block whose id
     * is 300 gives stat.mineBlock.300.
     */
    private static void addMiningKey(Set<String> keys, Block block) {
        keys.add(miningKey(block));
    }

    /**
     * Adds only halves this class holds, so keys left to Hodgepodge or already registered
     * elsewhere are not reported as tracked.
     */
    private static void addOwnedEntityKeys(Set<String> keys, String entityId,
                                           EntityStats stats) {
        if (stats == null) {
            return;
        }
        if (stats.killed != null) {
            keys.add(KILL_PREFIX + entityId);
        }
        if (stats.killedBy != null) {
            keys.add(KILLED_BY_PREFIX + entityId);
        }
    }

    private static void addMiningStatKey(Set<String> keys, Block block) {
        if (block == null) {
            return;
        }
        addStatKey(keys, StatList.field_75934_C, Block.func_149682_b(block),
                "stat.mineBlock.");
    }

    private static void addCraftStatKey(Set<String> keys, Item item) {
        if (item == null) {
            return;
        }
        addStatKey(keys, StatList.field_75928_D, Item.func_150891_b(item),
                "stat.craftItem.");
    }

    private static void addUseStatKey(Set<String> keys, Item item) {
        if (item == null) {
            return;
        }
        addStatKey(keys, StatList.field_75929_E, Item.func_150891_b(item),
                "stat.useItem.");
    }

    private static void addBreakStatKey(Set<String> keys, Item item) {
        if (item == null) {
            return;
        }
        addStatKey(keys, StatList.field_75930_F, Item.func_150891_b(item),
                "stat.breakItem.");
    }

    /**
     * Prefers the string in field_75975_e of the stat at index id of the given StatList array;
     * when id is past the array end, or the slot is null or its string empty, it falls back to
     * prefix plus id, e.g. id 5000 with a shorter array and stat.useItem. gives stat.useItem.5000.
     * A negative id adds nothing.
     */
    private static void addStatKey(Set<String> keys, StatBase[] statistics,
                                   int id, String fallbackPrefix) {
        if (id < 0) {
            return;
        }
        if (id < statistics.length) {
            StatBase statistic = statistics[id];
            if (statistic != null && statistic.field_75975_e != null
                    && !statistic.field_75975_e.isEmpty()) {
                keys.add(statistic.field_75975_e);
                return;
            }
        }
        keys.add(fallbackPrefix + id);
    }

    /**
     * Shared by addMiningKey, addWikiRegistryNames and wikiLabel, so all three agree on a block's
     * key.
     */
    private static String miningKey(Block block) {
        return "stat.mineBlock." + Block.func_149682_b(block);
    }

    /**
     * Reverses miningKey for tracked blocks: parses the id, fetches the block with
     * Block.func_149729_e and keeps it only if canonicalMiningBlock returns that same block, which
     * rejects the three aliased blocks and any untracked one. A non-numeric suffix gives null.
     */
    private static Block blockForMiningKey(String key) {
        if (!key.startsWith("stat.mineBlock.")) {
            return null;
        }
        try {
            int id = Integer.parseInt(key.substring(
                    "stat.mineBlock.".length()));
            Block block = Block.func_149729_e(id);
            return canonicalMiningBlock(block) == block ? block : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Pair of kill and killed-by stats for one entity type; either half may be null when
     * registerMissingEntityStats found its key present, and onLivingDeath checks each half on its
     * own.
     */
    private static final class EntityStats {
        private final StatBase killed;
        private final StatBase killedBy;

        private EntityStats(StatBase killed, StatBase killedBy) {
            this.killed = killed;
            this.killedBy = killedBy;
        }
    }
}
