package com.talvatra.mc17101.client.modernjava;

import com.talvatra.mc17101.OnePointSevenMod;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;

/**
 * Nyare Java: switches lwjgl3ify's jar on and off and remembers whether this
 * mod turned it on.
 *
 * <p>The jar is found by its name, and it is switched off by giving it a
 * {@code .disabled} suffix.
 */
public final class ModernJava {
	/** Starts on a modern Java that never got going before it is switched back off. */
	static final int FAILED_STARTS_LIMIT = 3;

	private static final String DISABLED = ".disabled";

	private static ModernJava instance;

	private final File gameDir;
	private final File stateFile;
	private final File requestFile;

	/**
	 * Whether lwjgl3ify is switched on. {@code jar} is what it was called when it
	 * was turned on.
	 */
	boolean on;
	String jar;
	String javaw;
	int failedStarts;
	/** Whether the last switch-off was requested automatically after failed starts. */
	boolean autoOff;
	/** {@code null}, or what to tell the user on the main menu, until it is cleared. */
	String notice;

	/** Pins the running version for tests; {@code null} reads the real one. */
	static Integer runningMajorForTest;

	public ModernJava(File gameDir) {
		this.gameDir = gameDir;
		File dir = new File(gameDir, "mc17101");
		this.stateFile = new File(dir, "modern_java.properties");
		this.requestFile = new File(dir, "modern_java_off.request");
		load();
	}

	public static ModernJava get() {
		if (instance == null) instance = new ModernJava(Minecraft.func_71410_x().field_71412_D);
		return instance;
	}

	/** The major version the game is actually running, not the newest one installed. */
	public static int runningMajor() {
		if (runningMajorForTest != null) return runningMajorForTest;
		return JavaFinder.majorOf(System.getProperty("java.version"));
	}

	/** Whether the game runs on Java 17 or newer. */
	public static boolean onModernJava() {
		return runningMajor() >= 17;
	}

	/** Whether this is 64-bit Windows. */
	public static boolean supported() {
		String os = System.getProperty("os.name", "");
		return os.toLowerCase(Locale.ROOT).startsWith("windows")
				&& JavaFinder.isX64(System.getProperty("os.arch", ""));
	}

	/** Whether lwjgl3ify was switched on by this mod and is still looked after by it. */
	public boolean managed() {
		// Stays true after requestOff, which clears only on. Only jar becoming null ends this
		// mod's care.
		return jar != null;
	}

	/** Whether lwjgl3ify is turned on, by the user or by us. */
	public boolean isOn() {
		return on;
	}

	/** Whether a switch-off is already on its way. */
	public boolean offPending() {
		return requestFile.isFile();
	}

	public String notice() {
		return notice;
	}

	/** Call once the user has been told what happened. */
	public void clearNotice() {
		// Saves only when something changed.
		if (notice == null) return;
		notice = null;
		save();
	}

	// ------------------------------------------------------------------ the jar

	public static final class Lwjgl3ifyJar {
		public final File file;
		public final boolean enabled;

		Lwjgl3ifyJar(File file) {
			this.file = file;
			// The suffix check ignores case, so ".DISABLED" also counts as off and is cut off by
			// enabledName.
			this.enabled = !file.getName().toLowerCase(Locale.ROOT).endsWith(DISABLED);
		}

		/** Its name once enabled. */
		public String enabledName() {
			String name = file.getName();
			return enabled ? name : name.substring(0, name.length() - DISABLED.length());
		}
	}

	/**
	 * Finds the lwjgl3ify jar in mods/ or mods/1.7.10/. An enabled one beats a
	 * disabled one, then the newest version wins.
	 */
	public Lwjgl3ifyJar findJar() {
		List<File> all = new ArrayList<File>();
		File mods = new File(gameDir, "mods");
		for (File dir : new File[]{mods, new File(mods, "1.7.10")}) {
			File[] files = dir.listFiles();
			// A missing folder lists as null and is skipped.
			if (files == null) continue;
			for (File f : files) {
				if (f.isFile() && isLwjgl3ifyJar(f.getName())) all.add(f);
			}
		}
		Lwjgl3ifyJar best = null;
		for (File f : all) {
			// Ties keep the first one found, and mods/ is listed before mods/1.7.10.
			Lwjgl3ifyJar j = new Lwjgl3ifyJar(f);
			if (best == null
					|| (j.enabled && !best.enabled)
					|| (j.enabled == best.enabled
					&& JavaFinder.compareVersions(j.enabledName(), best.enabledName()) > 0)) {
				best = j;
			}
		}
		return best;
	}

