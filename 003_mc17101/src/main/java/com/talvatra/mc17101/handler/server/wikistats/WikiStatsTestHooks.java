/*
 * Gives tests access to the wiki statistics internals through static pass-through methods.
 * postExpandReference computes a second post-expand figure independently: it cuts each template
 * down to its includeonly body, then sums UTF-8 bytes for every icon, head and marker call found
 * in rendered wikitext. That figure can be compared with postExpandBytes. The offline render and
 * capture timing methods read the stats directory under the current save root, so a world must be
 * loaded first. Several methods read or reset static test fields on AllStatsWikiSnapshot, so their
 * results reflect whichever capture ran last.
 */
package com.talvatra.mc17101.handler.server.wikistats;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.common.DimensionManager;

/** Точки доступа к внутренностям вики-статистики для тестов. */
public final class WikiStatsTestHooks {
    /**
     * Group 1 is the template name and group 2 is the argument text. Braces are excluded from the
     * argument, so calls nested inside it are not matched; for example, "{{BTBH|Steve}}" yields
     * "BTBH" and "Steve".
     */
    private static final Pattern CALL = Pattern.compile(
            "\\{\\{(BTBI|BTBH|BTBM)\\|([^{}]*)\\}\\}");

    public static final String DERIVED_BLOCKS_MINED = "stat.mc17101.wikiDerived.vanillaBlocksMined";
    public static final String DERIVED_ITEMS_CRAFTED = "stat.mc17101.wikiDerived.vanillaItemsCrafted";
    public static final String DERIVED_DISTANCE = "stat.mc17101.wikiDerived.vanillaTravelOneCm";

    private WikiStatsTestHooks() {
    }

    /**
     * Returns the snapshot's own estimate, which is the counterpart to postExpandReference.
     */
    public static long postExpandBytes(String rendered) {
        return AllStatsWikiSnapshot.estimatePostExpandBytes(rendered);
    }

    /** Эталонная оценка post-expand размера: каждый вызов BTBI/BTBH/BTBM раскрывается по отрендеренным
     *  телам шаблонов; кейсы BTBM считаются дважды. */
    public static long postExpandReference(String rendered) throws IOException {
        // Only the includeonly part is taken from each template, because that is the part expanded
        // on transclusion; a template without one raises IOException.
        String icon = includeOnly(WikiStatIcons.buildTemplate(WikiStatIcons.loadCatalog()).getWikitext());
        String head = includeOnly(WikiPlayerHeads.buildTemplate().getWikitext());
        Map<String, String> markerCases = switchCases(includeOnly(WikiStatMarkers.buildTemplate().getWikitext()));
        long total = 0;
        Matcher m = CALL.matcher(rendered);
        while (m.find()) {
            String target = m.group(2);
            if ("BTBI".equals(m.group(1))) {
                // Every parameter-1 placeholder in the icon body is replaced by the call's
                // argument, and the resulting UTF-8 length is added once per call.
                total += bytes(substituteFirst(icon, target));
            } else if ("BTBH".equals(m.group(1))) {
                total += bytes(substituteFirst(head, target));
            } else {
                // The argument is split at its first pipe into a case code and hover text:
                // "a1|tip" gives code "a1" and hover "tip", while "o" gives code "o" and an empty
                // hover.
                int cut = target.indexOf('|');
                String code = cut < 0 ? target : target.substring(0, cut);
                String hover = cut < 0 ? "" : target.substring(cut + 1);
                String case_ = markerCases.get(code);
                // A code with no matching case adds nothing to the total.
                if (case_ == null) {
                    continue;
                }
                // The hover text fills the second-parameter placeholder, and the filled case is
                // counted twice.
                total += 2L * bytes(case_.replace("{{{2|}}}", hover));
            }
        }
        return total;
    }

    public static String markerTemplateFingerprint() {
        return WikiStatMarkers.buildTemplate().getFingerprint();
    }

    public static long trackingStart(String statId) {
        return WikiStatsSupplemental.capture().getTrackingStartEpochMillis(statId);
    }

