package com.talvatra.mc17101.core.config;

import com.talvatra.mc17101.OnePointSevenMod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Wiki statistics settings, kept in their own file in the server's config folder because the file
 * holds the wiki bot password. The automatic-publish switch, the date of the last automatic
 * publish and the player name aliases are written back to the same file when they change.
 */
public final class WikiStatsConfig {

    private static final String FILE_NAME = "mc17101_wikistats.properties";
    private static final String ALIAS_PREFIX = "alias.";
    private static final int MAX_ALIASES = 256;

    /** Daily automatic publishing of both statistics pages. */
    public static boolean enabled = false;
    /** Europe/Stockholm date (yyyy-MM-dd) of the last successful automatic publish, or "". */
    public static String lastAutomaticPublishDate = "";
    /** Hour of the day (Europe/Stockholm) after which the daily publish runs. */
    public static int dailyPublishHour = 4;
    /** The wiki's api.php address. */
    public static String apiUrl = "";
    /** Bot-password login name, "Account@BotName". */
    public static String botUsername = "";
    public static String botPassword = "";
    /** Managed page that carries the deaths overview. */
    public static String dataPage = "Serverstatistik/Data";
    /** Managed page that carries the complete statistics. */
    public static String allStatsDataPage = "Serverstatistik";
    /** Name shown for the deaths overview. */
    public static String scoreboardObjective = "Deaths";
    /** Lets the background sampling (diag package) run. */
    public static boolean backgroundSampling = false;
    /** The one player, besides the console, who may use the maintenance command. */
    public static String maintenanceOperator = "";

    /** Old name to current name, in the order they were added. */
    private static final Map<String, String> aliases = new LinkedHashMap<String, String>();
    private static File configFile;

    private WikiStatsConfig() {}

    /** Reads the wiki settings from the server config folder, writing a default file if none exists. */
    public static void load(File serverConfigDir) {
        configFile = new File(serverConfigDir, FILE_NAME);
        aliases.clear();
        Properties props = new Properties();
        if (configFile.isFile()) {
            try (FileInputStream in = new FileInputStream(configFile)) {
                props.load(in);
            } catch (IOException | IllegalArgumentException exception) {
                OnePointSevenMod.LOG.warn("Could not read {}: {}", configFile, exception.getMessage());
            }
        }
        enabled = Boolean.parseBoolean(props.getProperty("enabled", "false").trim());
        lastAutomaticPublishDate = props.getProperty("lastAutomaticPublishDate", "").trim();
        dailyPublishHour = parseHour(props.getProperty("dailyPublishHour", "4"));
        apiUrl = props.getProperty("apiUrl", "").trim();
        botUsername = props.getProperty("botUsername", "").trim();
        botPassword = props.getProperty("botPassword", "").trim();
        dataPage = props.getProperty("dataPage", "Serverstatistik/Data").trim();
        allStatsDataPage = props.getProperty("allStatsDataPage", "Serverstatistik").trim();
        scoreboardObjective = props.getProperty("scoreboardObjective", "Deaths").trim();
        backgroundSampling = Boolean.parseBoolean(props.getProperty("backgroundSampling", "false").trim());
        maintenanceOperator = props.getProperty("maintenanceOperator", "").trim();
        for (String key : props.stringPropertyNames()) {
            if (!key.startsWith(ALIAS_PREFIX)) continue;
            String old = key.substring(ALIAS_PREFIX.length());
            String current = props.getProperty(key).trim();
            if (validName(old) && validName(current)) {
                aliases.put(old.toLowerCase(Locale.ROOT), current);
            }
        }
        if (!configFile.isFile()) {
            save();
        }
    }

