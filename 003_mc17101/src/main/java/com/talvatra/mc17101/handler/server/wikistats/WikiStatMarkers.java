/*
 * Builds a wiki marker template and maps the marker symbols shown beside statistics to short calls
 * of it. buildTemplate emits a MediaWiki #switch whose coded branches each expand to a fixed abbr
 * element, plus s and i fallbacks that take the tooltip as a second argument. The template body is
 * fingerprinted with SHA-256 and the hash is written into a noinclude header. wikitext turns a
 * rendered marker and its escaped tooltip back into the shortest matching call, and expansionBytes
 * gives the UTF-8 size of what a call expands to. The nested Codes and Cases holders are filled
 * once on first use; Cases reads Codes, so branch codes follow the order of the description lists.
 */
package com.talvatra.mc17101.handler.server.wikistats;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class WikiStatMarkers {
    /**
     * Title of the page that holds the generated wikitext; calls use TEMPLATE_NAME alone, relying
     * on the template namespace being implied by double-brace transclusion.
     */
    static final String TEMPLATE_PAGE_TITLE = "Template:BTBM";

    private static final String TEMPLATE_NAME = "BTBM";
    private static final String MANAGED_MARKER = "<!-- BTB-WIKISTATS:MANAGED -->";
    /**
     * Opens the hash comment line; buildTemplate appends the hex fingerprint and closes it with "
     * -->".
     */
    private static final String HASH_PREFIX = "<!-- BTB-WIKISTATS:HASH:";
    private static final String NEW_TOOLTIP = "R\u00e4knas fr\u00e5n och med 2026-07-29; \u00e4ldre v\u00e4rden finns inte.";
    private static final String RESUMED_TOOLTIP = "Fortl\u00f6pande sp\u00e5rning \u00e5terupptogs 2026-07-29; \u00e4ldre v\u00e4rden har beh\u00e5llits men kan inneh\u00e5lla ett glapp.";
    static final String OCTOBER_TOOLTIP = "R\u00e4knas fr\u00e5n och med 2026-10-03; \u00e4ldre v\u00e4rden finns inte.";
    private static final String HODGEPODGE_TOOLTIP = "R\u00e4knas fr\u00e5n och med 2026-03-11.";
    private static final String DAYLIGHT_TOOLTIP = "Den inverterade daylight-sensorvarianten r\u00e4knas fr\u00e5n och med 2026-03-11; \u00e4ldre v\u00e4rden f\u00f6r den vanliga varianten har beh\u00e5llits.";

    private WikiStatMarkers() {}

    static Template buildTemplate() {
        return buildTemplate(Collections.emptySet());
    }

    /**
     * Builds the managed template body, skipping every coded branch listed in
     * {@code excludedCodes}. The {@code s} and {@code i} runtime-argument
     * fallbacks are always emitted.
     */
    static Template buildTemplate(Set<String> excludedCodes) {
        StringBuilder body = new StringBuilder()
                .append("<includeonly>{{#switch:{{{1|}}}");
        // Exclusion only drops coded branches; a call using an excluded code then matches no
        // branch, and the switch has no default, so it renders nothing.
        for (Map.Entry<String, String> coded : Cases.OUTPUT_BY_CODE.entrySet()) {
            if (excludedCodes.contains(coded.getKey())) continue;
            body.append('|').append(coded.getKey()).append('=').append(coded.getValue());
        }
        body.append("|s=").append(abbr("bsm", "{{{2|}}}", "†"))
            .append("|i=").append(abbr("bsm", "{{{2|}}}", "ⓘ"))
            .append("}}</includeonly>");
        // The hash covers only the includeonly body with a "template-v1" prefix, not the header,
        // so equal exclusion sets give equal fingerprints; changing the prefix changes every
        // fingerprint.
        String fingerprint = sha256(("template-v1\0" + body).getBytes(StandardCharsets.UTF_8));
        // The noinclude header shows only on the template page itself; transclusion yields just
        // the body appended after it.
        String wikitext = "<noinclude>" + MANAGED_MARKER + '\n'
                + HASH_PREFIX + fingerprint + " -->\n"
                + "Hanterad markörmall för OnePointSeven-serverstatistiken. Redigera inte manuellt."
                + "</noinclude>" + body;
        return new Template(wikitext, fingerprint);
    }

    /**
     * Returns a short template call for known rendered marker/tooltip pairs, or
     * {@code null} when a displayed marker has no recognized semantic meaning.
     */
    static String wikitext(String marker, String escapedTooltip) {
        if ("*".equals(marker)) {
            if (NEW_TOOLTIP.equals(escapedTooltip)) return call("n");
            if (RESUMED_TOOLTIP.equals(escapedTooltip)) return call("r");
            return null;
        }
        if ("‡".equals(marker)) {
            if (HODGEPODGE_TOOLTIP.equals(escapedTooltip)) return call("h");
            if (DAYLIGHT_TOOLTIP.equals(escapedTooltip)) return call("d");
            return null;
        }
        if ("§".equals(marker)) {
            return OCTOBER_TOOLTIP.equals(escapedTooltip) ? call("o") : null;
        }
        // A known shared tooltip gets a coded call such as {{BTBM|s0}}; an unknown one falls back
        // to {{BTBM|s|tooltip}} only if it passes safeTemplateArgument, otherwise null.
        if ("†".equals(marker)) {
            String code = Codes.SHARED_BY_TOOLTIP.get(escapedTooltip);
            return code != null ? call(code)
                    : (safeTemplateArgument(escapedTooltip) ? call("s", escapedTooltip) : null);
        }
        if ("ⓘ".equals(marker)) {
            String code = Codes.DETAIL_BY_TOOLTIP.get(escapedTooltip);
            return code != null ? call(code)
                    : (safeTemplateArgument(escapedTooltip) ? call("i", escapedTooltip) : null);
        }
        return null;
    }

    /**
     * The template code for a known {@code ⓘ} tooltip, or {@code null}.
     */
    static String detailCode(String escapedTooltip) {
        return Codes.DETAIL_BY_TOOLTIP.get(escapedTooltip);
    }

    private static final class Codes {
        static final Map<String, String> SHARED_BY_TOOLTIP = codeMap(true, "s");
        static final Map<String, String> DETAIL_BY_TOOLTIP = codeMap(false, "i");

        /**
         * Codes are the prefix plus the current map size, so the first distinct escaped tooltip
         * gets "s0" and the next "s1"; a duplicate after escaping keeps its first code and uses no
         * number.
         */
        private static Map<String, String> codeMap(boolean shared, String prefix) {
            Map<String, String> codesByTooltip = new LinkedHashMap<>();
            List<String> sentences = shared
                    ? WikiStatSemantics.knownSharedDescriptions()
                    : WikiStatSemantics.knownDetailDescriptions();
            for (String sentence : sentences) {
                // Shared sentences are wrapped by sharedTooltip before escaping, while detail
                // sentences are escaped as they are, so keys match the escaped title text that
                // wikitext receives.
                String tooltip = shared
                        ? AllStatsWikiSnapshot.sharedTooltip(sentence) : sentence;
                String escaped = AllStatsWikiSnapshot.escapeHtmlAttribute(tooltip);
                if (!codesByTooltip.containsKey(escaped)) {
                    codesByTooltip.put(escaped, prefix + codesByTooltip.size());
                }
            }
            return codesByTooltip;
        }
    }

    /**
     * Immutable pair of full wikitext and body fingerprint; the private constructor leaves
     * buildTemplate as the only way to create one.
     */
    static final class Template {
        private final String wikitext;
        private final String fingerprint;

        private Template(String wikitext, String fingerprint) {
            this.wikitext = wikitext;
            this.fingerprint = fingerprint;
        }

        String getWikitext() { return wikitext; }
        String getFingerprint() { return fingerprint; }
    }

    private static final class Cases {
        static final Map<String, String> OUTPUT_BY_CODE = outputs();
        /**
         * Must stay after OUTPUT_BY_CODE, because static fields initialize in order and byteCounts
         * reads that map.
         */
        static final Map<String, Integer> BYTES_BY_CODE = byteCounts(OUTPUT_BY_CODE);

        private static Map<String, String> outputs() {
            Map<String, String> cases = new LinkedHashMap<>();
            cases.put("n", abbr("bhm", NEW_TOOLTIP, "*"));
            cases.put("r", abbr("bhm", RESUMED_TOOLTIP, "*"));
            cases.put("h", abbr("bhm", HODGEPODGE_TOOLTIP, "‡"));
            cases.put("d", abbr("bhm", DAYLIGHT_TOOLTIP, "‡"));
            cases.put("o", abbr("bhm", OCTOBER_TOOLTIP, "§"));
            // Every known shared and detailed tooltip gets its own coded branch.
            for (Map.Entry<String, String> coded : Codes.SHARED_BY_TOOLTIP.entrySet()) {
                // Coded keys always end in a number, so they never collide with the fixed letters
                // or shadow the bare s and i fallbacks emitted after them.
                cases.put(coded.getValue(), abbr("bsm", coded.getKey(), "†"));
            }
            for (Map.Entry<String, String> coded : Codes.DETAIL_BY_TOOLTIP.entrySet()) {
                cases.put(coded.getValue(), abbr("bsm", coded.getKey(), "ⓘ"));
            }
            return Collections.unmodifiableMap(cases);
        }

        private static Map<String, Integer> byteCounts(Map<String, String> outputs) {
            Map<String, Integer> bytes = new HashMap<>();
            for (Map.Entry<String, String> output : outputs.entrySet()) {
                // Sizes ignore any exclusion set, so an excluded code still reports the length of
                // its branch.
                bytes.put(output.getKey(), output.getValue().getBytes(StandardCharsets.UTF_8).length);
            }
            return Collections.unmodifiableMap(bytes);
        }
    }

    /**
     * The title is inserted as given with no escaping, so callers pass text that is already
     * attribute-escaped.
     */
    private static String abbr(String cssClass, String title, String marker) {
        return "<abbr class=\"" + cssClass + "\" title=\"" + title + "\">" + marker + "</abbr>";
    }

    private static String call(String mode) {
        return "{{" + TEMPLATE_NAME + "|" + mode + "}}";
    }

    private static String call(String mode, String tooltip) {
        return "{{" + TEMPLATE_NAME + "|" + mode + "|" + tooltip + "}}";
    }

    /**
     * Rejects characters that could break or reinterpret a template argument.
     */
    private static boolean safeTemplateArgument(String value) {
        if (value == null) return false;
        for (int index = 0; index < value.length(); index++) {
            switch (value.charAt(index)) {
                // A pipe would end the argument, an equals sign would turn it into a named
                // parameter, braces and brackets could start templates or links, and line breaks
                // could split the call.
                case '|': case '=': case '{': case '}': case '[': case ']':
                case '\r': case '\n':
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * The UTF-8 byte length of the template expansion for the given template call:
     * a coded branch uses its static output; the {@code s} and {@code i} fallbacks
     * use the given argument as tooltip; any other code yields 0.
     */
    static int expansionBytes(String code, String argument) {
        // For example, "n" returns the stored UTF-8 length of the abbr element built from
        // NEW_TOOLTIP.
        Integer known = Cases.BYTES_BY_CODE.get(code);
        if (known != null) return known.intValue();
        // A null argument is measured as an empty tooltip, so "s" with null still counts the abbr
        // element wrapping the marker symbol.
        String value = argument == null ? "" : argument;
        if ("s".equals(code)) {
            return abbr("bsm", value, "†").getBytes(StandardCharsets.UTF_8).length;
        }
        if ("i".equals(code)) {
            return abbr("bsm", value, "ⓘ").getBytes(StandardCharsets.UTF_8).length;
        }
        return 0;
    }

    private static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest.digest(bytes)) {
                // Masking gives 0 to 255, and each byte becomes two lowercase hex digits, so the
                // 32-byte digest yields 64 characters.
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            // The checked exception is rethrown as an unchecked one, so callers of buildTemplate
            // need not handle it.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
