/*
 * Keeps each player's progress toward a set of sky-watching achievements as lists of string keys
 * in the player's persisted NBT data, with one tracker compound per achievement and its keys
 * stored under "Keys". Each recording call checks that a key is valid, appends it to the matching
 * tracker, and awards the achievement once every required key is present. It then sends that
 * tracker's contents to the player's client through NetworkHandler, tagged with a byte that names
 * the tracker. Unlocking one achievement re-checks trackers that may already be full but were
 * waiting on it, so completion can cascade down the chain of parts. On login the handler clears
 * part achievements held without their predecessor, migrates older stored keys, re-checks every
 * tracker in order and re-sends all seven lists.
 */
package com.talvatra.mc17101.handler.achievement;

import com.talvatra.mc17101.achievement.ModAchievements;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageSyncSky;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.stats.Achievement;

public final class SkyAchievements {

    /**
     * Discovery groups, 30 in all, every one of which the discovery achievement needs. A group is
     * credited directly through recordDiscovery, or indirectly when a charted body satisfies it in
     * bodySatisfiesDiscoveryGroup. Groups such as summer_triangle have no numbered stars of their
     * own and are reached only through named members.
     */
    public static final List<String> DISCOVERY_KEYS = Arrays.asList(
            "dipper", "orion", "pleiades", "canisminor", "triangulum", "aries",
            "leo", "cassiopeia", "cygnus", "auriga", "corvus", "hyades",
            "perseus", "double_cluster", "gemini", "ursa_minor", "andromeda",
            "corona_borealis", "beehive_cluster", "summer_triangle", "winter_triangle", "great_square",
            "ophiuchus", "bootes", "coma_cluster", "alpha_persei",
            "aquila", "virgo", "lambda_orionis", "draco"
    );

    /**
     * Star keys for parts two to five, filled in the static block below. Entries are plain names
     * or "prefix:index" numbered stars, and recordBodyDiscovery files a body under the highest
     * part whose list contains it.
     */
    public static final List<String> PART_TWO_STAR_KEYS;
    public static final List<String> PART_THREE_STAR_KEYS;
    public static final List<String> PART_FOUR_STAR_KEYS;
    public static final List<String> PART_FIVE_STAR_KEYS;

    /**
     * Nine experience keys, reachable only through recordExperience; no charted body maps to any
     * of them.
     */
    public static final List<String> EXPERIENCE_KEYS = Arrays.asList(
            "common", "colorful", "fireball", "earthgrazer", "bolide", "superbolide", "procession", "comet", "aurora"
    );

    /**
     * Base star list for SKY_CARTOGRAPHER. Any chartable body that is in no part list is filed
     * here.
     */
    public static final List<String> STAR_KEYS;

    /**
     * Totals that completion is measured against: part two 11 + 28 = 39 keys, part three 9 + 27 =
     * 36, part four 2 + 36 = 38, part five 4 + 19 = 23,
     * base 13 + 70 = 83.
     */
    static
    {
        // Each list is built in a scratch ArrayList and published unmodifiable, so code using the
        // public fields cannot change the totals that completion is checked against.
        List<String> partTwo = new ArrayList<String>();
        Collections.addAll(partTwo, "andromeda_galaxy", "orion_nebula", "double_cluster", "mira", "alphard",
                "rasalhague", "mirzam", "diphda", "wezen", "vesta", "beehive_cluster");
        addStars(partTwo, "perseus", 6);
        addStars(partTwo, "gemini", 3);
        addStars(partTwo, "ursa_minor", 6);
        addStars(partTwo, "andromeda", 3);
        addStars(partTwo, "corona_borealis", 7);
        addStars(partTwo, "great_square", 3);
        PART_TWO_STAR_KEYS = Collections.unmodifiableList(partTwo);

        List<String> partThree = new ArrayList<String>();
        Collections.addAll(partThree, "nunki", "eltanin", "dschubba", "enif", "alderamin", "menkar",
                "acrab", "arneb", "uranus");
        addStars(partThree, "ophiuchus", 7);
        addStars(partThree, "bootes", 7);
        addStars(partThree, "coma_cluster", 7);
        addStars(partThree, "alpha_persei", 6);
        PART_THREE_STAR_KEYS = Collections.unmodifiableList(partThree);

        List<String> partFour = new ArrayList<String>();
        Collections.addAll(partFour, "zubeneschamali", "unukalhai");
        addStars(partFour, "aquila", 8);
        addStars(partFour, "virgo", 11);
        addStars(partFour, "lambda_orionis", 3);
        addStars(partFour, "draco", 14);
        PART_FOUR_STAR_KEYS = Collections.unmodifiableList(partFour);
        List<String> partFive = new ArrayList<String>();
        Collections.addAll(partFive, "zubenelgenubi", "hatysa", "cursa", "hercules_cluster");
        addStars(partFive, "lyra", 5);
        addStars(partFive, "hercules", 8);
        addStars(partFive, "cepheus", 6);
        PART_FIVE_STAR_KEYS = Collections.unmodifiableList(partFive);
        List<String> all = new ArrayList<String>();
        Collections.addAll(all, "polaris", "alcor", "sirius", "arcturus", "vega", "altair", "spica",
                "antares", "mercury", "venus", "mars", "jupiter", "saturn");
        addStars(all, "dipper", 7);
        addStars(all, "orion", 7);
        addStars(all, "pleiades", 9);
        addStars(all, "canisminor", 2);
        addStars(all, "triangulum", 3);
        addStars(all, "aries", 4);
        addStars(all, "leo", 9);
        addStars(all, "cassiopeia", 5);
        addStars(all, "cygnus", 5);
        addStars(all, "auriga", 8);
        addStars(all, "corvus", 5);
        addStars(all, "hyades", 6);
        STAR_KEYS = Collections.unmodifiableList(all);
    }

