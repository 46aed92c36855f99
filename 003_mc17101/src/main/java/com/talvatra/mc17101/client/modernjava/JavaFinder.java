package com.talvatra.mc17101.client.modernjava;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Finds a modern Java runtime without asking the user. Launchers such as the Minecraft launcher,
 * CurseForge, Modrinth and Prism install their own runtimes without adding them to PATH, so their
 * folders are searched as well as the usual install locations.
 *
 * Rules:
 *  - Wanted major versions rank first (21, then 17), then unversioned folders before versioned ones,
 *    then newer versions first.
 *  - Only x64 runtimes are accepted.
 */
public final class JavaFinder {

  public static final class Found {
    public final File home;      // JAVA_HOME
    public final File javaw;     // <home>\bin\javaw.exe
    public String version;       // "21.0.4" -- refined by verify()
    public int major;            // 21
    public final String source;  // "curseforge", "minecraft", ...
    final boolean stablePath;    // true = not a version-named directory

    Found(final File home, final String version, final String source) {
      this.home = home;
      this.javaw = new File(new File(home, "bin"), "javaw.exe");
      this.version = version == null ? "" : version;
      this.major = majorOf(this.version);
      this.source = source;
      this.stablePath = !VERSIONED_NAME.matcher(home.getName()).matches();
    }

    @Override
    public String toString() {
      return "Java " + version + " (" + source + (stablePath ? "" : ", versioned folder") + ") " + home;
    }
  }

  /** Preferred major versions, best first. */
  static final int[] WANTED = new int[] { 21, 17 };

  /** Vendor folder names under Program Files that may hold installed runtimes. */
  private static final String[] VENDOR_FOLDERS = {
    "Eclipse Adoptium", "Java", "Zulu", "Microsoft", "BellSoft",
    "Amazon Corretto", "AdoptOpenJDK", "Eclipse Foundation", "Semeru", "OpenJDK", "Temurin",
  };

  /** {key under HKLM, suffix appended to each version subkey, value name holding the install path}. */
  private static final String[][] REGISTRY = {
    { "SOFTWARE\\Eclipse Adoptium\\JDK", "\\hotspot\\MSI", "Path" },
    { "SOFTWARE\\Eclipse Adoptium\\JRE", "\\hotspot\\MSI", "Path" },
    { "SOFTWARE\\AdoptOpenJDK\\JDK", "\\hotspot\\MSI", "Path" },
    { "SOFTWARE\\AdoptOpenJDK\\JRE", "\\hotspot\\MSI", "Path" },
    { "SOFTWARE\\Eclipse Foundation\\JDK", "\\hotspot\\MSI", "Path" },
    { "SOFTWARE\\Microsoft\\JDK", "\\hotspot\\MSI", "Path" },
    { "SOFTWARE\\JavaSoft\\JDK", "", "JavaHome" },
    { "SOFTWARE\\JavaSoft\\JRE", "", "JavaHome" },
    { "SOFTWARE\\Azul Systems\\Zulu", "", "InstallationPath" },
    { "SOFTWARE\\BellSoft\\Liberica", "", "InstallationPath" },
  };

  /** A directory whose own name contains a dotted number is a versioned folder. */
  private static final Pattern VERSIONED_NAME = Pattern.compile(".*\\d+\\.\\d+.*");

  /** Never walk more than this many directories looking for runtimes. */
  private static final int FOLDER_BUDGET = 4000;

  private final Map<String, Found> found = new LinkedHashMap<>(); // keyed by canonical home, lowercased
  private int folders;

  private JavaFinder() {}