	/** Whether this name is lwjgl3ify's jar, on or off, whatever version it is. */
	static boolean isLwjgl3ifyJar(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (!n.startsWith("lwjgl3ify-")) return false;
		if (!n.endsWith(".jar") && !n.endsWith(".jar.disabled")) return false;
		// Leave out api, dev, source, javadoc and forgepatches jars.
		for (String extra : new String[]{"-api", "-dev", "-sources", "-javadoc", "forgepatches"}) {
			if (n.contains(extra)) return false;
		}
		return true;
	}

	// --------------------------------------------------------------- the start

	/**
	 * Call while the game starts. Does nothing unless lwjgl3ify was switched on
	 * by this mod.
	 */
	public void onClientStart() {
		if (!managed()) return;
		if (onModernJava()) {
			// Count this start; onStartWorked resets the count once it gets going.
			if (on) {
				int before = failedStarts;
				failedStarts++;
				// Saved before the game can crash, so a start that never gets going stays counted.
				save();
				// before is the count from earlier starts. With a limit of 3, the start that finds
				// 2 unfinished ones before it requests the switch-off. The request is automatic,
				// so onStartWorked can still take it back if this run gets going.
				if (before >= FAILED_STARTS_LIMIT - 1) {
					OnePointSevenMod.LOG.warn(
							"Nyare Java: the last {} starts on Java {} never got going; "
									+ "back to Java 8 once this one ends",
							before, runningMajor());
					requestOff(true);
				}
			} else if (offPending()) {
				// A switch-off is pending: start the helper for this run.
				Lwjgl3ifyJar j = findJar();
				if (j != null && j.enabled) spawnSwitcher(j.file);
			}
			return;
		}

		Lwjgl3ifyJar j = findJar();
		if (!on) {
			// Already off: a pending request is no longer needed.
			requestFile.delete();
			// An automatic switch-off is reported on the main menu, and a switch-off by the user
			// clears any old notice.
			notice = autoOff ? NOTICE_AUTO : null;
		} else if (j != null && j.enabled) {
			// On, and the jar is enabled, but the game still runs on an old Java.
			OnePointSevenMod.LOG.warn("Nyare Java: lwjgl3ify is on but the game runs on Java {}", runningMajor());
			// State is kept as it is, so the next start is judged again.
			return;
		} else {
			// On, but the jar was switched off outside of this mod.
			notice = NOTICE_OUTSIDE;
		}
		// From here on managed() is false and the failure count starts over.
		on = false;
		jar = null;
		autoOff = false;
		failedStarts = 0;
		save();
	}

	/** Called once the game has been running for a while: the start counts as working. */
	public void onStartWorked() {
		if (!managed()) return;
		if (onModernJava()) {
			// Only a start on the modern Java resets the count.
			failedStarts = 0;
			// It works on this Java after all, so take back the automatic switch-off.
			if (autoOff && offPending()) {
				requestFile.delete();
				on = true;
				autoOff = false;
			}
			save();
		}
	}

	/**
	 * Switches lwjgl3ify on with [java1] and [memoryMb] of memory.
	 *
	 * @return {@code null} on success, otherwise the reason
	 */
	public String turnOn(JavaFinder.Found java1, int memoryMb, boolean smartAppControl) {
		Lwjgl3ifyJar j = findJar();
		if (j == null) return "noJar";

		try {
			// The config is written before the jar is renamed, so if writing fails the jar is left
			// as it was.
			writeRelauncherConfig(java1.javaw.getAbsolutePath(), memoryMb);
		} catch (IOException e) {
			OnePointSevenMod.LOG.warn("Nyare Java: could not write the relauncher settings", e);
			return "config";
		}

		// With Smart App Control on, turn lwjgl3ify's stbi texture loading off.
		if (smartAppControl) {
			try {
				// A failure here is only logged, and turning on goes ahead.
				setStbiTextureLoading(false);
			} catch (IOException e) {
				OnePointSevenMod.LOG.warn("Nyare Java: could not set lwjgl3ify's texture loading", e);
			}
		}

		if (!j.enabled) {
			try {
				// This fails, and turnOn returns "rename", if a file with the enabled name already
				// exists. The relauncher config stays written.
				Files.move(j.file.toPath(), new File(j.file.getParentFile(), j.enabledName()).toPath());
			} catch (IOException e) {
				OnePointSevenMod.LOG.warn("Nyare Java: could not switch {} on", j.file, e);
				return "rename";
			}
		}

		// Turning on overrules a pending switch-off.
		requestFile.delete();

		// The request was deleted above, so a waiting helper finds it gone on its next check and
		// leaves the jar enabled.
		on = true;
		// This is the name after any rename above, not the disabled name that was found.
		jar = j.enabledName();
		javaw = java1.javaw.getAbsolutePath();
		failedStarts = 0;
		autoOff = false;
		notice = null;
		save();

		OnePointSevenMod.LOG.info("Nyare Java: on with {}, {} MB", javaw, memoryMb);
		return null;
	}

