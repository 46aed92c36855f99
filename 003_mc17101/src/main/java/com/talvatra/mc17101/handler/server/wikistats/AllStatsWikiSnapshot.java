/*
 * Turns the server's per-player statistics files into one Swedish wikitext page of leaderboards
 * and player profiles. captureContext runs against the live server: it checkpoints online players,
 * drops banned players, and resolves names and head ids. It also gathers labels, registry names,
 * the allowed statistic keys and the biome list into an immutable CaptureContext. load then reads
 * each listed file, overlays live values, canonicalizes keys, merges files that share a player
 * name, ranks the leaderboards and returns a snapshot with a SHA-256 fingerprint. renderWikitext
 * turns the snapshot into text and rejects pages over the byte and template-expansion limits, so
 * captureContext comes before load, and load before any rendering.
 */
package com.talvatra.mc17101.handler.server.wikistats;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.SupplementalStats;
import com.talvatra.mc17101.core.config.WikiStatsConfig;
import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.registry.GameData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.stats.Achievement;
import net.minecraft.stats.StatBase;
import net.minecraft.stats.StatList;
import net.minecraft.stats.StatisticsFile;
import net.minecraft.world.biome.BiomeGenBase;

/**
 * A snapshot is created only by load. Its players and leaderboards are already sorted, and every
 * rank, anchor and head index is assigned before the constructor runs; rendering and the accessors
 * only read this state.
 */
final class AllStatsWikiSnapshot {

