/*
 * Talks to a MediaWiki Action API over HttpURLConnection, sending GET or form POST requests and
 * reading JSON in format version 2. Every publishing method logs in first, reads the current page
 * or file, refuses anything without the managed marker, skips the write when the fingerprint or
 * SHA-1 already matches, and only then edits or uploads with a fresh CSRF token. All requests pass
 * through open and finish, which share the cookie map that carries the login session from call to
 * call. Failures surface as IOException or its two subclasses here, which isTransientFailure sorts
 * into retryable and final ones.
 */
package com.talvatra.mc17101.handler.server.wikistats;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Minimal MediaWiki Action API client: bot-password login, user rights, and edits and uploads of
 * the pages and files this mod manages. A managed page carries the managed marker and a hash
 * marker with the fingerprint of its content; a page whose hash marker already matches is left
 * alone, and a page without the managed marker is never overwritten.
 */
final class MediaWikiClient {

    /**
     * Only its presence anywhere in the page text is checked, not its position.
     */
    private static final String MANAGED_MARKER = "<!-- BTB-WIKISTATS:MANAGED -->";
    /**
     * Combined with the fingerprint and " -->"; for example, fingerprint "ab12" is looked for as
     * HASH_PREFIX + "ab12 -->".
     */
    private static final String HASH_PREFIX = "<!-- BTB-WIKISTATS:HASH:";
    private static final String USER_AGENT =
            "BetterThanBountiful/1.0.13B (OnePointSeven server statistics)";
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes, enforced by readBounded on each response body.
     */
    private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;

    /**
     * May already carry a query string; get then joins its parameters with '&' instead of '?'.
     */
    private final String apiUrl;
    /** Session cookies by name, sent back on every request of this client. */
    private final Map<String, String> cookies = new LinkedHashMap<String, String>();
    /**
     * The account name the wiki reported at login; loggedInAs is the user argument that succeeded.
     * Together they let login be skipped on later calls with the same user.
     */
    private String loggedInName;
    private String loggedInAs;