	/**
	 * Switches the jar back off and forgets that it was turned on. The chosen
	 * Java is kept.
	 */
	public String undoTurnOn() {
		Lwjgl3ifyJar j = findJar();
		if (j != null && j.enabled) {
			try {
				Files.move(j.file.toPath(), new File(j.file.getParentFile(), j.file.getName() + DISABLED).toPath());
			} catch (IOException e) {
				OnePointSevenMod.LOG.warn("Nyare Java: could not switch {} off", j.file, e);
				return "rename";
			}
		}
		// failedStarts, autoOff and notice are left as they are.
		on = false;
		jar = null;
		save();
		return null;
	}

	/**
	 * Hands the switch-off to the helper, or drops it if no helper can be started.
	 *
	 * @return {@code null} on success, otherwise the reason
	 */
	public String requestOff(boolean auto) {
		Lwjgl3ifyJar j = findJar();
		// A missing or already disabled jar needs no helper, so forgetting it is the whole
		// switch-off.
		if (j == null || !j.enabled) {
			on = false;
			jar = null;
			save();
			return null;
		}

		try {
			// Written before the helper starts, because the helper quits at once when it finds no
			// request file.
			writeText(requestFile, "switch " + j.file.getName() + " off when the game has closed\n");
		} catch (IOException e) {
			return "helper";
		}
		if (!spawnSwitcher(j.file)) {
			// No helper, no switch-off: drop the request.
			requestFile.delete();
			return "helper";
		}

		// jar is kept, so managed() stays true while the switch-off is pending.
		on = false;
		autoOff = auto;
		save();
		return null;
	}

	/** Takes the switch-off back before the helper acts on it. */
	public void cancelOff() {
		requestFile.delete();
		// Deleting the request makes a waiting helper leave the jar alone on its next check, about
		// a second later.
		on = true;
		autoOff = false;
		save();
	}

