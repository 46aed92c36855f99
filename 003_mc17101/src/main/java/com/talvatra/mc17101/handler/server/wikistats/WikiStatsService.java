/*
 * Runs the operator wiki-statistics commands: a login test, icon setup, the death-overview
 * publish, the complete statistics publish (by hand or from the daily scheduler), a dry scan, and
 * the settings for automatic publishing and player-name aliases. Each start method checks its
 * config, claims the shared operationRunning gate, and on the server thread resolves the world's
 * stats directory and captures a snapshot context. It then queues the network and rendering work
 * on the single worker. Every early return resets the gate, and so does the worker task's finally
 * block. Results go back to the server thread through reply, which schedules sendTranslated.
 */
package com.talvatra.mc17101.handler.server.wikistats;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.WikiStatsConfig;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.registry.LanguageRegistry;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.command.ICommandSender;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.common.DimensionManager;

/**
 * Coordinates operator-triggered wiki statistics commands.
 *
 * <p>World file snapshots are captured on the server thread; all network and
 * wikitext generation work runs on a single daemon worker. A process-wide
 * one-slot operation gate prevents overlapping wiki operations.
 */
public final class WikiStatsService {

    /**
     * Total tries per wiki step, counting the first; retryWikiStep gives up when the attempt
     * number reaches this value.
     */
    private static final int WIKI_ATTEMPTS = 4;
    /**
     * Pause before retry n is entry n-1, so there must be at least WIKI_ATTEMPTS - 1 entries. With
     * four attempts that all fail transiently, the waits are 2 s, 5 s and 10 s (17 s in all), and
     * the fourth failure is thrown.
     */
    private static final long[] WIKI_RETRY_DELAYS_MS = new long[] { 2_000L, 5_000L, 10_000L };
    /**
     * The all-stats target is compared to this title to decide whether the legacy wrapper lines
     * and the legacy redirect page are handled.
     */
    private static final String PUBLIC_ALL_STATS_PAGE = "Serverstatistik";
    private static final String LEGACY_ALL_STATS_SUBPAGE = "Serverstatistik/Alla";
    private static final String LEGACY_DEATHS_WRAPPER_LINE = "{{Serverstatistik/Data}}";
    private static final String LEGACY_ALL_STATS_WRAPPER_LINE = "{{Serverstatistik/Alla/Data}}";
    /**
     * Written into the redirect wikitext by legacyRedirectWikitext and also passed as that page's
     * fingerprint, so the two always carry the same value.
     */
    private static final String LEGACY_REDIRECT_FINGERPRINT = "8d1b90990328d41d29d92583b1db81c7f74f1ebfc4e2a049832cd341f4a5ff83";

    /**
     * A single thread runs queued wiki tasks one after another, and as a daemon it does not keep
     * the JVM alive at shutdown.
     */
    private static final ExecutorService HTTP_WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BTB-WikiStats");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Claimed with compareAndSet(false, true) by each start method, and reset on every path that
     * does not hand work to the worker and in each worker task's finally block.
     */
    private static final AtomicBoolean operationRunning = new AtomicBoolean();
    /**
     * Set by the worker after a successful icon setup and cleared by resetSession; volatile makes
     * the change visible across threads. While true, complete publishes skip republishing the
     * icons.
     */
    private static volatile boolean iconResourcesReady;

    private WikiStatsService() {}

    /**
     * Logs into the configured wiki account without importing or writing.
     *
     * <p>Validation happens on the server thread before the worker starts, and
     * the process-wide gate is only released after the HTTP operation has either
     * succeeded or failed.</p>
     */
    public static boolean startConnectionTest(ICommandSender sender) {
        // Only the connection settings are checked, because this test logs in and writes nothing.
        String configError = WikiStatsConfig.connectionValidationError();
        if (configError != null) {
            sendTranslated(sender, "commands.wikistats.configMissing", configError);
            return false;
        }

        // The gate is claimed after the config check, so a config error never leaves it held.
        if (!operationRunning.compareAndSet(false, true)) {
            sendTranslated(sender, "commands.wikistats.busy");
            return false;
        }

        sendTranslated(sender, "commands.wikistats.testing");

        HTTP_WORKER.execute(() -> {
            try {
                // A new client is built per operation from the apiUrl read on the worker, so it
                // reflects the config at run time.
                MediaWikiClient client = new MediaWikiClient(WikiStatsConfig.apiUrl);
                MediaWikiClient.TestResult result = client.testLogin(
                    WikiStatsConfig.botUsername,
                    WikiStatsConfig.botPassword);
                OnePointSevenMod.LOG.info(
                    "Wiki statistics connection test succeeded as {} (create pages: {}, upload: {}, replace uploads: {})",
                    result.getLoggedInName(),
                    result.canCreatePages(),
                    result.canUpload(),
                    result.canReplaceUploads());
                // The three permission flags are turned into "yes"/"no" strings for the translated
                // message.
                reply(
                    sender,
                    "commands.wikistats.success",
                    result.getLoggedInName(),
                    result.canCreatePages() ? "yes" : "no",
                    result.canUpload() ? "yes" : "no",
                    result.canReplaceUploads() ? "yes" : "no");
            } catch (IOException | RuntimeException exception) {
                String message = safeMessage(exception);
                OnePointSevenMod.LOG.warn("Wiki statistics connection test failed: {}", message);
                reply(sender, "commands.wikistats.failed", message);
            } finally {
                // Runs on success and on failure alike, so the next command can claim the gate.
                operationRunning.set(false);
            }
        });
        return true;
    }

