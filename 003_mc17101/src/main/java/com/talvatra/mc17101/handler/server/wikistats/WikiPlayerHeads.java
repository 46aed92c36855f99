/*
 * Turns an ordered list of player profiles into one PNG sprite of 16x16 heads, plus the wiki CSS
 * and template that show a head by its index. buildSprite first checks the indices. For each
 * distinct player ID it prefers a fresh on-disk cached head; otherwise it fetches the profile from
 * the session service, follows its skin URL and crops the head. If that fails it falls back to a
 * stale cached tile or a generated default head. Live fetches stop after a 90-second deadline, an
 * HTTP 429 or three failures in a row. buildStyle turns the returned Sprite and the uploaded image
 * URL into one background-position rule per index, and buildTemplate emits wikitext whose span
 * classes match those rules, each carrying a SHA-256 fingerprint in a managed-marker comment.
 */
package com.talvatra.mc17101.handler.server.wikistats;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.ImageDimensionValidator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/** Player-profile lookup, head extraction, and wiki-helper generation. */
final class WikiPlayerHeads {
    /**
     * Page title for the template that wikitext() calls by its short name TEMPLATE_NAME.
     */
    static final String TEMPLATE_PAGE_TITLE = "Template:BTBH";

    private static final String TEMPLATE_NAME = "BTBH";
    private static final String SPRITE_FILE_PREFIX = "BTB-WikiStats-Player-Heads-v1-";
    private static final String STYLE_PAGE_PREFIX = "Template:Serverhuvud/styles-v1-";
    /**
     * Written at the top of generated template and CSS output; HASH_PREFIX is followed by the
     * 64-character hex fingerprint and a closing " -->".
     */
    private static final String MANAGED_MARKER = "<!-- BTB-WIKISTATS:MANAGED -->";
    private static final String HASH_PREFIX = "<!-- BTB-WIKISTATS:HASH:";
    private static final String SESSION_PROFILE_PREFIX = "https://sessionserver.mojang.com/session/minecraft/profile/";
    private static final String TEXTURE_HOST = "textures.minecraft.net";
    private static final String USER_AGENT =
            "BetterThanBountiful/1.0.13B (OnePointSeven server statistics player heads)";

    /**
     * Side of each sprite tile: skin heads are 8x8 and are scaled 2x to fill it. With MAX_COLUMNS
     * the sprite is at most 256 px wide, and at MAX_PROFILES of 10,000 it has 625 rows, 10,000 px
     * tall.
     */
    private static final int TILE_SIZE = 16;
    private static final int MAX_COLUMNS = 16;
    private static final int MAX_PROFILES = 10_000;
    /**
     * Byte caps: readBounded applies the first two to the profile JSON and the skin PNG, and
     * loadCachedHead applies the third to the cache file size.
     */
    private static final int MAX_PROFILE_BYTES = 64 * 1024;
    private static final int MAX_SKIN_BYTES = 256 * 1024;
    private static final int MAX_CACHE_BYTES = 64 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 10_000;
    /**
     * After this many failed lookups in a row, buildSprite stops live fetches for the rest of the
     * build.
     */
    private static final int MAX_CONSECUTIVE_FAILURES = 3;
    /**
     * Base cache lifetime of seven days, which loadCachedHead shifts per player by up to one
     * jitter period either way.
     */
    private static final long CACHE_MAX_AGE_MS = 7L * 24L * 60L * 60L * 1_000L;
    private static final long CACHE_AGE_JITTER_MS = 24L * 60L * 60L * 1_000L;
    /**
     * Measured with System.nanoTime from the start of buildSprite. FETCH_SPACING_MS is slept after
     * every live fetch attempt, whether it succeeds or fails.
     */
    private static final long FETCH_DEADLINE_NANOS = 90_000_000_000L;
    private static final long FETCH_SPACING_MS = 150L;

    static {
        // Makes ImageIO buffer streams in memory instead of creating temporary cache files on
        // disk.
        ImageIO.setUseCache(false);
    }

    private WikiPlayerHeads() {
    }