    public static long octoberRolloutEpochMillis() {
        return WikiStatsSupplemental.OCTOBER_ROLLOUT_TRACKING_START_EPOCH_MILLIS;
    }

    public static Map<String, Integer> derive(Map<String, Integer> values) throws IOException {
        return WikiDerivedStats.capture().deriveAdditiveValues(values);
    }

    public static boolean hasIcon(String unlocalizedName) throws IOException {
        return WikiStatIcons.loadCatalog().iconForRegistryName(unlocalizedName) != null;
    }

    public static String markerTemplateFingerprintBeforeOctober() {
        // The allowed set always contains "o" and gains one detail code for each probe that yields
        // one; the fingerprint covers the marker template built from just those codes.
        Set<String> allowed = new HashSet<String>();
        allowed.add("o");
        for (String statId : WikiStatSemantics.OCTOBER_DETAIL_PROBES) {
            // Descriptions are HTML-attribute escaped before the code lookup; a probe with a null
            // description or no code is skipped.
            String description = WikiStatSemantics.detailDescription(statId, null, false);
            String code = description == null ? null
                    : WikiStatMarkers.detailCode(AllStatsWikiSnapshot.escapeHtmlAttribute(description));
            if (code != null) {
                allowed.add(code);
            }
        }
        return WikiStatMarkers.buildTemplate(allowed).getFingerprint();
    }

    public static int octoberMarkerCases() {
        // The fixed "§" entry contributes 1 if it has marker wikitext, and each probe with a
        // resolvable detail code adds 1, so the result ranges from 0 to the probe count plus one.
        int result = WikiStatMarkers.wikitext("§", "Räknas från och med 2026-10-03; äldre värden finns inte.") != null ? 1 : 0;
        for (String statId : WikiStatSemantics.OCTOBER_DETAIL_PROBES) {
            String description = WikiStatSemantics.detailDescription(statId, null, false);
            if (description != null
                    && WikiStatMarkers.detailCode(AllStatsWikiSnapshot.escapeHtmlAttribute(description)) != null) {
                result += 1;
            }
        }
        return result;
    }

    public static String escape(String text) {
        return AllStatsWikiSnapshot.escapeWikitext(text);
    }

    public static String legacyRedirect() {
        return WikiStatsService.legacyRedirectWikitext();
    }

    /**
     * Holds the result of renderOffline. fingerprint and repeatFingerprint come from two separate
     * loads of one capture context, so comparing them shows whether the two loads agree.
     */
    public static final class OfflineRender {
        public final String wikitext;
        public final String fingerprint;
        public final String repeatFingerprint;
        public final long captureNanos;
        public final int players;

        private OfflineRender(String wikitext, String fingerprint, String repeatFingerprint,
                              long captureNanos, int players) {
            this.wikitext = wikitext;
            this.fingerprint = fingerprint;
            this.repeatFingerprint = repeatFingerprint;
            this.captureNanos = captureNanos;
            this.players = players;
        }
    }

    /** Собирает снимок из каталога stats текущего мира дважды и рендерит первый. */
    public static OfflineRender renderOffline() throws IOException {
        File world = DimensionManager.getCurrentSaveRootDirectory();
        if (world == null) {
            throw new IOException("No world is running");
        }
        AllStatsWikiSnapshot.CaptureContext context =
                AllStatsWikiSnapshot.captureContext(new File(world, "stats"));
        // The timing is read before either load runs, so it reflects captureContext alone.
        long nanos = AllStatsWikiSnapshot.lastCaptureNanosForTest;
        AllStatsWikiSnapshot first = AllStatsWikiSnapshot.load(context);
        AllStatsWikiSnapshot second = AllStatsWikiSnapshot.load(context);
        // The stylesheet page name passed to the renderer is fixed.
        String wikitext = first.renderWikitext("Template:Serverhuvud/styles-v1-000000000000.css");
        return new OfflineRender(wikitext, first.getFingerprint(), second.getFingerprint(), nanos,
                first.getPlayerCount());
    }