    /**
     * Uploads/reuses the managed Minecraft-item sprite and publishes the page
     * style, the {@code {{BTBI}}} icon template and the marker template.
     */
    public static boolean startIconSetup(ICommandSender sender) {
        String configError = WikiStatsConfig.connectionValidationError();
        if (configError != null) {
            sendTranslated(sender, "commands.wikistats.configMissing", configError);
            return false;
        }
        if (!operationRunning.compareAndSet(false, true)) {
            sendTranslated(sender, "commands.wikistats.busy");
            return false;
        }

        // The managed sprite file name is repeated in publishIconResources, so the two literals
        // must be changed together.
        sendTranslated(sender, "commands.wikistats.iconsPreparing",
            "BTB-WikiStats-Icons-v3.png");
        // execute throws a RuntimeException such as RejectedExecutionException when the executor
        // refuses the task. The catch below then resets the gate, because the task that would
        // reset it will never run.
        try {
            HTTP_WORKER.execute(() -> {
                try {
                    MediaWikiClient client = new MediaWikiClient(WikiStatsConfig.apiUrl);
                    IconSetupResult result = publishIconResources(client);
                    // Set only after publishIconResources returns without throwing, so a failed
                    // setup is tried again by the next complete publish.
                    iconResourcesReady = true;

                    if (result.isChanged()) {
                        OnePointSevenMod.LOG.info(
                            "Prepared {} managed wiki statistic icons in {} as {}",
                            result.iconCount,
                            result.fileName,
                            result.loggedInName);
                        reply(
                            sender,
                            "commands.wikistats.iconsUploaded",
                            result.fileName,
                            result.iconCount);
                    } else {
                        OnePointSevenMod.LOG.info(
                            "Managed wiki icon resources {} are already current",
                            result.fileName);
                        reply(
                            sender,
                            "commands.wikistats.iconsUnchanged",
                            result.fileName,
                            result.iconCount);
                    }
                } catch (IOException | RuntimeException failure) {
                    String message = safeMessage(failure);
                    OnePointSevenMod.LOG.warn("Wiki icon setup failed: {}", message);
                    reply(sender, "commands.wikistats.failed", message);
                } finally {
                    operationRunning.set(false);
                }
            });
            return true;
        } catch (RuntimeException exception) {
            operationRunning.set(false);
            String message = safeMessage(exception);
            OnePointSevenMod.LOG.warn("Could not start wiki icon setup: {}", message);
            sendTranslated(sender, "commands.wikistats.failed", message);
            return false;
        }
    }

    /**
     * Re-imports current Minecraft stats and writes only the managed
     * death-overview page.
     */
    public static boolean startPublish(ICommandSender sender) {
        // The overview needs its own data page and objective settings, so it uses
        // overviewValidationError instead of the connection check.
        String configError = WikiStatsConfig.overviewValidationError();
        if (configError != null) {
            sendTranslated(sender, "commands.wikistats.configMissing", configError);
            return false;
        }
        if (!operationRunning.compareAndSet(false, true)) {
            sendTranslated(sender, "commands.wikistats.busy");
            return false;
        }

        // Read on the server thread; if it is null, the gate is reset before returning because no
        // worker task will be queued.
        File worldDirectory = DimensionManager.getCurrentSaveRootDirectory();
        if (worldDirectory == null) {
            operationRunning.set(false);
            sendTranslated(
                sender,
                "commands.wikistats.failed",
                "The active world directory is unavailable");
            return false;
        }
        AllStatsWikiSnapshot.CaptureContext inputContext;
        try {
            // The context is captured on the server thread from the world's stats subdirectory;
            // the worker later does the heavy load from this context.
            inputContext = AllStatsWikiSnapshot.captureContext(new File(worldDirectory, "stats"));
        } catch (IOException | RuntimeException exception) {
            operationRunning.set(false);
            String message = safeMessage(exception);
            OnePointSevenMod.LOG.warn("Could not snapshot wiki statistics: {}", message);
            sendTranslated(sender, "commands.wikistats.failed", message);
            return false;
        }

        sendTranslated(sender, "commands.wikistats.overviewPreparing");
        try {
            HTTP_WORKER.execute(() -> {
                try {
                    AllStatsWikiSnapshot fullSnapshot = AllStatsWikiSnapshot.load(inputContext);
                    ScoreboardWikiSnapshot snapshot =
                        fullSnapshot.deathOverview(WikiStatsConfig.scoreboardObjective);
                    String wikitext = snapshot.renderWikitext();
                    MediaWikiClient client = new MediaWikiClient(WikiStatsConfig.apiUrl);
                    // Each wiki write goes through retryWikiStep, so transient HTTP failures are
                    // retried before the operator sees an error.
                    MediaWikiClient.PublishResult result = retryWikiStep(
                        "deaths overview",
                        () -> client.publishExistingManagedPage(
                            WikiStatsConfig.botUsername,
                            WikiStatsConfig.botPassword,
                            WikiStatsConfig.dataPage,
                            wikitext,
                            snapshot.getFingerprint(),
                            snapshot.getObjectiveName()));

                    // isChanged decides between the success reply with the entry count and the
                    // already-current reply.
                    if (result.isChanged()) {
                        OnePointSevenMod.LOG.info(
                            "Published {} wiki statistics entries as {}",
                            snapshot.size(),
                            result.getLoggedInName());
                        reply(
                            sender,
                            "commands.wikistats.publishSuccess",
                            snapshot.size());
                    } else {
                        OnePointSevenMod.LOG.info(
                            "Wiki statistics already match the {} snapshot",
                            snapshot.getObjectiveName());
                        reply(sender, "commands.wikistats.publishUnchanged");
                    }
                } catch (IOException | RuntimeException failure) {
                    String message = safeMessage(failure);
                    OnePointSevenMod.LOG.warn(
                        "Wiki statistics publish failed: {}",
                        message);
                    reply(sender, "commands.wikistats.failed", message);
                } finally {
                    operationRunning.set(false);
                }
            });
            return true;
        } catch (RuntimeException exception) {
            operationRunning.set(false);
            String message = safeMessage(exception);
            OnePointSevenMod.LOG.warn("Could not start wiki statistics publish: {}", message);
            sendTranslated(sender, "commands.wikistats.failed", message);
            return false;
        }
    }