    /**
     * Upper bound on .json files in the stats directory; capture throws before reading any file
     * when the listing is larger.
     */
    private static final int MAX_FILES = 10_000;
    /**
     * Upper bound on the persisted-statistic allowlist, which combines the live leaderboard keys
     * with derived, supplemental, player-action, achievement-progress and empty-board keys;
     * capture throws when the combined set is larger.
     */
    private static final int MAX_LEADERBOARD_KEYS = 2_048;
    /**
     * Number of ranked rows a leaderboard shows before ties are considered;
     * visibleLeaderboardEntries extends past it while later values equal the tenth value.
     */
    private static final int LEADERBOARD_LIMIT = 10;
    /**
     * Cap on the summed byte counts StatsFileReader reports across all files in one load; the
     * check runs after each file, so the file that crosses it aborts the load.
     */
    private static final long MAX_TOTAL_BYTES = 128L * 1024L * 1024L;
    /**
     * Hashed first into every fingerprint, so changing this string changes the fingerprint of
     * otherwise identical data.
     */
    private static final String FORMAT_VERSION = "all-v27";
    /** Fixed stylesheet title used when only the rendered size is measured. */
    static final String SCAN_STYLE_PAGE = "Template:Serverhuvud/styles-v1-000000000000.css";
    /**
     * Written as the first line of every rendered page, followed by the fingerprint comment.
     */
    private static final String MANAGED_MARKER = "<!-- BTB-WIKISTATS:MANAGED -->";
    /**
     * Registry names of two internal block variants. canonicalizePersistedStats folds their mining
     * counts into the vanilla daylight detector and cauldron mining keys and drops their other
     * statistics, and isMeaningfulLiveLeaderboardKey gives them no board of their own.
     */
    private static final String INVERTED_DAYLIGHT_DETECTOR_REGISTRY = "mc17101:daylight_detector_inverted";
    private static final String DYED_CAULDRON_REGISTRY = "mc17101:dyed_cauldron";
    /**
     * Player-action keys are kept off the boards seeded from the live statistic list; their empty
     * boards are added separately in buildLeaderboards, and their stored values survive through
     * the persisted allowlist.
     */
    private static final Set<String> PLAYER_ACTION_KEYS =
            Collections.unmodifiableSet(PlayerActionStats.trackedStatKeys());
    /**
     * Namespaces whose entries count as non-gameplay content in isNonGameplayRegistryName, so
     * their block, craft, use and break statistics get a board only when the icon catalogue has an
     * icon for them.
     */
    private static final Set<String> ICONLESS_NON_CONTENT_NAMESPACES =
            Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
                    "angelica", "gtnhlib", "hodgepodge")));
    /**
     * Matched against whole lower-case tokens split at characters that are neither letters nor
     * digits, so a path such as test_block matches through its test token while contest does not.
     */
    private static final Set<String> NON_GAMEPLAY_REGISTRY_TOKENS =
            Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
                    "debug", "dev", "dummy", "example", "internal", "placeholder",
                    "test", "testing")));
    /**
     * Fluid and portal registries whose USED statistics isTechnicalImplementationStat removes from
     * the live leaderboard keys.
     */
    private static final Set<String> TECHNICAL_USE_REGISTRIES =
            Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
                    "minecraft:flowing_water", "minecraft:water",
                    "minecraft:flowing_lava", "minecraft:lava",
                    "minecraft:portal", "minecraft:end_portal")));
    /**
     * Spawn-egg registries handled the same way as TECHNICAL_USE_REGISTRIES for USED statistics.
     */
    private static final Set<String> CREATIVE_ONLY_USE_REGISTRIES =
            Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
                    "minecraft:spawn_egg", "mc17101:donkey_egg", "mc17101:cat_egg",
                    "mc17101:wither_skeleton_egg")));
    /**
     * Registries whose BLOCKS statistics get no live leaderboard.
     */
    private static final Set<String> UNCOUNTABLE_MINING_REGISTRIES =
            Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
                    "minecraft:portal", "minecraft:end_portal",
                    "minecraft:end_portal_frame", "minecraft:command_block")));

    /**
     * Formats the generation time in the header; Locale.ROOT and a fixed Stockholm zone keep the
     * text independent of the host's locale and zone.
     */
    private static final DateTimeFormatter UPDATE_TIME = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm z", Locale.ROOT)
            .withZone(ZoneId.of("Europe/Stockholm"));
    /**
     * Day-level formatter for tracking-start dates and the uptime start; it also hashes the
     * generation day into the fingerprint.
     */
    private static final DateTimeFormatter TRACKING_START_DATE = DateTimeFormatter
            .ofPattern("yyyy-MM-dd", Locale.ROOT)
            .withZone(ZoneId.of("Europe/Stockholm"));
    /**
     * Sorting by file name fixes the order in which files are read. That order decides the
     * numbering of unknown players and which file comes first within a merged group.
     */
    private static final Comparator<File> FILE_ORDER = Comparator.comparing(File::getName);
    /**
     * Case-insensitive name order with the identity as the final tie-break, so the spelare-N
     * anchors assigned from this order do not depend on the order players arrived in.
     */
    private static final Comparator<PlayerData> PLAYER_ORDER = new Comparator<PlayerData>() {
        @Override
        public int compare(PlayerData left, PlayerData right) {
            int byName = left.baseDisplayName.compareToIgnoreCase(right.baseDisplayName);
            return byName != 0 ? byName : left.identity.compareTo(right.identity);
        }
    };
    /**
     * Orders a player's entries by category ordinal, then label, then key; appendPlayer relies on
     * entries of one category being adjacent to print a single header row per category.
     */
    private static final Comparator<StatEntry> STAT_ORDER = new Comparator<StatEntry>() {
        @Override
        public int compare(StatEntry left, StatEntry right) {
            int byCategory = Integer.compare(left.category.ordinal(), right.category.ordinal());
            if (byCategory != 0) return byCategory;
            int byLabel = left.label.compareToIgnoreCase(right.label);
            return byLabel != 0 ? byLabel : left.key.compareTo(right.key);
        }
    };
    /**
     * Same ordering for leaderboards; buildLeaderboards assigns the stat-N anchors in this order
     * and groupLeaderboards keeps it within each category.
     */
    private static final Comparator<Leaderboard> LEADERBOARD_ORDER = new Comparator<Leaderboard>() {
        @Override
        public int compare(Leaderboard left, Leaderboard right) {
            int byCategory = Integer.compare(left.category.ordinal(), right.category.ordinal());
            if (byCategory != 0) return byCategory;
            int byLabel = left.label.compareToIgnoreCase(right.label);
            return byLabel != 0 ? byLabel : left.key.compareTo(right.key);
        }
    };
    /**
     * Highest value first (right is compared against left), then display name, then identity.
     * Equal values stay adjacent, which both the shared-rank loop in buildLeaderboards and the tie
     * extension in visibleLeaderboardEntries depend on.
     */
    private static final Comparator<RankedValue> RANK_ORDER = new Comparator<RankedValue>() {
        @Override
        public int compare(RankedValue left, RankedValue right) {
            int byValue = Integer.compare(right.stat.value, left.stat.value);
            if (byValue != 0) return byValue;
            int byName = left.player.displayName.compareToIgnoreCase(right.player.displayName);
            return byName != 0 ? byName : left.player.identity.compareTo(right.player.identity);
        }
    };

    /**
     * Sorted by PLAYER_ORDER; each player's anchor and headIndex follow its position in this list.
     */
    private final List<PlayerData> players;
    private final List<Leaderboard> leaderboards;
    /**
     * Holds a list for every category, empty where no board exists, so the render loops get a list
     * for each category value.
     */
    private final EnumMap<StatsInventoryScanner.Category, List<Leaderboard>> leaderboardsByCategory;
    /**
     * Icons for the category headings and header cards, looked up from fixed registry names; the
     * fingerprint code hashes a missing icon as a dash.
     */
    private final EnumMap<StatsInventoryScanner.Category, WikiStatIcons.Icon> categoryIcons;
    private final WikiStatIcons.Icon uptimeIcon;
    /**
     * Total number of profile entries across all players, including the achievement-progress and
     * completed-count rows; shown in the header and used for size estimates.
     */
    private final long valueCount;
    /**
     * Count of files that received a numbered placeholder name, counted per file before players
     * are merged.
     */
    private final int unresolvedNames;
    private final WikiStatsUptime.Snapshot uptime;
    /**
     * Set in the constructor; its day goes into the fingerprint and its full minute into the
     * header.
     */
    private final long generatedAtEpochMillis;
    /**
     * Hex SHA-256 over the snapshot's page-shaping data, written into the page header comment.
     */
    private final String fingerprint;

    /**
     * Takes over the lists built by load. Because the generation time is read here and its day is
     * hashed, the fingerprint changes at least once per day even when no statistic changes.
     */
    private AllStatsWikiSnapshot(List<PlayerData> players,
                                 List<Leaderboard> leaderboards,
                                 long valueCount,
                                 int unresolvedNames,
                                 String iconCatalogFingerprint,
                                 EnumMap<StatsInventoryScanner.Category, WikiStatIcons.Icon> categoryIcons,
                                 WikiStatIcons.Icon uptimeIcon,
                                 WikiStatsUptime.Snapshot uptime) {
        // The unmodifiable wrappers are views over lists that load built and no longer touches
        // after this call.
        this.players = Collections.unmodifiableList(players);
        this.leaderboards = Collections.unmodifiableList(leaderboards);
        // Grouping reads the list already sorted by LEADERBOARD_ORDER, so each category list keeps
        // that order.
        this.leaderboardsByCategory = groupLeaderboards(leaderboards);
        this.categoryIcons = new EnumMap<StatsInventoryScanner.Category, WikiStatIcons.Icon>(categoryIcons);
        this.uptimeIcon = uptimeIcon;
        this.valueCount = valueCount;
        this.unresolvedNames = unresolvedNames;
        this.uptime = uptime;
        this.generatedAtEpochMillis = System.currentTimeMillis();
        // Hashes the constructor arguments; the fields hold the same contents, so the fingerprint
        // matches what the render methods read.
        this.fingerprint = fingerprint(players, leaderboards, iconCatalogFingerprint,
                categoryIcons, uptimeIcon, uptime, generatedAtEpochMillis);
    }

    /** Timing of the latest capture: its thread, total time and the time of each of its six sections. */
    static volatile String lastCaptureThreadForTest;
    /**
     * Wall time of the whole latest capture, written after it returns normally; a capture that
     * throws leaves the previous value in place.
     */
    static volatile long lastCaptureNanosForTest;

    /**
     * Per-section durations written by lap: 0 online players, 1 listing and name resolution, 2
     * captured labels, 3 registry names and derived stats, 4 live leaderboard keys, 5 allowlist,
     * biomes and context assembly. Slots keep older values when a capture throws before reaching
     * them.
     */
    static final long[] captureSectionNanosForTest = new long[6];

    /**
     * Stores the time since the previous lap in the given slot and returns the current time, so
     * each call also starts the clock for the next section.
     */
    private static long lap(int section, long since) {
        long now = System.nanoTime();
        captureSectionNanosForTest[section] = now - since;
        return now;
    }

    /**
     * Records the calling thread's name before the capture and the total elapsed time after it;
     * the capture reads live server state.
     */
    static CaptureContext captureContext(File statsDirectory) throws IOException {
        long started = System.nanoTime();
        lastCaptureThreadForTest = Thread.currentThread().getName();
        CaptureContext result = captureContextTimed(statsDirectory);
        lastCaptureNanosForTest = System.nanoTime() - started;
        return result;
    }

    /**
     * Builds the CaptureContext in six timed sections. It reads the player list, live statistics,
     * registries and biome list, and writes stats files that are missing for online players. It
     * throws IOException instead of returning partial data when the directory, the server, a live
     * statistics object or a file checkpoint is missing, or when a size limit is passed.
     */
    private static CaptureContext captureContextTimed(File statsDirectory) throws IOException {
        // A null or non-directory path fails before any server state is read.
        if (statsDirectory == null || !statsDirectory.isDirectory()) {
            throw new IOException("The world stats directory does not exist");
        }

        MinecraftServer server = MinecraftServer.func_71276_C();
        // Both the server and its player manager are needed for online players, bans and the
        // profile cache.
        if (server == null || server.func_71203_ab() == null) {
            throw new IOException("The active Minecraft server is unavailable");
        }

        ServerConfigurationManager playerManager = server.func_71203_ab();
        long lapStart = System.nanoTime();
        // Captured once, so every file in this run is filtered against the same ban list.
        BannedPlayerSnapshot bannedPlayers = BannedPlayerSnapshot.capture(playerManager);
        // Names are keyed by UUID object; live statistics and live achievement progress are keyed
        // by the UUID's string form, which matches the stats file stems.
        Map<UUID, String> onlineNames = new HashMap<UUID, String>();
        Map<String, Map<String, Integer>> onlineStatistics = new HashMap<String, Map<String, Integer>>();
        Map<String, Map<String, Set<String>>> onlineAchievementProgress =
                new HashMap<String, Map<String, Set<String>>>();
            // Online players come first so their current values and progress can replace what is
            // on disk, and so a missing file can be written before the directory is listed.
            for (Object object : playerManager.field_72404_b) {
                EntityPlayerMP player = (EntityPlayerMP) object;
                // Null entries and players without a UUID are skipped and take no part in the live
                // overlay.
                if (player == null || player.func_110124_au() == null) continue;
                String identity = player.func_110124_au().toString();
                onlineNames.put(player.func_110124_au(), player.func_70005_c_());
                // Progress stored in the player's entity data is the starting point; the biome row
                // is then replaced with live progress.
                Map<String, Set<String>> achievementProgress =
                        WikiAchievementProgress.fromOnlineEntityData(player.getEntityData());
                /* The stored biome row is replaced by the live progress below. */
                achievementProgress.remove("achievement.exploreAllBiomes");
                // A missing live statistics object aborts the whole capture with a retry message,
                // because the export would otherwise use stale file values for an online player.
                StatisticsFile statistics = playerManager.func_152602_a(player);
                if (statistics == null) {
                    throw new IOException("An online player's live statistics are unavailable; retry the export");
                }
                // The snapshot includes zero values; load uses a live zero to delete the file's
                // stored value for that key.
                onlineStatistics.put(identity, snapshotLiveStatistics(statistics));
                addLiveAdventuringTimeProgress(statistics, achievementProgress);
                /* A freshly joined player may not have a stats file yet; write it so the
                 * player is included in the file listing below. */
                if (!new File(statsDirectory, identity + ".json").isFile()) {
                    statistics.func_150883_b();
                }
                onlineAchievementProgress.put(identity, achievementProgress);
            }
        // Closes section 0, the online players.
        lapStart = lap(0, lapStart);

        // listFiles returns null when the directory cannot be read, and that is treated as a
        // failure rather than as a server with no players.
        File[] files = statsDirectory.listFiles(candidate -> candidate.getName().endsWith(".json"));
        if (files == null) {
            throw new IOException("The world stats directory could not be listed");
        }
        if (files.length > MAX_FILES) {
            throw new IOException("The stats directory exceeds the 10,000-file safety limit");
        }
        Arrays.sort(files, FILE_ORDER);
        // Stems in file order, used only to confirm that each online player has a file.
        Set<String> fileStems = new LinkedHashSet<String>();
        for (File file : files) fileStems.add(stem(file));
        // The write above creates the file for players who lacked one, so a stem still missing
        // here means that write produced nothing, and the run fails instead of exporting that
        // player without a file.
        for (String onlineIdentity : onlineStatistics.keySet()) {
            if (!fileStems.contains(onlineIdentity)) {
                throw new IOException("An online player's statistics file could not be checkpointed; retry the export");
            }
        }
        List<File> includedFiles = new ArrayList<File>(files.length);
        Map<String, String> namesByStem = new HashMap<String, String>();
        Map<String, UUID> headIdsByStem = new HashMap<String, UUID>();
        Map<String, Boolean> preferredHeadsByStem = new HashMap<String, Boolean>();
        // Resolves a name and head id per file and drops banned players; the surviving files keep
        // FILE_ORDER.
        for (File file : files) {
            String stem = stem(file);
            // Stems that are not UUIDs yield null here, and such a stem is then validated as a
            // player name itself.
            UUID playerId = parseUuid(stem);
            /* Online names come first, then the server's profile cache. */
            String resolvedName = validPlayerName(playerId != null ? onlineNames.get(playerId) : stem);
            // The profile cache is consulted only for UUID stems whose online name was missing or
            // failed validPlayerName.
            if (resolvedName == null && playerId != null && server.func_152358_ax() != null) {
                GameProfile profile = server.func_152358_ax().func_152652_a(playerId);
                if (profile != null) resolvedName = validPlayerName(profile.getName());
            }
            /* Check the ban list under both the resolved and the canonical name. */
            if (bannedPlayers.contains(playerId, resolvedName)) continue;
            // The canonical form can differ from the resolved name, and files whose canonical
            // names match are merged later by mergeCanonicalPlayers. When the canonical name is
            // null the file stays included and load gives it a numbered placeholder name.
            String name = WikiStatsConfig.canonicalPlayerName(resolvedName);
            if (bannedPlayers.contains(playerId, name)) continue;
            includedFiles.add(file);
            if (name != null) namesByStem.put(stem, name);
            // Head ids are recorded only for UUID stems; files named by player name get none.
            if (playerId != null) {
                headIdsByStem.put(stem, playerId);
                /* Prefer this file's head when its own name is the canonical one. */
                preferredHeadsByStem.put(stem,
                        resolvedName != null && resolvedName.equalsIgnoreCase(name));
            }
        }
        lapStart = lap(1, lapStart);
        // Captured labels keyed by statistic key; friendlyLabel falls back on them after its fixed
        // label sources.
        Map<String, String> labelsByKey = new HashMap<String, String>();
        for (Object object : StatList.field_75940_b) {
            if (!(object instanceof StatBase)) continue;
            StatBase stat = (StatBase) object;
            // The text obtained from each statistic is kept only when it is not blank.
            try {
                String label = stat.func_150951_e().func_150260_c();
                if (label != null && !label.trim().isEmpty()) {
                    labelsByKey.put(stat.field_75975_e, label);
                }
            } catch (RuntimeException ignored) {
                /* A broken translation entry is not a reason to fail an otherwise valid export. */
            }
        }
        lapStart = lap(2, lapStart);

        // Maps statistic keys to lower-case registry names; the map drives icons, labels,
        // canonicalization, detail descriptions and the meaningfulness checks.
        Map<String, String> registryNamesByStatKey = new HashMap<String, String>();
        Set<String> damageableItemRegistryNames = new LinkedHashSet<String>();
        // For each block the numeric mining key is mapped directly, and the key of the statistic
        // object held at that id in the block-indexed array is bound too, through
        // bindStatRegistryName, which keeps a name already present.
        for (Object object : GameData.getBlockRegistry()) {
            if (!(object instanceof Block)) continue;
            Block block = (Block) object;
            String registryName = registryName(GameData
                    .getBlockRegistry().func_148750_c(block));
            // Names rejected by registryName (too short, too long or without a namespace) leave
            // that block's statistics unmapped.
            if (registryName == null) continue;
            int id = Block.func_149682_b(block);
            registryNamesByStatKey.put("stat.mineBlock." + id, registryName);
            bindStatRegistryName(registryNamesByStatKey, StatList.field_75934_C, id, registryName);
        }
        // Items map their craft, use and break keys by numeric id, then bind the keys of the
        // statistic objects held at that id in three item-indexed arrays.
        for (Object object : GameData.getItemRegistry()) {
            if (!(object instanceof Item)) continue;
            Item item = (Item) object;
            String registryName = registryName(GameData
                    .getItemRegistry().func_148750_c(item));
            if (registryName == null) continue;
            int id = Item.func_150891_b(item);
            // Items that pass this check are recorded as damageable;
            // WikiStatSemantics.detailDescription receives that flag for their boards.
            if (item.func_77645_m()) damageableItemRegistryNames.add(registryName);
            registryNamesByStatKey.put("stat.craftItem." + id, registryName);
            registryNamesByStatKey.put("stat.useItem." + id, registryName);
            registryNamesByStatKey.put("stat.breakItem." + id, registryName);
            bindStatRegistryName(registryNamesByStatKey, StatList.field_75928_D, id, registryName);
            bindStatRegistryName(registryNamesByStatKey, StatList.field_75929_E, id, registryName);
            bindStatRegistryName(registryNamesByStatKey, StatList.field_75930_F, id, registryName);
        }
        /* Use the achievement's own icon stack for its leaderboard. */
        for (Object object : StatList.field_75940_b) {
            if (!(object instanceof Achievement)) continue;
            Achievement achievement = (Achievement) object;
            // Runs after the block and item passes, so an achievement key ends up mapped to its
            // icon stack's registry name, adjusted by damage value in achievementIconRegistryName.
            ItemStack iconStack = achievement.field_75990_d;
            if (iconStack == null || iconStack.func_77973_b() == null) continue;
            String registryName = registryName(GameData
                    .getItemRegistry().func_148750_c(iconStack.func_77973_b()));
            if (registryName != null) {
                registryNamesByStatKey.put(achievement.field_75975_e,
                        achievementIconRegistryName(iconStack, registryName));
            }
        }
        // The three external sources and then the fixed entries below all write into the same map,
        // so for a duplicate key the last write wins, and the fixed general icons take precedence
        // over the earlier sources.
        SupplementalStats.addWikiRegistryNames(registryNamesByStatKey);
        PlayerActionStats.addWikiRegistryNames(registryNamesByStatKey);
        WikiDerivedStats.addWikiRegistryNames(registryNamesByStatKey);
        /* Fixed icons for the vanilla general statistics. */
        registryNamesByStatKey.put("stat.boatOneCm", "minecraft:boat");
        registryNamesByStatKey.put("stat.minecartOneCm", "minecraft:minecart");
        registryNamesByStatKey.put("stat.fishCaught", "minecraft:fish");
        registryNamesByStatKey.put("stat.pigOneCm", "minecraft:saddle");
        registryNamesByStatKey.put("stat.horseOneCm", "minecraft:saddle");
        registryNamesByStatKey.put("stat.leaveGame", "minecraft:wooden_door");
        registryNamesByStatKey.put("stat.playOneMinute", "minecraft:clock");
        registryNamesByStatKey.put("stat.walkOneCm", "minecraft:leather_boots");
        registryNamesByStatKey.put("stat.swimOneCm", "minecraft:water_bucket");
        registryNamesByStatKey.put("stat.fallOneCm", "minecraft:feather");
        registryNamesByStatKey.put("stat.climbOneCm", "minecraft:ladder");
        registryNamesByStatKey.put("stat.flyOneCm", "minecraft:fireworks");
        registryNamesByStatKey.put("stat.diveOneCm", "entity:squid");
        registryNamesByStatKey.put("stat.jump", "minecraft:slime_ball");
        registryNamesByStatKey.put("stat.drop", "minecraft:dropper");
        registryNamesByStatKey.put("stat.damageDealt", "minecraft:golden_sword");
        registryNamesByStatKey.put("stat.damageTaken", "minecraft:iron_chestplate");
        registryNamesByStatKey.put("stat.deaths", "minecraft:skull");
        registryNamesByStatKey.put("stat.mobKills", "minecraft:iron_sword");
        registryNamesByStatKey.put("stat.playerKills", "minecraft:diamond_sword");
        registryNamesByStatKey.put("stat.animalsBred", "minecraft:wheat");
        registryNamesByStatKey.put("stat.junkFished", "minecraft:rotten_flesh");
        registryNamesByStatKey.put("stat.treasureFished", "minecraft:name_tag");
        // Kept in the context so load can derive additive values and count achievements from the
        // same capture.
        WikiDerivedStats.Capture derivedStats = WikiDerivedStats.capture();
        lapStart = lap(3, lapStart);
        // Loaded here only to check which keys have a catalogue icon; load reads the catalogue
        // again for its own icons and facts.
        WikiStatIcons.Catalog liveIconCatalog = WikiStatIcons.loadCatalog();
        /* Only canonical statistic keys that pass the meaningfulness checks get a live leaderboard. */
        LinkedHashSet<String> liveLeaderboardKeys = new LinkedHashSet<String>();
        // Each registered key goes through the same canonicalization as stored file values,
        // wrapped in a one-entry map with value 1 because addSaturated ignores zero amounts, so
        // each board is keyed by the canonical key that file values will later merge into.
        CanonicalStatIndex canonicalIndex = new CanonicalStatIndex(registryNamesByStatKey);
        for (Object object : StatList.field_75940_b) {
            if (!(object instanceof StatBase)) continue;
            String rawKey = ((StatBase) object).field_75975_e;
            Map<String, Integer> canonical = canonicalizePersistedStats(
                    Collections.singletonMap(rawKey, Integer.valueOf(1)),
                    registryNamesByStatKey, canonicalIndex);
            for (String key : canonical.keySet()) {
                String registryName = registryNamesByStatKey.get(key);
                boolean hasCatalogIcon = liveIconCatalog.iconForStat(key, registryNamesByStatKey) != null;
                if (isMeaningfulLiveLeaderboardKey(key, registryName, hasCatalogIcon)) {
                    liveLeaderboardKeys.add(key);
                }
            }
        }
        /* Derived statistics have no registered StatBase objects, so add their keys explicitly. */
        liveLeaderboardKeys.addAll(WikiDerivedStats.statKeys());
        lapStart = lap(4, lapStart);
        // The copies keep this capture's empty-board sets fixed even if the sources change later.
        Set<String> emptyBoardKeys =
                immutableCopy(SupplementalStats.emptyLeaderboardStatKeys());
        Set<String> emptyKillBoardKeys =
                immutableCopy(SupplementalStats.emptyLeaderboardKillStatKeys());
        Set<String> emptyKilledByBoardKeys =
                immutableCopy(SupplementalStats.emptyLeaderboardKilledByStatKeys());
        // The allowlist decides which file values survive load: the live keys plus derived,
        // supplemental, player-action and progress keys, then the empty-board keys.
        LinkedHashSet<String> persistedStatAllowlist =
                buildPersistedStatAllowlist(liveLeaderboardKeys);
        persistedStatAllowlist.addAll(emptyBoardKeys);
        persistedStatAllowlist.addAll(emptyKillBoardKeys);
        persistedStatAllowlist.addAll(emptyKilledByBoardKeys);
        if (persistedStatAllowlist.size() > MAX_LEADERBOARD_KEYS) {
            throw new IOException("The allowed statistic catalogue exceeds the 2,048-board safety limit");
        }
        /* Every registered biome with a name counts toward Adventuring Time. */
        LinkedHashSet<String> requiredBiomes = new LinkedHashSet<String>();
        // Names of registered biomes, skipping empty slots and unnamed biomes; passed to
        // WikiAchievementProgress for loading progress and computing totals.
        for (BiomeGenBase biome : BiomeGenBase.field_150597_n) {
            if (biome == null || biome.field_76791_y == null) continue;
            requiredBiomes.add(biome.field_76791_y);
        }
        // The head cache and playerdata directories are resolved against the stats directory's
        // parent. Uptime, supplemental and hodgepodge snapshots are captured at this point, so
        // load works from one set of captured data.
        CaptureContext context = new CaptureContext(
                includedFiles.toArray(new File[includedFiles.size()]),
                Collections.unmodifiableMap(namesByStem),
                Collections.unmodifiableMap(headIdsByStem),
                Collections.unmodifiableMap(preferredHeadsByStem),
                Collections.unmodifiableMap(labelsByKey),
                Collections.unmodifiableMap(registryNamesByStatKey),
                Collections.unmodifiableSet(liveLeaderboardKeys),
                Collections.unmodifiableSet(persistedStatAllowlist),
                Collections.unmodifiableSet(damageableItemRegistryNames),
                new File(statsDirectory.getParentFile(), "btb_wikistats/player-heads"),
                new File(statsDirectory.getParentFile(), "playerdata"),
                Collections.unmodifiableMap(onlineStatistics),
                Collections.unmodifiableMap(onlineAchievementProgress),
                Collections.unmodifiableSet(requiredBiomes),
                derivedStats,
                WikiStatsUptime.capture(),
                WikiStatsSupplemental.capture(),
                HodgepodgeStatHistory.capture(),
                new EmptyBoards(emptyBoardKeys, emptyKillBoardKeys, emptyKilledByBoardKeys));
        // Closes section 5; the value returned by this last lap is not needed.
        lap(5, lapStart);
        return context;
    }

    /**
     * Copies into an insertion-ordered set and wraps it, so iteration follows the source order and
     * later changes to the source are not seen.
     */
    private static Set<String> immutableCopy(Set<String> keys) {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(keys));
    }

    /**
     * Reads each registered statistic's value from the player's live StatisticsFile, skipping
     * objects without a key; zeros are kept so load can clear stale values.
     */
    private static Map<String, Integer> snapshotLiveStatistics(StatisticsFile statistics) {
        Map<String, Integer> values = new LinkedHashMap<String, Integer>();
        for (Object object : StatList.field_75940_b) {
            if (!(object instanceof StatBase)) continue;
            StatBase statistic = (StatBase) object;
            if (statistic.field_75975_e == null || statistic.field_75975_e.isEmpty()) continue;
            values.put(statistic.field_75975_e, Integer.valueOf(statistics.func_77444_a(statistic)));
        }
        return Collections.unmodifiableMap(values);
    }

    /**
     * Reads the live progress of the Adventuring Time statistic and keeps only string entries of
     * at most 256 characters without line breaks. When that statistic is not registered or its
     * progress is not a set, nothing is written and the row the caller removed stays absent.
     */
    private static void addLiveAdventuringTimeProgress(StatisticsFile statistics,
                                                       Map<String, Set<String>> achievementProgress) {
        StatBase statistic = StatList.func_151177_a("achievement.exploreAllBiomes");
        if (statistic == null) return;
        Object rawProgress = statistics.func_150870_b(statistic);
        if (!(rawProgress instanceof Set<?>)) return;
        Set<String> visited = new LinkedHashSet<String>();
        for (Object rawBiome : (Set<?>) rawProgress) {
            if (!(rawBiome instanceof String)) continue;
            String biome = (String) rawBiome;
            if (biome.length() > 256 || biome.indexOf('\n') >= 0 || biome.indexOf('\r') >= 0) {
                continue;
            }
            visited.add(biome);
        }
        /* Overwrite the stored row with the live discovered biome progress. */
        achievementProgress.put("achievement.exploreAllBiomes",
                visited);
    }

    /**
     * Reads every file in the context and builds the snapshot. Each file is read with one retry
     * and checked against the byte cap, named, overlaid with live values, canonicalized, stripped
     * of stored derived values, given fresh derived ones, filtered by the allowlist and given its
     * achievement progress. Players are then merged by name, given progress entries, sorted,
     * numbered and ranked. Any read failure aborts the whole load.
     */
    static AllStatsWikiSnapshot load(CaptureContext context) throws IOException {
        long rawBytes = 0L;
        // This catalogue instance is used for every fact lookup in this load, so all icons and
        // facts in one snapshot come from one catalogue.
        WikiStatIcons.Catalog iconCatalog = WikiStatIcons.loadCatalog();
        List<PlayerData> playerData = new ArrayList<PlayerData>(context.files.length);
        // Counts placeholder names in file order: the first nameless file becomes Okänd spelare 1,
        // the next Okänd spelare 2.
        int unknownNameNumber = 0;
        CanonicalStatIndex canonicalIndex = new CanonicalStatIndex(context.registryNamesByStatKey);
        for (File file : context.files) {
            StatsFileReader.Result parsed;
            try {
                // The wrapped message names the file and asks for a retry; the reader's exception
                // is kept as the cause.
                parsed = readWithRetry(file);
            } catch (IOException exception) {
                throw new IOException("The stats file " + file.getName()
                        + " could not be read safely (" + exception.getMessage()
                        + "); retry the export", exception);
            }
            // Running total across files; with three files of 50 MiB each, the third pushes the
            // total to 150 MiB and aborts the load.
            rawBytes += parsed.getByteCount();
            if (rawBytes > MAX_TOTAL_BYTES) {
                throw new IOException("The stats data exceeds the 128 MiB safety limit");
            }
            String identity = stem(file);
            String name = context.namesByStem.get(identity);
            if (name == null) {
                name = "Okänd spelare " + (++unknownNameNumber);
            }
            // Live values overlay the file copy: a non-zero live value replaces the stored one and
            // a live zero deletes it. Example: file jump 40 and live jump 42 give 42; file deaths
            // 5 and live deaths 0 remove deaths.
            Map<String, Integer> rawValues = new LinkedHashMap<String, Integer>(parsed.getValues());
            Map<String, Integer> liveValues = context.onlineStatistics.get(identity);
            if (liveValues != null) {
                for (Map.Entry<String, Integer> live : liveValues.entrySet()) {
                    if (live.getValue().intValue() == 0) rawValues.remove(live.getKey());
                    else rawValues.put(live.getKey(), live.getValue());
                }
            }
            // Canonicalization merges alias keys by saturated addition and drops keys whose total
            // is zero.
            Map<String, Integer> parsedValues = canonicalizePersistedStats(
                    rawValues, context.registryNamesByStatKey, canonicalIndex);
            /* Derived statistics are always recomputed; stored values under their keys are dropped. */
            parsedValues.keySet().removeAll(WikiDerivedStats.statKeys());
            // Derived values are computed from the canonical values before the allowlist filter,
            // so they can draw on statistics that never get a board.
            Map<String, Integer> derivedValues =
                    context.derivedStats.deriveAdditiveValues(parsedValues);
            // Keys outside the allowlist are removed here, and derived values are added after the
            // filter so they are not removed by it.
            parsedValues.keySet().retainAll(context.persistedStatAllowlist);
            parsedValues.putAll(derivedValues);
            // Progress combines the player's .dat file in the playerdata directory, the progress
            // values from the stats file, the required biome list and any live progress captured
            // for an online player.
            Map<String, Set<String>> achievementProgress = WikiAchievementProgress.load(
                    new File(context.playerDataDirectory, identity + ".dat"),
                    parsed.getProgressValues(),
                    context.requiredBiomes,
                    context.onlineAchievementProgress.get(identity));
            // A tracked achievement with a positive stored value counts as completed, and its
            // progress entry later shows the full total.
            Set<String> completedProgressAchievements = new LinkedHashSet<String>();
            for (String achievementKey : WikiAchievementProgress.trackedKeys()) {
                Integer completed = parsedValues.get(achievementKey);
                if (completed != null && completed.intValue() > 0) {
                    completedProgressAchievements.add(achievementKey);
                }
            }
            List<StatEntry> entries = new ArrayList<StatEntry>(parsedValues.size());
            // Each entry starts with rank 0, no progress total and no leaderboard;
            // buildLeaderboards fills in the rank and leaderboard later.
            for (Map.Entry<String, Integer> stat : parsedValues.entrySet()) {
                String key = stat.getKey();
                /* Progress-tracked achievements get their own progress entries later. */
                if (WikiAchievementProgress.isTracked(key)) continue;
                // Facts are cached per key inside the context, so label, icon and history flags
                // are computed once per key per catalogue.
                KeyFacts facts = context.facts(key, iconCatalog);
                entries.add(new StatEntry(
                        key, facts.label, stat.getValue().intValue(), facts.category, facts.icon,
                        facts.trackingStartEpochMillis, facts.historicalValuesBeforeTracking,
                        facts.hodgepodgeTrackingStartEpochMillis,
                        facts.partiallyTrackedMergedVariant, facts.sharedDescription, 0, false));
            }
            Collections.sort(entries, STAT_ORDER);
            // Head id and preference come from capture; a file without a recorded preference
            // counts as not preferred.
            playerData.add(new PlayerData(identity, name, entries,
                    achievementProgress, completedProgressAchievements,
                    context.headIdsByStem.get(identity),
                    Boolean.TRUE.equals(context.preferredHeadsByStem.get(identity))));
        }

        /* Files that resolve to the same player name become one wiki player. */
        playerData = mergeCanonicalPlayers(playerData);
        // Progress entries are added after merging, so a merged player's combined progress sets
        // are counted once rather than per file.
        for (PlayerData player : playerData) {
            addAchievementProgressEntries(player, context, iconCatalog);
        }
        // Anchors and head indexes follow the final sorted order: the first player becomes
        // spelare-1 with head index 0.
        Collections.sort(playerData, PLAYER_ORDER);
        for (int i = 0; i < playerData.size(); ++i) {
            PlayerData player = playerData.get(i);
            player.anchor = "spelare-" + (i + 1);
            player.headIndex = i;
        }
        // valueCount includes the achievement-progress and completed-count entries added above.
        long values = 0L;
        for (PlayerData player : playerData) values += player.entries.size();
        List<Leaderboard> leaderboards = buildLeaderboards(playerData, context, iconCatalog);
        // The placeholder counter is reported as the unresolved-name count, and the clock icon is
        // used for the uptime line.
        return new AllStatsWikiSnapshot(playerData, leaderboards, values, unknownNameNumber,
                iconCatalog.getFingerprint(), categoryIcons(iconCatalog),
                iconCatalog.iconForRegistryName("minecraft:clock"), context.uptime);
    }

    /**
     * Retries one failed read after 250 ms. An interrupt during the wait restores the thread's
     * interrupt flag and rethrows the first exception; a failure of the second read propagates its
     * own exception.
     */
    private static StatsFileReader.Result readWithRetry(File file) throws IOException {
        try {
            return StatsFileReader.read(file);
        } catch (IOException first) {
            try {
                Thread.sleep(250L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw first;
            }
            return StatsFileReader.read(file);
        }
    }

    /**
     * A rough byte estimate from counts alone, without rendering. Example: 1,000 values, 3 players
     * and 200 boards give 16,384 + 85,000 + 1,200 + 120,000 = 222,584.
     */
    long estimateWikitextBytes() {
        return 16_384L + valueCount * 85L + players.size() * 400L + leaderboards.size() * 600L;
    }

    /**
     * Template expansion budget that renderWikitext compares with estimatePostExpandBytes.
     */
    static final long MAX_POST_EXPAND_BYTES = 2_000_000L;
    /**
     * Fixed per-call cost added to the argument length of each icon or head template call.
     */
    private static final long ICON_CALL_BASE_BYTES = 28L;
    private static final long HEAD_CALL_BASE_BYTES = 28L;

    /** Estimates MediaWiki's post-expand size of the icon, head and marker template calls. */
    static long estimatePostExpandBytes(String wikitext) {
        // Icon and head calls cost their base plus argument length. Marker calls are split into a
        // code and an optional argument at the first pipe, and each counts twice the size
        // WikiStatMarkers reports.
        long total = 0L;
        total += indexedCallBytes(wikitext, "{{BTBI|", ICON_CALL_BASE_BYTES);
        total += indexedCallBytes(wikitext, "{{BTBH|", HEAD_CALL_BASE_BYTES);
        String marker = "{{BTBM|";
        for (int at = wikitext.indexOf(marker); at >= 0;
                at = wikitext.indexOf(marker, at + marker.length())) {
            int start = at + marker.length();
            int end = wikitext.indexOf("}}", start);
            // A call without a closing }} ends the scan, and later marker calls are not counted.
            if (end < 0) break;
            String inner = wikitext.substring(start, end);
            int separator = inner.indexOf('|');
            String code = separator < 0 ? inner : inner.substring(0, separator);
            String argument = separator < 0 ? null : inner.substring(separator + 1);
            total += 2L * WikiStatMarkers.expansionBytes(code, argument);
        }
        return total;
    }

    /**
     * Adds baseBytes plus the number of characters between the opener and the next }} for each
     * call. Example: {{BTBI|12}} counts 28 + 2 = 30. The next search starts right after the
     * opener, not after the closing braces.
     */
    private static long indexedCallBytes(String text, String opener, long baseBytes) {
        long total = 0L;
        for (int at = text.indexOf(opener); at >= 0; at = text.indexOf(opener, at + opener.length())) {
            int start = at + opener.length();
            int end = text.indexOf("}}", start);
            if (end < 0) break;
            total += baseBytes + (end - start);
        }
        return total;
    }

    /** Character count at which rendering player profiles stops early. */
    private static final int RENDER_CEILING_CHARS = 3_800_000;

    /**
     * Renders the page, then rejects it when its UTF-8 size passes 1,900,000 bytes or its
     * estimated template expansion passes MAX_POST_EXPAND_BYTES; both failures report the measured
     * size.
     */
    String renderWikitext(String playerHeadStylePage) throws IOException {
        String rendered = renderWikitextUnchecked(playerHeadStylePage);
        /* The page size limit is measured in UTF-8 bytes. */
        int byteCount = rendered.getBytes(StandardCharsets.UTF_8).length;
        if (byteCount > 1_900_000) {
            throw new IOException("The rendered all-stats page is " + byteCount
                    + " bytes and exceeds the " + 1_900_000
                    + "-byte safety limit");
        }
        /* Template calls can expand far beyond their physical size. */
        long postExpand = estimatePostExpandBytes(rendered);
        if (postExpand > MAX_POST_EXPAND_BYTES) {
            throw new IOException("The rendered all-stats page would expand its templates to about "
                    + postExpand + " bytes, over MediaWiki's " + MAX_POST_EXPAND_BYTES
                    + "-byte post-expand budget");
        }
        return rendered;
    }

    /**
     * Renders with SCAN_STYLE_PAGE and skips both limit checks. Every title accepted by the title
     * check has the same length, so the count equals that of the page rendered with the real
     * title.
     */
    int getRenderedByteCountForScan() throws IOException {
        return renderWikitextUnchecked(SCAN_STYLE_PAGE)
                .getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Validates the stylesheet title against the fixed pattern before it is written into the page,
     * then appends header, highlights, leaderboards and players in that order.
     */
    private String renderWikitextUnchecked(String playerHeadStylePage) throws IOException {
        if (playerHeadStylePage == null
                || !playerHeadStylePage.matches("Template:Serverhuvud/styles-v1-[0-9a-f]{12}\\.css")) {
            throw new IOException("The wiki player-head stylesheet title is invalid");
        }
        // The initial capacity follows the per-value estimate but is capped at 1,650,000 extra
        // characters, which keeps the int cast in range.
        StringBuilder text = new StringBuilder(16_384 + (int) Math.min(valueCount * 85L, 1_650_000L));
        appendHeader(text, playerHeadStylePage);
        appendHighlights(text);
        appendLeaderboardSection(text);
        appendPlayerSection(text);
        return text.toString();
    }

    String getFingerprint() {
        return fingerprint;
    }

    int getPlayerCount() {
        return players.size();
    }

    long getValueCount() {
        return valueCount;
    }

    int getUnresolvedNames() {
        return unresolvedNames;
    }

    /**
     * Collects each player's stat.deaths value by display name in player order; players without a
     * deaths entry are left out rather than listed with zero.
     */
    ScoreboardWikiSnapshot deathOverview(String objectiveName) {
        Map<String, Integer> deathsByPlayer =
                new LinkedHashMap<String, Integer>();
        for (PlayerData player : players) {
            for (StatEntry entry : player.entries) {
                if (!"stat.deaths".equals(entry.key)) continue;
                deathsByPlayer.put(player.displayName, Integer.valueOf(entry.value));
                break;
            }
        }
        return ScoreboardWikiSnapshot.fromDeaths(objectiveName, deathsByPlayer);
    }

    /**
     * Pairs each player's head index with its head id in player order; the index is the one
     * WikiPlayerHeads.wikitext receives in the rendered text. The head id is null for players that
     * came only from files not named by UUID.
     */
    List<WikiPlayerHeads.Profile> getHeadProfiles() {
        List<WikiPlayerHeads.Profile> profiles =
                new ArrayList<WikiPlayerHeads.Profile>(players.size());
        for (PlayerData player : players) {
            profiles.add(new WikiPlayerHeads.Profile(player.headIndex, player.headId));
        }
        return Collections.unmodifiableList(profiles);
    }

    /**
     * Writes the managed marker, the fingerprint comment, magic words that hide the table of
     * contents and section edit links, both stylesheets, and the navigation cards with board and
     * player counts. It then writes the uptime line and the symbol legend, with uptime formatted
     * by formatUptimePercentage and the update time by UPDATE_TIME.
     */
    private void appendHeader(StringBuilder text, String playerHeadStylePage) {
        text.append(MANAGED_MARKER).append('\n')
                .append("<!-- BTB-WIKISTATS:HASH:").append(fingerprint).append(" -->\n")
                .append("__NOTOC__\n__NOEDITSECTION__\n")
                .append("<templatestyles src=\"Template:Serverikon/styles.css\" />\n")
                .append("<templatestyles src=\"").append(playerHeadStylePage).append("\" />\n")
                .append("<div class=\"toccolours btb-stat-header\">\n")
                .append("<div class=\"btb-stat-title\">Serverstatistik</div>\n")
                .append("<div>Topplistor och spelarprofiler från One Point Seven-servern.</div>\n\n")
                .append("{| class=\"btb-stat-nav\"\n")
                .append("| class=\"btb-stat-nav-cell\" | <div class=\"btb-stat-nav-card\">")
                .append(WikiStatIcons.wikitext(categoryIcons.get(StatsInventoryScanner.Category.GENERAL)))
                .append("'''[[#topplistor|Topplistor]]'''<br><small>")
                .append(groupInteger(leaderboards.size())).append(" olika statistikgrenar</small></div>\n")
                .append("| class=\"btb-stat-nav-cell\" | <div class=\"btb-stat-nav-card\">")
                .append(WikiStatIcons.wikitext(categoryIcons.get(StatsInventoryScanner.Category.KILLED_BY)))
                .append("'''[[#spelare|Spelare]]'''<br><small>Alla ")
                .append(groupInteger(players.size())).append(" spelarprofiler</small></div>\n")
                .append("|}\n")
                .append("<div class=\"btb-stat-uptime\">")
                .append(WikiStatIcons.wikitext(uptimeIcon))
                .append("<strong>Serverns uptime: ")
                .append(formatUptimePercentage(uptime.getPercentage()))
                .append(" %</strong><br><small>Mätt från och med ")
                .append(TRACKING_START_DATE.format(
                        Instant.ofEpochMilli(uptime.getTrackingStartEpochMillis())))
                .append("</small></div>\n")
                .append("</div>\n")
                .append("<small>Varje statistikgren har en egen topplista, även de som ingen börjat på än. ")
                .append("Spelarprofiler visar alla sparade värden och achievementprogress. ")
                .append(groupInteger(valueCount)).append(" värden uppdaterades ")
                .append(UPDATE_TIME.format(Instant.ofEpochMilli(generatedAtEpochMillis)))
                .append(".</small><br>\n")
                .append("<small>Drifttiden mäts från och med datumet ovan - tiden dessförinnan går inte att återskapa, och all tid servern varit nere räknas som nertid, även normala omstarter.</small><br>\n")
                .append("<small>Symboler i statistiknamn: <strong>*</strong> räknas först från ett datum som ")
                .append("visas i topplistan &middot; <strong>§</strong> räknas från 2026-10-03 &middot; ")
                .append("<strong>‡</strong> räknas från 2026-03-11 &middot; ")
                .append("<strong>†</strong> flera vanilla-varianter delar samma räknare &middot; ")
                .append("<strong>ⓘ</strong> extra förklaring. Håll muspekaren över en symbol för detaljen.</small>\n\n");
    }

    /**
     * Three fixed highlight cells for play time, walking distance and mob kills, each showing the
     * top-ranked player of that board.
     */
    private void appendHighlights(StringBuilder text) {
        text.append("{| class=\"wikitable btb-stat-highlights\"\n")
                .append("! colspan=\"3\" | I korthet\n")
                .append("|-\n");
        appendHighlightCell(text, "Mest speltid", findLeaderboard("stat.playOneMinute"));
        appendHighlightCell(text, "Längst gångdistans", findLeaderboard("stat.walkOneCm"));
        appendHighlightCell(text, "Flest dödade mobs", findLeaderboard("stat.mobKills"));
        text.append("|}\n\n");
    }

    /**
     * The winner is the first value after RANK_ORDER, so on a tie the name that sorts first wins.
     * A missing board, or one without values, prints a no-data cell.
     */
    private static void appendHighlightCell(StringBuilder text, String heading, Leaderboard leaderboard) {
        text.append("| class=\"btb-stat-highlight-cell\" | <small>").append(heading).append("</small><br>");
        if (leaderboard == null || leaderboard.values.isEmpty()) {
            text.append("''Ingen data''\n");
            return;
        }
        RankedValue winner = leaderboard.values.get(0);
        text.append(WikiPlayerHeads.wikitext(winner.player.headIndex))
                .append("'''[[#").append(winner.player.anchor).append('|')
                .append(escapeWikitext(winner.player.displayName)).append("]]'''<br>")
                .append(formatValue(winner.stat)).append('\n');
    }

    /**
     * Category links appear only for categories with at least one board, joined by middle dots;
     * each points at kategori-<ordinal>, the id that appendLeaderboardCategory writes.
     */
    private void appendLeaderboardSection(StringBuilder text) {
        text.append("<span id=\"topplistor\"></span>\n")
                .append("== Topplistor ==\n")
                .append("Varje rankad gren visar topp 10 och alla som delar tiondeplatsen. ")
                .append("Achievementlistor visar alla som har klarat dem. I spelarprofilerna längre ned syns ")
                .append("den exakta globala placeringen även utanför topplistan.\n\n")
                .append("'''Kategorier:''' ");
        boolean first = true;
        for (StatsInventoryScanner.Category category : StatsInventoryScanner.Category.values()) {
            List<Leaderboard> categoryBoards = leaderboardsByCategory.get(category);
            if (categoryBoards == null || categoryBoards.isEmpty()) continue;
            if (!first) text.append(" · ");
            first = false;
            text.append("[[#kategori-").append(category.ordinal()).append('|')
                    .append(categoryLabel(category)).append("]]");
        }
        text.append("\n\n");

        for (StatsInventoryScanner.Category category : StatsInventoryScanner.Category.values()) {
            List<Leaderboard> categoryBoards = leaderboardsByCategory.get(category);
            if (categoryBoards == null || categoryBoards.isEmpty()) continue;
            appendLeaderboardCategory(text, category, categoryBoards);
        }
    }

    /**
     * Writes one collapsed block per category: a link list pointing at each board's anchor, then
     * the boards themselves inside the same block.
     */
    private void appendLeaderboardCategory(StringBuilder text,
                                           StatsInventoryScanner.Category category,
                                           List<Leaderboard> categoryBoards) {
        text.append("<div id=\"kategori-").append(category.ordinal())
                .append("\" class=\"toccolours mw-collapsible mw-collapsed bsc\" ")
                .append("data-expandtext=\"Visa topplistor\" data-collapsetext=\"Dölj topplistor\">\n")
                .append(WikiStatIcons.wikitext(categoryIcons.get(category)))
                .append("'''").append(categoryLabel(category)).append("''' <small>(")
                .append(groupInteger(categoryBoards.size())).append(" topplistor)</small>\n")
                .append("<div class=\"mw-collapsible-content\">\n")
                .append("<div class=\"bslg\">\n");
        for (Leaderboard leaderboard : categoryBoards) {
            text.append("*").append(WikiStatIcons.wikitext(leaderboard.icon))
                    .append("[[#").append(leaderboard.anchor).append('|')
                    .append(escapeWikitext(leaderboard.label)).append("]]");
            appendHistoryMarkers(text, leaderboard);
            appendDetailMarker(text, leaderboard.detailDescription);
            text.append('\n');
        }
        text.append("</div>\n");

        for (Leaderboard leaderboard : categoryBoards) {
            appendLeaderboard(text, leaderboard);
        }
        text.append("</div>\n</div>\n");
    }

    /**
     * Chooses one of three layouts. Achievements without a progress total show player and Klar,
     * progress boards show value/total, and other boards show ranked values. The heading repeats
     * the history and detail markers, and the notes below it spell them out.
     */
    private static void appendLeaderboard(StringBuilder text, Leaderboard leaderboard) {
        boolean achievement = leaderboard.category == StatsInventoryScanner.Category.ACHIEVEMENTS;
        boolean progress = leaderboard.progressTotal > 0;
        boolean statusOnly = achievement && !progress;
        text.append("<div id=\"").append(leaderboard.anchor).append("\" class=\"mw-collapsible mw-collapsed bss\" ")
                .append("data-expandtext=\"Visa\" data-collapsetext=\"Dölj\">\n")
                .append(WikiStatIcons.wikitext(leaderboard.icon))
                .append("'''").append(escapeWikitext(leaderboard.label));
        appendHistoryMarkers(text, leaderboard);
        appendDetailMarker(text, leaderboard.detailDescription);
        text.append("''' <small>(")
                .append(groupInteger(leaderboard.values.size()))
                .append(statusOnly ? " spelare har klarat den" : " spelare")
                .append(")</small>\n")
                .append("<div class=\"mw-collapsible-content\">\n");
        if (leaderboard.sharedDescription != null) {
            text.append("<small>† ").append(escapeWikitext(leaderboard.sharedDescription))
                    .append("</small><br>\n");
        }
        if (leaderboard.detailDescription != null) {
            text.append("<small>").append(escapeWikitext(leaderboard.detailDescription))
                    .append("</small><br>\n");
        }
        // The tracking-start note depends on whether older values were kept: with kept values it
        // warns of a possible gap, without them it says that older values do not exist.
        if (leaderboard.trackingStartEpochMillis > 0L) {
            text.append("<small>")
                    .append(historyMarker(leaderboard.trackingStartEpochMillis,
                            leaderboard.historicalValuesBeforeTracking)).append(' ');
            if (leaderboard.historicalValuesBeforeTracking) {
                text.append("Tillförlitlig fortlöpande spårning återupptogs ")
                        .append(TRACKING_START_DATE.format(Instant.ofEpochMilli(leaderboard.trackingStartEpochMillis)))
                        .append("; äldre sparade värden har behållits men kan innehålla ett glapp.</small><br>\n");
            } else {
                text.append("Räknas från och med ")
                        .append(TRACKING_START_DATE.format(Instant.ofEpochMilli(leaderboard.trackingStartEpochMillis)))
                        .append("; äldre värden finns inte.</small><br>\n");
            }
        }
        if (leaderboard.hodgepodgeTrackingStartEpochMillis > 0L) {
            text.append("<small>‡ ")
                    .append(escapeWikitext(hodgepodgeHistoryText(
                            leaderboard.hodgepodgeTrackingStartEpochMillis,
                            leaderboard.partiallyTrackedMergedVariant)))
                    .append("</small><br>\n");
        }
        text.append("{| class=\"wikitable bst\"\n");
        if (statusOnly) {
            text.append("! Spelare!!Status\n");
        } else {
            text.append("! class=\"brc\" | Placering!!Spelare!!")
                    .append(progress ? "Progress\n" : "Värde\n");
        }

        // An empty board prints one placeholder row spanning two or three columns.
        int visible = visibleLeaderboardEntries(leaderboard, statusOnly);
        if (visible == 0) {
            text.append("|-\n| colspan=\"").append(statusOnly ? 2 : 3)
                    .append("\" | ''Ingen spelare har ett värde ännu.''\n");
        }
        // Rank cells show the shared rank set by buildLeaderboards, so tied players print the same
        // number.
        for (int i = 0; i < visible; ++i) {
            RankedValue ranked = leaderboard.values.get(i);
            text.append("|-\n");
            if (statusOnly) {
                text.append("|");
            } else {
                text.append("|").append(ranked.rank).append("||");
            }
            text.append(WikiPlayerHeads.wikitext(ranked.player.headIndex))
                    .append("[[#").append(ranked.player.anchor).append('|')
                    .append(escapeWikitext(ranked.player.displayName)).append("]]||")
                    .append(statusOnly ? "Klar" : formatValue(ranked.stat)).append('\n');
        }
        // A footer appears only when rows were cut. Example: 14 values tied from tenth to twelfth
        // place show 12 rows and read topp 10 inklusive delad placering (12) av 14; with no tie at
        // tenth it reads topp 10 av 14.
        if (leaderboard.values.size() > visible) {
            text.append("|- class=\"sortbottom\"\n")
                    .append("| colspan=\"").append(statusOnly ? 2 : 3)
                    .append("\" | <small>Visar ")
                    .append(visible > LEADERBOARD_LIMIT ? "topp 10 inklusive delad placering (" : "topp ")
                    .append(visible).append(visible > LEADERBOARD_LIMIT ? ")" : "")
                    .append(" av ").append(groupInteger(leaderboard.values.size()))
                    .append(" spelare.</small>\n");
        }
        text.append("|}\n</div>\n</div>\n");
    }

    /**
     * Status-only boards and boards of at most ten values show everything. Otherwise the tenth
     * value is the cutoff, and following rows with that same value are added. Example: if the
     * tenth and eleventh values are both 5 and the twelfth is 4, 11 rows are shown.
     */
    private static int visibleLeaderboardEntries(Leaderboard leaderboard, boolean statusOnly) {
        int size = leaderboard.values.size();
        if (statusOnly || size <= LEADERBOARD_LIMIT) return size;
        int visible = LEADERBOARD_LIMIT;
        int cutoffValue = leaderboard.values.get(LEADERBOARD_LIMIT - 1).stat.value;
        while (visible < size && leaderboard.values.get(visible).stat.value == cutoffValue) {
            ++visible;
        }
        return visible;
    }

    /**
     * Writes the player directory, then each profile, checking the character count after every
     * profile so an oversized page stops before all profiles are rendered.
     */
    private void appendPlayerSection(StringBuilder text) throws IOException {
        text.append("<span id=\"spelare\"></span>\n")
                .append("== Spelare ==\n")
                .append("Välj en spelare för att se alla sparade värden och spelarens globala placering ")
                .append("i varje statistikgren.\n\n")
                .append("<div class=\"toccolours btb-stat-directory\">\n")
                .append("<div class=\"bpdg\">\n");
        for (PlayerData player : players) {
            text.append("*").append(WikiPlayerHeads.wikitext(player.headIndex))
                    .append("[[#").append(player.anchor).append('|')
                    .append(escapeWikitext(player.displayName)).append("]]\n");
        }
        text.append("</div>\n</div>\n");

        for (PlayerData player : players) {
            appendPlayer(text, player);
            if (text.length() > RENDER_CEILING_CHARS) {
                /* Abort as soon as the page is certainly too large instead of rendering the rest. */
                throw new IOException("The all-stats page passed " + RENDER_CEILING_CHARS
                        + " characters while rendering player profiles (limit "
                        + 1_900_000
                        + " bytes); stopped early");
            }
        }
    }

    /**
     * The heading shows the entry count and the number of first places. The table prints a
     * category header row whenever the category changes, which relies on entries being sorted by
     * STAT_ORDER.
     */
    private static void appendPlayer(StringBuilder text, PlayerData player) {
        int firstPlaceCount = player.firstPlaceCount();
        text.append("<div id=\"").append(player.anchor)
                .append("\" class=\"toccolours mw-collapsible mw-collapsed bsc\" ")
                .append("data-expandtext=\"Visa profil\" data-collapsetext=\"Dölj profil\">\n")
                .append(WikiPlayerHeads.wikitext(player.headIndex))
                .append("'''").append(escapeWikitext(player.displayName)).append("''' <small>· ")
                .append(groupInteger(player.entries.size())).append(" statistikvärden · ")
                .append(groupInteger(firstPlaceCount))
                .append(firstPlaceCount == 1 ? " förstaplats" : " förstaplatser");
        text.append("</small>\n")
                .append("<div class=\"mw-collapsible-content\">\n");
        if (player.entries.isEmpty()) {
            text.append("Inga icke-nollvärden har sparats.\n");
        } else {
            text.append("{| class=\"wikitable bst\"\n")
                    .append("! Statistik!!Värde!!class=\"bpc\" | Global placering\n");
            StatsInventoryScanner.Category previous = null;
            for (StatEntry entry : player.entries) {
                if (entry.category != previous) {
                    previous = entry.category;
                    text.append("|-\n! colspan=\"3\" class=\"bcr\" | ")
                            .append(categoryLabel(entry.category)).append('\n');
                }
                // Each entry links to its board's anchor; buildLeaderboards sets entry.leaderboard
                // for every entry before the snapshot is constructed.
                text.append("|-\n|").append(WikiStatIcons.wikitext(entry.icon))
                        .append("[[#").append(entry.leaderboard.anchor).append('|')
                        .append(escapeWikitext(entry.label)).append("]]");
                appendHistoryMarkers(text, entry);
                appendDetailMarker(text, entry.leaderboard.detailDescription);
                text.append("||").append(formatValue(entry)).append("||");
                if (entry.category == StatsInventoryScanner.Category.ACHIEVEMENTS
                        && entry.progressTotal <= 0) {
                    /* Keep a binary achievement leaderboard's informational rank column symbolic;
                     * its displayed value already states the player's independent status. */
                    text.append('-');
                } else {
                    text.append(entry.rank);
                }
                text.append('\n');
            }
            text.append("|}\n");
        }
        text.append("</div>\n</div>\n");
    }

    /**
     * Linear search by key; returns null when no board has that key.
     */
    private Leaderboard findLeaderboard(String key) {
        for (Leaderboard leaderboard : leaderboards) {
            if (key.equals(leaderboard.key)) return leaderboard;
        }
        return null;
    }

    /**
     * Adds two kinds of entries after merging: a derived count of completed counted achievements,
     * and one progress entry per tracked achievement with a positive total. Completed achievements
     * come from positive entry values and from completedProgressAchievements, each filtered by
     * isCountedAchievement, and the set removes duplicates.
     */
    private static void addAchievementProgressEntries(PlayerData player,
                                                      CaptureContext context,
                                                      WikiStatIcons.Catalog iconCatalog) {
        List<StatEntry> entries = new ArrayList<StatEntry>(player.entries);
        Set<String> completedAchievements = new LinkedHashSet<String>();
        for (StatEntry entry : player.entries) {
            if (entry.value > 0 && context.derivedStats.isCountedAchievement(entry.key)) {
                completedAchievements.add(entry.key);
            }
        }
        for (String key : player.completedProgressAchievements) {
            if (context.derivedStats.isCountedAchievement(key)) {
                completedAchievements.add(key);
            }
        }
        // The completed-count entry is added only when at least one counted achievement is
        // complete, so players without any get no zero row.
        if (!completedAchievements.isEmpty()) {
            String key = "stat.mc17101.wikiDerived.achievementsCompleted";
            KeyFacts facts = context.facts(key, iconCatalog);
            entries.add(new StatEntry(
                    key, facts.label, completedAchievements.size(), facts.category,
                    facts.icon, 0L, false, 0L, false, null, 0, false));
        }
        for (String key : WikiAchievementProgress.trackedKeys()) {
            int total = WikiAchievementProgress.total(key, context.requiredBiomes);
            if (total <= 0) continue;
            int count;
            // Play-time progress counts one per 24,000 ticks of stat.playOneMinute, capped at the
            // total. Example: with a total of 100, 1,200,000 ticks give 50, while 3,000,000 ticks
            // give 125 and are capped to 100. Other tracked keys count their found progress items,
            // also capped.
            if ("achievement.play_100_days".equals(key)) {
                count = Math.min(total, Math.max(0, statValue(player.entries, "stat.playOneMinute") / 24_000));
            } else {
                Set<String> found = player.achievementProgress.get(key);
                count = found == null ? 0 : Math.min(total, found.size());
            }
            /* A completed achievement always shows full progress. */
            boolean completed = player.completedProgressAchievements.contains(key);
            if (completed) count = total;
            KeyFacts facts = context.facts(key, iconCatalog);
            entries.add(new StatEntry(
                    key, facts.label, count, StatsInventoryScanner.Category.ACHIEVEMENTS,
                    facts.icon, 0L, false, 0L, false, null, total, completed));
        }
        // The list is sorted again so the new entries fall into their category group, then frozen.
        Collections.sort(entries, STAT_ORDER);
        player.entries = Collections.unmodifiableList(entries);
    }

    /**
     * Returns the value of the first entry with that key, or 0 when there is none.
     */
    private static int statValue(List<StatEntry> entries, String key) {
        for (StatEntry entry : entries) {
            if (key.equals(entry.key)) return entry.value;
        }
        return 0;
    }

    /**
     * Builds one board per key. Boards are seeded from the live keys, then from supplemental,
     * player-action, kill and killed-by empty boards; a later seed with the same key replaces an
     * earlier one, so kill and killed-by seeds settle their category. Player entries are then
     * attached, creating a board from the entry for keys without a seed. Finally boards are
     * sorted, numbered and ranked.
     */
    private static List<Leaderboard> buildLeaderboards(List<PlayerData> players,
                                                       CaptureContext context,
                                                       WikiStatIcons.Catalog iconCatalog) {
        Map<String, Leaderboard> byKey = new HashMap<String, Leaderboard>();
        /* Seed first so boards with no player values are still represented. */
        for (String key : context.liveLeaderboardKeys) {
            Leaderboard leaderboard = leaderboard(context.facts(key, iconCatalog), null, context);
            // Progress boards get their total before any entries are attached, so an empty
            // progress board still renders in the progress layout.
            if (WikiAchievementProgress.isTracked(key)) {
                leaderboard.progressTotal = WikiAchievementProgress.total(key, context.requiredBiomes);
            }
            byKey.put(key, leaderboard);
        }
        /* Supplemental statistics get a board even without values. */
        for (String key : context.emptyBoards.statKeys) {
            byKey.put(key, leaderboard(context.facts(key, iconCatalog), null, context));
        }
        /* Empty player-action boards only appear with a tracking start or as durable all-time keys. */
        for (String key : PlayerActionStats.emptyLeaderboardStatKeys()) {
            KeyFacts facts = context.facts(key, iconCatalog);
            if (facts.trackingStartEpochMillis <= 0L
                    && !PlayerActionStats.isDurablyAllTimeStatKey(key)) {
                continue;
            }
            byKey.put(key, leaderboard(facts, null, context));
        }
        for (String key : context.emptyBoards.killStatKeys) {
            byKey.put(key, leaderboard(context.facts(key, iconCatalog),
                    StatsInventoryScanner.Category.KILLS, context));
        }
        for (String key : context.emptyBoards.killedByStatKeys) {
            byKey.put(key, leaderboard(context.facts(key, iconCatalog),
                    StatsInventoryScanner.Category.KILLED_BY, context));
        }
        for (PlayerData player : players) {
            for (StatEntry stat : player.entries) {
                // A key outside every seed gets a board built from the entry itself, with a detail
                // description from the key's registry name.
                Leaderboard leaderboard = byKey.get(stat.key);
                if (leaderboard == null) {
                    String registryName = context.registryNamesByStatKey.get(stat.key);
                    leaderboard = new Leaderboard(
                            stat.key, stat.label, stat.category, stat.icon,
                            stat.trackingStartEpochMillis,
                            stat.historicalValuesBeforeTracking,
                            stat.hodgepodgeTrackingStartEpochMillis,
                            stat.partiallyTrackedMergedVariant, stat.sharedDescription,
                            WikiStatSemantics.detailDescription(
                                    stat.key, registryName,
                                    context.damageableItemRegistryNames.contains(registryName)));
                    byKey.put(stat.key, leaderboard);
                }
                // The board keeps the largest progress total that any attached entry reports.
                if (stat.progressTotal > leaderboard.progressTotal) {
                    leaderboard.progressTotal = stat.progressTotal;
                }
                // Links the entry back to its board; profiles use it for the link, the detail
                // marker and the rank column.
                stat.leaderboard = leaderboard;
                leaderboard.values.add(new RankedValue(player, stat));
            }
        }

        List<Leaderboard> result = new ArrayList<Leaderboard>(byKey.values());
        Collections.sort(result, LEADERBOARD_ORDER);
        for (int i = 0; i < result.size(); ++i) {
            Leaderboard leaderboard = result.get(i);
            leaderboard.anchor = "stat-" + (i + 1);
            Collections.sort(leaderboard.values, RANK_ORDER);
            // Competition ranking: equal values share a rank and the next distinct value skips
            // ahead. Example: values 50, 40, 40 and 10 get ranks 1, 2, 2 and 4. The rank is stored
            // on both the ranked value and its entry.
            int rank = 0;
            int previousValue = 0;
            for (int valueIndex = 0; valueIndex < leaderboard.values.size(); ++valueIndex) {
                RankedValue ranked = leaderboard.values.get(valueIndex);
                if (valueIndex == 0 || ranked.stat.value != previousValue) {
                    rank = valueIndex + 1;
                }
                previousValue = ranked.stat.value;
                ranked.rank = rank;
                ranked.stat.rank = rank;
            }
        }
        return result;
    }

    /**
     * Every category gets a list first, so categories without boards map to an empty list; the
     * lists are frozen after filling.
     */
    private static EnumMap<StatsInventoryScanner.Category, List<Leaderboard>> groupLeaderboards(
            List<Leaderboard> leaderboards) {
        EnumMap<StatsInventoryScanner.Category, List<Leaderboard>> grouped =
                new EnumMap<StatsInventoryScanner.Category, List<Leaderboard>>(StatsInventoryScanner.Category.class);
        for (StatsInventoryScanner.Category category : StatsInventoryScanner.Category.values()) {
            grouped.put(category, new ArrayList<Leaderboard>());
        }
        for (Leaderboard leaderboard : leaderboards) {
            grouped.get(leaderboard.category).add(leaderboard);
        }
        for (StatsInventoryScanner.Category category : StatsInventoryScanner.Category.values()) {
            grouped.put(category, Collections.unmodifiableList(grouped.get(category)));
        }
        return grouped;
    }

    /**
     * Groups players by lower-cased base name in file order, passing single-member groups through
     * unchanged. Larger groups combine entries per key with combinedValue, drop keys whose
     * combination is zero, and union their progress sets and completed keys. The identity becomes
     * the sorted stems joined by +, and entry labels and other facts come from the first file
     * holding that key.
     */
    private static List<PlayerData> mergeCanonicalPlayers(List<PlayerData> players) {
        Map<String, List<PlayerData>> playersByName =
                new LinkedHashMap<String, List<PlayerData>>();
        for (PlayerData player : players) {
            // Placeholder names carry distinct numbers, so nameless files do not merge with each
            // other.
            String key = player.baseDisplayName.toLowerCase(Locale.ROOT);
            List<PlayerData> group = playersByName.get(key);
            if (group == null) {
                group = new ArrayList<PlayerData>();
                playersByName.put(key, group);
            }
            group.add(player);
        }

        List<PlayerData> merged = new ArrayList<PlayerData>(playersByName.size());
        for (List<PlayerData> group : playersByName.values()) {
            if (group.size() == 1) {
                merged.add(group.get(0));
                continue;
            }
            List<String> identities = new ArrayList<String>(group.size());
            Map<String, StatEntry> entriesByKey = new HashMap<String, StatEntry>();
            Map<String, Set<String>> achievementProgress =
                    new LinkedHashMap<String, Set<String>>();
            Set<String> completedProgressAchievements = new LinkedHashSet<String>();
            UUID headId = null;
            boolean preferredHead = false;
            for (PlayerData player : group) {
                identities.add(player.identity);
                // The first available head id is taken, and a later preferred one replaces a
                // choice that was not preferred; a second preferred id does not replace the first.
                if (player.headId != null && (headId == null
                        || player.preferredHead && !preferredHead)) {
                    headId = player.headId;
                    preferredHead = player.preferredHead;
                }
                for (StatEntry entry : player.entries) {
                    StatEntry existing = entriesByKey.get(entry.key);
                    if (existing == null) {
                        entriesByKey.put(entry.key, entry);
                        continue;
                    }
                    int combined = combinedValue(existing, entry);
                    if (combined == 0) {
                        entriesByKey.remove(entry.key);
                        continue;
                    }
                    entriesByKey.put(entry.key, new StatEntry(
                            existing.key, existing.label, combined, existing.category,
                            existing.icon, existing.trackingStartEpochMillis,
                            existing.historicalValuesBeforeTracking,
                            existing.hodgepodgeTrackingStartEpochMillis,
                            existing.partiallyTrackedMergedVariant,
                            existing.sharedDescription,
                            existing.progressTotal, existing.completed));
                }
                for (Map.Entry<String, Set<String>> progress : player.achievementProgress.entrySet()) {
                    Set<String> mergedProgress = achievementProgress.get(progress.getKey());
                    if (mergedProgress == null) {
                        mergedProgress = new LinkedHashSet<String>();
                        achievementProgress.put(progress.getKey(), mergedProgress);
                    }
                    mergedProgress.addAll(progress.getValue());
                }
                completedProgressAchievements.addAll(player.completedProgressAchievements);
            }
            Collections.sort(identities);
            List<StatEntry> entries = new ArrayList<StatEntry>(entriesByKey.values());
            Collections.sort(entries, STAT_ORDER);
            // The display name comes from the group's first file, the earliest by file name.
            merged.add(new PlayerData(String.join("+", identities), group.get(0).baseDisplayName,
                    entries, achievementProgress, completedProgressAchievements,
                    headId, preferredHead));
        }
        return merged;
    }

    /**
     * Builds an empty board from a key's facts and lets the caller force the category, as done for
     * kill and killed-by boards.
     */
    private static Leaderboard leaderboard(KeyFacts facts,
                                           StatsInventoryScanner.Category category,
                                           CaptureContext context) {
        return new Leaderboard(facts.key, facts.label,
                category != null ? category : facts.category, facts.icon,
                facts.trackingStartEpochMillis,
                facts.historicalValuesBeforeTracking,
                facts.hodgepodgeTrackingStartEpochMillis,
                facts.partiallyTrackedMergedVariant, facts.sharedDescription,
                context.detailDescription(facts));
    }

    /**
     * Sums counters with saturation at the int range. Example: 2,000,000,000 and 500,000,000 give
     * 2,147,483,647 instead of wrapping. Achievements and the two lifetime-maximum keys take the
     * larger value: 12 and 30 give 30.
     */
    private static int combinedValue(StatEntry left, StatEntry right) {
        /* Counters are summed; achievements and lifetime maxima keep the larger value. */
        if (left.category == StatsInventoryScanner.Category.ACHIEVEMENTS
                || "stat.mc17101.highestXpLevel".equals(left.key)
                || "stat.mc17101.longestLifeSeconds".equals(left.key)) {
            return Math.max(left.value, right.value);
        }
        long combined = (long) left.value + right.value;
        if (combined > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (combined < Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return (int) combined;
    }

    /**
     * Hashes the data that shapes the page: format version, icon catalogue fingerprint, category
     * and uptime icons, uptime data, the generation day, each board's metadata and each player's
     * entries, in list order. Null icons, descriptions and head ids hash as a dash. Ranks and
     * anchors are not hashed themselves; they follow from the hashed values and order.
     */
    private static String fingerprint(List<PlayerData> players,
                                      List<Leaderboard> leaderboards,
                                      String iconCatalogFingerprint,
                                      EnumMap<StatsInventoryScanner.Category, WikiStatIcons.Icon> categoryIcons,
                                      WikiStatIcons.Icon uptimeIcon,
                                      WikiStatsUptime.Snapshot uptime,
                                      long generatedAtEpochMillis) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateDigest(digest, FORMAT_VERSION);
            updateDigest(digest, iconCatalogFingerprint);
            for (StatsInventoryScanner.Category category : StatsInventoryScanner.Category.values()) {
                WikiStatIcons.Icon icon = categoryIcons.get(category);
                updateDigest(digest, category.name());
                updateDigest(digest, icon == null ? "-" : Integer.toString(icon.getIndex()));
            }
            updateDigest(digest, uptimeIcon == null ? "-" : Integer.toString(uptimeIcon.getIndex()));
            updateDigest(digest, Long.toString(uptime.getTrackingStartEpochMillis()));
            updateDigest(digest, formatUptimePercentage(uptime.getPercentage()));
            updateDigest(digest, TRACKING_START_DATE.format(Instant.ofEpochMilli(generatedAtEpochMillis)));
            for (Leaderboard leaderboard : leaderboards) {
                updateDigest(digest, leaderboard.key);
                updateDigest(digest, leaderboard.label);
                updateDigest(digest, leaderboard.category.name());
                updateDigest(digest, leaderboard.icon == null ? "-" : Integer.toString(leaderboard.icon.getIndex()));
                updateDigest(digest, Long.toString(leaderboard.trackingStartEpochMillis));
                updateDigest(digest, Boolean.toString(leaderboard.historicalValuesBeforeTracking));
                updateDigest(digest, Long.toString(leaderboard.hodgepodgeTrackingStartEpochMillis));
                updateDigest(digest, Boolean.toString(leaderboard.partiallyTrackedMergedVariant));
                updateDigest(digest, leaderboard.sharedDescription == null ? "-"
                        : leaderboard.sharedDescription);
                updateDigest(digest, leaderboard.detailDescription == null ? "-"
                        : leaderboard.detailDescription);
                updateDigest(digest, Integer.toString(leaderboard.progressTotal));
            }
            for (PlayerData player : players) {
                updateDigest(digest, player.identity);
                updateDigest(digest, player.displayName);
                updateDigest(digest, player.headId == null ? "-" : player.headId.toString());
                for (StatEntry entry : player.entries) {
                    updateDigest(digest, entry.key);
                    updateDigest(digest, entry.label);
                    updateDigest(digest, Integer.toString(entry.value));
                    updateDigest(digest, entry.icon == null ? "-" : Integer.toString(entry.icon.getIndex()));
                    updateDigest(digest, Long.toString(entry.trackingStartEpochMillis));
                    updateDigest(digest, Boolean.toString(entry.historicalValuesBeforeTracking));
                    updateDigest(digest, Long.toString(entry.hodgepodgeTrackingStartEpochMillis));
                    updateDigest(digest, Boolean.toString(entry.partiallyTrackedMergedVariant));
                    updateDigest(digest, entry.sharedDescription == null ? "-"
                            : entry.sharedDescription);
                    updateDigest(digest, Integer.toString(entry.progressTotal));
                    updateDigest(digest, Boolean.toString(entry.completed));
                }
            }
            // Each digest byte becomes two lower-case hex digits, giving a 64-character string.
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest.digest()) {
                hex.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(value & 0xff)));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * A zero byte precedes every value, so adjacent values cannot run together: hashing ab then c
     * differs from hashing a then bc.
     */
    private static void updateDigest(MessageDigest digest, String value) {
        digest.update((byte) 0);
        digest.update(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks apply in order: progress (value/total, plus Klar when completed), other achievements
     * as Klar, play time in ticks, two second-based durations, distances for keys ending in OneCm,
     * damage in tenths shown as health points, then grouped integers. Example: damageDealt 125
     * shows 12,5 hälsopoäng.
     */
    private static String formatValue(StatEntry entry) {
        if (entry.progressTotal > 0) {
            return groupInteger(entry.value) + "/" + groupInteger(entry.progressTotal)
                    + (entry.completed ? " (Klar)" : "");
        }
        if (entry.category == StatsInventoryScanner.Category.ACHIEVEMENTS) {
            return "Klar";
        }
        if ("stat.playOneMinute".equals(entry.key)) {
            return formatDuration(entry.value);
        }
        if ("stat.mc17101.voiceChatSeconds".equals(entry.key)
                || "stat.mc17101.longestLifeSeconds".equals(entry.key)) {
            return formatDurationSeconds(entry.value);
        }
        if (entry.key.endsWith("OneCm")) {
            return formatDistance(entry.value);
        }
        if ("stat.damageDealt".equals(entry.key) || "stat.damageTaken".equals(entry.key)) {
            return formatDecimal(entry.value / 10.0D) + " hälsopoäng";
        }
        return groupInteger(entry.value);
    }

    /**
     * Converts ticks to whole seconds at 20 per second; negative values are shown as raw ticks.
     * Example: 72,000 ticks give 3,600 s, shown as 1 h 0 min 0 s.
     */
    private static String formatDuration(int ticks) {
        if (ticks < 0) return groupInteger(ticks) + " ticks";
        return formatDurationSeconds(ticks / 20);
    }

    /**
     * Starts at the largest non-zero unit and keeps every smaller unit after it, even when zero.
     * Example: 90,061 s gives 1 d 1 h 1 min 1 s, and 59 s gives 59 s.
     */
    private static String formatDurationSeconds(int totalSeconds) {
        if (totalSeconds < 0) return groupInteger(totalSeconds) + " s";
        long seconds = totalSeconds;
        long days = seconds / 86_400L;
        seconds %= 86_400L;
        long hours = seconds / 3_600L;
        seconds %= 3_600L;
        long minutes = seconds / 60L;
        seconds %= 60L;
        StringBuilder result = new StringBuilder();
        if (days > 0L) result.append(days).append(" d ");
        if (hours > 0L || days > 0L) result.append(hours).append(" h ");
        if (minutes > 0L || hours > 0L || days > 0L) result.append(minutes).append(" min ");
        result.append(seconds).append(" s");
        return result.toString().trim();
    }

    /**
     * Uses km from 100,000 cm and m from 100 cm, comparing the absolute value widened to long.
     * Example: 250,000 cm gives 2,5 km, 150 cm gives 1,5 m and 99 cm gives 99 cm.
     */
    private static String formatDistance(int centimetres) {
        if (Math.abs((long) centimetres) >= 100_000L) {
            return formatDecimal(centimetres / 100_000.0D) + " km";
        }
        if (Math.abs((long) centimetres) >= 100L) {
            return formatDecimal(centimetres / 100.0D) + " m";
        }
        return groupInteger(centimetres) + " cm";
    }

    /**
     * Rounds to two decimals with a comma, then trims trailing zeros and a bare comma. Example:
     * 2.50 gives 2,5, and 10.00 gives 10, because the comma stops the trimming before the
     * integer's own zero.
     */
    private static String formatDecimal(double value) {
        String formatted = String.format(Locale.ROOT, "%.2f", Double.valueOf(value)).replace('.', ',');
        while (formatted.endsWith("0")) {
            formatted = formatted.substring(0, formatted.length() - 1);
        }
        if (formatted.endsWith(",")) formatted = formatted.substring(0, formatted.length() - 1);
        return formatted;
    }

    /**
     * Three decimals with a comma: 99.5 becomes 99,500.
     */
    private static String formatUptimePercentage(double percentage) {
        return String.format(Locale.ROOT, "%.3f", Double.valueOf(percentage)).replace('.', ',');
    }

    /**
     * Inserts a space every three digits counted from the right. Example: 1234567 gives 1 234 567,
     * and -1500 gives -1 500.
     */
    private static String groupInteger(long value) {
        boolean negative = value < 0L;
        String digits = Long.toString(negative ? -value : value);
        StringBuilder result = new StringBuilder(digits.length() + digits.length() / 3);
        if (negative) result.append('-');
        for (int i = 0; i < digits.length(); ++i) {
            if (i > 0 && (digits.length() - i) % 3 == 0) result.append(' ');
            result.append(digits.charAt(i));
        }
        return result.toString();
    }

    /**
     * Swedish heading per category; OTHER and any further value fall through to the default label.
     */
    private static String categoryLabel(StatsInventoryScanner.Category category) {
        switch (category) {
            case GENERAL:
                return "Allmänt";
            case BLOCKS:
                return "Brutna block";
            case CRAFTED:
                return "Craftat/smält";
            case USED:
                return "Använt/placerat";
            case BROKEN:
                return "Förstörda föremål";
            case KILLS:
                return "Dödade mobs";
            case KILLED_BY:
                return "Dödad av mobs";
            case ACHIEVEMENTS:
                return "Achievements";
            default:
                return "Övrigt/moddat";
        }
    }

    /**
     * Each category gets the catalogue's icon for one fixed registry name.
     */
    private static EnumMap<StatsInventoryScanner.Category, WikiStatIcons.Icon> categoryIcons(
            WikiStatIcons.Catalog catalog) {
        EnumMap<StatsInventoryScanner.Category, WikiStatIcons.Icon> icons =
                new EnumMap<StatsInventoryScanner.Category, WikiStatIcons.Icon>(StatsInventoryScanner.Category.class);
        icons.put(StatsInventoryScanner.Category.GENERAL, catalog.iconForRegistryName("minecraft:compass"));
        icons.put(StatsInventoryScanner.Category.BLOCKS, catalog.iconForRegistryName("minecraft:diamond_pickaxe"));
        icons.put(StatsInventoryScanner.Category.CRAFTED, catalog.iconForRegistryName("minecraft:crafting_table"));
        icons.put(StatsInventoryScanner.Category.USED, catalog.iconForRegistryName("minecraft:flint_and_steel"));
        icons.put(StatsInventoryScanner.Category.BROKEN, catalog.iconForRegistryName("minecraft:iron_pickaxe"));
        icons.put(StatsInventoryScanner.Category.KILLS, catalog.iconForRegistryName("minecraft:diamond_sword"));
        icons.put(StatsInventoryScanner.Category.KILLED_BY, catalog.iconForRegistryName("minecraft:skull"));
        icons.put(StatsInventoryScanner.Category.ACHIEVEMENTS, catalog.iconForRegistryName("minecraft:diamond"));
        icons.put(StatsInventoryScanner.Category.OTHER, catalog.iconForRegistryName("minecraft:chest"));
        return icons;
    }

    /** Resolves a safe, human-facing label without showing lang placeholders or stat IDs. */
    private static String friendlyLabel(String key, String capturedLabel, String registryName) {
        // Label precedence: derived, supplemental and player-action labels, fixed Swedish general
        // labels, entity labels for kill keys, the captured name for achievements, clarified
        // registry labels, the cleaned captured label, a label built from the registry name, and
        // finally the prettified key.
        String derived = WikiDerivedStats.label(key);
        if (derived != null) return derived;
        String supplemental = SupplementalStats.wikiLabel(key);
        if (supplemental != null) return supplemental;
        String playerAction = PlayerActionStats.wikiLabel(key);
        if (playerAction != null) return playerAction;
        String general = generalLabel(key);
        if (general != null) return general;
        if (key.startsWith("stat.killEntity.")) {
            return entityLabel(key.substring("stat.killEntity.".length()));
        }
        if (key.startsWith("stat.entityKilledBy.")) {
            return entityLabel(key.substring("stat.entityKilledBy.".length()));
        }
        /* Achievements prefer their captured name over registry-based labels. */
        if (key.startsWith("achievement.")) {
            String achievementLabel = cleanCapturedLabel(capturedLabel);
            if (achievementLabel != null) return achievementLabel;
        }
        String clarified = clarifiedRegistryLabel(registryName);
        if (clarified != null) return clarified;
        String cleaned = cleanCapturedLabel(capturedLabel);
        if (cleaned != null) return cleaned;
        String registry = registryLabel(registryName);
        return registry != null ? registry : prettifyKey(key);
    }

    private static void appendHistoryMarkers(StringBuilder text, Leaderboard leaderboard) {
        appendHistoryMarkers(text, leaderboard.trackingStartEpochMillis,
                leaderboard.historicalValuesBeforeTracking,
                leaderboard.hodgepodgeTrackingStartEpochMillis,
                leaderboard.partiallyTrackedMergedVariant, leaderboard.sharedDescription);
    }

    private static void appendHistoryMarkers(StringBuilder text, StatEntry entry) {
        appendHistoryMarkers(text, entry.trackingStartEpochMillis,
                entry.historicalValuesBeforeTracking,
                entry.hodgepodgeTrackingStartEpochMillis,
                entry.partiallyTrackedMergedVariant, entry.sharedDescription);
    }

    /**
     * Appends up to three markers in this order: a tracking-start marker with a dated tooltip, a ‡
     * marker for a partial-history start, and a † marker when a shared description exists.
     */
    private static void appendHistoryMarkers(StringBuilder text,
                                             long trackingStartEpochMillis,
                                             boolean historicalValuesBeforeTracking,
                                             long hodgepodgeTrackingStartEpochMillis,
                                             boolean partiallyTrackedMergedVariant,
                                             String sharedDescription) {
        if (trackingStartEpochMillis > 0L) {
            String tooltip = historicalValuesBeforeTracking
                    ? "Fortlöpande spårning återupptogs "
                            + TRACKING_START_DATE.format(Instant.ofEpochMilli(trackingStartEpochMillis))
                            + "; äldre värden har behållits men kan innehålla ett glapp."
                    : "Räknas från och med "
                            + TRACKING_START_DATE.format(Instant.ofEpochMilli(trackingStartEpochMillis))
                            + "; äldre värden finns inte.";
            appendMarker(text, historyMarker(trackingStartEpochMillis, historicalValuesBeforeTracking),
                    tooltip);
        }
        if (hodgepodgeTrackingStartEpochMillis > 0L) {
            appendMarker(text, "‡",
                    hodgepodgeHistoryText(hodgepodgeTrackingStartEpochMillis,
                            partiallyTrackedMergedVariant));
        }
        appendSharedMarker(text, sharedDescription);
    }

    /**
     * Returns § for the rollout tracking-start constant without kept historical values; any other
     * start, including that constant with kept values, gets *.
     */
    private static String historyMarker(long trackingStartEpochMillis,
                                        boolean historicalValuesBeforeTracking) {
        return !historicalValuesBeforeTracking
                && trackingStartEpochMillis
                        == WikiStatsSupplemental.OCTOBER_ROLLOUT_TRACKING_START_EPOCH_MILLIS
                ? "§" : "*";
    }

    /**
     * The merged-variant text says that only the inverted daylight sensor variant counts from the
     * date, while older values of the regular variant were kept.
     */
    private static String hodgepodgeHistoryText(long trackingStartEpochMillis,
                                                boolean partiallyTrackedMergedVariant) {
        String date = TRACKING_START_DATE.format(Instant.ofEpochMilli(trackingStartEpochMillis));
        if (partiallyTrackedMergedVariant) {
            return "Den inverterade daylight-sensorvarianten räknas från och med " + date
                    + "; äldre värden för den vanliga varianten har behållits.";
        }
        return "Räknas från och med " + date + ".";
    }

    /**
     * Escapes the tooltip once for an attribute, tries the compact marker template, and falls back
     * to an abbr element with the same escaped title when WikiStatMarkers returns null.
     */
    private static void appendMarker(StringBuilder text, String marker, String tooltip) {
        String escapedTooltip = escapeHtmlAttribute(tooltip);
        String compact = WikiStatMarkers.wikitext(marker, escapedTooltip);
        if (compact != null) {
            text.append(compact);
            return;
        }
        /* Fallback when no compact marker template exists. */
        text.append("<abbr class=\"bhm\" title=\"")
                .append(escapedTooltip).append("\">")
                .append(marker).append("</abbr>");
    }

    /**
     * Same pattern as appendMarker for the † marker, with the tooltip first rewritten by
     * sharedTooltip.
     */
    private static void appendSharedMarker(StringBuilder text, String sharedDescription) {
        if (sharedDescription == null) return;
        String escapedTooltip = escapeHtmlAttribute(sharedTooltip(sharedDescription));
        String compact = WikiStatMarkers.wikitext("†", escapedTooltip);
        if (compact != null) {
            text.append(compact);
            return;
        }
        text.append("<abbr class=\"bsm\" title=\"")
                .append(escapedTooltip).append("\">†</abbr>");
    }

    /**
     * The ⓘ marker is written only when a detail description exists.
     */
    private static void appendDetailMarker(StringBuilder text, String detailDescription) {
        if (detailDescription == null) return;
        String escapedTooltip = escapeHtmlAttribute(detailDescription);
        String compact = WikiStatMarkers.wikitext("ⓘ", escapedTooltip);
        if (compact != null) {
            text.append(compact);
            return;
        }
        text.append("<abbr class=\"bsm\" title=\"")
                .append(escapedTooltip).append("\">ⓘ</abbr>");
    }

    /**
     * A description starting with Delas av is rewritten to start with Inkluderar, keeping the
     * rest; other descriptions pass through unchanged.
     */
    static String sharedTooltip(String sharedDescription) {
        String prefix = "Delas av ";
        return sharedDescription.startsWith(prefix)
                ? "Inkluderar " + sharedDescription.substring(prefix.length())
                : sharedDescription;
    }

    /** Swedish labels for the vanilla general statistics. */
    private static String generalLabel(String key) {
        // Returns null for keys outside this list so friendlyLabel moves on to its later sources.
        switch (key) {
            case "stat.leaveGame":
                return "Avslutade spel";
            case "stat.playOneMinute":
                return "Speltid";
            case "stat.walkOneCm":
                return "Gångdistans";
            case "stat.swimOneCm":
                return "Simdistans";
            case "stat.fallOneCm":
                return "Falldistans";
            case "stat.climbOneCm":
                return "Klättringsdistans";
            case "stat.flyOneCm":
                return "Luftburen distans";
            case "stat.diveOneCm":
                return "Dykdistans";
            case "stat.minecartOneCm":
                return "Minecartdistans";
            case "stat.boatOneCm":
                return "Båtdistans";
            case "stat.pigOneCm":
                return "Ridit gris";
            case "stat.horseOneCm":
                return "Ridit häst";
            case "stat.jump":
                return "Hopp";
            case "stat.drop":
                return "Släppta/tappade stackar";
            case "stat.damageDealt":
                return "Melee-skada utdelad före försvar";
            case "stat.damageTaken":
                return "Inkommande skada före försvar";
            case "stat.deaths":
                return "Dödsfall";
            case "stat.mobKills":
                return "Dödade mobs";
            case "stat.animalsBred":
                return "Uppfödda djur";
            case "stat.playerKills":
                return "Dödade spelare";
            case "stat.fishCaught":
                return "Fångade fiskar";
            case "stat.junkFished":
                return "Fiskat skräp";
            case "stat.treasureFished":
                return "Fiskade skatter";
            default:
                return null;
        }
    }

    /**
     * Trims the label and rejects unusable ones, then strips one trailing Mined, Crafted, Used or
     * Depleted, or unwraps a bracketed label up to its last closing bracket, and checks the result
     * again. Example: Stone Mined gives Stone, and [Iron Ingot] gives Iron Ingot.
     */
    private static String cleanCapturedLabel(String label) {
        if (label == null) return null;
        String cleaned = label.trim();
        if (unusableCapturedLabel(cleaned)) return null;
        if (cleaned.charAt(0) != '[') {
            final String[] suffixes = {" Mined", " Crafted", " Used", " Depleted"};
            for (String suffix : suffixes) {
                if (cleaned.endsWith(suffix)) {
                    cleaned = cleaned.substring(0, cleaned.length() - suffix.length());
                    break;
                }
            }
        } else {
            int closingBracket = cleaned.lastIndexOf(']');
            if (closingBracket > 1) cleaned = cleaned.substring(1, closingBracket);
        }
        cleaned = cleaned.trim();
        return unusableCapturedLabel(cleaned) ? null : cleaned;
    }

    /**
     * Whole-string digit match used to reject labels made only of digits.
     */
    private static final Pattern ALL_DIGITS = Pattern.compile("[0-9]+");

    /**
     * Rejects empty labels, labels of digits only, and labels that still start with a raw key
     * prefix such as stat. or tile.
     */
    private static boolean unusableCapturedLabel(String label) {
        return label.isEmpty()
                || ALL_DIGITS.matcher(label).matches()
                || label.startsWith("stat.")
                || label.startsWith("achievement.")
                || label.startsWith("tile.")
                || label.startsWith("item.")
                || label.startsWith("entity.");
    }

    /**
     * Builds a label from the path after the namespace: underscores and hyphens become spaces,
     * camel-case boundaries get spaces and the first letter is capitalised; three paths have fixed
     * labels. Example: minecraft:iron_ingot gives Iron ingot.
     */
    private static String registryLabel(String registryName) {
        if (registryName == null) return null;
        int separator = registryName.indexOf(':');
        String path = separator >= 0 ? registryName.substring(separator + 1) : registryName;
        if (path.isEmpty()) return null;
        if ("mob_spawner".equals(path)) return "Monster Spawner";
        if ("seamless_block".equals(path)) return "Seamless Blocks";
        if ("horizontal_stained_glass_pane".equals(path)) return "Horizontal Stained Glass Pane";
        String words = splitWords(path.replace('_', ' ').replace('-', ' '));
        if (words.isEmpty()) return null;
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /** Fixed labels for registry names whose captured names are ambiguous or unhelpful. */
    private static String clarifiedRegistryLabel(String registryName) {
        // Compares lower-cased names; after the fixed names it tries a shared colour-family label,
        // then record names, and returns null otherwise.
        if (registryName == null) return null;
        String name = registryName.toLowerCase(Locale.ROOT);
        if ("minecraft:stone_button".equals(name)) return "Stone Button";
        if ("minecraft:wooden_button".equals(name)) return "Wooden Button";
        if ("minecraft:stone_pressure_plate".equals(name)) return "Stone Pressure Plate";
        if ("minecraft:wooden_pressure_plate".equals(name)) return "Wooden Pressure Plate";
        if ("minecraft:snow_layer".equals(name)) return "Snow Layer";
        if ("minecraft:snow".equals(name)) return "Snow Block";
        /* Two registry names that would otherwise show the same label. */
        if ("minecraft:nether_brick".equals(name)) return "Nether Brick Block";
        if ("minecraft:netherbrick".equals(name)) return "Nether Brick Item";
        if ("minecraft:spawn_egg".equals(name)) return "Spawn Egg";
        if ("minecraft:filled_map".equals(name)) return "Filled Map";
        if ("minecraft:brown_mushroom".equals(name) || "minecraft:red_mushroom".equals(name)) {
            return "Small Mushrooms";
        }
        if ("minecraft:brown_mushroom_block".equals(name)) return "Brown Mushroom Block";
        if ("minecraft:red_mushroom_block".equals(name)) return "Red Mushroom Block";
        if ("minecraft:monster_egg".equals(name)) return "Infested Blocks";
        if ("minecraft:double_plant".equals(name)) return "Two-Block-Tall Plants";
        String colorFamilyLabel = WikiStatSemantics.sharedColorFamilyLabel(name);
        if (colorFamilyLabel != null) return colorFamilyLabel;
        int separator = name.indexOf(':');
        String path = separator >= 0 ? name.substring(separator + 1) : name;
        // Records become Music Disc: followed by a title; three titles have fixed spellings and
        // the rest use camel splitting. Example: minecraft:record_mellohi gives Music Disc:
        // Mellohi.
        if (path.startsWith("record_")) {
            String title = path.substring("record_".length());
            if ("calm4".equals(title)) title = "Calm 4";
            else if ("doubletime".equals(title)) title = "Double Time";
            else if ("eleven".equals(title)) title = "Eleven";
            else title = splitWords(title.replace('_', ' '));
            if (title.isEmpty()) return null;
            return "Music Disc: " + Character.toUpperCase(title.charAt(0))
                    + title.substring(1);
        }
        return null;
    }

    /**
     * Normalizes a registry object to a trimmed lower-case name of 3 to 255 characters with a
     * colon after at least one character. Example: Minecraft:Stone gives minecraft:stone, while
     * stone gives null.
     */
    private static String registryName(Object rawName) {
        if (rawName == null) return null;
        String name = rawName.toString().trim().toLowerCase(Locale.ROOT);
        if (name.length() < 3 || name.length() > 255 || name.indexOf(':') < 1) {
            return null;
        }
        return name;
    }

    /**
     * Skull damage 0, 1, 2 and 4 each choose a specific icon name, while 3 and any other value
     * keep the plain skull; golden apple damage 1 chooses the enchanted icon name.
     */
    private static String achievementIconRegistryName(ItemStack stack, String registryName) {
        /* Skull and golden apple icons depend on the stack's damage value. */
        if ("minecraft:skull".equals(registryName)) {
            switch (stack.func_77960_j()) {
                case 0:
                    return "mc17101:wiki_skull_skeleton";
                case 1:
                    return "mc17101:wiki_skull_wither";
                case 2:
                    return "mc17101:wiki_skull_zombie";
                case 4:
                    return "mc17101:wiki_skull_creeper";
                case 3:
                default:
                    return registryName;
            }
        }
        if ("minecraft:golden_apple".equals(registryName)
                && stack.func_77960_j() == 1) {
            return "mc17101:wiki_enchanted_golden_apple";
        }
        return registryName;
    }

    /**
     * Insertion order starts with the live keys, then derived, supplemental, player-action and
     * progress keys; the set drops duplicates.
     */
    private static LinkedHashSet<String> buildPersistedStatAllowlist(Set<String> liveLeaderboardKeys) {
        LinkedHashSet<String> allowed = new LinkedHashSet<String>(liveLeaderboardKeys);
        allowed.addAll(WikiDerivedStats.statKeys());
        allowed.addAll(SupplementalStats.trackedStatKeys());
        allowed.addAll(PlayerActionStats.trackedStatKeys());
        allowed.addAll(WikiAchievementProgress.trackedKeys());
        return allowed;
    }

    /**
     * Decides in order: null and OTHER keys fail, player-action keys fail, kill and killed-by keys
     * need a catalogue icon and must not be camera entities, general and achievement keys pass,
     * internal and technical registry entries fail, and the rest pass with a catalogue icon or as
     * registered mod content.
     */
    private static boolean isMeaningfulLiveLeaderboardKey(String key,
                                                          String registryName,
                                                          boolean hasCatalogIcon) {
        if (key == null) return false;
        StatsInventoryScanner.Category category = StatsInventoryScanner.categoryOf(key);
        if (category == StatsInventoryScanner.Category.OTHER) return false;
        /* Player-action statistics are not seeded from the live statistic list. */
        if (PLAYER_ACTION_KEYS.contains(key)) return false;

        /* Combat boards need a catalogue icon, and camera entities never count. */
        if (key.startsWith("stat.killEntity.") || key.startsWith("stat.entityKilledBy.")) {
            String lower = key.toLowerCase(Locale.ROOT);
            return hasCatalogIcon
                    && !lower.endsWith(".mc17101.camera") && !lower.endsWith(".mc17101.camera_entity");
        }
        if (category == StatsInventoryScanner.Category.GENERAL
                || category == StatsInventoryScanner.Category.ACHIEVEMENTS) {
            return true;
        }
        /* Internal and technical registry entries never get a board. */
        if (isInternalBlockRegistryName(registryName)) return false;
        if (isTechnicalImplementationStat(category, registryName)) return false;
        if (hasCatalogIcon) return true;
        return isRegisteredModContentStat(category, registryName);
    }

    /**
     * Mod content means a block, crafted, used or broken statistic whose namespace is not
     * minecraft and whose name is not judged non-gameplay by isNonGameplayRegistryName.
     */
    private static boolean isRegisteredModContentStat(
            StatsInventoryScanner.Category category, String registryName) {
        if (registryName == null) return false;
        if (category != StatsInventoryScanner.Category.BLOCKS
                && category != StatsInventoryScanner.Category.CRAFTED
                && category != StatsInventoryScanner.Category.USED
                && category != StatsInventoryScanner.Category.BROKEN) return false;
        int separator = registryName.indexOf(':');
        return separator > 0 && separator + 1 < registryName.length()
                && !"minecraft".equalsIgnoreCase(registryName.substring(0, separator))
                && !isNonGameplayRegistryName(registryName);
    }

    /**
     * USED statistics of fluids, portals and spawn eggs, and BLOCKS statistics of portals, portal
     * frames and command blocks, count as technical.
     */
    private static boolean isTechnicalImplementationStat(
            StatsInventoryScanner.Category category, String registryName) {
        if (registryName == null) return false;
        String name = registryName.toLowerCase(Locale.ROOT);
        if (category == StatsInventoryScanner.Category.USED
                && (TECHNICAL_USE_REGISTRIES.contains(name)
                || CREATIVE_ONLY_USE_REGISTRIES.contains(name))) {
            return true;
        }
        return category == StatsInventoryScanner.Category.BLOCKS
                && UNCOUNTABLE_MINING_REGISTRIES.contains(name);
    }

    /**
     * Names lacking a non-empty namespace or path count as non-gameplay, as do listed namespaces
     * and names with a listed token in either part.
     */
    private static boolean isNonGameplayRegistryName(String registryName) {
        String name = registryName.toLowerCase(Locale.ROOT);
        int separator = name.indexOf(':');
        if (separator < 1 || separator + 1 >= name.length()) return true;
        String namespace = name.substring(0, separator);
        return ICONLESS_NON_CONTENT_NAMESPACES.contains(namespace)
                || hasNonGameplayToken(namespace)
                || hasNonGameplayToken(name.substring(separator + 1));
    }

    /**
     * Walks one position past the end so the last token is also checked. Example: test_block
     * yields the tokens test and block, and test matches.
     */
    private static boolean hasNonGameplayToken(String value) {
        int tokenStart = 0;
        for (int index = 0; index <= value.length(); ++index) {
            boolean boundary = index == value.length()
                    || !Character.isLetterOrDigit(value.charAt(index));
            if (!boundary) continue;
            if (index > tokenStart
                    && NON_GAMEPLAY_REGISTRY_TOKENS.contains(value.substring(tokenStart, index))) {
                return true;
            }
            tokenStart = index + 1;
        }
        return false;
    }

    /** Maps logical item statistics to their autogenerated stat keys and finds the vanilla
     * mining keys that internal block variants are merged into. */
    private static final class CanonicalStatIndex {
        /**
         * Maps a logical identity (category plus registry name) to the first autogen key in sorted
         * order, which keeps the choice stable when several autogen keys share a registry.
         */
        private final Map<String, String> autogenByIdentity = new HashMap<String, String>();
        /**
         * Vanilla mining keys that the two internal block variants merge into; either can be null
         * when no matching key is registered.
         */
        private final String daylightDetectorKey;
        private final String cauldronKey;

        /**
         * Only keys containing .autogen. enter the identity map; the two vanilla targets are
         * searched by registry name among the sorted mining keys.
         */
        CanonicalStatIndex(Map<String, String> registryNamesByStatKey) {
            List<String> registeredKeys = new ArrayList<String>(registryNamesByStatKey.keySet());
            Collections.sort(registeredKeys);
            for (String key : registeredKeys) {
                if (key.indexOf(".autogen.") < 0) continue;
                String identity = logicalItemStatIdentity(key, registryNamesByStatKey.get(key));
                if (identity != null && !autogenByIdentity.containsKey(identity)) {
                    autogenByIdentity.put(identity, key);
                }
            }
            daylightDetectorKey = findRegistryStatKey(registeredKeys, registryNamesByStatKey,
                    "stat.mineBlock.", "minecraft:daylight_detector");
            cauldronKey = findRegistryStatKey(registeredKeys, registryNamesByStatKey,
                    "stat.mineBlock.", "minecraft:cauldron");
        }
    }

    /**
     * Rewrites stored keys to their canonical form and sums values that land on the same key.
     * Entity keys are canonicalized first; mining keys of internal blocks move to the matching
     * vanilla key and their other keys are dropped; numeric item keys move to the autogen key of
     * the same registry. Example: 3 under the inverted detector's mining key and 2 under the
     * vanilla detector's give 5 under the vanilla key.
     */
    private static Map<String, Integer> canonicalizePersistedStats(Map<String, Integer> values,
                                                                  Map<String, String> registryNamesByStatKey,
                                                                  CanonicalStatIndex index) {
        Map<String, Integer> merged = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, Integer> entry : values.entrySet()) {
            // A null canonical key drops the value.
            String key = SupplementalStats.canonicalWikiEntityStatKey(entry.getKey());
            if (key == null) continue;
            String registryName = registryNamesByStatKey.get(key);
            String internalTarget = null;
            // When the canonical key has no registry name, the original key's name is used.
            if (registryName == null) registryName = registryNamesByStatKey.get(entry.getKey());
            if (isInternalBlockRegistryName(registryName)) {
                if (!key.startsWith("stat.mineBlock.")) continue;
                internalTarget = INVERTED_DAYLIGHT_DETECTOR_REGISTRY.equalsIgnoreCase(registryName)
                        ? index.daylightDetectorKey : index.cauldronKey;
                // Without a registered vanilla target the value stays under its own mining key.
                if (internalTarget != null) key = internalTarget;
            } else if (isNumericItemStatKey(key)) {
                String identity = logicalItemStatIdentity(key, registryName);
                String autogen = identity == null ? null : index.autogenByIdentity.get(identity);
                if (autogen != null) key = autogen;
            }
            addSaturated(merged, key, entry.getValue().intValue());
        }
        return merged;
    }

    private static boolean isInternalBlockRegistryName(String registryName) {
        return INVERTED_DAYLIGHT_DETECTOR_REGISTRY.equalsIgnoreCase(registryName)
                || DYED_CAULDRON_REGISTRY.equalsIgnoreCase(registryName);
    }

    /**
     * Prefers a key ending in a numeric id; otherwise returns the first matching key in the given
     * sorted order, or null when none matches.
     */
    private static String findRegistryStatKey(List<String> registeredKeys,
                                              Map<String, String> registryNamesByStatKey,
                                              String prefix,
                                              String registryName) {
        String fallback = null;
        for (String key : registeredKeys) {
            if (!key.startsWith(prefix)
                    || !registryName.equalsIgnoreCase(registryNamesByStatKey.get(key))) {
                continue;
            }
            if (isNumericItemStatKey(key)) return key;
            if (fallback == null) fallback = key;
        }
        return fallback;
    }

    /**
     * Adds with saturation and removes keys whose total becomes zero. Example: 5 plus -5 removes
     * the key, and 2,147,483,000 plus 1,000 stores 2,147,483,647. A zero amount or a null key
     * changes nothing.
     */
    private static void addSaturated(Map<String, Integer> values, String key, int amount) {
        if (key == null || amount == 0) return;
        Integer old = values.get(key);
        long combined = (old == null ? 0L : old.intValue()) + amount;
        int clamped = combined > Integer.MAX_VALUE ? Integer.MAX_VALUE
                : combined < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) combined;
        if (clamped == 0) values.remove(key);
        else values.put(key, Integer.valueOf(clamped));
    }

    /**
     * True for mine, craft, use and break keys whose last dotted segment is all digits. Example:
     * stat.craftItem.256 is numeric, stat.craftItem.autogen.x is not.
     */
    private static boolean isNumericItemStatKey(String key) {
        int separator = key.lastIndexOf('.');
        if (separator < 0 || separator + 1 >= key.length()) return false;
        if (!key.startsWith("stat.mineBlock.") && !key.startsWith("stat.craftItem.")
                && !key.startsWith("stat.useItem.") && !key.startsWith("stat.breakItem.")) {
            return false;
        }
        for (int i = separator + 1; i < key.length(); ++i) {
            if (!Character.isDigit(key.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Joins a short category tag and the lower-cased registry name with a NUL character. Example:
     * stat.craftItem.256 for minecraft:iron_ingot gives craft, NUL, minecraft:iron_ingot. Other
     * key kinds or a missing name give null.
     */
    private static String logicalItemStatIdentity(String key, String registryName) {
        if (registryName == null) return null;
        String category;
        if (key.startsWith("stat.mineBlock.")) category = "mine";
        else if (key.startsWith("stat.craftItem.")) category = "craft";
        else if (key.startsWith("stat.useItem.")) category = "use";
        else if (key.startsWith("stat.breakItem.")) category = "break";
        else return null;
        return category + '\0' + registryName.toLowerCase(Locale.ROOT);
    }
    /**
     * Ids outside the array and empty slots are ignored.
     */
    private static void bindStatRegistryName(Map<String, String> registryNamesByStatKey,
                                             StatBase[] statistics,
                                             int id,
                                             String registryName) {
        if (id < 0 || id >= statistics.length) return;
        StatBase statistic = statistics[id];
        if (statistic == null || statistic.field_75975_e == null) return;
        /* Keep any registry name already bound to this statistic. */
        registryNamesByStatKey.putIfAbsent(statistic.field_75975_e, registryName);
    }

    /**
     * Maps a few entity ids to fixed names and otherwise turns underscores into spaces and splits
     * camel case. Example: CaveSpider gives Cave Spider.
     */
    private static String entityLabel(String id) {
        /* Both camera entity ids share one label. */
        if ("mc17101.camera".equalsIgnoreCase(id)
                || "mc17101.camera_entity".equalsIgnoreCase(id)) {
            return "Camera";
        }
        if ("mc17101.smart_giant".equalsIgnoreCase(id)) return "Giant";
        if ("PigZombie".equals(id)) return "Zombie Pigman";
        if ("LavaSlime".equals(id)) return "Magma Cube";
        if ("MushroomCow".equals(id)) return "Mooshroom";
        if ("EntityHorse".equals(id)) return "Horse";
        if ("Ozelot".equals(id)) return "Ocelot";
        return splitWords(id.replace('_', ' '));
    }

    /**
     * Builds a label from the last dotted segment. Example: stat.mc17101.longestLifeSeconds gives
     * Longest Life Seconds; a segment that is empty after cleanup gives Okänd statistik.
     */
    private static String prettifyKey(String key) {
        String value = key;
        int lastDot = value.lastIndexOf('.');
        if (lastDot >= 0 && lastDot + 1 < value.length()) {
            value = value.substring(lastDot + 1);
        }
        value = splitWords(value.replace('_', ' ').replace('-', ' '));
        if (value.isEmpty()) return "Okänd statistik";
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Adds a space only where an upper-case letter follows a lower-case one. Example: PigZombie
     * gives Pig Zombie, while XPLevel stays unchanged.
     */
    private static String splitWords(String value) {
        StringBuilder result = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); ++i) {
            char current = value.charAt(i);
            if (i > 0
                    && Character.isUpperCase(current)
                    && Character.isLowerCase(value.charAt(i - 1))) {
                result.append(' ');
            }
            result.append(current);
        }
        return result.toString();
    }

    /** Escape user-controlled text for MediaWiki wikitext rather than HTML output. */
    static String escapeWikitext(String value) {
        // Replaces characters that open links, templates, table cells, bold or italic markup,
        // signatures, entities and tags with entities, and turns line breaks into spaces so a
        // value stays on one wikitext line.
        StringBuilder escaped = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); ++i) {
            char character = value.charAt(i);
            switch (character) {
                case '[': escaped.append("&#91;"); break;
                case ']': escaped.append("&#93;"); break;
                case '{': escaped.append("&#123;"); break;
                case '}': escaped.append("&#125;"); break;
                case '|': escaped.append("&#124;"); break;
                case '\'': escaped.append("&#39;"); break;
                /* Only a repeated underscore is escaped, so __MAGIC__ words cannot form
                 * while single underscores in names stay readable. */
                case '_':
                    // "a__b" becomes "a_&#95;b", and "a___b" becomes "a_&#95;&#95;b".
                    escaped.append(i > 0 && value.charAt(i - 1) == '_' ? "&#95;" : "_");
                    break;
                case '~': escaped.append("&#126;"); break;
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '\r':
                case '\n': escaped.append(' '); break;
                default: escaped.append(character); break;
            }
        }
        return escaped.toString();
    }

    /** Escape user-controlled text inside a double-quoted HTML attribute. */
    static String escapeHtmlAttribute(String value) {
        // Escapes the characters that could end or break a double-quoted attribute value, and
        // turns line breaks into spaces.
        StringBuilder escaped = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); ++i) {
            char character = value.charAt(i);
            switch (character) {
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '\r':
                case '\n': escaped.append(' '); break;
                default: escaped.append(character); break;
            }
        }
        return escaped.toString();
    }

    /**
     * Drops the .json suffix; the listing filter ensures that every file passed here ends with it.
     */
    private static String stem(File file) {
        String name = file.getName();
        return name.substring(0, name.length() - ".json".length());
    }

    /**
     * Returns null for stems that UUID.fromString rejects.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Accepts 1 to 16 ASCII letters, digits and underscores; anything else, including null, gives
     * null. Example: Steve_42 passes, Ström fails.
     */
    private static String validPlayerName(String name) {
        if (name == null || name.length() < 1 || name.length() > 16) return null;
        for (int i = 0; i < name.length(); ++i) {
            char character = name.charAt(i);
            if ((character < 'A' || character > 'Z') && (character < 'a' || character > 'z')
                    && (character < '0' || character > '9') && character != '_') return null;
        }
        return name;
    }

    /**
     * Per-key metadata computed once by CaptureContext.facts and shared by every entry and board
     * built for that key.
     */
    private static final class KeyFacts {
        private final String key;
        private final String registryName;
        private final String label;
        private final StatsInventoryScanner.Category category;
        private final WikiStatIcons.Icon icon;
        private final long trackingStartEpochMillis;
        private final boolean historicalValuesBeforeTracking;
        private final long hodgepodgeTrackingStartEpochMillis;
        private final boolean partiallyTrackedMergedVariant;
        private final String sharedDescription;

        private KeyFacts(String key, String registryName, String label,
                         StatsInventoryScanner.Category category,
                         WikiStatIcons.Icon icon,
                         long trackingStartEpochMillis,
                         boolean historicalValuesBeforeTracking,
                         long hodgepodgeTrackingStartEpochMillis,
                         boolean partiallyTrackedMergedVariant,
                         String sharedDescription) {
            this.key = key;
            this.registryName = registryName;
            this.label = label;
            this.category = category;
            this.icon = icon;
            this.trackingStartEpochMillis = trackingStartEpochMillis;
            this.historicalValuesBeforeTracking = historicalValuesBeforeTracking;
            this.hodgepodgeTrackingStartEpochMillis = hodgepodgeTrackingStartEpochMillis;
            this.partiallyTrackedMergedVariant = partiallyTrackedMergedVariant;
            this.sharedDescription = sharedDescription;
        }
    }

    /**
     * Holds the server-side state load needs, all captured during one captureContext call. Its
     * collections are unmodifiable except the facts cache, which facts() changes on each lookup.
     */
    static final class CaptureContext {
        /** Facts cached per key for the icon catalogue they were computed with. */
        private final Map<String, KeyFacts> factsByKey = new HashMap<String, KeyFacts>();
        /**
         * The catalogue instance the cached facts were built with, compared by identity.
         */
        private WikiStatIcons.Catalog factsCatalog;
        private final File[] files;
        private final Map<String, String> namesByStem;
        private final Map<String, UUID> headIdsByStem;
        private final Map<String, Boolean> preferredHeadsByStem;
        private final Map<String, String> labelsByKey;
        private final Map<String, String> registryNamesByStatKey;
        private final Set<String> liveLeaderboardKeys;
        private final Set<String> persistedStatAllowlist;
        private final Set<String> damageableItemRegistryNames;
        private final File headCacheDirectory;
        private final File playerDataDirectory;
        private final Map<String, Map<String, Integer>> onlineStatistics;
        private final Map<String, Map<String, Set<String>>> onlineAchievementProgress;
        private final Set<String> requiredBiomes;
        private final WikiDerivedStats.Capture derivedStats;
        private final WikiStatsUptime.Snapshot uptime;
        private final WikiStatsSupplemental.Snapshot supplemental;
        private final HodgepodgeStatHistory.Snapshot hodgepodge;
        private final EmptyBoards emptyBoards;

        private CaptureContext(File[] files, Map<String, String> namesByStem,
                               Map<String, UUID> headIdsByStem,
                               Map<String, Boolean> preferredHeadsByStem,
                               Map<String, String> labelsByKey,
                               Map<String, String> registryNamesByStatKey,
                               Set<String> liveLeaderboardKeys,
                               Set<String> persistedStatAllowlist,
                               Set<String> damageableItemRegistryNames,
                               File headCacheDirectory,
                               File playerDataDirectory,
                               Map<String, Map<String, Integer>> onlineStatistics,
                               Map<String, Map<String, Set<String>>> onlineAchievementProgress,
                               Set<String> requiredBiomes,
                               WikiDerivedStats.Capture derivedStats,
                               WikiStatsUptime.Snapshot uptime,
                               WikiStatsSupplemental.Snapshot supplemental,
                               HodgepodgeStatHistory.Snapshot hodgepodge,
                               EmptyBoards emptyBoards) {
            this.files = files;
            this.namesByStem = namesByStem;
            this.headIdsByStem = headIdsByStem;
            this.preferredHeadsByStem = preferredHeadsByStem;
            this.labelsByKey = labelsByKey;
            this.registryNamesByStatKey = registryNamesByStatKey;
            this.liveLeaderboardKeys = liveLeaderboardKeys;
            this.persistedStatAllowlist = persistedStatAllowlist;
            this.damageableItemRegistryNames = damageableItemRegistryNames;
            this.headCacheDirectory = headCacheDirectory;
            this.playerDataDirectory = playerDataDirectory;
            this.onlineStatistics = onlineStatistics;
            this.onlineAchievementProgress = onlineAchievementProgress;
            this.requiredBiomes = requiredBiomes;
            this.derivedStats = derivedStats;
            this.uptime = uptime;
            this.supplemental = supplemental;
            this.hodgepodge = hodgepodge;
            this.emptyBoards = emptyBoards;
        }

        File getHeadCacheDirectory() {
            return headCacheDirectory;
        }

        /**
         * Returns cached facts and clears the whole cache when a different catalogue instance is
         * passed. Facts combine the label, category, icon, supplemental and hodgepodge tracking
         * data and the shared description for the key.
         */
        KeyFacts facts(String key, WikiStatIcons.Catalog iconCatalog) {
            if (factsCatalog != iconCatalog) {
                /* A different catalogue invalidates every cached fact. */
                factsByKey.clear();
                factsCatalog = iconCatalog;
            }
            KeyFacts facts = factsByKey.get(key);
            if (facts == null) {
                String registryName = registryNamesByStatKey.get(key);
                facts = new KeyFacts(key, registryName,
                        friendlyLabel(key, labelsByKey.get(key), registryName),
                        StatsInventoryScanner.categoryOf(key),
                        iconCatalog.iconForStat(key, registryNamesByStatKey),
                        supplemental.getTrackingStartEpochMillis(key),
                        supplemental.hadHistoricalValuesBeforeTracking(key),
                        hodgepodge.getTrackingStartEpochMillis(key, registryName),
                        hodgepodge.hasPartiallyTrackedMergedVariant(key, registryName),
                        WikiStatSemantics.sharedDescription(key, registryName));
                factsByKey.put(key, facts);
            }
            return facts;
        }

        /**
         * Detail text for a key, with the damageable flag looked up by the key's registry name.
         */
        String detailDescription(KeyFacts facts) {
            return WikiStatSemantics.detailDescription(facts.key, facts.registryName,
                    damageableItemRegistryNames.contains(facts.registryName));
        }
    }

    /**
     * Key sets for boards shown even without values; the kill and killed-by sets force their
     * boards' category.
     */
    private static final class EmptyBoards {
        private final Set<String> statKeys;
        private final Set<String> killStatKeys;
        private final Set<String> killedByStatKeys;

        private EmptyBoards(Set<String> statKeys, Set<String> killStatKeys,
                Set<String> killedByStatKeys) {
            this.statKeys = statKeys;
            this.killStatKeys = killStatKeys;
            this.killedByStatKeys = killedByStatKeys;
        }
    }

    /**
     * One wiki player, built from one file or merged from several. entries is replaced once by
     * addAchievementProgressEntries, and anchor and headIndex are set after sorting.
     */
    private static final class PlayerData {
        private final String identity;
        private final String baseDisplayName;
        private List<StatEntry> entries;
        private final Map<String, Set<String>> achievementProgress;
        private final Set<String> completedProgressAchievements;
        private final UUID headId;
        private final boolean preferredHead;
        private final String displayName;
        private String anchor;
        private int headIndex;

        private PlayerData(String identity, String baseDisplayName, List<StatEntry> entries,
                           Map<String, Set<String>> achievementProgress,
                           Set<String> completedProgressAchievements,
                           UUID headId, boolean preferredHead) {
            this.identity = identity;
            this.baseDisplayName = baseDisplayName;
            // Entries and completed keys go into new collections, so a merged player does not
            // share these lists with the players it came from.
            this.entries = new ArrayList<StatEntry>(entries);
            this.achievementProgress = WikiAchievementProgress.deepCopy(achievementProgress);
            this.completedProgressAchievements = new LinkedHashSet<String>(completedProgressAchievements);
            this.headId = headId;
            this.preferredHead = preferredHead;
            this.displayName = baseDisplayName;
        }

        /**
         * Counts rank-1 entries outside achievements; when several players tie for first, each of
         * them gets the count.
         */
        private int firstPlaceCount() {
            int count = 0;
            for (StatEntry entry : entries) {
                if (entry.category != StatsInventoryScanner.Category.ACHIEVEMENTS && entry.rank == 1) {
                    ++count;
                }
            }
            return count;
        }
    }

    /**
     * One value for one key of one player. buildLeaderboards fills in rank and leaderboard;
     * progressTotal is positive only for achievement-progress entries.
     */
    private static final class StatEntry {
        private final String key;
        private final String label;
        private final int value;
        private final StatsInventoryScanner.Category category;
        private final WikiStatIcons.Icon icon;
        private final long trackingStartEpochMillis;
        private final boolean historicalValuesBeforeTracking;
        private final long hodgepodgeTrackingStartEpochMillis;
        private final boolean partiallyTrackedMergedVariant;
        private final String sharedDescription;
        private final int progressTotal;
        private final boolean completed;
        private Leaderboard leaderboard;
        private int rank;

        private StatEntry(String key, String label, int value,
                          StatsInventoryScanner.Category category,
                          WikiStatIcons.Icon icon,
                          long trackingStartEpochMillis,
                          boolean historicalValuesBeforeTracking,
                          long hodgepodgeTrackingStartEpochMillis,
                          boolean partiallyTrackedMergedVariant,
                          String sharedDescription,
                          int progressTotal, boolean completed) {
            this.key = key;
            this.label = label;
            this.value = value;
            this.category = category;
            this.icon = icon;
            this.trackingStartEpochMillis = trackingStartEpochMillis;
            this.historicalValuesBeforeTracking = historicalValuesBeforeTracking;
            this.hodgepodgeTrackingStartEpochMillis = hodgepodgeTrackingStartEpochMillis;
            this.partiallyTrackedMergedVariant = partiallyTrackedMergedVariant;
            this.sharedDescription = sharedDescription;
            this.progressTotal = progressTotal;
            this.completed = completed;
        }
    }

    /**
     * A ranked board. values is filled while buildLeaderboards attaches entries and then sorted by
     * RANK_ORDER; progressTotal can grow as entries are attached.
     */
    private static final class Leaderboard {
        private final String key;
        private final String label;
        private final StatsInventoryScanner.Category category;
        private final WikiStatIcons.Icon icon;
        private final long trackingStartEpochMillis;
        private final boolean historicalValuesBeforeTracking;
        private final long hodgepodgeTrackingStartEpochMillis;
        private final boolean partiallyTrackedMergedVariant;
        private final String sharedDescription;
        private final String detailDescription;
        private int progressTotal;
        private final List<RankedValue> values = new ArrayList<RankedValue>();
        private String anchor;

        private Leaderboard(String key, String label, StatsInventoryScanner.Category category,
                            WikiStatIcons.Icon icon, long trackingStartEpochMillis,
                            boolean historicalValuesBeforeTracking,
                            long hodgepodgeTrackingStartEpochMillis,
                            boolean partiallyTrackedMergedVariant,
                            String sharedDescription, String detailDescription) {
            this.key = key;
            this.label = label;
            this.category = category;
            this.icon = icon;
            this.trackingStartEpochMillis = trackingStartEpochMillis;
            this.historicalValuesBeforeTracking = historicalValuesBeforeTracking;
            this.hodgepodgeTrackingStartEpochMillis = hodgepodgeTrackingStartEpochMillis;
            this.partiallyTrackedMergedVariant = partiallyTrackedMergedVariant;
            this.sharedDescription = sharedDescription;
            this.detailDescription = detailDescription;
        }
    }

    /**
     * Pairs a player with one entry; its rank equals the rank stored on that entry.
     */
    private static final class RankedValue {
        private final PlayerData player;
        private final StatEntry stat;
        private int rank;

        private RankedValue(PlayerData player, StatEntry stat) {
            this.player = player;
            this.stat = stat;
        }
    }
}