    /**
     * Appends numbered keys from 0 to count - 1; for example, prefix "gemini" with count 3 adds
     * "gemini:0", "gemini:1" and "gemini:2".
     */
    private static void addStars(List<String> out, String prefix, int count)
    {
        for (int index = 0; index < count; index++) out.add(prefix + ":" + index);
    }

    /**
     * Names of the tracker compounds inside the persisted root; each tracker keeps its keys as a
     * string list under LIST_KEY. The legacy name is only read by the login migration, which
     * deletes it afterwards.
     */
    private static final String DISCOVERY_TRACKER      = "SkyDiscoveryTracker";
    private static final String PART_TWO_STAR_TRACKER  = "SkyStarPartTwoTracker";
    private static final String PART_THREE_STAR_TRACKER = "SkyStarPartThreeTracker";
    private static final String PART_FOUR_STAR_TRACKER = "SkyStarPartFourTracker";
    private static final String PART_FIVE_STAR_TRACKER = "SkyStarPartFiveTracker";
    private static final String LEGACY_PART_TWO_DISCOVERY_TRACKER = "SkyDiscoveryPartTwoTracker";
    private static final String EXPERIENCE_TRACKER     = "SkyExperienceTracker";
    private static final String STAR_TRACKER           = "SkyStarTracker";
    private static final String LIST_KEY               = "Keys";

    /**
     * Returns false for null input or for a group outside DISCOVERY_KEYS. Special cases are tested
     * before the generic rules: first the three asterisms that return at once, then named members
     * and a few excluded numbered stars, then an exact name match, and finally the prefix of a
     * numbered key.
     */
    public static boolean bodySatisfiesDiscoveryGroup(String bodyId, String group) {
        if (bodyId == null || group == null || !DISCOVERY_KEYS.contains(group)) return false;
        // The two triangle groups and great_square return from their own checks, so the generic
        // rules below never apply to them.
        if ("summer_triangle".equals(group)) return "vega".equals(bodyId) || "altair".equals(bodyId) || "cygnus:0".equals(bodyId);
        if ("winter_triangle".equals(group)) return "sirius".equals(bodyId) || "orion:0".equals(bodyId) || "canisminor:0".equals(bodyId);
        if ("great_square".equals(group)) return "andromeda:0".equals(bodyId) || bodyId.startsWith("great_square:");
        if ("ursa_minor".equals(group) && "polaris".equals(bodyId)) return true;
        if ("dipper".equals(group) && "alcor".equals(bodyId)) return true;
        if ("ophiuchus".equals(group) && "rasalhague".equals(bodyId)) return true;
        if ("bootes".equals(group) && "arcturus".equals(bodyId)) return true;
        if ("aquila".equals(group) && "altair".equals(bodyId)) return true;
        if ("virgo".equals(group) && "spica".equals(bodyId)) return true;
        if ("draco".equals(group) && "eltanin".equals(bodyId)) return true;
        if ("orion".equals(group) && "lambda_orionis:1".equals(bodyId)) return true;
        // A few numbered stars are excluded from their own group before the prefix rule could
        // accept them: "hyades:0" does not credit hyades, while "hyades:1" to "hyades:5" still do
        // by prefix.
        if ("hyades".equals(group) && "hyades:0".equals(bodyId)) return false;
        // Of the perseus stars, alpha_persei accepts only perseus:1, perseus:4 and perseus:5, plus
        // its own numbered stars; "perseus:3" satisfies perseus but not alpha_persei.
        if ("alpha_persei".equals(group)) return "perseus:1".equals(bodyId) || "perseus:4".equals(bodyId)
                || "perseus:5".equals(bodyId) || bodyId.startsWith("alpha_persei:");
        if ("coma_cluster".equals(group) && "coma_cluster:0".equals(bodyId)) return false;
        if ("lambda_orionis".equals(group) && "lambda_orionis:2".equals(bodyId)) return false;
        // Plain-named bodies such as "double_cluster" or "beehive_cluster" credit the group of the
        // same name.
        if (bodyId.equals(group)) return true;
        // Numbered stars ("prefix:index") belong to the group named by their prefix
        int separator = bodyId.indexOf(':');
        return separator > 0 && bodyId.substring(0, separator).equals(group);
    }