    /** Publication start result used by the daily scheduler. */
    enum StartOutcome { STARTED, BUSY, FAILED }

    /** One wiki step that may fail with an I/O error. */
    private interface WikiIoOperation<T> {

        T run() throws IOException;
    }

    /**
     * Imports the complete statistics and publishes the all-stats page, plus the
     * legacy redirect page when the public statistics page is the target.
     */
    public static boolean startAllStatsPublish(ICommandSender sender) {
        // A null date selects a manual run, so config and busy results are reported to the sender
        // and the scheduler is not notified.
        return startAllStatsPublish(sender, null) == StartOutcome.STARTED;
    }

    /**
     * Runs the scheduled export after re-reading the current configuration.
     *
     * <p>The publish date is recorded only after the complete page and the
     * overview have both been published successfully.</p>
     */
    static StartOutcome startAutomaticPublish(ICommandSender sender, String targetDate) {
        // Returns FAILED early without any chat message when the date is missing or the daily
        // config is invalid.
        if (targetDate == null || WikiStatsConfig.dailyValidationError() != null) {
            return StartOutcome.FAILED;
        }
        return startAllStatsPublish(sender, targetDate);
    }

    /** Re-enters the scheduler after the worker-owned operation has unlocked. */
    private static void notifyScheduler(String targetDate, boolean succeeded) {
        // Manual runs pass a null date and do not involve the scheduler.
        if (targetDate == null) return;
        try {
            // Called from the worker's finally block after the gate is released, so the callback
            // runs on the server thread with the gate already free.
            ServerThreadUtil.addScheduledTask(
                () -> WikiStatsScheduler.INSTANCE.onAutomaticPublishFinished(targetDate, succeeded));
        } catch (IllegalStateException ignored) {
            // Server is stopping.
        }
    }

    public static void setAutomaticPublishing(ICommandSender sender, boolean enabled) {
        // Settings are checked only when enabling; disabling is always accepted.
        if (enabled) {
            String configError = WikiStatsConfig.dailyValidationError();
            if (configError != null) {
                sendTranslated(sender, "commands.wikistats.configMissing", configError);
                return;
            }
        }
        WikiStatsConfig.setEnabled(enabled);
        if (enabled) {
            sendTranslated(sender, "commands.wikistats.autoEnabled", WikiStatsConfig.dailyPublishHour);
            // Enabling also asks the scheduler to publish right away instead of waiting for the
            // daily hour.
            WikiStatsScheduler.INSTANCE.requestImmediatePublish();
        } else {
            sendTranslated(sender, "commands.wikistats.autoDisabled");
        }
    }

    public static void showAutomaticPublishing(ICommandSender sender) {
        String lastDate = WikiStatsConfig.lastAutomaticPublishDate;
        // A null or whitespace-only stored date is shown as "never".
        if (lastDate == null || lastDate.trim().isEmpty()) {
            lastDate = "never";
        }
        sendTranslated(
            sender,
            "commands.wikistats.autoStatus",
            WikiStatsConfig.enabled ? "on" : "off",
            WikiStatsConfig.dailyPublishHour,
            lastDate);
    }

    public static void addPlayerNameAlias(ICommandSender sender, String oldName, String currentName) {
        try {
            WikiStatsConfig.addPlayerNameAlias(oldName, currentName);
            // The reply shows what canonicalPlayerName returns for oldName after the alias is
            // added.
            sendTranslated(
                sender,
                "commands.wikistats.aliasAdded",
                oldName,
                WikiStatsConfig.canonicalPlayerName(oldName));
        } catch (IllegalArgumentException exception) {
            // The config's rejection message is passed through safeMessage, so it is shortened and
            // has the password hidden.
            sendTranslated(sender, "commands.wikistats.aliasInvalid", safeMessage(exception));
        }
    }