    /** Null when the wiki address and bot login are usable, otherwise the name of the field missing or unusable. */
    public static String connectionValidationError() {
        if (apiUrl == null || apiUrl.isEmpty()) return "apiUrl";
        String lower = apiUrl.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("https://") && !lower.startsWith("http://")) {
            return "apiUrl";
        }
        if (botUsername == null || botUsername.indexOf('@') <= 0) {
            return "botUsername";
        }
        if (botPassword == null || botPassword.isEmpty()) return "botPassword";
        return null;
    }

    /** Null when the deaths overview can be published. */
    public static String overviewValidationError() {
        String error = connectionValidationError();
        if (error != null) return error;
        if (dataPage == null || dataPage.isEmpty()) return "dataPage";
        if (scoreboardObjective == null || scoreboardObjective.isEmpty()) return "scoreboardObjective";
        return null;
    }

    /** Null when the complete statistics page can be published. */
    public static String allStatsValidationError() {
        String error = connectionValidationError();
        if (error != null) return error;
        if (allStatsDataPage == null || allStatsDataPage.isEmpty()) return "allStatsDataPage";
        return null;
    }

    /** Null when the daily publish (both pages) can run. */
    public static String dailyValidationError() {
        String error = overviewValidationError();
        if (error != null) return error;
        error = allStatsValidationError();
        if (error != null) return error;
        if (dailyPublishHour < 0 || dailyPublishHour > 23) return "dailyPublishHour";
        return null;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        save();
    }

    public static void recordAutomaticPublish(String date) {
        lastAutomaticPublishDate = date == null ? "" : date;
        save();
    }

    /** Entries "old=current", in the order they were added. */
    public static List<String> getPlayerNameAliases() {
        List<String> result = new ArrayList<String>(aliases.size());
        for (Map.Entry<String, String> entry : aliases.entrySet()) {
            result.add(entry.getKey() + "=" + entry.getValue());
        }
        return result;
    }

    /** Makes statistics stored under an old player name count for the current name. */
    public static void addPlayerNameAlias(String oldName, String currentName) {
        if (!validName(oldName) || !validName(currentName)) {
            throw new IllegalArgumentException("Player names are 1-16 letters, digits or underscores");
        }
        if (oldName.equalsIgnoreCase(currentName)) {
            throw new IllegalArgumentException("The old and current names are the same");
        }
        String oldKey = oldName.toLowerCase(Locale.ROOT);
        if (!aliases.containsKey(oldKey) && aliases.size() >= MAX_ALIASES) {
            throw new IllegalArgumentException("At most " + MAX_ALIASES + " aliases can be kept");
        }
        // An alias must end at a current name, so no chain or loop can form.
        if (aliases.containsKey(currentName.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException(currentName + " is itself an old name");
        }
        for (String target : aliases.values()) {
            if (target.equalsIgnoreCase(oldName)) {
                throw new IllegalArgumentException(oldName + " is already the current name of another alias");
            }
        }
        aliases.put(oldKey, currentName);
        save();
    }

    public static boolean removePlayerNameAlias(String oldName) {
        if (oldName == null) return false;
        boolean removed = aliases.remove(oldName.toLowerCase(Locale.ROOT)) != null;
        if (removed) save();
        return removed;
    }

    /** The current name for an old one; any other name (and null) comes back unchanged. */
    public static String canonicalPlayerName(String name) {
        if (name == null) return null;
        String current = aliases.get(name.toLowerCase(Locale.ROOT));
        return current == null ? name : current;
    }

    private static boolean validName(String name) {
        return name != null && name.matches("[A-Za-z0-9_]{1,16}");
    }

    private static int parseHour(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException exception) {
            return 4;
        }
    }

    /** Writes every setting to a temporary file and moves it over the config file. */
    private static void save() {
        if (configFile == null) return;
        Properties props = new Properties();
        props.setProperty("enabled", Boolean.toString(enabled));
        props.setProperty("lastAutomaticPublishDate", lastAutomaticPublishDate == null ? "" : lastAutomaticPublishDate);
        props.setProperty("dailyPublishHour", Integer.toString(dailyPublishHour));
        props.setProperty("apiUrl", apiUrl);
        props.setProperty("botUsername", botUsername);
        props.setProperty("botPassword", botPassword);
        props.setProperty("dataPage", dataPage);
        props.setProperty("allStatsDataPage", allStatsDataPage);
        props.setProperty("scoreboardObjective", scoreboardObjective);
        props.setProperty("backgroundSampling", Boolean.toString(backgroundSampling));
        props.setProperty("maintenanceOperator", maintenanceOperator == null ? "" : maintenanceOperator);
        for (Map.Entry<String, String> entry : aliases.entrySet()) {
            props.setProperty(ALIAS_PREFIX + entry.getKey(), entry.getValue());
        }
        File parent = configFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            OnePointSevenMod.LOG.warn("Could not create {}", parent);
            return;
        }
        File temporary = new File(configFile.getPath() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                props.store(out, "BTB wiki statistics (holds the wiki bot password)");
            }
            try {
                Files.move(temporary.toPath(), configFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary.toPath(), configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            OnePointSevenMod.LOG.warn("Could not save {}: {}", configFile, exception.getMessage());
        }
    }
}