    /**
     * Fills each profile's tile at its index and encodes the result. The grid is at most 16 wide:
     * 20 profiles give width 16 and height (20 + 15) / 16 = 2, a 256x32 image. An empty list still
     * yields a one-tile image because profileCount is clamped to 1, while the returned Sprite
     * reports zero profiles. A null cacheDirectory turns off both cache reads and writes.
     */
    static Sprite buildSprite(List<Profile> profiles, File cacheDirectory) throws IOException {
        if (profiles == null || profiles.size() > MAX_PROFILES) {
            throw new IOException("The wiki player-head list exceeds the 10,000-profile safety limit");
        }
        validateProfileIndices(profiles);
        // Computed before any drawing, so the file and style names depend only on the index/ID
        // pairs, not on which heads were fetched.
        final String layoutFingerprint = layoutFingerprint(profiles);
        final int profileCount = Math.max(1, profiles.size());
        final int width = Math.min(MAX_COLUMNS, profileCount);
        final int height = (profileCount + width - 1) / width;
        BufferedImage sprite = new BufferedImage(
                width * TILE_SIZE, height * TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
        // Heads already resolved in this build, keyed by player ID, so a player who appears at
        // several indices is looked up only once. Profiles with a null ID are never stored here
        // and get a default head each time.
        Map<UUID, BufferedImage> heads = new HashMap<UUID, BufferedImage>();
        int fresh = 0;
        int staleCache = 0;
        int refreshed = 0;
        int defaults = 0;
        int failedLookups = 0;
        int consecutiveFailures = 0;
        boolean liveLookupsAvailable = true;
        boolean liveLookupDeadlineExpired = false;
        // The deadline is later compared by subtraction, which stays correct even if nanoTime
        // wraps around.
        final long fetchDeadlineNanos = System.nanoTime() + FETCH_DEADLINE_NANOS;

        for (Profile profile : profiles) {
            BufferedImage head = profile.playerId == null ? null : heads.get(profile.playerId);
            if (head == null) {
                boolean defaultHead = false;
                // Loaded before the deadline check so that a stale entry can still serve as a
                // fallback once live lookups stop. The result is null when there is no directory
                // or no ID.
                CachedHead cached = loadCachedHead(cacheDirectory, profile.playerId);
                // Once the deadline passes, liveLookupsAvailable stays false for every later
                // profile, and the expired flag selects which warning is logged at the end.
                if (liveLookupsAvailable
                        && System.nanoTime() - fetchDeadlineNanos > 0L) {
                    liveLookupsAvailable = false;
                    liveLookupDeadlineExpired = true;
                }
                // Order of choice: a fresh cache entry, then a live fetch if one is allowed, then
                // a stale cache entry, then the generated default.
                if (cached != null && cached.fresh) {
                    head = cached.image;
                    fresh++;
                } else if (profile.playerId != null && liveLookupsAvailable) {
                    try {
                        BufferedImage fetched = fetchHead(profile.playerId);
                        pauseBetweenFetches();
                        // Null means the profile or its skin URL was absent, such as a 204 or 404
                        // from the session service. The default head is then cached like a real
                        // one, so the player is not refetched until that entry expires.
                        if (fetched == null) {
                            head = defaultHead(profile.playerId);
                            defaultHead = true;
                        } else {
                            head = fetched;
                        }
                        // A failed cache write adds to failedLookups, but the fetched head is
                        // still used and the consecutive-failure count is still reset.
                        try {
                            writeCachedHead(cacheDirectory, profile.playerId, head);
                        } catch (IOException cacheFailure) {
                            failedLookups++;
                        }
                        refreshed++;
                        consecutiveFailures = 0;
                    } catch (IOException | RuntimeException failure) {
                        failedLookups++;
                        consecutiveFailures++;
                        if (cached == null) {
                            head = defaultHead(profile.playerId);
                            defaultHead = true;
                        } else {
                            head = cached.image;
                            staleCache++;
                        }
                        // readHttps builds its non-200 message as "HTTP " + status, so this
                        // substring test catches a rate limit on either the profile request or the
                        // texture request.
                        final String failureMessage = failure.getMessage();
                        boolean serviceRejectedLookups = failureMessage != null
                                && failureMessage.contains("HTTP 429");
                        if (serviceRejectedLookups
                                || consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                            // A 429 or repeated failures stop further live
                            // lookups for the rest of this build.
                            liveLookupsAvailable = false;
                        }
                        // Keep failed attempts from hammering the
                        // service before it is marked unavailable.
                        pauseBetweenFetches();
                    }
                } else if (cached == null) {
                    // Reached when there is no ID, or when live lookups are off and nothing is
                    // cached.
                    head = defaultHead(profile.playerId);
                    defaultHead = true;
                } else {
                    head = cached.image;
                    staleCache++;
                }
                // Makes sure copyHead always receives a tile; this path does not add to the
                // defaults count.
                if (head == null) {
                    head = defaultHead(profile.playerId);
                }
                if (defaultHead) {
                    defaults++;
                }
                if (profile.playerId != null) {
                    heads.put(profile.playerId, head);
                }
            }

            // Placement uses the profile's own index, not its position in the list, so the list
            // may be in any order. With width 16, index 17 lands at column 1, row 1, which is
            // pixel (16, 16).
            final int column = profile.index % width;
            final int row = profile.index / width;
            copyHead(head, sprite, column * TILE_SIZE, row * TILE_SIZE);
        }

        // The counts may not add up to the profile count, because a head reused for a repeated ID
        // is only counted once.
        byte[] png = encodePng(sprite);
        OnePointSevenMod.LOG.info(
                "Prepared {} wiki player heads ({} fresh cache, {} refreshed,"
                        + " {} stale cache, {} fallback, {} fetch failures)",
                Integer.valueOf(profiles.size()), Integer.valueOf(fresh),
                Integer.valueOf(refreshed), Integer.valueOf(staleCache),
                Integer.valueOf(defaults), Integer.valueOf(failedLookups));
        if (liveLookupDeadlineExpired) {
            OnePointSevenMod.LOG.warn(
                    "Stopped refreshing wiki player heads after {} s;"
                            + " cached/default heads were used for the rest",
                    Long.valueOf(FETCH_DEADLINE_NANOS / 1_000_000_000L));
        } else if (!liveLookupsAvailable) {
            OnePointSevenMod.LOG.warn(
                    "Stopped refreshing wiki player heads after skin-service"
                            + " failures or a rate limit; cached/default heads"
                            + " were used");
        }
        // Only the first 12 hex characters of the layout hash go into the names. The sprite
        // fingerprint itself is the SHA-256 of the PNG bytes, which buildStyle folds into the
        // style hash.
        return new Sprite(png, sha256(png), profiles.size(), width,
                SPRITE_FILE_PREFIX + layoutFingerprint.substring(0, 12) + ".png",
                STYLE_PAGE_PREFIX + layoutFingerprint.substring(0, 12) + ".css");
    }

    /**
     * The template renders a span with the classes bh and bh-N, where N is the first template
     * argument and defaults to 0. These classes match the rules that buildStyle emits. The
     * fingerprint covers only a version tag and the body, so it stays the same between runs unless
     * the body changes.
     */
    static Template buildTemplate() {
        final String body = "<includeonly><span class=\"bh bh-{{{1|0}}}\"></span></includeonly>";
        final String fingerprint = sha256(("player-head-template-v1\0" + body)
                .getBytes(StandardCharsets.UTF_8));
        // In MediaWiki the noinclude part, with its markers and notice, shows only on the template
        // page itself, while the includeonly body is what pages calling the template receive.
        final String wikitext = "<noinclude>" + MANAGED_MARKER + "\n"
                + HASH_PREFIX + fingerprint + " -->\n"
                + "Hanterad spelarhuvudmall för OnePointSeven-serverstatistiken."
                + " Redigera inte manuellt.</noinclude>" + body;
        return new Template(wikitext, fingerprint);
    }

    static Style buildStyle(Sprite sprite, String spriteUrl) {
        // Allows only an https URL of at most 2,048 characters whose host and path use the listed
        // characters. Quotes, parentheses, backslashes, spaces and semicolons are rejected, so the
        // URL cannot end the url("...") value it is pasted into.
        if (spriteUrl == null || spriteUrl.length() > 2_048
                || !spriteUrl.matches("https://[A-Za-z0-9.-]+/[A-Za-z0-9_./%+?=&-]+")) {
            throw new IllegalArgumentException("The direct wiki player-head sprite URL is unsafe");
        }
        // The capacity assumes about 58 characters per index rule; StringBuilder grows if that is
        // exceeded.
        final StringBuilder rules = new StringBuilder(256 + sprite.profileCount * 58);
        rules.append(".bh{")
                .append("display:inline-block;")
                .append("width:").append(TILE_SIZE).append("px;")
                .append("height:").append(TILE_SIZE).append("px;")
                .append("vertical-align:-3px;")
                .append("margin-right:.35em;")
                .append("background-image:url(\"").append(spriteUrl).append("\");")
                .append("background-repeat:no-repeat;")
                .append("image-rendering:pixelated}")
                .append('\n');
        // Matches buildSprite's placement: with 16 columns, index 17 gets background-position
        // -16px -16px, which shifts the sprite so that tile shows in the 16x16 box. The rules
        // cover 0 to profileCount-1, which equals the set of indices because
        // validateProfileIndices required exactly that.
        for (int i = 0; i < sprite.profileCount; i++) {
            final int x = (i % sprite.columns) * TILE_SIZE;
            final int y = (i / sprite.columns) * TILE_SIZE;
            rules.append(".bh-").append(i).append("{background-position:-")
                    .append(x).append("px -").append(y).append("px}")
                    .append('\n');
        }
        // Covers the sprite's PNG hash and every rule, including the URL, so new image bytes
        // change the style fingerprint even when the layout is unchanged.
        final String fingerprint = sha256(("player-head-style-v1\0"
                + sprite.fingerprint + '\0' + rules).getBytes(StandardCharsets.UTF_8));
        final String css = "/* " + MANAGED_MARKER + " */\n"
                + "/* " + HASH_PREFIX + fingerprint + " --> */\n" + rules;
        return new Style(css, fingerprint);
    }

    /**
     * Returns the template call for one tile, for example {{BTBH|5}}; a negative index yields
     * empty text.
     */
    static String wikitext(int profileIndex) {
        if (profileIndex < 0) {
            return "";
        }
        return "{{" + TEMPLATE_NAME + "|" + profileIndex + "}}";
    }

    /**
     * Restores the interrupt flag instead of swallowing it, so code further up can still see the
     * interruption; the build itself carries on.
     */
    private static void pauseBetweenFetches() {
        try {
            Thread.sleep(FETCH_SPACING_MS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Makes two requests: the session profile by UUID, then the skin PNG at the URL it names.
     * Returns null when the profile is absent or has no skin URL, and buildSprite turns that into
     * a cached default head. Any malformed or out-of-range response throws IOException, which
     * buildSprite counts as a failed lookup.
     */
    private static BufferedImage fetchHead(UUID playerId) throws IOException {
        // The session endpoint takes the 32-hex-digit form of the UUID, without hyphens.
        String unsignedId = playerId.toString().replace("-", "");
        URI profileUri = URI.create(SESSION_PROFILE_PREFIX + unsignedId + "?unsigned=false");
        // absentIsEmpty=true makes a 204 or 404 return null here instead of throwing.
        byte[] profileBytes = readHttps(profileUri, MAX_PROFILE_BYTES, true);
        if (profileBytes == null) {
            return null;
        }
        JsonElement profileElement;
        try {
            profileElement = new JsonParser().parse(new String(profileBytes, StandardCharsets.UTF_8));
        } catch (RuntimeException invalidJson) {
            throw new IOException("The Minecraft session service returned invalid JSON", invalidJson);
        }
        if (!profileElement.isJsonObject()) {
            throw new IOException("The Minecraft session service returned an invalid profile");
        }
        String textureUrl = skinTextureUrl(profileElement.getAsJsonObject());
        if (textureUrl == null) {
            return null;
        }
        URI textureUri = validatedTextureUri(textureUrl);
        byte[] skinBytes = readHttps(textureUri, MAX_SKIN_BYTES, false);
        // The signature and header dimensions are checked on the raw bytes before ImageIO decodes
        // them. The decoded size is checked again below and must be 64x32 or 64x64.
        if (skinBytes == null
                || !ImageDimensionValidator.hasPngSignature(skinBytes)
                || !ImageDimensionValidator.hasAcceptableDimensions(
                        skinBytes, 64, 64, 64L * 64L)) {
            throw new IOException("The Minecraft texture service returned an invalid skin image");
        }
        BufferedImage skin = ImageIO.read(new ByteArrayInputStream(skinBytes));
        if (skin == null || skin.getWidth() != 64
                || (skin.getHeight() != 32 && skin.getHeight() != 64)) {
            throw new IOException("The Minecraft texture service returned an unsupported skin size");
        }
        return extractHead(skin);
    }

    /**
     * Returns the SKIN url from the first property named textures, whose value is Base64-encoded
     * JSON shaped like {textures:{SKIN:{url:...}}}. A missing piece returns null, meaning no skin,
     * while oversized or undecodable data throws. Properties after the first textures entry are
     * never examined.
     */
    private static String skinTextureUrl(JsonObject profile) throws IOException {
        JsonElement propertiesElement = profile.get("properties");
        if (propertiesElement == null || !propertiesElement.isJsonArray()) {
            return null;
        }
        JsonArray properties = propertiesElement.getAsJsonArray();
        // Limits: 32 properties, 32,768 encoded characters and 16,384 decoded bytes; 32,768 Base64
        // characters can decode to as much as 24,576 bytes, so the decoded check can still trip.
        if (properties.size() > 32) {
            throw new IOException("The Minecraft profile contains too many properties");
        }
        for (JsonElement propertyElement : properties) {
            if (!propertyElement.isJsonObject()) {
                continue;
            }
            JsonObject property = propertyElement.getAsJsonObject();
            if (!primitiveEquals(property.get("name"), "textures")) {
                continue;
            }
            JsonElement valueElement = property.get("value");
            if (valueElement == null || !valueElement.isJsonPrimitive()) {
                return null;
            }
            String encoded = valueElement.getAsString();
            if (encoded.length() > 32_768) {
                throw new IOException("The Minecraft texture property is too large");
            }
            byte[] texturesBytes;
            try {
                texturesBytes = Base64.getDecoder().decode(encoded);
            } catch (IllegalArgumentException invalidBase64) {
                throw new IOException("The Minecraft texture property is not valid Base64", invalidBase64);
            }
            if (texturesBytes.length > 16_384) {
                throw new IOException("The decoded Minecraft texture property is too large");
            }
            JsonElement texturesElement;
            try {
                texturesElement = new JsonParser().parse(
                        new String(texturesBytes, StandardCharsets.UTF_8));
            } catch (RuntimeException invalidJson) {
                throw new IOException("The Minecraft texture property contains invalid JSON", invalidJson);
            }
            if (!texturesElement.isJsonObject()) {
                return null;
            }
            JsonElement textures = texturesElement.getAsJsonObject().get("textures");
            if (textures == null || !textures.isJsonObject()) {
                return null;
            }
            JsonElement skinElement = textures.getAsJsonObject().get("SKIN");
            if (skinElement == null || !skinElement.isJsonObject()) {
                return null;
            }
            JsonElement urlElement = skinElement.getAsJsonObject().get("url");
            return urlElement == null || !urlElement.isJsonPrimitive()
                    ? null
                    : urlElement.getAsString();
        }
        return null;
    }

    /**
     * A missing or non-primitive element compares false instead of throwing.
     */
    private static boolean primitiveEquals(JsonElement element, String expected) {
        return element != null && element.isJsonPrimitive()
                && expected.equals(element.getAsString());
    }

    /**
     * Accepts only a URL on TEXTURE_HOST whose path is /texture/ followed by 32 to 128 hex digits,
     * with no user info, port, query or fragment. It then rebuilds the URI from the constant host
     * and the checked path, which forces https whatever scheme the candidate had.
     */
    private static URI validatedTextureUri(String candidate) throws IOException {
        final URI uri;
        try {
            uri = URI.create(candidate);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("The Minecraft skin URL is invalid", invalid);
        }
        final String host = uri.getHost();
        final String path = uri.getPath();
        if (host == null || !TEXTURE_HOST.equalsIgnoreCase(host)
                || path == null || !path.matches("/texture/[A-Fa-f0-9]{32,128}")
                || uri.getUserInfo() != null || uri.getPort() != -1
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IOException("The Minecraft skin URL is outside the trusted texture host");
        }
        try {
            // This URI constructor declares URISyntaxException, so the exception must be handled
            // even though the path has already matched the hex-only pattern.
            return new URI("https", null, TEXTURE_HOST, -1, path, null, null);
        } catch (Exception impossible) {
            throw new IOException("The trusted Minecraft skin URL could not be normalized", impossible);
        }
    }

    /**
     * Makes a single GET with a 5 s connect timeout, a 10 s read timeout and redirects turned off,
     * so every 3xx shows up as an error. absentIsEmpty marks the profile request: it picks the
     * JSON Accept header and lets a 404 return null. For image requests a 404 throws, while a 204
     * returns null in both cases.
     */
    private static byte[] readHttps(URI uri, int maxBytes, boolean absentIsEmpty) throws IOException {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw new IOException("A player-head request attempted an unsafe URL");
        }
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", absentIsEmpty ? "application/json" : "image/png");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NO_CONTENT
                    || (status == HttpURLConnection.HTTP_NOT_FOUND && absentIsEmpty)) {
                return null;
            }
            if (status >= 300 && status < 400) {
                throw new IOException("The Minecraft skin service returned an unexpected redirect");
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("The Minecraft skin service returned HTTP " + status);
            }
            return readBounded(connection.getInputStream(), maxBytes);
        } finally {
            // Disconnecting in finally releases the connection even when the status check or the
            // read throws.
            connection.disconnect();
        }
    }

    /**
     * Reads in 8 KiB chunks and throws as soon as the running total passes maxBytes, so at most
     * one chunk beyond the limit is read. A body of exactly maxBytes is accepted, and the response
     * stream is closed on every path.
     */
    private static byte[] readBounded(InputStream input, int maxBytes) throws IOException {
        if (input == null) {
            throw new IOException("The Minecraft skin service returned an empty response");
        }
        try (InputStream source = input;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8 * 1024];
            int total = 0;
            int read;
            while ((read = source.read(chunk)) != -1) {
                total += read;
                if (total > maxBytes) {
                    throw new IOException("The Minecraft skin response exceeded its safety limit");
                }
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Crops the 8x8 area at (8,8), the front of the head in the standard skin layout, and doubles
     * it by writing each pixel to a 2x2 block. The base is made opaque. Because composite returns
     * a fully opaque overlay unchanged, a solid overlay region would replace the face entirely.
     * The region tested lies within the top 32 rows, so it exists in both 64x32 and 64x64 skins.
     */
    static BufferedImage extractHead(BufferedImage skin) {
        BufferedImage head = new BufferedImage(
                TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
        // The hat overlay is only applied when its region has transparent pixels.
        boolean modernHat = hasTransparency(skin, 32, 0, 64, 32);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int base = opaque(skin.getRGB(8 + x, 8 + y));
                int hat = modernHat ? skin.getRGB(40 + x, 8 + y) : 0;
                int rgb = composite(base, hat);
                int x2 = x * 2;
                int y2 = y * 2;
                head.setRGB(x2, y2, rgb);
                head.setRGB(x2 + 1, y2, rgb);
                head.setRGB(x2, y2 + 1, rgb);
                head.setRGB(x2 + 1, y2 + 1, rgb);
            }
        }
        return head;
    }

    private static int opaque(int argb) {
        // Sets alpha to 255 and keeps the RGB bits.
        return argb | 0xff000000;
    }

    private static boolean hasTransparency(
            BufferedImage image, int x1, int y1, int x2, int y2) {
        for (int y = y1; y < y2; y++) {
            for (int x = x1; x < x2; x++) {
                // Alpha is the top byte; any value below 128 counts as transparent.
                if ((image.getRGB(x, y) >>> 24) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Blends the overlay over the base with rounding (the +127 before /255). Example: overlay
     * alpha 128, overlay red 100 and base red 200 give (100*128 + 200*127 + 127) / 255 = 150. The
     * result alpha is the larger of the two, so an opaque base stays opaque, and alpha 0 or 255
     * returns the base or the overlay directly.
     */
    private static int composite(int base, int overlay) {
        int overlayAlpha = overlay >>> 24;
        if (overlayAlpha == 0) {
            return base;
        }
        if (overlayAlpha == 255) {
            return overlay;
        }
        int baseAlpha = 255 - overlayAlpha;
        int r = ((overlay >> 16 & 0xff) * overlayAlpha
                + (base >> 16 & 0xff) * baseAlpha + 127) / 255;
        int g = ((overlay >> 8 & 0xff) * overlayAlpha
                + (base >> 8 & 0xff) * baseAlpha + 127) / 255;
        int b = ((overlay & 0xff) * overlayAlpha
                + (base & 0xff) * baseAlpha + 127) / 255;
        int a = Math.max(base >>> 24, overlayAlpha);
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Builds an 8x8 avatar and doubles it the same way extractHead does. Bits 0 and 1 of the UUID
     * hash each choose between two hair and two eye colours, giving four variants that stay the
     * same for a player across builds. A null ID always gets the second option of each.
     */
    private static BufferedImage defaultHead(UUID playerId) {
        int skin = 0xffc58c6b;
        int shade = 0xff9d6b53;
        int hair = playerId != null && (playerId.hashCode() & 1) != 0
                ? 0xff4a2d22 : 0xff33231c;
        int eye = playerId != null && (playerId.hashCode() & 2) != 0
                ? 0xff4169a1 : 0xff4b8b87;
        int[][] avatar = new int[][] {
                {hair, hair, hair, hair, hair, hair, hair, hair},
                {hair, hair, hair, hair, hair, hair, hair, hair},
                {hair, skin, skin, skin, skin, skin, skin, hair},
                {hair, skin, skin, skin, skin, skin, skin, hair},
                {hair, skin, eye, skin, skin, eye, skin, hair},
                {shade, skin, skin, shade, shade, skin, skin, shade},
                {shade, skin, shade, skin, skin, shade, skin, shade},
                {hair, shade, shade, shade, shade, shade, shade, hair}
        };
        BufferedImage head = new BufferedImage(
                TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int rgb = avatar[y][x];
                int x2 = x * 2;
                int y2 = y * 2;
                head.setRGB(x2, y2, rgb);
                head.setRGB(x2 + 1, y2, rgb);
                head.setRGB(x2, y2 + 1, rgb);
                head.setRGB(x2 + 1, y2 + 1, rgb);
            }
        }
        return head;
    }

    /**
     * Returns null when there is no directory or ID, when the file is missing, empty or over 64
     * KiB, or when it is not a decodable 16x16 PNG. A damaged entry therefore acts as if it were
     * absent, and buildSprite refetches or falls back.
     */
    private static CachedHead loadCachedHead(File directory, UUID playerId) {
        if (directory == null || playerId == null) {
            return null;
        }
        File cached = new File(directory, playerId.toString() + ".png");
        if (!cached.isFile() || cached.length() <= 0L || cached.length() > MAX_CACHE_BYTES) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(cached.toPath());
            if (!ImageDimensionValidator.hasPngSignature(bytes)
                    || !ImageDimensionValidator.hasAcceptableDimensions(
                            bytes, TILE_SIZE, TILE_SIZE, (long) TILE_SIZE * TILE_SIZE)) {
                return null;
            }
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null || image.getWidth() != TILE_SIZE
                    || image.getHeight() != TILE_SIZE) {
                return null;
            }
            // Spread expiry over +/- one jitter period so entries do not all refresh together.
            int boundedHash = playerId.hashCode() & 0xffff;
            // boundedHash runs from 0 to 65535 and is mapped linearly onto -1 to +1 day: hash 0
            // gives 6 days, 32768 gives exactly 7 days and 65535 just under 8 days. The long
            // multiplier keeps the product from overflowing int.
            long ttl = CACHE_MAX_AGE_MS
                    + boundedHash * (2L * CACHE_AGE_JITTER_MS) / 0x1_0000L - CACHE_AGE_JITTER_MS;
            // Freshness comes from the file's modification time, which each rewrite by
            // writeCachedHead renews. A stale image is still returned so it can serve as a
            // fallback.
            return new CachedHead(image, System.currentTimeMillis() - cached.lastModified() <= ttl);
        } catch (IOException | RuntimeException invalidCache) {
            return null;
        }
    }

    /**
     * Does nothing when there is no directory, ID or image. Writes a .png.tmp sibling and moves it
     * over the target, atomically where the file system supports it, so readers of the final name
     * do not see a half-written PNG.
     */
    private static void writeCachedHead(File directory, UUID playerId, BufferedImage head) throws IOException {
        if (directory == null || playerId == null || head == null) {
            return;
        }
        // The second isDirectory check covers mkdirs returning false because the directory was
        // created concurrently.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("The wiki player-head cache directory could not be created");
        }
        byte[] png = encodePng(head);
        final File target = new File(directory, playerId.toString() + ".png");
        final File temporary = new File(directory, playerId.toString() + ".png.tmp");
        try {
            Files.write(temporary.toPath(), png);
            try {
                Files.move(temporary.toPath(), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // A temporary file is only left here after a failed write or move; a successful move
            // removes it.
            if (temporary.isFile() && !temporary.delete()) {
                temporary.deleteOnExit();
            }
        }
    }

    private static byte[] encodePng(BufferedImage image) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // ImageIO.write returns false when no writer handles the format; that is turned into
            // an exception instead of returning an empty array.
            if (!ImageIO.write(image, "PNG", output)) {
                throw new IOException("No PNG ImageIO writer is available");
            }
            return output.toByteArray();
        }
    }

    /**
     * Copies a full 16x16 tile pixel by pixel; the caller passes offsets that are multiples of
     * TILE_SIZE.
     */
    private static void copyHead(BufferedImage source, BufferedImage target, int x, int y) {
        for (int row = 0; row < TILE_SIZE; row++) {
            for (int column = 0; column < TILE_SIZE; column++) {
                target.setRGB(x + column, y + row, source.getRGB(column, row));
            }
        }
    }

    /**
     * Requires non-null profiles whose indices lie in 0 to n-1 with no repeats. With n profiles
     * and n slots this means the indices are exactly 0 to n-1. A null entry, or two profiles both
     * at index 3, throws IOException.
     */
    private static void validateProfileIndices(List<Profile> profiles) throws IOException {
        boolean[] seen = new boolean[profiles.size()];
        for (Profile profile : profiles) {
            if (profile == null || profile.index < 0 || profile.index >= profiles.size()
                    || seen[profile.index]) {
                throw new IOException("The wiki player-head list has invalid sprite indices");
            }
            seen[profile.index] = true;
        }
    }

    /**
     * The canonical string is a version tag followed by NUL-separated index:UUID pairs in list
     * order, with "-" for a null ID. Reordering the list, changing any ID or changing the count
     * therefore changes the hash.
     */
    private static String layoutFingerprint(List<Profile> profiles) {
        StringBuilder canonical = new StringBuilder(32 + profiles.size() * 40);
        canonical.append("player-head-layout-v1");
        for (Profile profile : profiles) {
            canonical.append('\0').append(profile.index).append(':')
                    .append(profile.playerId == null ? "-" : profile.playerId.toString());
        }
        return sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the 64-character lowercase hex SHA-256. Every Java platform must support SHA-256, so
     * the catch is not expected to run.
     */
    private static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder result = new StringBuilder(64);
            for (byte value : digest.digest(bytes)) {
                result.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(value & 0xff)));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * One sprite slot: index is both the tile position and the CSS class number, and a null
     * playerId produces a default head.
     */
    static final class Profile {
        private final int index;
        private final UUID playerId;

        Profile(int index, UUID playerId) {
            this.index = index;
            this.playerId = playerId;
        }
    }

    /**
     * Result of buildSprite: the PNG and its SHA-256, the profile and column counts that
     * buildStyle uses to lay out rules, and the derived upload file name and style page title.
     */
    static final class Sprite {
        private final byte[] png;
        private final String fingerprint;
        private final int profileCount;
        private final int columns;
        private final String fileName;
        private final String stylePageTitle;

        private Sprite(byte[] png, String fingerprint, int profileCount,
                int columns, String fileName, String stylePageTitle) {
            this.png = png;
            this.fingerprint = fingerprint;
            this.profileCount = profileCount;
            this.columns = columns;
            this.fileName = fileName;
            this.stylePageTitle = stylePageTitle;
        }

        /**
         * Returns a copy so callers cannot change the stored bytes.
         */
        byte[] getPng() {
            return png.clone();
        }

        String getFingerprint() {
            return fingerprint;
        }

        int getProfileCount() {
            return profileCount;
        }

        String getFileName() {
            return fileName;
        }

        String getStylePageTitle() {
            return stylePageTitle;
        }
    }

    /**
     * Generated template wikitext, together with the fingerprint also embedded in its hash marker.
     */
    static final class Template {
        private final String wikitext;
        private final String fingerprint;

        private Template(String wikitext, String fingerprint) {
            this.wikitext = wikitext;
            this.fingerprint = fingerprint;
        }

        String getWikitext() {
            return wikitext;
        }

        String getFingerprint() {
            return fingerprint;
        }
    }

    /**
     * Generated CSS, together with the fingerprint also embedded in its second comment line.
     */
    static final class Style {
        private final String css;
        private final String fingerprint;

        private Style(String css, String fingerprint) {
            this.css = css;
            this.fingerprint = fingerprint;
        }

        String getCss() {
            return css;
        }

        String getFingerprint() {
            return fingerprint;
        }
    }

    /**
     * A cached tile and whether its age is within the jittered lifetime. buildSprite uses a fresh
     * entry directly and a stale one only as a fallback.
     */
    private static final class CachedHead {
        private final BufferedImage image;
        private final boolean fresh;

        private CachedHead(BufferedImage image, boolean fresh) {
            this.image = image;
            this.fresh = fresh;
        }
    }
}