    public static void removePlayerNameAlias(ICommandSender sender, String oldName) {
        if (WikiStatsConfig.removePlayerNameAlias(oldName)) {
            sendTranslated(sender, "commands.wikistats.aliasRemoved", oldName);
        } else {
            sendTranslated(sender, "commands.wikistats.aliasMissing", oldName);
        }
    }

    public static void listPlayerNameAliases(ICommandSender sender) {
        List<String> aliases = WikiStatsConfig.getPlayerNameAliases();
        if (aliases.isEmpty()) {
            sendTranslated(sender, "commands.wikistats.aliasEmpty");
        } else {
            // Aliases are joined into one line with ", " between entries.
            sendTranslated(sender, "commands.wikistats.aliasList", String.join(", ", aliases));
        }
    }

    /**
     * Shared by manual and automatic runs; automaticDate is null for manual runs and is the date
     * to record for scheduled ones.
     */
    private static StartOutcome startAllStatsPublish(ICommandSender sender, String automaticDate) {
        boolean automatic = automaticDate != null;
        // Scheduled runs check the stricter daily settings, and manual runs check only the
        // all-stats settings.
        String configError = automatic
            ? WikiStatsConfig.dailyValidationError()
            : WikiStatsConfig.allStatsValidationError();
        if (configError != null) {
            // Scheduled runs send no chat for config or busy outcomes, because the scheduler acts
            // on the returned outcome; world-directory and capture failures below still message
            // the sender.
            if (!automatic) {
                sendTranslated(sender, "commands.wikistats.configMissing", configError);
            }
            return StartOutcome.FAILED;
        }
        if (!operationRunning.compareAndSet(false, true)) {
            if (!automatic) {
                sendTranslated(sender, "commands.wikistats.busy");
            }
            return StartOutcome.BUSY;
        }

        File worldDirectory = DimensionManager.getCurrentSaveRootDirectory();
        if (worldDirectory == null) {
            operationRunning.set(false);
            sendTranslated(
                sender,
                "commands.wikistats.failed",
                "The active world directory is unavailable");
            return StartOutcome.FAILED;
        }

        // The preparing message is sent before the capture, so scheduled runs announce themselves
        // too.
        sendTranslated(sender, "commands.wikistats.allPreparing");
        AllStatsWikiSnapshot.CaptureContext inputContext;
        try {
            inputContext = AllStatsWikiSnapshot.captureContext(new File(worldDirectory, "stats"));
        } catch (IOException | RuntimeException exception) {
            operationRunning.set(false);
            String message = safeMessage(exception);
            OnePointSevenMod.LOG.warn(
                "Could not prepare the complete wiki statistics snapshot: {}",
                message);
            sendTranslated(sender, "commands.wikistats.failed", message);
            return StartOutcome.FAILED;
        }
        try {
            HTTP_WORKER.execute(() -> {
                boolean success = false;
                try {
                    MediaWikiClient client = new MediaWikiClient(WikiStatsConfig.apiUrl);
                    // Icons are published at most once per session before a complete export;
                    // resetSession or a failed setup makes this run again.
                    if (!iconResourcesReady) {
                        IconSetupResult icons = publishIconResources(client);
                        iconResourcesReady = true;
                        OnePointSevenMod.LOG.info(
                            "Verified {} managed wiki statistic icons before the complete export (changed: {})",
                            icons.iconCount,
                            icons.isChanged());
                    }
                    AllStatsWikiSnapshot snapshot = AllStatsWikiSnapshot.load(inputContext);
                    long estimatedBytes = snapshot.estimateWikitextBytes();
                    // Oversized pages are rejected after the icon check but before player heads
                    // are built or the page is written, so the wiki page is left untouched.
                    if (estimatedBytes > 2_185_000L) {
                        throw new IOException("The all-stats page would be about "
                            + estimatedBytes + " bytes, over the "
                            + 1_900_000
                            + "-byte limit; nothing was fetched or published");
                    }
                    // The head sprite is built from the snapshot's profiles, using the cache
                    // directory captured with the input context.
                    WikiPlayerHeads.Sprite playerHeads = WikiPlayerHeads.buildSprite(
                        snapshot.getHeadProfiles(),
                        inputContext.getHeadCacheDirectory());
                    boolean headsChanged = publishPlayerHeadResources(client, playerHeads);
                    OnePointSevenMod.LOG.info(
                        "Verified {} managed wiki player heads before the complete export (changed: {})",
                        playerHeads.getProfileCount(),
                        headsChanged);
                    // The rendered page refers to the player-head style page, so the head
                    // resources are published before the page itself.
                    String wikitext = snapshot.renderWikitext(playerHeads.getStylePageTitle());
                    MediaWikiClient.PublishResult result = retryWikiStep(
                        "statistics page",
                        () -> client.publishFullStatisticsPage(
                            WikiStatsConfig.botUsername,
                            WikiStatsConfig.botPassword,
                            WikiStatsConfig.allStatsDataPage,
                            wikitext,
                            snapshot.getFingerprint(),
                            PUBLIC_ALL_STATS_PAGE.equals(WikiStatsConfig.allStatsDataPage)
                                ? new String[] {
                                    LEGACY_DEATHS_WRAPPER_LINE,
                                    LEGACY_ALL_STATS_WRAPPER_LINE
                                }
                                : new String[0]));
                    boolean changed = result.isChanged();
                    if (PUBLIC_ALL_STATS_PAGE.equals(WikiStatsConfig.allStatsDataPage)) {
                        // A redirect failure is logged and swallowed, so a successful main-page
                        // publish still counts as success.
                        try {
                            MediaWikiClient.PublishResult redirectResult = retryWikiStep(
                                "legacy redirect",
                                () -> client.publishFullStatisticsPage(
                                    WikiStatsConfig.botUsername,
                                    WikiStatsConfig.botPassword,
                                    LEGACY_ALL_STATS_SUBPAGE,
                                    legacyRedirectWikitext(),
                                    LEGACY_REDIRECT_FINGERPRINT,
                                    LEGACY_ALL_STATS_WRAPPER_LINE));
                            // changed combines the main page and the redirect, and picks the
                            // manual reply below. The logging just after uses only the main page's
                            // result.
                            changed |= redirectResult.isChanged();
                            OnePointSevenMod.LOG.info(
                                "Verified the legacy wiki statistics redirect {} -> {} (changed: {})",
                                LEGACY_ALL_STATS_SUBPAGE,
                                PUBLIC_ALL_STATS_PAGE,
                                redirectResult.isChanged());
                        } catch (IOException | RuntimeException failure) {
                            OnePointSevenMod.LOG.warn(
                                "Skipped the legacy wiki statistics redirect {}: {}",
                                LEGACY_ALL_STATS_SUBPAGE,
                                safeMessage(failure));
                        }
                    }
                    if (result.isChanged()) {
                        OnePointSevenMod.LOG.info(
                            "Published {} statistics/progress entries for {} players as {} ({} unresolved names)",
                            snapshot.getValueCount(),
                            snapshot.getPlayerCount(),
                            result.getLoggedInName(),
                            snapshot.getUnresolvedNames());
                    } else {
                        OnePointSevenMod.LOG.info(
                            "The complete wiki statistics already match {} players and {} statistics/progress entries",
                            snapshot.getPlayerCount(),
                            snapshot.getValueCount());
                    }
                    // Scheduled runs also publish the death overview from the same snapshot; if
                    // that step throws, success stays false and the date is not recorded.
                    if (automatic) {
                        ScoreboardWikiSnapshot overviewSnapshot =
                            snapshot.deathOverview(WikiStatsConfig.scoreboardObjective);
                        String overviewWikitext = overviewSnapshot.renderWikitext();
                        MediaWikiClient.PublishResult overviewResult = retryWikiStep(
                            "deaths overview",
                            () -> client.publishExistingManagedPage(
                                WikiStatsConfig.botUsername,
                                WikiStatsConfig.botPassword,
                                WikiStatsConfig.dataPage,
                                overviewWikitext,
                                overviewSnapshot.getFingerprint(),
                                overviewSnapshot.getObjectiveName()));
                        OnePointSevenMod.LOG.info(
                            "Daily wiki statistics publish completed (full page changed: {}, overview changed: {})",
                            changed,
                            overviewResult.isChanged());
                        try {
                            // The date is recorded on the server thread, and only after both the
                            // full page and the overview succeeded. If the server is stopping, the
                            // record is dropped.
                            ServerThreadUtil.addScheduledTask(
                                () -> WikiStatsConfig.recordAutomaticPublish(automaticDate));
                        } catch (IllegalStateException ignored) {
                            // Server is stopping.
                        }
                        reply(
                            sender,
                            "commands.wikistats.dailyPublishSuccess",
                            snapshot.getValueCount(),
                            snapshot.getPlayerCount(),
                            automaticDate);
                    } else if (changed) {
                        reply(
                            sender,
                            "commands.wikistats.allPublishSuccess",
                            snapshot.getValueCount(),
                            snapshot.getPlayerCount(),
                            snapshot.getUnresolvedNames());
                    } else {
                        reply(sender, "commands.wikistats.allPublishUnchanged");
                    }
                    // Reached only when every required step finished; notifyScheduler passes this
                    // flag on.
                    success = true;
                } catch (IOException | RuntimeException failure) {
                    String message = safeMessage(failure);
                    OnePointSevenMod.LOG.warn("Complete wiki statistics publish failed: {}", message);
                    reply(sender, "commands.wikistats.failed", message);
                } catch (OutOfMemoryError outOfMemory) {
                    OnePointSevenMod.LOG.error(
                        "Complete wiki statistics publish ran out of memory; the export is too large");
                    reply(
                        sender,
                        "commands.wikistats.failed",
                        "The export is too large for the available memory");
                } finally {
                    // The gate is reset before the scheduler is notified, so a scheduler callback
                    // that starts a new publish finds it free.
                    operationRunning.set(false);
                    notifyScheduler(automaticDate, success);
                }
            });
            return StartOutcome.STARTED;
        } catch (RuntimeException exception) {
            operationRunning.set(false);
            String message = safeMessage(exception);
            OnePointSevenMod.LOG.warn(
                "Could not start the complete wiki statistics publish: {}",
                message);
            sendTranslated(sender, "commands.wikistats.failed", message);
            return StartOutcome.FAILED;
        }
    }