    /**
     * Returns false without touching storage when the key is in no star list. Otherwise it credits
     * every discovery group the body satisfies and files the body in one star tracker. The result
     * is true when any tracker gained a new key; a tracker whose achievement is already held
     * stores nothing and counts as unchanged.
     */
    public static boolean recordBodyDiscovery(EntityPlayerMP player, String bodyKey)
    {
        STAR_KEYS.contains(bodyKey);
        boolean partTwo = PART_TWO_STAR_KEYS.contains(bodyKey);
        boolean partThree = PART_THREE_STAR_KEYS.contains(bodyKey);
        boolean partFour = PART_FOUR_STAR_KEYS.contains(bodyKey);
        boolean partFive = PART_FIVE_STAR_KEYS.contains(bodyKey);
        if (!isChartableBody(bodyKey)) return false;
        boolean added = false;
        boolean discoveryAdded = false;
        // One body can satisfy several groups; "altair" credits both summer_triangle and aquila,
        // so every group is checked rather than stopping at the first match.
        for (String group : DISCOVERY_KEYS) {
            if (bodySatisfiesDiscoveryGroup(bodyKey, group)) {
                discoveryAdded = true;
                added |= addStored(player, DISCOVERY_TRACKER, group, DISCOVERY_KEYS, ModAchievements.SKY_DISCOVERY);
            }
        }
        // The discovery list is re-sent whenever some group matched, even if every matched group
        // was already stored.
        if (discoveryAdded) syncTracker(player, DISCOVERY_TRACKER, (byte) 0);
        // Part lists are tested from five down to two, with the base list as the fallback, so a
        // key is written to a single star tracker. The final else is reached only for base keys,
        // because isChartableBody has already passed.
        if (partFive)
        {
            added |= addStored(player, PART_FIVE_STAR_TRACKER, bodyKey, PART_FIVE_STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER_PART_FIVE);
            syncTracker(player, PART_FIVE_STAR_TRACKER, (byte) 6);
        }
        else if (partFour)
        {
            added |= addStored(player, PART_FOUR_STAR_TRACKER, bodyKey, PART_FOUR_STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER_PART_FOUR);
            syncTracker(player, PART_FOUR_STAR_TRACKER, (byte) 5);
        }
        else if (partThree)
        {
            added |= addStored(player, PART_THREE_STAR_TRACKER, bodyKey, PART_THREE_STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER_PART_THREE);
            syncTracker(player, PART_THREE_STAR_TRACKER, (byte) 4);
        }
        else if (partTwo)
        {
            added |= addStored(player, PART_TWO_STAR_TRACKER, bodyKey, PART_TWO_STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER_PART_TWO);
            syncTracker(player, PART_TWO_STAR_TRACKER, (byte) 3);
        }
        else
        {
            added |= addStored(player, STAR_TRACKER, bodyKey, STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER);
            syncTracker(player, STAR_TRACKER, (byte) 2);
        }
        return added;
    }

    /**
     * Credits a discovery group by name and rejects names outside DISCOVERY_KEYS; the list is
     * synced even when nothing was added.
     */
    public static boolean recordDiscovery(EntityPlayerMP player, String discoveryKey)
    {
        if (!DISCOVERY_KEYS.contains(discoveryKey)) return false;
        boolean added = addStored(player, DISCOVERY_TRACKER, discoveryKey, DISCOVERY_KEYS, ModAchievements.SKY_DISCOVERY);
        syncTracker(player, DISCOVERY_TRACKER, (byte) 0);
        return added;
    }