  /**
   * @param gameDir             where Modrinth/Prism/packs keep their per-instance runtimes. May be null.
   * @param runningJavaHome     System.getProperty("java.home") of the JVM this client is running on.
   * @param wholeComputer       also search the launchers' and vendors' usual locations, JAVA_HOME, PATH
   *                            and the registry.
   * @return runtimes with a wanted or not yet known major version, best first
   */
  public static List<Found> search(final File gameDir, final String runningJavaHome,
      final boolean wholeComputer) {
    // A fresh finder per call, so the folder budget and the duplicate check apply to one search
    // only.
    final JavaFinder finder = new JavaFinder();
    if (runningJavaHome != null) finder.aroundAncestors(new File(runningJavaHome));
    if (gameDir != null) finder.aroundAncestors(gameDir);
    if (wholeComputer) finder.wholeComputer();
    final List<Found> out = new ArrayList<>();
    for (final Found f : finder.found.values()) {
      // Major 0 means no release file gave a version; such runtimes are kept so verify() can learn
      // the version by running them.
      if (wanted(f.major) < 0 && f.major != 0) continue; // 0 = unknown, checked later in verify()
      out.add(f);
    }
    Collections.sort(out, RANKING);
    return out;
  }

  /** Verifies at most maxTries candidates in order and returns the first that runs, or null. */
  public static Found firstThatRuns(final List<Found> candidates, final int maxTries) {
    int tries = 0;
    for (final Found f : candidates) {
      // Every candidate tried counts, including failures, so maxTries 0 returns null without
      // running anything.
      if (tries++ >= maxTries) return null;
      if (verify(f)) return f;
    }
    return null;
  }

  public static boolean isWanted(final int major) {
    return wanted(major) >= 0;
  }

  private static int wanted(final int major) {
    for (int i = 0; i < WANTED.length; i++) {
      if (WANTED[i] == major) return i;
    }
    return -1;
  }

  static final Comparator<Found> RANKING = new Comparator<Found>() {
    @Override public int compare(final Found a, final Found b) {
      final int wa = wanted(a.major), wb = wanted(b.major);
      // Unknown or unwanted majors rank after every wanted one.
      final int ra = wa < 0 ? WANTED.length : wa;
      final int rb = wb < 0 ? WANTED.length : wb;
      // Ranks are small (0 to WANTED.length), so the subtraction cannot overflow.
      if (ra != rb) return ra - rb;
      if (a.stablePath != b.stablePath) return a.stablePath ? -1 : 1;
      // Arguments are swapped to sort in descending order: "21.0.4" sorts before "21.0.2".
      return compareVersions(b.version, a.version); // newer first
    }
  };

  /** Looks for runtimes in the usual launcher layouts in start and up to six of its ancestors. */
  private void aroundAncestors(final File start) {
    File dir = start.getAbsoluteFile();
    // Levels 0 to 6 cover start plus six ancestors.
    for (int level = 0; dir != null && level < 7; level++, dir = dir.getParentFile()) {
      // A directory that is itself named runtime is searched directly, as well as any runtime
      // child.
      if ("runtime".equalsIgnoreCase(dir.getName())) collect(dir, 3);
      collect(new File(dir, "runtime"), 3);                // .minecraft\runtime
      collect(new File(dir, "java"), 2);                   // Prism: <instances>\java
      collect(new File(new File(dir, "Install"), "java"), 2);      // CurseForge: Install\java
      collect(new File(new File(dir, "Install"), "runtime"), 3);   // CurseForge: Install\runtime
      collect(new File(new File(dir, "meta"), "java_versions"), 2); // Modrinth App: meta\java_versions
    }
  }