    /**
     * The sprite is uploaded first because the stylesheet needs its direct URL; the templates are
     * then published in turn. Each write is retried separately, and the first step that fails
     * aborts the rest.
     */
    private static IconSetupResult publishIconResources(MediaWikiClient client) throws IOException {
        WikiStatIcons.Catalog catalog = WikiStatIcons.loadCatalog();
        WikiIconAssets.Sprite sprite = WikiIconAssets.loadBundledSprite();
        // The catalog, sprite, icon template and marker template are all built locally before any
        // network call.
        WikiStatIcons.Template template = WikiStatIcons.buildTemplate(catalog);
        WikiStatMarkers.Template markerTemplate = WikiStatMarkers.buildTemplate();
        MediaWikiClient.UploadResult spriteResult = retryWikiStep(
            "sprite upload",
            () -> client.publishManagedPng(
                WikiStatsConfig.botUsername,
                WikiStatsConfig.botPassword,
                "BTB-WikiStats-Icons-v3.png",
                sprite.getPng(),
                sprite.getFingerprint()));
        // Needs the URL returned by the upload step, which is why the upload must come before this
        // line.
        WikiStatIcons.Style style = WikiStatIcons.buildStyle(catalog, spriteResult.getDirectUrl());
        MediaWikiClient.PublishResult styleResult = retryWikiStep(
            "stylesheet",
            () -> client.publishManagedSupportPage(
                WikiStatsConfig.botUsername,
                WikiStatsConfig.botPassword,
                "Template:Serverikon/styles.css",
                style.getCss(),
                style.getFingerprint(),
                "sanitized-css",
                "Uppdaterar serverstatistikens Minecraft-ikonstil"));
        MediaWikiClient.PublishResult templateResult = retryWikiStep(
            "template",
            () -> client.publishManagedSupportPage(
                WikiStatsConfig.botUsername,
                WikiStatsConfig.botPassword,
                "Template:BTBI",
                template.getWikitext(),
                template.getFingerprint(),
                "wikitext",
                "Uppdaterar serverstatistikens Minecraft-ikonmall"));
        MediaWikiClient.PublishResult markerTemplateResult = retryWikiStep(
            "marker template",
            () -> client.publishManagedSupportPage(
                WikiStatsConfig.botUsername,
                WikiStatsConfig.botPassword,
                "Template:BTBM",
                markerTemplate.getWikitext(),
                markerTemplate.getFingerprint(),
                "wikitext",
                "Uppdaterar serverstatistikens mark\u00f6rmall"));
        // The setup counts as changed if any of the four published resources changed.
        boolean changed = styleResult.isChanged() || templateResult.isChanged()
            || markerTemplateResult.isChanged() || spriteResult.isChanged();
        // The icon count reported is the catalog size, not a count of uploaded files.
        return new IconSetupResult(
            catalog.size(),
            spriteResult.getFileName(),
            spriteResult.getLoggedInName(),
            changed);
    }

