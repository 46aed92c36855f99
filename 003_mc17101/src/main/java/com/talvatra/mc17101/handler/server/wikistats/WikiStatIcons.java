package com.talvatra.mc17101.handler.server.wikistats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The icon catalogue of the statistics pages. The bundled list {@code icons.txt} names one
 * registry name per line ("minecraft:compass", or "entity:creeper" for mobs); the line order is
 * the tile order in the bundled sprite, 16 tiles of 16x16 pixels a row. The {@code {{BTBI}}}
 * template and the {@code Template:Serverikon/styles.css} stylesheet are built from it.
 */
final class WikiStatIcons {

    static final String CATALOG_RESOURCE = "/assets/mc17101/wikistats/icons.txt";
    static final int TILE_SIZE = 16;
    static final int COLUMNS = 16;
    private static final String TEMPLATE_NAME = "BTBI";
    private static final String MANAGED_MARKER = "<!-- BTB-WIKISTATS:MANAGED -->";
    private static final String HASH_PREFIX = "<!-- BTB-WIKISTATS:HASH:";

    private static volatile Catalog cached;

    private WikiStatIcons() {}

    /** Reads the bundled catalogue once; later calls return the same catalogue. */
    static Catalog loadCatalog() throws IOException {
        Catalog catalog = cached;
        if (catalog != null) return catalog;
        Map<String, Icon> icons = new LinkedHashMap<String, Icon>();
        StringBuilder canonical = new StringBuilder("icon-catalog-v1");
        try (InputStream stream = WikiStatIcons.class.getResourceAsStream(CATALOG_RESOURCE)) {
            if (stream == null) throw new IOException("The bundled wiki icon catalogue is missing");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String name = line.trim().toLowerCase(Locale.ROOT);
                if (name.isEmpty() || name.startsWith("#") || icons.containsKey(name)) continue;
                icons.put(name, new Icon(icons.size()));
                canonical.append('\0').append(name);
            }
        }
        catalog = new Catalog(Collections.unmodifiableMap(icons), sha256(canonical.toString()));
        cached = catalog;
        return catalog;
    }

    static Template buildTemplate(Catalog catalog) {
        String body = "<includeonly><span class=\"bi bi-{{{1|0}}}\"></span></includeonly>";
        String fingerprint = sha256("icon-template-v1\0" + catalog.getFingerprint() + '\0' + body);
        String wikitext = "<noinclude>" + MANAGED_MARKER + "\n" + HASH_PREFIX + fingerprint + " -->\n"
                + "Hanterad ikonmall för OnePointSeven-serverstatistiken. Redigera inte manuellt.</noinclude>"
                + body;
        return new Template(wikitext, fingerprint);
    }

    /** One rule for the shared tile look and one background position per icon, in catalogue order. */
    static Style buildStyle(Catalog catalog, String spriteUrl) {
        // Quotes, backslashes, parentheses and whitespace are not allowed, so the address cannot
        // leave the url("...") it is placed in.
        if (spriteUrl == null || spriteUrl.length() > 2_048
                || !spriteUrl.matches("https://[A-Za-z0-9.-]+/[A-Za-z0-9_./%+?=&-]+")) {
            throw new IllegalArgumentException("The direct wiki icon sprite URL is unsafe");
        }
        StringBuilder rules = new StringBuilder(256 + catalog.size() * 48);
        rules.append(".bi{display:inline-block;width:").append(TILE_SIZE).append("px;height:")
                .append(TILE_SIZE).append("px;vertical-align:-3px;margin-right:.35em;")
                .append("background-image:url(\"").append(spriteUrl).append("\");")
                .append("background-repeat:no-repeat;image-rendering:pixelated}\n");
        for (int i = 0; i < catalog.size(); i++) {
            rules.append(".bi-").append(i).append("{background-position:-")
                    .append((i % COLUMNS) * TILE_SIZE).append("px -")
                    .append((i / COLUMNS) * TILE_SIZE).append("px}\n");
        }
        String fingerprint = sha256("icon-style-v1\0" + catalog.getFingerprint() + '\0' + rules);
        String css = "/* " + MANAGED_MARKER + " */\n/* " + HASH_PREFIX + fingerprint + " --> */\n" + rules;
        return new Style(css, fingerprint);
    }

    /** The template call for an icon; no icon gives no markup. */
    static String wikitext(Icon icon) {
        return icon == null ? "" : "{{" + TEMPLATE_NAME + "|" + icon.getIndex() + "}}";
    }

    private static String sha256(String text) {
        return MediaWikiClient.hex("SHA-256", text.getBytes(StandardCharsets.UTF_8));
    }

    static final class Catalog {
        private final Map<String, Icon> icons;
        private final String fingerprint;

        private Catalog(Map<String, Icon> icons, String fingerprint) {
            this.icons = icons;
            this.fingerprint = fingerprint;
        }

        int size() { return icons.size(); }

        String getFingerprint() { return fingerprint; }

        Icon iconForRegistryName(String registryName) {
            return registryName == null ? null : icons.get(registryName.toLowerCase(Locale.ROOT));
        }

        /**
         * The icon of a statistic: by the registry name bound to its key, or for kill and
         * killed-by keys by the entity ("entity:" plus the entity id).
         */
        Icon iconForStat(String key, Map<String, String> registryNamesByStatKey) {
            if (key == null) return null;
            Icon icon = iconForRegistryName(registryNamesByStatKey.get(key));
            if (icon != null) return icon;
            if (key.startsWith("stat.killEntity.")) {
                return iconForRegistryName("entity:" + key.substring("stat.killEntity.".length()));
            }
            if (key.startsWith("stat.entityKilledBy.")) {
                return iconForRegistryName("entity:" + key.substring("stat.entityKilledBy.".length()));
            }
            return null;
        }
    }

    static final class Icon {
        private final int index;

        private Icon(int index) {
            this.index = index;
        }

        int getIndex() { return index; }
    }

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

    static final class Style {
        private final String css;
        private final String fingerprint;

        private Style(String css, String fingerprint) {
            this.css = css;
            this.fingerprint = fingerprint;
        }

        String getCss() { return css; }
        String getFingerprint() { return fingerprint; }
    }
}