    /**
     * Files a part two star directly; unlike recordBodyDiscovery, it credits no discovery groups.
     */
    public static boolean recordPartTwoStarDiscovery(EntityPlayerMP player, String starKey)
    {
        if (!PART_TWO_STAR_KEYS.contains(starKey)) return false;
        boolean added = addStored(player, PART_TWO_STAR_TRACKER, starKey, PART_TWO_STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER_PART_TWO);
        syncTracker(player, PART_TWO_STAR_TRACKER, (byte) 3);
        return added;
    }

    /**
     * Same pattern for experience keys, except that whether the key was new is not reported.
     */
    public static void recordExperience(EntityPlayerMP player, String experienceKey)
    {
        if (!EXPERIENCE_KEYS.contains(experienceKey)) return;
        addStored(player, EXPERIENCE_TRACKER, experienceKey, EXPERIENCE_KEYS, ModAchievements.SKY_EXPERIENCE);
        syncTracker(player, EXPERIENCE_TRACKER, (byte) 1);
    }

    /**
     * Files a base star directly, again without crediting discovery groups.
     */
    public static boolean recordStarDiscovery(EntityPlayerMP player, String starKey)
    {
        if (!STAR_KEYS.contains(starKey)) return false;
        boolean added = addStored(player, STAR_TRACKER, starKey, STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER);
        syncTracker(player, STAR_TRACKER, (byte) 2);
        return added;
    }

    /**
     * A body is chartable when any of the five star lists contains it; each check is a linear
     * scan.
     */
    public static boolean isChartableBody(String bodyKey)
    {
        return STAR_KEYS.contains(bodyKey)
                || PART_TWO_STAR_KEYS.contains(bodyKey)
                || PART_THREE_STAR_KEYS.contains(bodyKey)
                || PART_FOUR_STAR_KEYS.contains(bodyKey)
                || PART_FIVE_STAR_KEYS.contains(bodyKey);
    }

    /**
     * Read-only lookup: trackerList is called without creating storage, so a missing root, tracker
     * or list simply yields false.
     */
    private static boolean hasTrackedKey(EntityPlayerMP player, String trackerKey, String key)
    {
        NBTTagList list = trackerList(player, trackerKey, false);
        if (list == null) return false;
        for (int index = 0; index < list.func_74745_c(); index++) if (key.equals(list.func_150307_f(index))) return true;
        return false;
    }

    /**
     * Appends the key to the named tracker if it is absent, then re-checks completion, and returns
     * whether the list grew.
     */
    private static boolean addStored(EntityPlayerMP player, String trackerKey, String key,
                                     List<String> requiredKeys, Achievement achievement)
    {
        // Once the achievement is held, keys for it are no longer stored at all.
        if (player.func_147099_x().func_77443_a(achievement)) return false;
        // Creating the list also rewrites it without duplicates, and the returned list is the one
        // stored in the tracker, so the append below is persisted.
        NBTTagList list = trackerList(player, trackerKey, true);
        boolean changed = false;
        boolean present = false;
        for (int index = 0; index < list.func_74745_c(); index++)
            if (list.func_150307_f(index).equals(key)) { present = true; break; }
        if (!present) { list.func_74742_a(new NBTTagString(key)); changed = true; }
        // Completion is checked even when the key was already present, so a repeated key can still
        // award an achievement whose list was full but whose unlock was refused earlier.
        awardIfComplete(player, list, requiredKeys, achievement);
        return changed;
    }

    /**
     * Returns the "PlayerPersisted" compound inside the player's entity data, which Forge copies
     * to the new player entity on respawn, and creates it when asked. Without createRoot, a
     * missing entry gives null.
     */
    private static NBTTagCompound persistedData(EntityPlayerMP player, boolean createRoot)
    {
        NBTTagCompound raw = player.getEntityData();
        // 10 is the NBT compound type, so an entry of another type counts as missing and, with
        // createRoot set, is replaced.
        if (!raw.func_150297_b("PlayerPersisted", 10))
        {
            if (!createRoot) return null;
            raw.func_74782_a("PlayerPersisted", new NBTTagCompound());
        }
        return raw.func_74775_l("PlayerPersisted");
    }