    /**
     * Publishes the head sprite, its stylesheet and the BTBH template in that order, and returns
     * true if any of the three changed.
     */
    private static boolean publishPlayerHeadResources(
        MediaWikiClient client,
        WikiPlayerHeads.Sprite sprite) throws IOException {
        WikiPlayerHeads.Template template = WikiPlayerHeads.buildTemplate();
        MediaWikiClient.UploadResult spriteResult = retryWikiStep(
            "player-head sprite upload",
            () -> client.publishManagedPng(
                WikiStatsConfig.botUsername,
                WikiStatsConfig.botPassword,
                sprite.getFileName(),
                sprite.getPng(),
                sprite.getFingerprint()));
        // Built from the uploaded file's direct URL, so the upload step must come first.
        WikiPlayerHeads.Style style = WikiPlayerHeads.buildStyle(sprite, spriteResult.getDirectUrl());
        MediaWikiClient.PublishResult styleResult = retryWikiStep(
            "player-head stylesheet",
            () -> client.publishManagedSupportPage(
                WikiStatsConfig.botUsername,
                WikiStatsConfig.botPassword,
                sprite.getStylePageTitle(),
                style.getCss(),
                style.getFingerprint(),
                "sanitized-css",
                "Uppdaterar serverstatistikens spelarhuvudstil"));
        MediaWikiClient.PublishResult templateResult = retryWikiStep(
            "player-head template",
            () -> client.publishManagedSupportPage(
                WikiStatsConfig.botUsername,
                WikiStatsConfig.botPassword,
                "Template:BTBH",
                template.getWikitext(),
                template.getFingerprint(),
                "wikitext",
                "Uppdaterar serverstatistikens spelarhuvudmall"));
        return spriteResult.isChanged() || styleResult.isChanged() || templateResult.isChanged();
    }