    public static boolean transientHttpStatus(int status) {
        // The status is wrapped in the client's HTTP exception, and the result reports whether the
        // client classes that status as transient.
        return MediaWikiClient.isTransientFailure(new MediaWikiClient.MediaWikiHttpException(status));
    }

    public static boolean transientConnectionReset() {
        // This builds an IOException whose cause is a connection-reset SocketException; the result
        // reports whether that wrapped case counts as transient.
        return MediaWikiClient.isTransientFailure(new IOException("wrapped",
                new SocketException("Connection reset")));
    }

    public static BufferedImage head(BufferedImage skin) {
        return WikiPlayerHeads.extractHead(skin);
    }

    public static String lastCaptureThread() {
        return AllStatsWikiSnapshot.lastCaptureThreadForTest;
    }

    /** Время последнего {@code captureContext} в наносекундах. */
    public static long captureNanos() throws IOException {
        File world = DimensionManager.getCurrentSaveRootDirectory();
        if (world == null) {
            throw new IOException("No world is running");
        }
        // The returned context is discarded; only the static timing that the capture leaves behind
        // is returned.
        AllStatsWikiSnapshot.captureContext(new File(world, "stats"));
        return AllStatsWikiSnapshot.lastCaptureNanosForTest;
    }

    public static long[] captureSectionNanos() {
        // Returns a clone so callers cannot change the shared array.
        return AllStatsWikiSnapshot.captureSectionNanosForTest.clone();
    }

    public static void forgetCaptureThread() {
        // After this reset, any non-null value seen from lastCaptureThread must have been written
        // later.
        AllStatsWikiSnapshot.lastCaptureThreadForTest = null;
    }

    public static boolean operationRunning() {
        return WikiStatsService.operationRunningForTest();
    }

    private static String includeOnly(String template) throws IOException {
        // Takes the text between the first opening tag and the last closing tag, so
        // "x<includeonly>B</includeonly>" gives "B". The end < start check also rejects a closing
        // tag that appears before the opening one.
        int start = template.indexOf("<includeonly>");
        int end = template.lastIndexOf("</includeonly>");
        if (start < 0 || end < start) {
            throw new IOException("Template has no includeonly body");
        }
        return template.substring(start + "<includeonly>".length(), end);
    }

    /** Разбирает тело {@code #switch} на кейсы вида {@code код=вывод}. */
    private static Map<String, String> switchCases(String rendered) throws IOException {
        String marker = "{{#switch:{{{1|}}}";
        // The body must start by switching on parameter 1 and end with "}}"; both ends are
        // stripped before splitting.
        if (!rendered.startsWith(marker) || !rendered.endsWith("}}")) {
            throw new IOException("Unexpected marker template");
        }
        String body = rendered.substring(marker.length(), rendered.length() - 2);
        Map<String, String> cases = new HashMap<String, String>();
        // A pipe splits only when it is followed by a key of one lowercase letter, optional digits
        // and "="; pipes inside outputs such as "{{{2|}}}" survive. For example, "|o=A|a1=B" gives
        // "", "o=A" and "a1=B".
        for (String part : body.split("\\|(?=[a-z]\\d*=)")) {
            if (part.isEmpty()) {
                continue;
            }
            int cut = part.indexOf('=');
            // The key is everything before the first "=". A repeated key keeps its last output.
            cases.put(part.substring(0, cut), part.substring(cut + 1));
        }
        return cases;
    }

    private static String substituteFirst(String template, String value) {
        // Replaces every "{{{1}}}" or "{{{1|default}}}" placeholder; quoteReplacement keeps any
        // "$" or "\" in the value literal.
        return template.replaceAll("\\{\\{\\{1(\\|[^}]*)?\\}\\}\\}",
                Matcher.quoteReplacement(value));
    }

    private static long bytes(String text) {
        // Counts encoded bytes rather than characters, so "ä" counts as 2.
        return text.getBytes(StandardCharsets.UTF_8).length;
    }
}