    MediaWikiClient(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /** Logs in and reports the account's page-creation and upload rights. Nothing is written. */
    TestResult testLogin(String user, String password) throws IOException {
        login(user, password);
        // Needs the session cookies from login, or the rights would be those of an anonymous
        // visitor.
        JsonObject userinfo = object(get(params("action", "query", "meta", "userinfo",
                "uiprop", "rights")).get("query"), "query").getAsJsonObject("userinfo");
        if (userinfo == null) throw new IOException("The wiki returned no user information");
        boolean create = false;
        boolean upload = false;
        boolean reupload = false;
        JsonElement rights = userinfo.get("rights");
        if (rights != null && rights.isJsonArray()) {
            for (JsonElement right : rights.getAsJsonArray()) {
                String name = right.getAsString();
                if ("createpage".equals(name)) create = true;
                if ("upload".equals(name)) upload = true;
                if ("reupload".equals(name)) reupload = true;
            }
        }
        // The "reupload" right is what canReplaceUploads reports.
        return new TestResult(loggedInName, create, upload, reupload);
    }

    /** Updates a page that must already exist as a managed page; it is never created here. */
    PublishResult publishExistingManagedPage(String user, String password, String title,
                                             String wikitext, String fingerprint,
                                             String objectiveName) throws IOException {
        login(user, password);
        String current = readPage(title);
        // A missing page is an error here and is never created, unlike publishFullStatisticsPage.
        if (current == null) {
            throw new IOException("The wiki page " + title + " does not exist; create it with "
                    + MANAGED_MARKER + " first");
        }
        if (!current.contains(MANAGED_MARKER)) {
            throw new IOException("The wiki page " + title + " is not managed by the statistics export");
        }
        // A matching hash marker returns changed=false without any edit request.
        if (hasFingerprint(current, fingerprint)) return new PublishResult(false, loggedInName);
        edit(title, wikitext, null, "Uppdaterar serverstatistiken (" + objectiveName + ")");
        return new PublishResult(true, loggedInName);
    }

    /**
     * Creates or updates the complete statistics page. Besides a missing or managed page, an old
     * page whose only content is some of the given wrapper lines may be replaced.
     */
    PublishResult publishFullStatisticsPage(String user, String password, String title,
                                            String wikitext, String fingerprint,
                                            String... wrapperLines) throws IOException {
        login(user, password);
        String current = readPage(title);
        // An existing page may be replaced only when it is managed or holds nothing but wrapper
        // lines; a missing page (current null) is created.
        if (current != null && !current.contains(MANAGED_MARKER) && !onlyWrapperLines(current, wrapperLines)) {
            throw new IOException("The wiki page " + title + " is not managed by the statistics export");
        }
        if (current != null && hasFingerprint(current, fingerprint)) {
            return new PublishResult(false, loggedInName);
        }
        edit(title, wikitext, null, "Uppdaterar serverstatistiken");
        return new PublishResult(true, loggedInName);
    }

    /** Creates or updates a managed template or stylesheet with the given content model. */
    PublishResult publishManagedSupportPage(String user, String password, String title, String text,
                                            String fingerprint, String contentModel,
                                            String summary) throws IOException {
        login(user, password);
        String current = readPage(title);
        // A missing page is created; an existing one must carry the managed marker.
        if (current != null && !current.contains(MANAGED_MARKER)) {
            throw new IOException("The wiki page " + title + " is not managed by the statistics export");
        }
        if (current != null && hasFingerprint(current, fingerprint)) {
            return new PublishResult(false, loggedInName);
        }
        edit(title, text, contentModel, summary);
        return new PublishResult(true, loggedInName);
    }

    /**
     * Uploads a managed PNG unless the wiki already holds the same bytes under that name. A file
     * whose description page is not managed is never replaced.
     */
    UploadResult publishManagedPng(String user, String password, String fileName, byte[] png,
                                   String fingerprint) throws IOException {
        login(user, password);
        // Lowercase hex; compared ignoring case with the wiki's own sha1 below.
        String sha1 = hex("SHA-1", png);
        JsonObject info = imageInfo(fileName);
        // A null info means the file does not exist yet, so the upload goes ahead without checks.
        if (info != null) {
            String description = readPage("File:" + fileName);
            // A file with no description page (null) may still be replaced; only an unmanaged
            // description page blocks it.
            if (description != null && !description.contains(MANAGED_MARKER)) {
                throw new IOException("The wiki file " + fileName + " is not managed by the statistics export");
            }
            // Same bytes: nothing is uploaded, but the existing direct address is still returned.
            if (info.has("sha1") && sha1.equalsIgnoreCase(info.get("sha1").getAsString())) {
                return new UploadResult(false, loggedInName, directUrl(info), fileName);
            }
        }
        // The new description page carries both markers, so later runs recognise the file as
        // managed.
        String pageText = MANAGED_MARKER + "\n" + HASH_PREFIX + fingerprint + " -->\n"
                + "Hanterad bild för OnePointSeven-serverstatistiken. Ersätt den inte manuellt.";
        // ignorewarnings lets the upload proceed over warnings such as an existing file name; the
        // token is fetched now, just before the request.
        Map<String, String> fields = params("action", "upload", "filename", fileName,
                "comment", "Uppdaterar serverstatistikens bild", "text", pageText,
                "ignorewarnings", "1", "token", csrfToken());
        JsonObject upload = object(postMultipart(fields, fileName, png).get("upload"), "upload");
        String result = upload.has("result") ? upload.get("result").getAsString() : "";
        if (!"Success".equals(result)) {
            throw new IOException("The wiki refused the upload of " + fileName + " (" + result + ")");
        }
        // Uses the image info from the upload answer when it has one; otherwise the file is
        // queried again.
        JsonObject uploaded = upload.has("imageinfo") ? upload.getAsJsonObject("imageinfo") : imageInfo(fileName);
        if (uploaded == null) throw new IOException("The wiki did not report the uploaded file " + fileName);
        return new UploadResult(true, loggedInName, directUrl(uploaded), fileName);
    }

    /**
     * Rate limits, gateway and server-busy answers, timeouts and dropped connections are worth
     * another try; anything else is not. The whole cause chain is examined.
     */
    static boolean isTransientFailure(IOException failure) {
        // Walks the causes from the outermost in; the first MediaWiki exception found decides the
        // answer on its own.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof MediaWikiHttpException) {
                int status = ((MediaWikiHttpException) cause).getStatus();
                // For example 503 is retried, while 403 or 404 returns false at once.
                return status == 429 || status == 500 || status == 502 || status == 503 || status == 504;
            }
            if (cause instanceof MediaWikiApiException) {
                String code = ((MediaWikiApiException) cause).code;
                return "maxlag".equals(code) || "ratelimited".equals(code) || "readonly".equals(code);
            }
            if (cause instanceof SocketTimeoutException || cause instanceof ConnectException
                    || cause instanceof SocketException) {
                return true;
            }
            // Stops if a cause reports itself as its own cause, which would otherwise loop
            // forever.
            if (cause.getCause() == cause) break;
        }
        return false;
    }

    private void login(String user, String password) throws IOException {
        // Skipped when this client already logged in successfully with the same user argument.
        if (loggedInName != null && user.equals(loggedInAs)) return;
        // Two steps: a GET for a login token, then a POST with it. The token belongs to the
        // session cookie set by the first answer, which open sends back on the second request.
        JsonObject tokens = object(get(params("action", "query", "meta", "tokens", "type", "login"))
                .get("query"), "query").getAsJsonObject("tokens");
        if (tokens == null || !tokens.has("logintoken")) throw new IOException("The wiki returned no login token");
        JsonObject login = object(post(params("action", "login", "lgname", user, "lgpassword", password,
                "lgtoken", tokens.get("logintoken").getAsString())).get("login"), "login");
        String result = login.has("result") ? login.get("result").getAsString() : "";
        if (!"Success".equals(result)) {
            // Falls back to the result word when the wiki gives no reason.
            String reason = login.has("reason") ? login.get("reason").getAsString() : result;
            throw new IOException("Wiki login failed: " + reason);
        }
        loggedInName = login.has("lgusername") ? login.get("lgusername").getAsString() : user;
        loggedInAs = user;
    }

    /**
     * Fetched anew for each edit or upload; meta=tokens without a type returns the csrf token.
     */
    private String csrfToken() throws IOException {
        JsonObject tokens = object(get(params("action", "query", "meta", "tokens")).get("query"), "query")
                .getAsJsonObject("tokens");
        if (tokens == null || !tokens.has("csrftoken")) throw new IOException("The wiki returned no edit token");
        return tokens.get("csrftoken").getAsString();
    }

    /** The page's current wikitext, or null when the page does not exist. */
    private String readPage(String title) throws IOException {
        // rvslots=main asks for the main slot's content in the newer revision layout.
        JsonObject page = firstPage(get(params("action", "query", "prop", "revisions", "titles", title,
                "rvprop", "content", "rvslots", "main")));
        if (page == null || page.has("missing")) return null;
        JsonArray revisions = page.has("revisions") ? page.getAsJsonArray("revisions") : null;
        if (revisions == null || revisions.size() == 0) return null;
        JsonObject revision = revisions.get(0).getAsJsonObject();
        if (revision.has("slots")) {
            JsonObject main = revision.getAsJsonObject("slots").getAsJsonObject("main");
            if (main != null && main.has("content")) return main.get("content").getAsString();
        }
        // An older layout keeps content on the revision itself; a revision without any content
        // yields "", so the page still counts as existing.
        return revision.has("content") ? revision.get("content").getAsString() : "";
    }

    private JsonObject imageInfo(String fileName) throws IOException {
        JsonObject page = firstPage(get(params("action", "query", "prop", "imageinfo",
                "titles", "File:" + fileName, "iiprop", "url|sha1")));
        // No imageinfo on the page means the file is absent.
        if (page == null || !page.has("imageinfo")) return null;
        JsonArray infos = page.getAsJsonArray("imageinfo");
        return infos.size() == 0 ? null : infos.get(0).getAsJsonObject();
    }

    private void edit(String title, String text, String contentModel, String summary) throws IOException {
        Map<String, String> fields = params("action", "edit", "title", title, "text", text,
                "summary", summary, "bot", "1", "token", csrfToken());
        // Left out when null, so the edit keeps the page's current content model.
        if (contentModel != null) fields.put("contentmodel", contentModel);
        JsonObject edit = object(post(fields).get("edit"), "edit");
        String result = edit.has("result") ? edit.get("result").getAsString() : "";
        if (!"Success".equals(result)) {
            throw new IOException("The wiki refused the edit of " + title + " (" + result + ")");
        }
    }

    /** The file's direct address, made absolute with https when the wiki gives a protocol-relative one. */
    private static String directUrl(JsonObject info) throws IOException {
        if (info == null || !info.has("url")) throw new IOException("The wiki reported no file address");
        String url = info.get("url").getAsString();
        // An address starting with "//" gets "https:" put in front; any other address is returned
        // as given.
        return url.startsWith("//") ? "https:" + url : url;
    }

    private static boolean hasFingerprint(String content, String fingerprint) {
        // A null fingerprint never matches, so the page is always rewritten.
        return fingerprint != null && content.contains(HASH_PREFIX + fingerprint + " -->");
    }

    /**
     * Every non-blank line, trimmed, must equal one of the wrapper lines. Example: lines "{{A}}"
     * and "{{B}}" accept "{{A}}\n\n {{B}} " but not "{{A}}\nx"; empty content is accepted.
     */
    private static boolean onlyWrapperLines(String content, String[] wrapperLines) {
        List<String> allowed = java.util.Arrays.asList(wrapperLines);
        for (String line : content.split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !allowed.contains(trimmed)) return false;
        }
        return true;
    }

    private static JsonObject firstPage(JsonObject response) throws IOException {
        JsonObject query = object(response.get("query"), "query");
        JsonElement pages = query.get("pages");
        if (pages == null) return null;
        // formatversion 2 gives pages as an array; the object form keyed by page id is handled
        // too, and in both cases the first page is returned.
        if (pages.isJsonArray()) {
            return pages.getAsJsonArray().size() == 0 ? null : pages.getAsJsonArray().get(0).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> entry : pages.getAsJsonObject().entrySet()) {
            return entry.getValue().getAsJsonObject();
        }
        return null;
    }

    private static JsonObject object(JsonElement element, String name) throws IOException {
        if (element == null || !element.isJsonObject()) {
            throw new IOException("The wiki response has no " + name + " section");
        }
        return element.getAsJsonObject();
    }

    /**
     * Reads name/value pairs; an odd trailing name is dropped. format and formatversion are always
     * set last and override any passed value.
     */
    private static Map<String, String> params(String... pairs) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        map.put("format", "json");
        map.put("formatversion", "2");
        return map;
    }

    private JsonObject get(Map<String, String> parameters) throws IOException {
        HttpURLConnection connection = open(apiUrl + (apiUrl.indexOf('?') < 0 ? "?" : "&") + encode(parameters));
        connection.setRequestMethod("GET");
        return finish(connection);
    }

    private JsonObject post(Map<String, String> parameters) throws IOException {
        HttpURLConnection connection = open(apiUrl);
        connection.setRequestMethod("POST");
        // The body is sent with its length fixed up front, instead of the whole request being
        // buffered by the connection.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        byte[] body = encode(parameters).getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return finish(connection);
    }

    private JsonObject postMultipart(Map<String, String> fields, String fileName, byte[] file) throws IOException {
        // A random boundary keeps the separator out of the field values and PNG bytes.
        String boundary = "----btbwikistats" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream(file.length + 4096);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Each field becomes a text part in map order, followed by the file part.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(field.getValue().getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // Quotes are removed from the file name so it cannot end the quoted filename early.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + fileName.replace("\"", "") + "\"\r\nContent-Type: image/png\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        byte[] bytes = body.toByteArray();
        HttpURLConnection connection = open(apiUrl);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        return finish(connection);
    }

    private HttpURLConnection open(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Redirects are not followed; a 3xx answer fails in finish as a non-200 status.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Accept", "application/json");
        // Every stored cookie goes into one Cookie header, separated by "; ".
        if (!cookies.isEmpty()) {
            StringBuilder header = new StringBuilder();
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                if (header.length() > 0) header.append("; ");
                header.append(cookie.getKey()).append('=').append(cookie.getValue());
            }
            connection.setRequestProperty("Cookie", header.toString());
        }
        return connection;
    }

    /** Keeps the session cookies, checks the status and reads the JSON answer, failing on an API error. */
    private JsonObject finish(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            Map<String, List<String>> headers = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                // The status line shows up under a null key and is skipped.
                if (header.getKey() == null || !"set-cookie".equalsIgnoreCase(header.getKey())) continue;
                for (String value : header.getValue()) {
                    // Only the name=value part before the first ';' is kept; attributes such as
                    // Path are dropped, and a later cookie with the same name replaces the earlier
                    // one.
                    String pair = value.split(";", 2)[0];
                    int equals = pair.indexOf('=');
                    // equals > 0 skips a pair whose name would be empty.
                    if (equals > 0) cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                }
            }
            // Cookies are stored before this check, so even a failing answer updates the session.
            if (status != HttpURLConnection.HTTP_OK) throw new MediaWikiHttpException(status);
            String text = new String(readBounded(connection.getInputStream()), StandardCharsets.UTF_8);
            JsonElement parsed;
            try {
                parsed = new JsonParser().parse(text);
            } catch (RuntimeException invalid) {
                throw new IOException("The wiki returned invalid JSON", invalid);
            }
            if (!parsed.isJsonObject()) throw new IOException("The wiki returned an unexpected answer");
            JsonObject response = parsed.getAsJsonObject();
            // The API can report an error inside an HTTP 200 answer; it becomes
            // MediaWikiApiException with the code isTransientFailure reads.
            if (response.has("error") && response.get("error").isJsonObject()) {
                JsonObject error = response.getAsJsonObject("error");
                String code = error.has("code") ? error.get("code").getAsString() : "unknown";
                String info = error.has("info") ? error.get("info").getAsString() : code;
                throw new MediaWikiApiException(code, info);
            }
            return response;
        } finally {
            // Runs on every path, success or exception.
            connection.disconnect();
        }
    }

    private static byte[] readBounded(InputStream input) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int total = 0;
            int read;
            while ((read = source.read(chunk)) != -1) {
                total += read;
                // The total is checked before the chunk is buffered, so no more than the limit
                // plus one chunk is ever read.
                if (total > MAX_RESPONSE_BYTES) throw new IOException("The wiki response exceeded its safety limit");
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        }
    }

    private static String encode(Map<String, String> parameters) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (text.length() > 0) text.append('&');
            // URLEncoder gives form encoding, a space becoming '+', matching the form content type
            // used by post and the query string used by get.
            text.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return text.toString();
    }

    /** The lowercase hex digest of the bytes; the wiki statistics fingerprints use it too. */
    static String hex(String algorithm, byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance(algorithm).digest(bytes)) {
                // value & 0xff removes the sign; for example byte -1 becomes 255 and is written as
                // "ff".
                hex.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(value & 0xff)));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            // Unchecked, so an unknown algorithm name surfaces as IllegalStateException, not
            // IOException.
            throw new IllegalStateException(algorithm + " is unavailable", exception);
        }
    }

    /** A non-200 HTTP answer. */
    static final class MediaWikiHttpException extends IOException {
        /**
         * isTransientFailure treats 429, 500, 502, 503 and 504 as retryable.
         */
        private final int status;

        MediaWikiHttpException(int status) {
            super("The wiki answered HTTP " + status);
            this.status = status;
        }

        int getStatus() {
            return status;
        }
    }

    /** An error reported by the API itself, with its error code. */
    private static final class MediaWikiApiException extends IOException {
        /**
         * Compared by isTransientFailure against maxlag, ratelimited and readonly.
         */
        private final String code;

        private MediaWikiApiException(String code, String info) {
            super("Wiki API error " + code + ": " + info);
            this.code = code;
        }
    }

    /**
     * Holds the rights found by testLogin; the flags stay false when the wiki lists no rights.
     */
    static final class TestResult {
        private final String loggedInName;
        private final boolean createPages;
        private final boolean upload;
        private final boolean replaceUploads;

        private TestResult(String loggedInName, boolean createPages, boolean upload, boolean replaceUploads) {
            this.loggedInName = loggedInName;
            this.createPages = createPages;
            this.upload = upload;
            this.replaceUploads = replaceUploads;
        }

        String getLoggedInName() { return loggedInName; }
        boolean canCreatePages() { return createPages; }
        boolean canUpload() { return upload; }
        boolean canReplaceUploads() { return replaceUploads; }
    }

    /**
     * changed is false when the hash marker already matched and no edit was made.
     */
    static final class PublishResult {
        private final boolean changed;
        private final String loggedInName;

        private PublishResult(boolean changed, String loggedInName) {
            this.changed = changed;
            this.loggedInName = loggedInName;
        }

        boolean isChanged() { return changed; }
        String getLoggedInName() { return loggedInName; }
    }

    /**
     * changed is false when the wiki already held the same bytes; the direct address is filled in
     * either way.
     */
    static final class UploadResult {
        private final boolean changed;
        private final String loggedInName;
        private final String directUrl;
        private final String fileName;

        private UploadResult(boolean changed, String loggedInName, String directUrl, String fileName) {
            this.changed = changed;
            this.loggedInName = loggedInName;
            this.directUrl = directUrl;
            this.fileName = fileName;
        }

        boolean isChanged() { return changed; }
        String getLoggedInName() { return loggedInName; }
        String getDirectUrl() { return directUrl; }
        String getFileName() { return fileName; }
    }
}