	/**
	 * Starts {@link ModernJavaSwitcher} in a separate process, so it can rename
	 * the jar once the game has closed.
	 */
	private boolean spawnSwitcher(File jar) {
		String classpath = ownClasspath();
		// The running Java's own javaw.
		File javaw = new File(new File(System.getProperty("java.home"), "bin"), "javaw.exe");
		if (classpath == null || !javaw.isFile()) {
			OnePointSevenMod.LOG.warn("Nyare Java: no classpath ({}) or javaw ({}) for the helper", classpath, javaw);
			return false;
		}

		File dir = stateFile.getParentFile();
		//noinspection ResultOfMethodCallIgnored
		dir.mkdirs();
		try {
			// The arguments must stay in the order ModernJavaSwitcher.main reads them: jar, its
			// disabled name, request file. A 16 MB heap is enough for polling and renaming.
			ProcessBuilder pb = new ProcessBuilder(
					javaw.getAbsolutePath(),
					"-Xmx16m", "-XX:+UseSerialGC",
					"-cp", classpath,
					ModernJavaSwitcher.class.getName(),
					jar.getAbsolutePath(),
					new File(jar.getParentFile(), jar.getName() + DISABLED).getAbsolutePath(),
					requestFile.getAbsolutePath());
			pb.directory(dir);
			pb.redirectErrorStream(true);
			// Output is appended, so the output of helpers from earlier runs is kept.
			pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "modern_java_switch.log")));
			// The process is not waited for.
			pb.start();
			return true;
		} catch (IOException e) {
			OnePointSevenMod.LOG.warn("Nyare Java: could not start the helper", e);
			return false;
		}
	}

	/** The jar or folder that holds {@code ModernJavaSwitcher}, or {@code null}. */
	private String ownClasspath() {
		try {
			URL url = ModernJavaSwitcher.class.getProtectionDomain().getCodeSource().getLocation();
			String s = url.toString();
			// For example, "jar:file:/C:/game/mods/x.jar!/" becomes "file:/C:/game/mods/x.jar".
			// Without "!/", everything after "jar:" is kept.
			if (s.startsWith("jar:")) s = s.substring(4, s.indexOf("!/") > 0 ? s.indexOf("!/") : s.length());
			File f = new File(new URI(s));
			if (f.exists()) return f.getAbsolutePath();
		} catch (Exception ignored) {
		}

		// Otherwise look for the jar in mods/ that contains the class.
		String entry = ModernJavaSwitcher.class.getName().replace('.', '/') + ".class";
		// Only mods/ itself is searched, not mods/1.7.10.
		File[] mods = new File(gameDir, "mods").listFiles();
		if (mods == null) return null;
		for (File f : mods) {
			if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".jar")) continue;
			ZipFile zip = null;
			try {
				zip = new ZipFile(f);
				if (zip.getEntry(entry) != null) return f.getAbsolutePath();
			} catch (IOException ignored) {
			} finally {
				if (zip != null) try {
					zip.close();
				} catch (IOException ignored) {
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------ relauncher settings

	public File relauncherConfigFile() {
		return new File(new File(gameDir, "config"), "lwjgl3ify-relauncher.json");
	}

	/**
	 * Writes the chosen Java and memory into lwjgl3ify's relauncher config,
	 * keeping the other settings and the cached Java installations.
	 */
	void writeRelauncherConfig(String javaw, int memoryMb) throws IOException {
		File file = relauncherConfigFile();
		JsonObject o = readJson(file);

		// The chosen Java goes first, and javaInstallation 0 points at it. An equal path, compared
		// ignoring case, is not kept twice, and non-string entries are dropped.
		JsonArray cache = new JsonArray();
		cache.add(new JsonPrimitive(javaw));
		JsonElement old = o.get("javaInstallationsCache");
		if (old != null && old.isJsonArray()) {
			for (JsonElement e : old.getAsJsonArray()) {
				if (e.isJsonPrimitive() && !e.getAsString().equalsIgnoreCase(javaw)) cache.add(e);
			}
		}
		o.add("javaInstallationsCache", cache);
		o.addProperty("javaInstallation", 0);

		// Keep the minimum positive and no larger than the maximum.
		int min = intOr(o, "minMemoryMB", 512);
		// For example, a stored 4096 with memoryMb 2048 becomes 512, and so does a missing or
		// non-positive value. Below 512 MB the minimum equals memoryMb.
		if (min <= 0 || min > memoryMb) min = Math.min(512, memoryMb);
		o.addProperty("minMemoryMB", min);
		o.addProperty("maxMemoryMB", memoryMb);

		// Only filled in when missing, never overwritten.
		if (!o.has("garbageCollector")) o.addProperty("garbageCollector", "G1GC");
		if (!o.has("customOptions")) o.add("customOptions", new JsonArray());

		o.addProperty("hideSettingsOnLaunch", true);
		o.addProperty("forwardLogs", true);

		writeText(file, new GsonBuilder().setPrettyPrinting().create().toJson(o));
	}

	/** 0 if the config has no maximum yet. */
	public int configuredMemoryMb() {
		return intOr(readJson(relauncherConfigFile()), "maxMemoryMB", 0);
	}

	/** Changes only the memory in the relauncher config; it takes effect on the next start. */
	public boolean setMemory(int memoryMb) {
		File file = relauncherConfigFile();
		JsonObject o = readJson(file);
		o.addProperty("maxMemoryMB", memoryMb);
		// A missing minimum counts as 512, so a minimum is only written when the new maximum is
		// below the stored or assumed one.
		if (intOr(o, "minMemoryMB", 512) > memoryMb) o.addProperty("minMemoryMB", Math.min(512, memoryMb));
		try {
			writeText(file, new GsonBuilder().setPrettyPrinting().create().toJson(o));
			return true;
		} catch (IOException e) {
			OnePointSevenMod.LOG.warn("Nyare Java: could not change the memory", e);
			return false;
		}
	}

	private static int intOr(JsonObject o, String key, int fallback) {
		JsonElement e = o.get(key);
		if (e == null || !e.isJsonPrimitive()) return fallback;
		try {
			// A string such as "2048" parses too, and any other value gives the fallback.
			return e.getAsInt();
		} catch (RuntimeException notANumber) {
			return fallback;
		}
	}

	/** A missing, empty or broken file reads as an empty object. */
	private static JsonObject readJson(File file) {
		if (!file.isFile()) return new JsonObject();
		InputStreamReader in = null;
		try {
			in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
			JsonElement e = new JsonParser().parse(in);
			// Valid JSON that is not an object, such as an array, also reads as empty.
			return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (Exception broken) {
			return new JsonObject();
		} finally {
			if (in != null) try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	// ---------------------------------------------------------- Smart App Control

	/** The Smart App Control state from the registry, or -1 if it could not be read. */
	public static int smartAppControlState() {
		String out = JavaFinder.run(10,
				"REG.EXE", "QUERY", "HKLM\\SYSTEM\\CurrentControlSet\\Control\\CI\\Policy",
				"/v", "VerifiedAndReputablePolicyState");
		if (out == null) return -1;
		// reg prints the value in hex, such as "0x1", and only the first word after the first "0x"
		// is parsed.
		int at = out.indexOf("0x");
		if (at < 0) return -1;
		try {
			return Integer.parseInt(out.substring(at + 2).trim().split("\\s+")[0], 16);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Turns lwjgl3ify's {@code stbiTextureLoading} on or off, keeping the rest of
	 * the file as it is.
	 */
	void setStbiTextureLoading(boolean value) throws IOException {
		File cfg = new File(new File(gameDir, "config"), "lwjgl3ify.cfg");
		String line = "B:stbiTextureLoading=" + value;

		if (!cfg.isFile()) {
			// A new file with just this setting in the mixin category.
			writeText(cfg, "# Configuration file\n\nmixin {\n    " + line + "\n}\n\n\n");
			return;
		}

		List<String> lines = Files.readAllLines(cfg.toPath(), StandardCharsets.UTF_8);
		boolean set = false;
		int mixinCategory = -1;
		for (int i = 0; i < lines.size(); i++) {
			String t = lines.get(i).trim();
			// Every such line is rewritten, whatever category it is in.
			if (t.startsWith("B:stbiTextureLoading=")) {
				// Keep the indentation.
				String indent = lines.get(i).substring(0, lines.get(i).indexOf('B'));
				lines.set(i, indent + line);
				set = true;
			} else if (t.equals("mixin {")) {
				// The last "mixin {" line wins, and the setting goes directly below it.
				mixinCategory = i;
			}
		}
		if (!set) {
			if (mixinCategory >= 0) {
				lines.add(mixinCategory + 1, "    " + line);
			} else {
				lines.add("mixin {");
				lines.add("    " + line);
				lines.add("}");
			}
		}

		StringBuilder out = new StringBuilder();
		// Lines are rejoined with \n whatever the file used before, and the file ends with one.
		for (String l : lines) out.append(l).append('\n');
		writeText(cfg, out.toString());
	}

	// --------------------------------------------------------------- the slider

	/**
	 * The -Xmx this game was started with, or else the heap maximum rounded up to
	 * 512 MB; at least 2048 and at most {@link #maxMemoryMb()}.
	 */
	public static int defaultMemoryMb() {
		long mb = 0;
		try {
			for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
				// The last -Xmx on the command line is used.
				if (arg.startsWith("-Xmx")) mb = parseSize(arg.substring(4));
			}
		} catch (RuntimeException ignored) {
		}
		// For example, a 2600 MB heap gives (2600 + 511) / 512 * 512 = 3072.
		if (mb <= 0) mb = (Runtime.getRuntime().maxMemory() / 1048576L + 511L) / 512L * 512L;
		return (int) Math.max(2048, Math.min(mb, maxMemoryMb()));
	}

	/**
	 * Three quarters of the physical memory in 512 MB steps, between 2048 and
	 * 16384; 16384 when it is unknown.
	 */
	public static int maxMemoryMb() {
		long physical = physicalMemoryMb();
		if (physical <= 0) return 16384;
		// For example, 16000 MB of physical memory gives 12000, which rounds down to 23 steps of
		// 512, or 11776.
		return (int) Math.max(2048, Math.min(16384, physical * 3 / 4 / 512 * 512));
	}

	/** Fixed steps up to {@link #maxMemoryMb()}, plus [current] if it is none of them. */
	public static List<Integer> memoryChoices(int current) {
		List<Integer> out = new ArrayList<Integer>();
		int max = maxMemoryMb();
		for (int mb : new int[]{2048, 3072, 4096, 5120, 6144, 8192, 10240, 12288, 16384}) {
			if (mb <= max) out.add(mb);
		}
		// For example, with a maximum of 6144 and current 7000, the list is 2048 to 6144 and then
		// 7000. A current of 0 or less adds nothing.
		if (current > 0 && !out.contains(current)) {
			out.add(current);
			Collections.sort(out);
		}
		return out;
	}

	/**
	 * Megabytes in a size such as "2499m", "2g", "512k" or plain bytes; zero for
	 * anything unreadable.
	 */
	static long parseSize(String text) {
		String t = text.trim().toLowerCase(Locale.ROOT);
		if (t.isEmpty()) return 0;
		long unit = 1;
		char last = t.charAt(t.length() - 1);
		if (last == 'g') unit = 1024;
		else if (last == 'm') unit = 1;
		else if (last == 'k') unit = -1024;
		else unit = -1048576;

		// Any last character that is not a digit is cut off, so an unknown suffix such as "2x"
		// counts as bytes.
		String digits = Character.isDigit(last) ? t : t.substring(0, t.length() - 1);
		try {
			long n = Long.parseLong(digits);
			// Negative units divide: "512k" gives 0, plain "1073741824" gives 1024, and "2g" gives
			// 2048.
			return unit > 0 ? n * unit : n / -unit;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Called reflectively: {@code getTotalPhysicalMemorySize} is not part of the
	 * standard interface. 0 if it is unavailable.
	 */
	private static long physicalMemoryMb() {
		try {
			Object os = ManagementFactory.getOperatingSystemMXBean();
			Method m = os.getClass().getMethod("getTotalPhysicalMemorySize");
			// The method is looked up on the implementing class, which need not be public, so
			// access is forced. Any failure reads as unknown.
			m.setAccessible(true);
			return ((Number) m.invoke(os)).longValue() / (1024 * 1024);
		} catch (Throwable unavailable) {
			return 0;
		}
	}

	// --------------------------------------------------------------------- state

	private void load() {
		Properties p = new Properties();
		if (stateFile.isFile()) {
			InputStream in = null;
			try {
				in = new FileInputStream(stateFile);
				p.load(in);
			} catch (IOException e) {
				OnePointSevenMod.LOG.warn("Nyare Java: could not read {}", stateFile, e);
			} finally {
				if (in != null) try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
		// Missing keys give off, unmanaged, no notice and a count of 0, which is also the state
		// when the file cannot be read.
		on = Boolean.parseBoolean(p.getProperty("on"));
		// Empty values read as null, which matches save() leaving null fields out.
		jar = emptyToNull(p.getProperty("jar"));
		javaw = emptyToNull(p.getProperty("java"));
		autoOff = Boolean.parseBoolean(p.getProperty("autoOff"));
		notice = emptyToNull(p.getProperty("notice"));
		try {
			failedStarts = Integer.parseInt(p.getProperty("failedStarts", "0"));
		} catch (NumberFormatException e) {
			failedStarts = 0;
		}
	}

	/**
	 * Failures are only logged, and the fields keep their values for this run.
	 */
	void save() {
		Properties p = new Properties();
		p.setProperty("on", String.valueOf(on));
		if (jar != null) p.setProperty("jar", jar);
		if (javaw != null) p.setProperty("java", javaw);
		p.setProperty("failedStarts", String.valueOf(failedStarts));
		p.setProperty("autoOff", String.valueOf(autoOff));
		if (notice != null) p.setProperty("notice", notice);

		//noinspection ResultOfMethodCallIgnored
		stateFile.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(stateFile);
			p.store(out, "Nyare Java (BTB): lwjgl3ify switched on by BTB");
		} catch (IOException e) {
			OnePointSevenMod.LOG.warn("Nyare Java: could not save {}", stateFile, e);
		} finally {
			if (out != null) try {
				out.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static String emptyToNull(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	static final String NOTICE_OUTSIDE = "outside";
	static final String NOTICE_AUTO = "auto";

	/** Writes to a sibling and swaps it in, so that a killed process never leaves half a file. */
	static void writeText(File file, String text) throws IOException {
		//noinspection ResultOfMethodCallIgnored
		file.getParentFile().mkdirs();
		// The temporary file sits in the same folder so the move can be atomic. Where an atomic
		// move is refused, a plain replace is used instead.
		File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
		Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8);
		try {
			w.write(text);
		} finally {
			w.close();
		}
		try {
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException atomicUnsupported) {
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