    /** Retries a wiki step on transient failures, up to {@link #WIKI_ATTEMPTS} attempts. */
    private static <T> T retryWikiStep(String stepName, WikiIoOperation<T> operation) throws IOException {
        IOException lastFailure = null;
        // Non-transient failures are rethrown at once; transient ones sleep and retry until the
        // last attempt, whose failure is rethrown.
        for (int attempt = 1; attempt <= WIKI_ATTEMPTS; attempt++) {
            try {
                return operation.run();
            } catch (IOException failure) {
                lastFailure = failure;
                if (attempt == WIKI_ATTEMPTS || !MediaWikiClient.isTransientFailure(failure)) {
                    throw failure;
                }
                // attempt runs from 1 to WIKI_ATTEMPTS - 1 here, so the index stays within the
                // delay array.
                long delayMillis = WIKI_RETRY_DELAYS_MS[attempt - 1];
                OnePointSevenMod.LOG.warn(
                    "Transient wiki {} failure on attempt {}/{}; retrying in {} ms: {}",
                    stepName,
                    attempt,
                    WIKI_ATTEMPTS,
                    delayMillis,
                    safeMessage(failure));
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag before turning the interruption into an
                    // IOException, so the caller's IOException handling reports it.
                    Thread.currentThread().interrupt();
                    throw new IOException("Wiki publishing was interrupted", interrupted);
                }
            }
        }
        throw lastFailure == null ? new IOException("Wiki step " + stepName + " failed") : lastFailure;
    }

    static String legacyRedirectWikitext() {
        // The page contains the redirect, the managed marker, and a hash comment holding the same
        // fingerprint that is passed when it is published.
        return "#REDIRECT [[" + PUBLIC_ALL_STATS_PAGE + "]]\n"
            + "<!-- BTB-WIKISTATS:MANAGED -->" + "\n"
            + "<!-- BTB-WIKISTATS:HASH:" + LEGACY_REDIRECT_FINGERPRINT + " -->\n";
    }

    /** Forgets that the managed icon resources were already published in this session. */
    static void resetSession() {
        iconResourcesReady = false;
    }

    static boolean operationRunningForTest() {
        return operationRunning.get();
    }

    /**
     * Scans the current world's raw statistics JSON files off the server thread
     * and reports the rendered page size (an exact dry render when no file was
     * skipped) and category-level cardinality.
     */
    public static boolean startScan(ICommandSender sender) {
        // No config check is made because the scan reads only local files; the gate still stops it
        // from overlapping a publish.
        if (!operationRunning.compareAndSet(false, true)) {
            sendTranslated(sender, "commands.wikistats.busy");
            return false;
        }

        File worldDirectory = DimensionManager.getCurrentSaveRootDirectory();
        if (worldDirectory == null) {
            operationRunning.set(false);
            sendTranslated(
                sender,
                "commands.wikistats.failed",
                "The active world directory is unavailable");
            return false;
        }
        File statsDirectory = new File(worldDirectory, "stats");
        AllStatsWikiSnapshot.CaptureContext inputContext;
        try {
            // The context is captured on the server thread for the exact size pass below; the
            // scanner itself reads statsDirectory on the worker.
            inputContext = AllStatsWikiSnapshot.captureContext(statsDirectory);
        } catch (IOException | RuntimeException exception) {
            operationRunning.set(false);
            String message = safeMessage(exception);
            OnePointSevenMod.LOG.warn("Could not prepare the wiki statistics scan: {}", message);
            sendTranslated(sender, "commands.wikistats.failed", message);
            return false;
        }

        sendTranslated(sender, "commands.wikistats.scanning");

        try {
            HTTP_WORKER.execute(() -> {
                try {
                    StatsInventoryScanner.Result result =
                        StatsInventoryScanner.scan(statsDirectory);
                    long sizeEstimate = result.getEstimatedWikitextBytes();
                    // With no skipped files, a full load and dry render replaces the scanner's
                    // rough estimate. With any skipped file, the estimate is kept and a different
                    // message key is chosen.
                    boolean exactSize = result.getSkippedFiles() == 0;
                    if (exactSize) {
                        sizeEstimate = AllStatsWikiSnapshot.load(inputContext)
                            .getRenderedByteCountForScan();
                    }
                    OnePointSevenMod.LOG.info(
                        "Wiki statistics scan: {}/{} files, {} non-zero values, {} unique keys, {} skipped, {} rendered bytes ({})",
                        result.getScannedFiles(),
                        result.getDiscoveredFiles(),
                        result.getNonZeroValues(),
                        result.getUniqueKeys(),
                        result.getSkippedFiles(),
                        sizeEstimate,
                        exactSize ? "exact dry render" : "rough incomplete estimate");
                    reply(
                        sender,
                        exactSize
                            ? "commands.wikistats.scanComplete"
                            : "commands.wikistats.scanCompleteEstimate",
                        result.getScannedFiles(),
                        result.getDiscoveredFiles(),
                        result.getNonZeroValues(),
                        result.getUniqueKeys(),
                        formatBytes(result.getRawBytes()),
                        formatBytes(sizeEstimate),
                        result.getSkippedFiles());
                    // The per-category key and value counts are split over two messages, five
                    // categories in the first and four in the second.
                    reply(
                        sender,
                        "commands.wikistats.scanCategoriesOne",
                        result.getCategoryKeys(StatsInventoryScanner.Category.GENERAL),
                        result.getCategoryValues(StatsInventoryScanner.Category.GENERAL),
                        result.getCategoryKeys(StatsInventoryScanner.Category.BLOCKS),
                        result.getCategoryValues(StatsInventoryScanner.Category.BLOCKS),
                        result.getCategoryKeys(StatsInventoryScanner.Category.CRAFTED),
                        result.getCategoryValues(StatsInventoryScanner.Category.CRAFTED),
                        result.getCategoryKeys(StatsInventoryScanner.Category.USED),
                        result.getCategoryValues(StatsInventoryScanner.Category.USED),
                        result.getCategoryKeys(StatsInventoryScanner.Category.BROKEN),
                        result.getCategoryValues(StatsInventoryScanner.Category.BROKEN));
                    reply(
                        sender,
                        "commands.wikistats.scanCategoriesTwo",
                        result.getCategoryKeys(StatsInventoryScanner.Category.KILLS),
                        result.getCategoryValues(StatsInventoryScanner.Category.KILLS),
                        result.getCategoryKeys(StatsInventoryScanner.Category.KILLED_BY),
                        result.getCategoryValues(StatsInventoryScanner.Category.KILLED_BY),
                        result.getCategoryKeys(StatsInventoryScanner.Category.ACHIEVEMENTS),
                        result.getCategoryValues(StatsInventoryScanner.Category.ACHIEVEMENTS),
                        result.getCategoryKeys(StatsInventoryScanner.Category.OTHER),
                        result.getCategoryValues(StatsInventoryScanner.Category.OTHER));
                } catch (IOException | RuntimeException failure) {
                    String message = safeMessage(failure);
                    OnePointSevenMod.LOG.warn("Wiki statistics scan failed: {}", message);
                    reply(sender, "commands.wikistats.failed", message);
                } finally {
                    operationRunning.set(false);
                }
            });
            return true;
        } catch (RuntimeException exception) {
            operationRunning.set(false);
            String message = safeMessage(exception);
            OnePointSevenMod.LOG.warn("Could not start wiki statistics scan: {}", message);
            sendTranslated(sender, "commands.wikistats.failed", message);
            return false;
        }
    }

    private static void reply(
        final ICommandSender sender,
        final String messageKey,
        final Object... args) {
        try {
            // Chat is always sent from the server thread; worker code calls this method, never
            // sendTranslated directly.
            ServerThreadUtil.addScheduledTask(() -> sendTranslated(sender, messageKey, args));
        } catch (IllegalStateException ignored) {
            // The server is stopping; the feedback is dropped.
        }
    }

    private static void sendTranslated(ICommandSender sender, String key, Object... args) {
        // The en_US text is always used, and the key itself is used when no translation exists.
        String template = LanguageRegistry.instance().getStringLocalization(key, "en_US");
        if (template == null || template.isEmpty()) {
            template = key;
        }

        String message;
        try {
            // A template whose placeholders do not fit the arguments, such as one needing three
            // values when two are given, throws here, and the raw key is sent instead.
            message = String.format(template, args);
        } catch (RuntimeException exception) {
            OnePointSevenMod.LOG.warn("Invalid wiki statistics translation {}", key);
            message = key;
        }
        // The formatted text is sent to the sender as a ChatComponentText.
        sender.func_145747_a(new ChatComponentText(message));
    }

    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        if (message == null || message.trim().isEmpty()) {
            // An exception with no usable message is reported by its simple class name, for
            // example "NullPointerException".
            return throwable.getClass().getSimpleName();
        }

        String password = WikiStatsConfig.botPassword;
        if (password != null && !password.isEmpty()) {
            // The password is replaced before shortening, so the cut at 240 characters cannot
            // leave part of it in the text.
            message = message.replace(password, "<hidden>");
        }
        // Messages longer than 240 characters keep only their first 240.
        return message.length() > 240 ? message.substring(0, 240) : message;
    }

    private static String formatBytes(long bytes) {
        // Sizes under 1024 are printed as whole bytes, for example "512 B"; 1536 gives "1.5 KiB"
        // and 3145728 gives "3.00 MiB". String.format uses the default locale, so the decimal
        // separator may vary.
        if (bytes < 1_024) {
            return bytes + " B";
        }
        double kilobytes = bytes / 1_024.0D;
        if (kilobytes < 1_024.0D) {
            return String.format("%.1f KiB", Double.valueOf(kilobytes));
        }
        return String.format("%.2f MiB", Double.valueOf(kilobytes / 1_024.0D));
    }

    /** Immutable setup result used only to format operator feedback. */
    private static final class IconSetupResult {
        private final int iconCount;
        private final String fileName;
        private final String loggedInName;
        private final boolean changed;

        private IconSetupResult(
                int iconCount,
                String fileName,
                String loggedInName,
                boolean changed) {
            this.iconCount = iconCount;
            this.fileName = fileName;
            this.loggedInName = loggedInName;
            this.changed = changed;
        }

        private boolean isChanged() {
            return changed;
        }
    }
}