  private void wholeComputer() {
    final String home = System.getProperty("user.home");
    final String appData = System.getenv("APPDATA");
    final String localAppData = System.getenv("LOCALAPPDATA");

    // ---- launcher runtimes ----------------------------------------------------------------------------
    if (home != null) {
      final File cf = new File(new File(new File(home, "curseforge"), "minecraft"), "Install");
      collect(new File(cf, "java"), 2);
      collect(new File(cf, "runtime"), 3);
      collect(new File(home, ".jdks"), 1);
    }
    if (appData != null) {
      collect(new File(new File(appData, ".minecraft"), "runtime"), 3);
      collect(new File(new File(new File(appData, "ModrinthApp"), "meta"), "java_versions"), 2);     // Modrinth App
      collect(new File(new File(new File(appData, "com.modrinth.theseus"), "meta"), "java_versions"), 2); // legacy
      collect(new File(new File(appData, "PrismLauncher"), "java"), 2);
    }
    if (localAppData != null) {
      collect(new File(localAppData,
          "Packages\\Microsoft.4297127D64EC6_8wekyb3d8bbwe\\LocalCache\\Local\\runtime"), 3); // UWP launcher
    }

    // ---- both Program Files views and the vendor folders under them -----------------------------------
    for (final String variable : new String[] { "ProgramFiles", "ProgramW6432", "ProgramFiles(x86)" }) {
      final String pf = System.getenv(variable);
      if (pf == null) continue;
      collect(new File(new File(pf, "Minecraft Launcher"), "runtime"), 3);
      for (final String vendor : VENDOR_FOLDERS) collect(new File(pf, vendor), 2);
    }

    // ---- JAVA_HOME and PATH ---------------------------------------------------------------------------
    final String javaHome = System.getenv("JAVA_HOME");
    // Depth 0 accepts only the directory itself as a home.
    if (javaHome != null) collect(new File(javaHome), 0);
    final String path = System.getenv("PATH");
    if (path != null) {
      for (final String dir : path.split(File.pathSeparator)) {
        if (dir.trim().isEmpty()) continue;
        final File bin = new File(dir.trim());
        // The home is the parent of the bin directory that holds javaw.exe.
        if (!new File(bin, "javaw.exe").isFile()) continue; // PATH entries hold far more than Java
        final File h = bin.getParentFile();
        if (h != null) collect(h, 0);
      }
    }

    // Registry homes are taken as exact homes, like JAVA_HOME.
    for (final String registryHome : registryHomes()) collect(new File(registryHome), 0);
  }

  /** @param depth how many levels this directory may still sit ABOVE a real JRE home */
  private void collect(final File dir, final int depth) {
    // Every call counts, including calls on paths that do not exist. Once the budget is spent,
    // every later collect returns at once, so places searched earlier take priority.
    if (++folders > FOLDER_BUDGET || !dir.isDirectory()) return;
    if (new File(new File(dir, "bin"), "javaw.exe").isFile()) {
      add(dir);
      return; // a JRE home is not also a parent of other JRE homes
    }
    // With depth n, a home may sit at most n levels below dir.
    if (depth <= 0) return;
    final File[] children = dir.listFiles();
    if (children == null) return;
    for (final File child : children) {
      if (child.isDirectory()) collect(child, depth - 1);
    }
  }

  private void add(final File home) {
    String key;
    try {
      // Canonical, lowercased keys let a runtime reached by two spellings or links count once. The
      // first path found keeps its source.
      key = home.getCanonicalPath().toLowerCase(Locale.ROOT);
    } catch (final IOException e) {
      key = home.getAbsolutePath().toLowerCase(Locale.ROOT);
    }
    if (found.containsKey(key)) return;
    final Map<String, String> release = readRelease(home);
    final String arch = release.get("OS_ARCH");
    final String lower = home.getAbsolutePath().toLowerCase(Locale.ROOT);
    // Only x64 runtimes are usable.
    if (arch != null && !isX64(arch)) return;
    // Without a release file, skip the launcher's x86 and arm64 runtime folders by name.
    if (arch == null && (lower.contains("windows-x86\\") || lower.contains("windows-arm64\\"))) return;
    // A missing JAVA_VERSION gives version "" and major 0.
    found.put(key, new Found(home, release.get("JAVA_VERSION"), sourceOf(lower)));
  }

  static String sourceOf(final String lowerPath) {
    // A path under that folder can also contain other launcher names, so the order of these checks
    // decides the source.
    if (lowerPath.contains("\\curseforge\\")) return "curseforge"; // checked first
    if (lowerPath.contains("modrinth")) return "modrinth";
    if (lowerPath.contains("prismlauncher")) return "prism";
    if (lowerPath.contains("microsoft.4297127d64ec6") || lowerPath.contains("\\.minecraft\\")
        || lowerPath.contains("minecraft launcher")) {
      return "minecraft";
    }
    if (lowerPath.contains("program files") || lowerPath.contains("\\.jdks\\")) return "installed";
    return "other";
  }