    // With createStorage set, missing storage is created and the stored list is rewritten without duplicates
    private static NBTTagList trackerList(EntityPlayerMP player, String trackerKey, boolean createStorage)
    {
        NBTTagCompound root = persistedData(player, createStorage);
        if (root == null) return null;
        if (!root.func_150297_b(trackerKey, 10))
        {
            if (!createStorage) return null;
            root.func_74782_a(trackerKey, new NBTTagCompound());
        }
        NBTTagCompound tracker = root.func_74775_l(trackerKey);
        // Without createStorage nothing is written and a missing list returns null; 9 is the NBT
        // list type and 8 requests string entries.
        if (!createStorage) return tracker.func_150297_b(LIST_KEY, 9) ? tracker.func_150295_c(LIST_KEY, 8) : null;
        NBTTagList source = tracker.func_150297_b(LIST_KEY, 9) ? tracker.func_150295_c(LIST_KEY, 8) : new NBTTagList();
        // Deduplication keeps the first occurrence of each value in its original order; for
        // example, ["vega", "mars", "vega"] becomes ["vega", "mars"].
        NBTTagList clean = new NBTTagList();
        Set<String> unique = new HashSet<String>();
        for (int index = 0; index < source.func_74745_c(); index++)
        {
            String value = source.func_150307_f(index);
            if (unique.add(value)) clean.func_74742_a(new NBTTagString(value));
        }
        // The clean list replaces the stored one, so a list reference fetched earlier is no longer
        // the stored copy.
        tracker.func_74782_a(LIST_KEY, clean);
        return clean;
    }

    /**
     * Awards the achievement when the list holds every required key and the stat file allows the
     * unlock. It then re-checks achievements whose trackers may already be complete but were
     * waiting on this one.
     */
    private static void awardIfComplete(EntityPlayerMP player, NBTTagList list,
                                        List<String> requiredKeys, Achievement achievement)
    {
        if (player.func_147099_x().func_77443_a(achievement)) return;
        // If the stat file refuses the unlock, nothing is written and the full tracker waits for a
        // later call to retry it.
        if (countRequiredKeys(list, requiredKeys) >= requiredKeys.size() && player.func_147099_x().func_77442_b(achievement))
        {
            player.func_71029_a(achievement);
            // Completing discovery re-checks the base star and experience trackers.
            if (achievement == ModAchievements.SKY_DISCOVERY)
            {
                reconcileTrackerAchievement(player, STAR_TRACKER, STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER);
                reconcileTrackerAchievement(player, EXPERIENCE_TRACKER, EXPERIENCE_KEYS, ModAchievements.SKY_EXPERIENCE);
            }
            // Each unlock retries the later parts: the base unlock tries part two, base or part
            // two tries part three, any of the first three tries part four, and part four
            // re-checks part five. These calls recurse through awardIfComplete, so one base unlock
            // can grant parts two, three and four in a row when their lists were already full.
            if (achievement == ModAchievements.SKY_CARTOGRAPHER)
            {
                tryUnlockCompletedPartTwo(player);
            }
            if (achievement == ModAchievements.SKY_CARTOGRAPHER || achievement == ModAchievements.SKY_CARTOGRAPHER_PART_TWO)
                tryUnlockCompletedPartThree(player);
            if (achievement == ModAchievements.SKY_CARTOGRAPHER
                    || achievement == ModAchievements.SKY_CARTOGRAPHER_PART_TWO
                    || achievement == ModAchievements.SKY_CARTOGRAPHER_PART_THREE)
                tryUnlockCompletedPartFour(player);
            if (achievement == ModAchievements.SKY_CARTOGRAPHER_PART_FOUR)
                reconcileTrackerAchievement(player, PART_FIVE_STAR_TRACKER, PART_FIVE_STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER_PART_FIVE);
        }
    }

    /**
     * Re-checks a tracker's completion, creating empty storage for it if missing; used at login
     * and after prerequisite unlocks.
     */
    private static void reconcileTrackerAchievement(EntityPlayerMP player,
                                                    String trackerKey,
                                                    List<String> requiredKeys,
                                                    Achievement achievement)
    {
        NBTTagList list = trackerList(player, trackerKey, true);
        awardIfComplete(player, list, requiredKeys, achievement);
    }

