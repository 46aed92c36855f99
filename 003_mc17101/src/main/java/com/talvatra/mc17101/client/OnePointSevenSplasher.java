/*
 * Replaces the main menu's splash text with one picked from a splash list, read once from the
 * mc17101 asset title/splashes.txt or, when that yields no lines, from a built-in list. When a
 * GuiMainMenu finishes initialising, ensureSplashesLoaded sorts lines into generic, dated, Easter
 * and midsommar lists, pickSplash chooses by today's date, applyPlaceholders fills in %date%,
 * %modcount% and %player%, and forceSetSplash writes the result into the menu by reflection. The
 * result is kept in lastChosen and written again before each main-menu draw. All state is static,
 * and pickSplash relies on ensureSplashesLoaded having run first.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.ReflectionHelper;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.GuiScreenEvent;

@SideOnly(Side.CLIENT)
public final class OnePointSevenSplasher {

    /**
     * Both names go to ReflectionHelper.findField, which tries them in turn, so the field is found
     * under either naming.
     */
    private static final String SPLASH_FIELD_DEOBF = "splashText";
    // GuiMainMenu.splashText field obf name
    private static final String SPLASH_FIELD_OBF = "field_73975_c";

    private static final Random RNG = new Random();

    /**
     * Null until ensureSplashesLoaded runs; this null check is the only load guard, and the four
     * lists are created together on first use.
     */
    private static List<String> SPLASHES = null; // generic list
    /**
     * Keys are always zero-padded two-digit month and day, so the lookup in pickSplash must build
     * them the same way.
     */
    private static Map<String, List<String>> DATED_SPLASHES = null; // key: MM-DD -> list
    private static List<String> EASTER_SPLASHES = null; // special block
 private static List<String> MIDSOMMAR_SPLASHES = null; // special block
 /**
  * Holds the splash after placeholder substitution; stays null until a main menu has initialised
  * with a non-null pick, and onDrawPre does nothing while it is null.
  */
 private static String lastChosen = null;

    // Patterns for tags
    private static final Pattern DATE_TAG = Pattern.compile("^\\[(\\d{1,2})-(\\d{1,2})\\]\\s*(.*)$");
    // Named blocks like [EASTER]
    private static final Pattern NAMED_TAG = Pattern.compile("^\\[([a-zA-Z_]+)\\]\\s*(.*)$");

    // Date format for %date%
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

    private static java.lang.reflect.Field splashField = null;
    /**
     * Set before the lookup is tried, so resolution happens at most once; after a failure
     * splashField stays null and every later write is skipped.
     */
    private static boolean splashFieldResolved = false;

    @SubscribeEvent
    public void onInitGuiPost(GuiScreenEvent.InitGuiEvent.Post e) {
        if (!(e.gui instanceof GuiMainMenu)) return;

        ensureSplashesLoaded();
        String picked = pickSplash();
        // Null only when no special or dated line applies and the generic list is empty, which
        // leaves the menu's own splash untouched.
        if (picked == null) return;

        lastChosen = applyPlaceholders(picked);
        forceSetSplash((GuiMainMenu) e.gui, lastChosen);
    }

    private static String pickSplash() {
        // Choose within priority: Easter day -> Midsommar -> dated -> generic
        java.util.Calendar cal = java.util.Calendar.getInstance();
        int month = cal.get(java.util.Calendar.MONTH) + 1; // 1..12
        int day = cal.get(java.util.Calendar.DAY_OF_MONTH);

        int[] easter = computeEaster(cal.get(java.util.Calendar.YEAR));
        // A special list that is empty falls through to the next level instead of ending the
        // search, so a special day without tagged lines still gets a dated or generic splash.
        if (month == easter[0] && day == easter[1] && !EASTER_SPLASHES.isEmpty()) {
            return EASTER_SPLASHES.get(RNG.nextInt(EASTER_SPLASHES.size()));
        }

        // Midsommar: Friday between June 19–25
        int midsommarDay = computeMidsommaraftonDay(cal.get(java.util.Calendar.YEAR));
        if (month == 6 && day == midsommarDay && !MIDSOMMAR_SPLASHES.isEmpty()) {
            return MIDSOMMAR_SPLASHES.get(RNG.nextInt(MIDSOMMAR_SPLASHES.size()));
        }

        // Built with the same zero padding as the keys in ensureSplashesLoaded, so a file tag
        // written as [3-7] or [03-07] is found under 03-07.
        String todayKey = String.format(Locale.ROOT, "%02d-%02d", month, day);
        List<String> dated = DATED_SPLASHES.get(todayKey);
        if (dated != null && !dated.isEmpty()) {
            return dated.get(RNG.nextInt(dated.size()));
        }

        if (SPLASHES.isEmpty()) return null;
        return SPLASHES.get(RNG.nextInt(SPLASHES.size()));
    }

    // Compute Easter Sunday using the Anonymous Gregorian algorithm
    // returns int[]{month, day}
    static int[] computeEaster(int year) {
        int a = year % 19;
        int b = year / 100;
        int c = year % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        // The sum always divides by 31 to a month of 3 or 4; the remainder plus one on the next
        // line is the day within that month.
        int monthValue = (h + l - 7 * m + 114) / 31; // 3 = March, 4 = April
        int day = ((h + l - 7 * m + 114) % 31) + 1;
        return new int[] { monthValue, day };
    }

    // Midsommarafton: Friday between June 19 and 25 inclusive
    static int computeMidsommaraftonDay(int year) {
        // Take the June 19 weekday, then find the first Friday on/after June 19
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Only the day of week is read afterwards, so the leftover milliseconds and the default
        // time zone do not change the result.
        c.set(year, java.util.Calendar.JUNE, 19, 0, 0, 0);
        int dow = c.get(java.util.Calendar.DAY_OF_WEEK); // 1=Sun..7=Sat
        // Friday is 6
        int offsetToFriday = (6 - dow + 7) % 7; // days from June 19 to Friday
        // The offset is 0 to 6, for example June 19 on a Wednesday (4) gives (6-4+7)%7=2, so day
        // 21; on a Saturday (7) it gives 6, so day 25; on a Friday it gives 0, day 19.
        int friday = 19 + offsetToFriday; // in June; 19..25
        return friday;
    }

    private static String applyPlaceholders(String s) {
        if (s == null) return null;

        // %date%
        if (s.contains("%date%")) {
            // Formats the current local date as year-month-day and replaces every occurrence, not
            // just the first.
            s = s.replace("%date%", DATE_FORMAT.format(new Date()));
        }

        // %modcount%
        if (s.contains("%modcount%")) {
            try {
                // Any failure here, including from the Loader call itself, is caught and the
                // placeholder becomes a question mark.
                int count = Loader.instance().getModList().size();
                s = s.replace("%modcount%", String.valueOf(count));
            } catch (Throwable t) {
                s = s.replace("%modcount%", "?");
            }
        }

        // %player% (session username)
        if (s.contains("%player%")) {
            try {
                Minecraft mc = Minecraft.func_71410_x();
                String name = mc.func_110432_I().func_111285_a();
                // A null session name and any exception both yield the word you.
                s = s.replace("%player%", name == null ? "you" : name);
            } catch (Throwable t) {
                s = s.replace("%player%", "you");
            }
        }

        return s;
    }

    @SubscribeEvent
    public void onDrawPre(GuiScreenEvent.DrawScreenEvent.Pre e) {
        if (!(e.gui instanceof GuiMainMenu)) return;
        // Nothing to re-apply until onInitGuiPost has stored a pick; the stored text is then
        // written before every main-menu draw, overwriting whatever the field holds.
        if (lastChosen == null) return;
        forceSetSplash((GuiMainMenu) e.gui, lastChosen);
    }

    private static void forceSetSplash(GuiMainMenu menu, String splash) {
        if (!splashFieldResolved) {
            splashFieldResolved = true;
            try {
                splashField = ReflectionHelper.findField(GuiMainMenu.class, SPLASH_FIELD_DEOBF, SPLASH_FIELD_OBF);
                splashField.setAccessible(true);
            } catch (Throwable t) {
                OnePointSevenMod.LOG.error("Failed to resolve GuiMainMenu.splashText field", t);
                splashField = null;
            }
        }
        // Unresolved field means the splash is left as the menu set it, with the error logged only
        // once.
        if (splashField == null) return;
        try {
            splashField.set(menu, splash);
        } catch (Throwable t) {
            OnePointSevenMod.LOG.error("Failed to set splash text", t);
        }
    }

    private static void ensureSplashesLoaded() {
        // The generic list doubles as the loaded flag, so it must be assigned before the other
        // lists are read.
        if (SPLASHES != null) return;
        SPLASHES = new ArrayList<String>();
        DATED_SPLASHES = new HashMap<String, List<String>>();
        EASTER_SPLASHES = new ArrayList<String>();
 MIDSOMMAR_SPLASHES = new ArrayList<String>();

        List<String> raw = loadFromAssets(new ResourceLocation("mc17101", "title/splashes.txt"));
        // Empty both when the asset cannot be read and when it holds only blank or # lines; the
        // built-in lines carry no tags and all land in the generic list.
        if (raw.isEmpty()) {
            raw = java.util.Arrays.asList(
                    "Minecraft 1.7.10",
                    "Now with Calm 4!",
                    "Patched & cozy",
                    "Powered by mc17101",
                    "Still better than 1.8 combat ;)",
                    "Certified 1.7 enjoyer"
            );
        }

        for (String line : raw) {
            // Date tags are tried first; they need digits, so no line can match both patterns.
            Matcher dm = DATE_TAG.matcher(line);
            if (dm.matches()) {
                int m = Integer.parseInt(dm.group(1));
                int d = Integer.parseInt(dm.group(2));
                String text = dm.group(3);
                // Padding merges differently written tags for the same day into one bucket;
                // several lines for a day are then picked between at random.
                String key = String.format(Locale.ROOT, "%02d-%02d", m, d);
                List<String> bucket = DATED_SPLASHES.get(key);
                if (bucket == null) {
                    bucket = new ArrayList<String>();
                    DATED_SPLASHES.put(key, bucket);
                }
                bucket.add(text);
                continue;
            }

            Matcher nm = NAMED_TAG.matcher(line);
            if (nm.matches()) {
                // Tag names are compared case-insensitively; an unknown name such as [foo] falls
                // through and the whole line, tag included, goes to the generic list.
                String tag = nm.group(1).toLowerCase(Locale.ROOT);
                String text = nm.group(2);
                if ("easter".equals(tag)) {
                    EASTER_SPLASHES.add(text);
                    continue;
                }
                if ("midsommar".equals(tag) || "midsummer".equals(tag)) {
                    MIDSOMMAR_SPLASHES.add(text);
                    continue;
                }
            }

            // Default: add to generic
            SPLASHES.add(line);
        }
    }

    private static List<String> loadFromAssets(ResourceLocation loc) {
        List<String> out = new ArrayList<String>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                Minecraft.func_71410_x().func_110442_L().func_110536_a(loc).func_110527_b(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                String t = line.trim();
                // Lines are trimmed first, so indented # lines are also dropped.
                if (!t.isEmpty() && !t.startsWith("#")) out.add(t);
            }
        } catch (Exception e) {
            // ignore
        }
        // Any exception stops reading and returns only the lines read so far, an empty list when
        // the asset cannot be opened.
        return out;
    }
}