  /** @return key/value pairs from the release file, quotes removed */
  static Map<String, String> readRelease(final File home) {
    final Map<String, String> out = new LinkedHashMap<>();
    final File release = new File(home, "release");
    if (!release.isFile()) return out;
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(release), StandardCharsets.UTF_8));
      for (String line; (line = in.readLine()) != null; ) {
        final int eq = line.indexOf('=');
        // Skips lines without '=' and lines whose key would be empty.
        if (eq <= 0) continue;
        String value = line.substring(eq + 1).trim();
        // Strips one pair of surrounding quotes: JAVA_VERSION="21.0.4" gives 21.0.4. A lone quote
        // is kept.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
          value = value.substring(1, value.length() - 1);
        }
        out.put(line.substring(0, eq).trim(), value);
      }
    } catch (final IOException ignored) {
      // no version is known; verify() will learn it by running the java
    } finally {
      if (in != null) try { in.close(); } catch (final IOException ignored) {}
    }
    return out;
  }

  /** "21.0.4" -> 21; the legacy "1.8.0_402" -> 8; "24+36-3646" -> 24; null/"" -> 0. */
  static int majorOf(final String version) {
    if (version == null || version.isEmpty()) return 0;
    // A leading non-digit leaves an empty first part, so "v21" gives 0. Digits too long for an int
    // also give 0.
    final String[] parts = version.split("[^0-9]+");
    try {
      if (parts.length == 0 || parts[0].isEmpty()) return 0;
      final int first = Integer.parseInt(parts[0]);
      // A leading 1 means the legacy scheme, so the second part is the major version.
      return first == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : first;
    } catch (final NumberFormatException e) {
      return 0;
    }
  }

  /** Sign of (a - b) for dotted numeric versions. */
  static int compareVersions(final String a, final String b) {
    // Missing parts count as 0, so "21" equals "21.0.0". An empty string compares as 0.
    final String[] pa = a.split("[^0-9]+");
    final String[] pb = b.split("[^0-9]+");
    for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
      final long x = i < pa.length && !pa[i].isEmpty() ? parseLong(pa[i]) : 0;
      final long y = i < pb.length && !pb[i].isEmpty() ? parseLong(pb[i]) : 0;
      if (x != y) return x < y ? -1 : 1;
    }
    return 0;
  }

  private static long parseLong(final String s) {
    try {
      // Parts too long for a long count as 0 rather than failing the comparison.
      return Long.parseLong(s);
    } catch (final NumberFormatException e) {
      return 0;
    }
  }

  static boolean isX64(final String arch) {
    final String a = arch.toLowerCase(Locale.ROOT);
    // Exact names only, so "x86" and "aarch64" are rejected.
    return a.equals("amd64") || a.equals("x86_64") || a.equals("x64");
  }

  // ---------------------------------------------------------------------------------------------------

  /** Runs the java and reads the version and architecture it reports; on success f's version is updated. */
  public static boolean verify(final Found f) {
    if (!f.javaw.isFile()) return false;
    // -XshowSettings:properties prints the system properties, including java.version and os.arch.
    final String output = run(20, f.javaw.getAbsolutePath(), "-XshowSettings:properties", "-version");
    if (output == null) return false;
    final String version = property(output, "java.version");
    final String arch = property(output, "os.arch");
    // The arch the process reports overrides any release file.
    if (version == null || arch == null || !isX64(arch)) return false;
    f.version = version;
    f.major = majorOf(version);
    // The version is updated even when the major is unwanted; the result is then false.
    return isWanted(f.major);
  }

  // Reads a "key = value" line from the -XshowSettings:properties output.
  private static String property(final String output, final String key) {
    for (final String line : output.split("\r?\n")) {
      final String t = line.trim();
      // The space before '=' keeps "java.version" from matching "java.version.date". The substring
      // drops the key and " =".
      if (t.startsWith(key + " =")) return t.substring(key.length() + 2).trim();
    }
    return null;
  }

  private static String readAll(final InputStream in) throws IOException {
    final StringBuilder out = new StringBuilder();
    final BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    try {
      // The cap is checked before each line, so output may exceed 200,000 characters by one line.
      for (String line; (line = r.readLine()) != null && out.length() < 200_000; ) {
        out.append(line).append('\n');
      }
    } finally {
      try { r.close(); } catch (final IOException ignored) {}
    }
    return out.toString();
  }

  // ---------------------------------------------------------------------------------------------------

  static List<String> registryHomes() {
    final List<String> out = new ArrayList<>();
    for (final String[] entry : REGISTRY) {
      for (final String sub : registrySubkeys(entry[0])) {
        final String value = registryValue(sub + entry[1], entry[2]);
        if (value != null && !value.isEmpty()) out.add(value);
      }
    }
    return out;
  }

  /** The subkeys of one HKLM key, one level deep, as "HKLM\..." paths. */
  private static List<String> registrySubkeys(final String key) {
    final List<String> out = new ArrayList<>();
    final String text = run(10, "REG.EXE", "QUERY", "HKLM\\" + key);
    if (text == null) return out;
    // REG.EXE prints full hive names. Results are rewritten to the HKLM form so they can be
    // queried again.
    final String longPrefix = "HKEY_LOCAL_MACHINE\\" + key + "\\";
    final String shortPrefix = "HKLM\\" + key + "\\";
    for (final String line : text.split("\r?\n")) {
      final String t = line.trim();
      if (t.regionMatches(true, 0, longPrefix, 0, longPrefix.length())) {
        // The line for the key itself has no trailing backslash, so only subkeys match.
        out.add("HKLM\\" + key + "\\" + t.substring(longPrefix.length()));
      } else if (t.regionMatches(true, 0, shortPrefix, 0, shortPrefix.length())) {
        out.add(t);
      }
    }
    return out;
  }

  /** The data of one registry value, read from REG.EXE's "name REG_type data" line. */
  private static String registryValue(final String key, final String name) {
    final String text = run(10, "REG.EXE", "QUERY", key, "/v", name);
    if (text == null) return null;
    for (final String line : text.split("\r?\n")) {
      final String t = line.trim();
      // The line must start with the value name, compared without case.
      if (!t.regionMatches(true, 0, name, 0, name.length())) continue;
      final int type = t.indexOf("REG_");
      if (type < 0) continue;
      final int space = t.indexOf(' ', type);
      // Data starts after the space following the type: "Path    REG_SZ    C:\jdk 21\" gives
      // "C:\jdk 21\".
      if (space >= 0) return t.substring(space).trim(); // the path may contain spaces
    }
    return null;
  }

  /** Runs a command with a time limit; returns its output, or null if it fails, times out or exits non-zero. */
  static String run(final int seconds, final String... command) {
    Process p = null;
    Thread watchdog = null;
    try {
      // java prints -version and the settings to stderr, so stderr is merged into the stream that
      // is read.
      p = new ProcessBuilder(command).redirectErrorStream(true).start();
      final Process started = p;
      // A long product avoids int overflow for large limits.
      final long millis = seconds * 1000L;
      watchdog = new Thread(new Runnable() {
        @Override
        public void run() {
          // Interrupting the sleep ends the watchdog without destroying the process.
          try { Thread.sleep(millis); started.destroy(); } catch (final InterruptedException ignored) {}
        }
      }, "BTB Java search watchdog");
      // A daemon thread cannot keep the JVM alive.
      watchdog.setDaemon(true);
      watchdog.start();
      // This read blocks until the child closes its output. The watchdog's destroy is what bounds
      // it when the child hangs.
      final String output = readAll(started.getInputStream());
      if (!started.waitFor(seconds, TimeUnit.SECONDS) || started.exitValue() != 0) return null;
      return output;
    } catch (final IOException e) {
      return null;
    } catch (final InterruptedException e) {
      // Restores the interrupt flag for the caller.
      Thread.currentThread().interrupt();
      return null;
    } finally {
      // Stops the watchdog so it cannot fire later; the process is destroyed on every path.
      if (watchdog != null) watchdog.interrupt();
      if (p != null) p.destroy();
    }
  }
}