    /**
     * Resets parts two, three and four to 0 when one is held without the previous achievement in
     * the chain. The checks run from part two upward, so a level cleared here is already seen as
     * not held by the next check. With the base missing but parts two and three held, part two is
     * cleared first, and then part three is cleared too.
     */
    private static void enforcePartTwoParent(EntityPlayerMP player)
    {
        if (player.func_147099_x().func_77443_a(ModAchievements.SKY_CARTOGRAPHER_PART_TWO)
                && !player.func_147099_x().func_77443_a(ModAchievements.SKY_CARTOGRAPHER))
        {
            player.func_147099_x().func_150873_a(player, ModAchievements.SKY_CARTOGRAPHER_PART_TWO, 0);
        }
        if (player.func_147099_x().func_77443_a(ModAchievements.SKY_CARTOGRAPHER_PART_THREE)
                && !player.func_147099_x().func_77443_a(ModAchievements.SKY_CARTOGRAPHER_PART_TWO))
        {
            player.func_147099_x().func_150873_a(player, ModAchievements.SKY_CARTOGRAPHER_PART_THREE, 0);
        }
        if (player.func_147099_x().func_77443_a(ModAchievements.SKY_CARTOGRAPHER_PART_FOUR)
                && !player.func_147099_x().func_77443_a(ModAchievements.SKY_CARTOGRAPHER_PART_THREE))
        {
            player.func_147099_x().func_150873_a(player, ModAchievements.SKY_CARTOGRAPHER_PART_FOUR, 0);
        }
    }

    /**
     * Acts only when the base achievement is held and part two is not, then checks the part two
     * tracker for completion.
     */
    private static void tryUnlockCompletedPartTwo(EntityPlayerMP player)
    {
        if (!player.func_147099_x().func_77443_a(ModAchievements.SKY_CARTOGRAPHER)) return;
        if (player.func_147099_x().func_77443_a(ModAchievements.SKY_CARTOGRAPHER_PART_TWO)) return;
        NBTTagList list = trackerList(player, PART_TWO_STAR_TRACKER, true);
        awardIfComplete(player, list, PART_TWO_STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER_PART_TWO);
    }

    /**
     * Same shape one level down: needs part two held and part three missing.
     */
    private static void tryUnlockCompletedPartThree(EntityPlayerMP player)
    {
        if (!player.func_147099_x().func_77443_a(ModAchievements.SKY_CARTOGRAPHER_PART_TWO)) return;
        if (player.func_147099_x().func_77443_a(ModAchievements.SKY_CARTOGRAPHER_PART_THREE)) return;
        NBTTagList list = trackerList(player, PART_THREE_STAR_TRACKER, true);
        awardIfComplete(player, list, PART_THREE_STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER_PART_THREE);
    }

    /**
     * Same shape again: needs part three held and part four missing.
     */
    private static void tryUnlockCompletedPartFour(EntityPlayerMP player)
    {
        if (!player.func_147099_x().func_77443_a(ModAchievements.SKY_CARTOGRAPHER_PART_THREE)) return;
        if (player.func_147099_x().func_77443_a(ModAchievements.SKY_CARTOGRAPHER_PART_FOUR)) return;
        NBTTagList list = trackerList(player, PART_FOUR_STAR_TRACKER, true);
        awardIfComplete(player, list, PART_FOUR_STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER_PART_FOUR);
    }

    /**
     * Counts distinct required keys found in the list, so duplicates and keys outside requiredKeys
     * never raise the total; for example, ["leo:0", "leo:0", "wezen"] against the base list counts
     * 1.
     */
    private static int countRequiredKeys(NBTTagList list, List<String> requiredKeys)
    {
        int count = 0;
        for (String required : requiredKeys)
            for (int index = 0; index < list.func_74745_c(); index++)
                if (required.equals(list.func_150307_f(index))) { count++; break; }
        return count;
    }

    /**
     * As an instance method, this runs only once an instance of the class is registered on the bus
     * that posts PlayerLoggedInEvent; the work is done only on the server and only for
     * EntityPlayerMP players.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event)
    {
        if (event.player.field_70170_p.field_72995_K) return;
        if (event.player instanceof EntityPlayerMP)
        {
            EntityPlayerMP p = (EntityPlayerMP) event.player;
            // Parent enforcement runs first so the reconciliation below sees the corrected chain.
            // The migrations also come before reconciliation, so keys they import count toward
            // completion.
            enforcePartTwoParent(p);
            migrateIncorrectStargazerPartTwo(p);
            migrateStargazerGroupAliases(p);
            migratePartTwoWezenAlias(p);
            // Trackers are reconciled in chain order, so each part's predecessor is already
            // unlocked by the time that part is checked. Each call creates its tracker if missing,
            // so all seven exist after login.
            reconcileTrackerAchievement(p, DISCOVERY_TRACKER,      DISCOVERY_KEYS,       ModAchievements.SKY_DISCOVERY);
            reconcileTrackerAchievement(p, EXPERIENCE_TRACKER,     EXPERIENCE_KEYS,      ModAchievements.SKY_EXPERIENCE);
            reconcileTrackerAchievement(p, STAR_TRACKER,           STAR_KEYS,            ModAchievements.SKY_CARTOGRAPHER);
            reconcileTrackerAchievement(p, PART_TWO_STAR_TRACKER,  PART_TWO_STAR_KEYS,   ModAchievements.SKY_CARTOGRAPHER_PART_TWO);
            reconcileTrackerAchievement(p, PART_THREE_STAR_TRACKER, PART_THREE_STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER_PART_THREE);
            reconcileTrackerAchievement(p, PART_FOUR_STAR_TRACKER, PART_FOUR_STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER_PART_FOUR);
            reconcileTrackerAchievement(p, PART_FIVE_STAR_TRACKER, PART_FIVE_STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER_PART_FIVE);
            // All seven lists are sent even when empty, which gives the client its full state
            // after login.
            syncTracker(p, DISCOVERY_TRACKER,      (byte) 0);
            syncTracker(p, EXPERIENCE_TRACKER,     (byte) 1);
            syncTracker(p, STAR_TRACKER,           (byte) 2);
            syncTracker(p, PART_TWO_STAR_TRACKER,  (byte) 3);
            syncTracker(p, PART_THREE_STAR_TRACKER, (byte) 4);
            syncTracker(p, PART_FOUR_STAR_TRACKER, (byte) 5);
            syncTracker(p, PART_FIVE_STAR_TRACKER, (byte) 6);
        }
    }

    /**
     * Moves keys from the legacy tracker into the current trackers, then deletes it so later
     * logins skip this step. "algol" becomes star "perseus:3" and group "perseus", "fomalhaut" and
     * "adhara" become star "wezen", and any other key is kept as it is.
     */
    private static void migrateIncorrectStargazerPartTwo(EntityPlayerMP player)
    {
        NBTTagCompound root = persistedData(player, false);
        if (root == null || !root.func_74764_b(LEGACY_PART_TWO_DISCOVERY_TRACKER)) return;

        // The list is read with createStorage, so it arrives deduplicated.
        NBTTagList legacy = trackerList(player, LEGACY_PART_TWO_DISCOVERY_TRACKER, true);
        for (int index = 0; index < legacy.func_74745_c(); index++)
        {
            String key = legacy.func_150307_f(index);
            boolean algol = "algol".equals(key);
            boolean remappedStar = "fomalhaut".equals(key) || "adhara".equals(key);
            // Each key is filed wherever it is valid: "mira" is a part two star but no discovery
            // group, so only the part two tracker receives it, while "double_cluster" is both and
            // lands in both trackers.
            String starKey = algol ? "perseus:3" : remappedStar ? "wezen" : key;
            String discoveryKey = algol ? "perseus" : key;
            if (DISCOVERY_KEYS.contains(discoveryKey)) addStored(player, DISCOVERY_TRACKER, discoveryKey, DISCOVERY_KEYS, ModAchievements.SKY_DISCOVERY);
            if (PART_TWO_STAR_KEYS.contains(starKey))
                addStored(player, PART_TWO_STAR_TRACKER, starKey, PART_TWO_STAR_KEYS, ModAchievements.SKY_CARTOGRAPHER_PART_TWO);
        }
        // Removal comes after the loop, so every legacy key is processed first.
        root.func_82580_o(LEGACY_PART_TWO_DISCOVERY_TRACKER);
    }

    /**
     * Runs only while the discovery achievement is not yet held. Stored "polaris" and "alcor"
     * entries in the discovery tracker credit ursa_minor and dipper, and then groups are derived
     * from the bodies stored in the base and part two star trackers.
     */
    private static void migrateStargazerGroupAliases(EntityPlayerMP player)
    {
        if (player.func_147099_x().func_77443_a(ModAchievements.SKY_DISCOVERY)) return;
        NBTTagCompound root = persistedData(player, false);
        if (root == null) return;

        if (root.func_74764_b(DISCOVERY_TRACKER))
        {
            NBTTagList current = trackerList(player, DISCOVERY_TRACKER, true);
            boolean polaris = false;
            boolean alcor = false;
            for (int index = 0; index < current.func_74745_c(); index++)
            {
                String key = current.func_150307_f(index);
                polaris |= "polaris".equals(key);
                alcor |= "alcor".equals(key);
            }
            // The body entries themselves stay in the list; they count toward nothing, since
            // completion counts only DISCOVERY_KEYS.
            if (polaris && !hasTrackedKey(player, DISCOVERY_TRACKER, "ursa_minor"))
                addStored(player, DISCOVERY_TRACKER, "ursa_minor", DISCOVERY_KEYS, ModAchievements.SKY_DISCOVERY);
            if (alcor && !hasTrackedKey(player, DISCOVERY_TRACKER, "dipper"))
                addStored(player, DISCOVERY_TRACKER, "dipper", DISCOVERY_KEYS, ModAchievements.SKY_DISCOVERY);
        }

        migrateTrackedBodyGroups(player, STAR_TRACKER);
        migrateTrackedBodyGroups(player, PART_TWO_STAR_TRACKER);
    }

    /**
     * For each stored body, adds every discovery group it satisfies that the discovery tracker
     * lacks. The star list is read without creating storage, so a player with no such tracker is
     * skipped.
     */
    private static void migrateTrackedBodyGroups(EntityPlayerMP player, String trackerKey)
    {
        NBTTagList bodies = trackerList(player, trackerKey, false);
        if (bodies == null) return;
        for (int index = 0; index < bodies.func_74745_c(); index++)
        {
            String body = bodies.func_150307_f(index);
            for (String group : DISCOVERY_KEYS)
                if (bodySatisfiesDiscoveryGroup(body, group) && !hasTrackedKey(player, DISCOVERY_TRACKER, group))
                    addStored(player, DISCOVERY_TRACKER, group, DISCOVERY_KEYS, ModAchievements.SKY_DISCOVERY);
        }
    }

    // Replaces the old "fomalhaut"/"adhara" entries with a single "wezen" entry
    private static void migratePartTwoWezenAlias(EntityPlayerMP player)
    {
        NBTTagCompound root = persistedData(player, false);
        if (root == null || !root.func_74764_b(PART_TWO_STAR_TRACKER)) return;
        // Fetching with createStorage removes duplicates before the scan. For example, ["mira",
        // "adhara", "fomalhaut"] becomes ["mira", "wezen"], and a list already holding "wezen"
        // keeps that single entry without another being appended.
        NBTTagList current = trackerList(player, PART_TWO_STAR_TRACKER, true);
        NBTTagCompound tracker = root.func_74775_l(PART_TWO_STAR_TRACKER);
        NBTTagList replacement = new NBTTagList();
        boolean containsOld = false;
        boolean containsNew = false;
        for (int index = 0; index < current.func_74745_c(); index++)
        {
            String key = current.func_150307_f(index);
            if ("fomalhaut".equals(key) || "adhara".equals(key))
            {
                containsOld = true;
                continue;
            }
            if ("wezen".equals(key))
            {
                if (containsNew) continue;
                containsNew = true;
            }
            replacement.func_74742_a(new NBTTagString(key));
        }
        if (containsOld && !containsNew) replacement.func_74742_a(new NBTTagString("wezen"));
        // The tracker is rewritten only when old entries were dropped or the length changed. No
        // achievement is checked here; the part two reconciliation later in onPlayerLogin
        // re-checks completion.
        if (containsOld || replacement.func_74745_c() != current.func_74745_c())
            tracker.func_74782_a(LIST_KEY, replacement);
    }

    /**
     * Sends a tracker's stored list without creating storage, and sends a missing tracker as an
     * empty list. Each tracker uses the same byte at every call site: 0 discovery, 1 experience, 2
     * base stars, and 3 to 6 for parts two to five.
     */
    private static void syncTracker(EntityPlayerMP player, String trackerKey, byte type)
    {
        NBTTagList list = trackerList(player, trackerKey, false);
        sync(player, type, list != null ? list : new NBTTagList());
    }

    /**
     * Copies the string entries into an array in stored order and sends it only to this player
     * through NetworkHandler.
     */
    private static void sync(EntityPlayerMP player, byte type, NBTTagList list)
    {
        String[] values = new String[list.func_74745_c()];
        for (int index = 0; index < list.func_74745_c(); index++) values[index] = list.func_150307_f(index);
        NetworkHandler.sendTo(new MessageSyncSky(type, values), player);
    }
}
