/*
 * Screen that lets the player find a newer Java on the machine, switch the game to it, undo that,
 * or switch back. computeView picks one View from, in order: a forced view, an error, the
 * ModernJava state, a passed-in notice, whether the jar is present, and a background Search kept
 * in a static field. func_73866_w_ turns that view into wrapped, coloured text lines, rows of
 * buttons and help text, and shrinks the layout when the screen is short. Button actions call
 * ModernJava and then rebuild. The tick method rebuilds whenever the view changes, and the draw
 * method paints at the positions that the last rebuild computed, so a rebuild must run before the
 * first draw.
 */
package com.talvatra.mc17101.client.modernjava;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;
import net.minecraft.util.EnumChatFormatting;

/**
 * Screen for turning the newer Java on or off for this game.
 * <p>
 * It searches the machine for a usable Java, lets the player pick the memory size, turns the
 * newer Java on, undoes that again, and turns it off, and it shows why the game came back to the
 * old Java when a notice is passed in.
 */
@SideOnly(Side.CLIENT)
public final class GuiModernJava extends GuiScreen {

    /**
     * Opened by the download button through openInBrowser, which tries the desktop browser first
     * and then rundll32.
     */
    static final String DOWNLOAD_URL = "https://adoptium.net/temurin/releases/?os=windows&arch=x64&package=jre&version=21";

    /** Ticks between new searches while the screen shows "not found". */
    private static final int SEARCH_AGAIN_TICKS = 120;

    /**
     * func_146284_a switches on these ids and label() maps them to text, so any new id needs a
     * case in both.
     */
    private static final int ID_DONE = 0;
    private static final int ID_TURN_ON = 1;
    private static final int ID_TURN_OFF = 2;
    private static final int ID_UNDO = 3;
    private static final int ID_QUIT = 4;
    private static final int ID_DOWNLOAD = 5;
    private static final int ID_SEARCH = 6;
    private static final int ID_MEMORY = 7;
    private static final int ID_AGAIN = 8;

    private static final int GAP = 5;

    /**
     * Colours are plain 0xRRGGBB values with no alpha byte; each text line carries one in the
     * colors list.
     */
    private static final int WHITE  = 0xFFFFFF;
    private static final int TEXT   = 0xD8D8D8;
    private static final int GRAY   = 0xA0A0A0;
    private static final int GOOD   = 0x7FE07F;
    private static final int WARN   = 0xFFD860;
    private static final int BAD    = 0xFF7070;

    /** What the screen is showing at the moment. */
    enum View {
        UNSUPPORTED,     // ModernJava is not supported here
        NO_JAR,          // our jar could not be found
        OWN,             // already running the newer Java, and not because of us
        SEARCHING,       // looking for Java on the machine
        FOUND,           // looking is over, we have a Java
        NOT_FOUND,       // looking is over and there is no Java
        TURNED_ON,       // on, waiting for a restart
        ON,              // running on the Java we turned on
        TURNING_OFF,     // off, waiting for a restart
        NOTICE_OUTSIDE,  // opened with the "outside" notice
        NOTICE_AUTO,     // opened with the "auto" notice
        ERROR
    }

    /** Background search for a Java, shared between the screens through a static field. */
    static final class Search implements Runnable {
        /**
         * done is written last, in finally, and all fields are volatile, so once the screen thread
         * reads done as true it also sees the best, all and smartAppControl written before it.
         */
        volatile boolean done;
        volatile JavaFinder.Found best;
        volatile java.util.List<JavaFinder.Found> all = new java.util.ArrayList<JavaFinder.Found>();
        /**
         * Stays -1 until the search gets this far or when it throws; the screen treats 1 or 2 as a
         * case for a warning and passes that to turnOn.
         */
        volatile int smartAppControl = -1;

        @Override
        public void run() {
            try {
                java.util.List<JavaFinder.Found> candidates =
                        JavaFinder.search(Minecraft.func_71410_x().field_71412_D,
                                System.getProperty("java.home"), true);
                // all is replaced only after search returns, so a failed search leaves the initial
                // empty list.
                this.all = candidates;

                // Pick the first candidate that actually runs.
                this.best = JavaFinder.firstThatRuns(candidates, 4);
                this.smartAppControl = ModernJava.smartAppControlState();

                OnePointSevenMod.LOG.info("Nyare Java: {} candidates, chose {}", candidates.size(), best);
            } catch (Throwable t) {
                OnePointSevenMod.LOG.warn("Nyare Java: the Java search failed", t);
            } finally {
                // Because done is set even on failure, best stays null and computeView moves from
                // SEARCHING to NOT_FOUND instead of waiting forever.
                this.done = true;
            }
        }

        /**
         * Each call makes a fresh Search on a new daemon thread; a replaced Search's thread still
         * runs to its end, but nothing reads its results any more.
         */
        static Search start() {
            Search s = new Search();
            Thread t = new Thread(s, "BTB Java search");
            t.setDaemon(true);
            t.start();
            return s;
        }
    }

    /**
     * Static, so a result found while one instance of the screen was open is reused by later
     * instances; it is only ever assigned a new search, never cleared.
     */
    private static Search search;

    private final GuiScreen parent;

    /** "auto"/"outside"/null - how the player came to be here. */
    private String notice;

    /**
     * lines and colors are parallel lists: every add and remove touches the same index in both, so
     * colors.get(i) is the colour of line i, and an empty string is a spacer drawn as a 5-pixel
     * gap.
     */
    private final List<String> lines = new ArrayList<String>();
    private final List<Integer> colors = new ArrayList<Integer>();
    private View view;
    private String error;

    /**
     * Both are computed at the end of func_73866_w_ and read only by the draw method.
     */
    private int helpTop;
    private int textTop;
    private final java.util.List<String> helpLines = new java.util.ArrayList<String>();

    /**
     * memoryChanged is set only when the size is cycled in the ON view, and it adds a line saying
     * the new size applies later.
     */
    private int memoryMb;
    private boolean memoryChanged;
    /**
     * Counts tick calls; only its remainder by SEARCH_AGAIN_TICKS matters.
     */
    private int ticks;

    /** Set from the outside for tests/harness: the Java shown in a forced FOUND view. */
    static JavaFinder.Found testFound;
    /**
     * Refreshed at the start of every rebuild before computeView reads it.
     */
    private boolean jarPresent;

    public GuiModernJava(GuiScreen parent) {
        this(parent, null);
    }

    public GuiModernJava(GuiScreen parent, String notice) {
        this.parent = parent;
        this.notice = notice;
        // The configured size applies only when already running on the newer Java; otherwise, or
        // when that value is zero or negative, the default size is used.
        this.memoryMb = ModernJava.onModernJava()
                ? ModernJava.get().configuredMemoryMb()
                : ModernJava.defaultMemoryMb();
        if (memoryMb <= 0) {
            memoryMb = ModernJava.defaultMemoryMb();
        }
    }

    /* ------------------------------------------------------------------- state */

    /** One line describing which Java is in use and what is pending. */
    public static String statusLine() {
        String version = System.getProperty("java.version");
        if (!ModernJava.supported()) {
            return I18n.func_135052_a("btb.modernjava.status.unsupported", new Object[0]);
        }
        ModernJava mj = ModernJava.get();
        if (ModernJava.onModernJava()) {
            if (!mj.managed()) {
                return I18n.func_135052_a("btb.modernjava.status.own", new Object[]{version});
            }
            if (!mj.isOn() && mj.offPending()) {
                return I18n.func_135052_a("btb.modernjava.status.turningOff", new Object[0]);
            }
            return I18n.func_135052_a("btb.modernjava.status.on", new Object[]{version});
        }
        if (mj.managed() && mj.isOn()) {
            return I18n.func_135052_a("btb.modernjava.status.pending", new Object[0]);
        }
        return I18n.func_135052_a("btb.modernjava.status.off", new Object[]{version});
    }

    /**
     * Order matters: for example, with notice "auto" and nothing managed, this returns NOTICE_AUTO
     * before the jar check, so no search is started.
     */
    private View computeView() {
        if (forcedView != null) {
            return forcedView;
        }
        if (error != null) {
            return View.ERROR;
        }
        if (!ModernJava.supported()) {
            return View.UNSUPPORTED;
        }

        ModernJava mj = ModernJava.get();

        if (ModernJava.onModernJava()) {
            if (!mj.managed()) {
                return View.OWN;
            }
            if (!mj.isOn() && mj.offPending()) {
                return View.TURNING_OFF;
            }
            return View.ON;
        }

        if (mj.managed() && mj.isOn()) {
            return View.TURNED_ON;
        }
        if ("auto".equals(notice)) {
            return View.NOTICE_AUTO;
        }
        if ("outside".equals(notice)) {
            return View.NOTICE_OUTSIDE;
        }
        if (!jarPresent) {
            return View.NO_JAR;
        }
        // Starting the search is a side effect of computing the view, and it happens only when
        // every earlier case fell through.
        if (search == null) {
            search = Search.start();
        }
        if (!search.done) {
            return View.SEARCHING;
        }
        return search.best != null ? View.FOUND : View.NOT_FOUND;
    }

    @Override
    public void func_73866_w_() {
        // Must come before computeView, since the NO_JAR case reads it.
        this.jarPresent = ModernJava.supported() && ModernJava.get().findJar() != null;
        // The view chosen here is what the tick method compares against to detect a change.
        view = computeView();

        field_146292_n.clear();
        lines.clear();
        colors.clear();
        helpLines.clear();

        // Text wraps to at most 400 pixels and keeps 8 pixels free on each side on narrow screens.
        int usable = Math.min(400, field_146294_l - 16);

        add(I18n.func_135052_a("btb.modernjava.intro", new Object[0]), TEXT, usable);
        add("", TEXT, usable);

        add(I18n.func_135052_a("btb.modernjava.now", new Object[]{System.getProperty("java.version")}),
                GRAY, usable);
        add("", TEXT, usable);

        // A row is an array: [buttonId] or [buttonId, buttonId].
        java.util.List<int[]> rows = new java.util.ArrayList<int[]>();
        // When set, one extra full-width row for memory goes above the other rows.
        boolean memoryButton = false;

        switch (view) {
            case UNSUPPORTED:
                add(I18n.func_135052_a("btb.modernjava.unsupported", new Object[0]), WARN, usable);
                rows.add(new int[]{ID_DONE});
                break;

            case NO_JAR:
                add(I18n.func_135052_a("btb.modernjava.noJar", new Object[0]), WARN, usable);
                rows.add(new int[]{ID_DONE});
                break;

            case OWN:
                add(I18n.func_135052_a("btb.modernjava.own", new Object[]{System.getProperty("java.version")}),
                        TEXT, usable);
                rows.add(new int[]{ID_DONE});
                break;

            case SEARCHING:
                add(I18n.func_135052_a("btb.modernjava.searching", new Object[0]), GRAY, usable);
                rows.add(new int[]{ID_DONE});
                break;

            case FOUND: {
                // In a forced FOUND view without a search result, testFound is shown; if that is
                // also null, the version shows as "?" and the source as empty.
                JavaFinder.Found best = search == null ? null : search.best;
                if (best == null && forcedView == View.FOUND) {
                    best = testFound;
                }
                String where = best == null ? ""
                        : I18n.func_135052_a("btb.modernjava.source." + best.source, new Object[0]);
                add(I18n.func_135052_a("btb.modernjava.found",
                        new Object[]{best == null ? "?" : best.version, where}), GOOD, usable);

                // The same 1 or 2 test decides the last argument passed to turnOn.
                if (sac() == 1 || sac() == 2) {
                    add("", TEXT, usable);
                    add(I18n.func_135052_a("btb.modernjava.sac", new Object[0]), WARN, usable);
                }
                memoryButton = true;
                rows.add(new int[]{ID_TURN_ON, ID_DONE});
                break;
            }

            case NOT_FOUND:
                add(I18n.func_135052_a("btb.modernjava.notFound", new Object[0]), WARN, usable);
                rows.add(new int[]{ID_DOWNLOAD});
                rows.add(new int[]{ID_SEARCH, ID_DONE});
                break;

            case TURNED_ON:
                add(I18n.func_135052_a("btb.modernjava.turnedOn", new Object[0]), GOOD, usable);
                rows.add(new int[]{ID_QUIT});
                rows.add(new int[]{ID_UNDO, ID_DONE});
                break;

            case ON:
                add(I18n.func_135052_a("btb.modernjava.on", new Object[0]), GOOD, usable);
                if (memoryChanged) {
                    add(I18n.func_135052_a("btb.modernjava.memoryNext", new Object[0]), GRAY, usable);
                }
                memoryButton = true;
                rows.add(new int[]{ID_TURN_OFF, ID_DONE});
                break;

            case TURNING_OFF:
                add(I18n.func_135052_a("btb.modernjava.turningOff", new Object[0]), WARN, usable);
                rows.add(new int[]{ID_UNDO, ID_DONE});
                break;

            case NOTICE_OUTSIDE:
                add(I18n.func_135052_a("btb.modernjava.outsideOff", new Object[0]), WARN, usable);
                rows.add(new int[]{ID_AGAIN, ID_DONE});
                break;

            case NOTICE_AUTO:
                add(I18n.func_135052_a("btb.modernjava.autoOff", new Object[0]), WARN, usable);
                rows.add(new int[]{ID_AGAIN, ID_DONE});
                break;

            case ERROR:
                add(I18n.func_135052_a("btb.modernjava.error",
                        new Object[]{I18n.func_135052_a("btb.modernjava.err." + error, new Object[0])}),
                        BAD, usable);
                add(I18n.func_135052_a("btb.modernjava.errorHint", new Object[0]), TEXT, usable);
                rows.add(new int[]{ID_DONE});
                break;

            default:
                rows.add(new int[]{ID_DONE});
                break;
        }

        // Help text below the buttons; it is the first thing dropped after the spacing when
        // there is not enough room.
        if (view == View.FOUND || view == View.TURNED_ON || view == View.ON) {
            // Help is wrapped to the same width as the other text but kept in its own list so it
            // can be dropped as a whole.
            for (Object l : field_146289_q.func_78271_c(
                    I18n.func_135052_a("btb.modernjava.help", new Object[0]), usable)) {
                helpLines.add((String) l);
            }
        }

        // Each row is a 20-pixel button plus a 4-pixel gap; for example, FOUND has the memory row
        // and one row, giving 48.
        int buttonsHeight = (memoryButton ? 24 : 0) + rows.size() * 24;
        int total = totalHeight(buttonsHeight);

        // The loop walks backwards so removing an entry does not shift the entries still to visit;
        // it removes every spacer, not only trailing ones.
        if (total > field_146295_m - 8) {
            // Drop the spacing and then the help, from the bottom up.
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).isEmpty()) {
                    lines.remove(i);
                    colors.remove(i);
                }
            }
            total = totalHeight(buttonsHeight);
        }
        // After the help is dropped nothing more shrinks; textTop is clamped at 4, so very short
        // screens can push buttons past the bottom.
        if (total > field_146295_m - 8) {
            helpLines.clear();
            total = totalHeight(buttonsHeight);
        }

        // Centres the whole block: with height 240 and total 200, textTop is 20.
        this.textTop = Math.max(4, (field_146295_m - total) / 2);
        // The 8-pixel gap between text and buttons matches the 8 counted in totalHeight.
        int y = textTop + textHeight() + 8;
        int btnW = 300;
        int left = field_146294_l / 2 - btnW / 2;

        if (memoryButton) {
            field_146292_n.add(new GuiButton(ID_MEMORY, left, y, btnW, 20, memoryLabel()));
            y += 24;
        }

        for (int[] row : rows) {
            // Buttons in a row share 300 pixels with 4-pixel gaps: two buttons get (300 - 4) / 2 =
            // 148 each, and the second starts at left + 152.
            int w = row.length == 1 ? btnW : (btnW - 4 * (row.length - 1)) / row.length;
            for (int i = 0; i < row.length; i++) {
                field_146292_n.add(new GuiButton(row[i], left + i * (w + 4), y, w, 20, label(row[i])));
            }
            y += 24;
        }

        // The 4-pixel gap matches the 4 that totalHeight adds when there is help.
        this.helpTop = y + 4;
    }

    /**
     * 14 for the title, 5 per spacer and 10 per text line; these must match the steps the draw
     * method takes, or the buttons will overlap the text.
     */
    private int textHeight() {
        int h = 14; // title
        for (String l : lines) {
            h += l.isEmpty() ? 5 : 10;
        }
        return h;
    }

    /**
     * Height of text, gap, buttons and help together, used to decide what to drop and where to
     * start.
     */
    private int totalHeight(int buttonsHeight) {
        return textHeight() + 8 + buttonsHeight + (helpLines.isEmpty() ? 0 : 4 + helpLines.size() * 10);
    }

    /**
     * An empty text becomes exactly one spacer entry; any other text is wrapped, and each piece
     * gets the same colour.
     */
    private void add(String text, int color, int width) {
        if (text.isEmpty()) {
            lines.add("");
            colors.add(color);
            return;
        }
        for (Object l : field_146289_q.func_78271_c(text, width)) {
            lines.add((String) l);
            colors.add(color);
        }
    }

    /**
     * Labels depend on the current view, so they are set again on every rebuild.
     */
    private String label(int id) {
        switch (id) {
            case ID_DONE:
                // After the "outside" notice this button keeps the newer Java off.
                return I18n.func_135052_a(view == View.NOTICE_OUTSIDE
                        ? "btb.modernjava.button.keepOff" : "btb.modernjava.button.done", new Object[0]);
            case ID_TURN_ON:  return I18n.func_135052_a("btb.modernjava.button.turnOn", new Object[0]);
            case ID_TURN_OFF: return I18n.func_135052_a("btb.modernjava.button.turnOff", new Object[0]);
            case ID_UNDO:     return I18n.func_135052_a("btb.modernjava.button.undo", new Object[0]);
            case ID_QUIT:     return I18n.func_135052_a("btb.modernjava.button.quit", new Object[0]);
            case ID_DOWNLOAD: return I18n.func_135052_a("btb.modernjava.button.download", new Object[0]);
            case ID_SEARCH:   return I18n.func_135052_a("btb.modernjava.button.searchAgain", new Object[0]);
            case ID_AGAIN:
                return I18n.func_135052_a(view == View.NOTICE_AUTO
                        ? "btb.modernjava.button.tryAgain" : "btb.modernjava.button.turnOnAgain", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * In FOUND, a note is added when the chosen size still equals the default.
     */
    private String memoryLabel() {
        String s = I18n.func_135052_a("btb.modernjava.memory", new Object[]{gigabytes(memoryMb)});
        if (view == View.FOUND && memoryMb == ModernJava.defaultMemoryMb()) {
            s += " " + I18n.func_135052_a("btb.modernjava.memorySame", new Object[0]);
        }
        return s;
    }

    /**
     * Whole gigabytes print with no decimals, such as 4096 giving "4 GB"; others get one decimal,
     * such as 1536 giving "1.5 GB", with Locale.ROOT keeping a dot as the separator.
     */
    static String gigabytes(int mb) {
        if (mb % 1024 == 0) {
            return (mb / 1024) + " GB";
        }
        return String.format(Locale.ROOT, "%.1f GB", mb / 1024.0);
    }

    /**
     * A forced view uses testSac; before any search exists it returns -1, which shows no warning.
     */
    private int sac() {
        if (forcedView != null) {
            return testSac;
        }
        return search == null ? -1 : search.smartAppControl;
    }

    /* ---------------------------------------------------------------------- actions */

    @Override
    protected void func_146284_a(GuiButton button) {
        // Done, quit and download leave without a rebuild; every other handled case breaks out and
        // rebuilds at the end.
        ModernJava mj = ModernJava.get();

        switch (button.field_146127_k) {
            case ID_DONE:
                // The stored notice is cleared only when the screen was opened with one.
                if (notice != null) {
                    mj.clearNotice();
                }
                field_146297_k.func_147108_a(parent);
                return;

            case ID_TURN_ON: {
                JavaFinder.Found best = search == null ? null : search.best;
                // Without a real search result nothing happens, even in a forced FOUND view that
                // shows testFound.
                if (best == null) {
                    return;
                }
                // A non-null result is kept as error, which makes the rebuild show ERROR and is
                // used as the suffix of the btb.modernjava.err key.
                this.error = mj.turnOn(best, memoryMb,
                        search.smartAppControl == 1 || search.smartAppControl == 2);
                break;
            }
            case ID_TURN_OFF:
                this.error = mj.requestOff(false);
                break;
            case ID_UNDO:
                // The same button means two things: in TURNED_ON it undoes the switch, and in any
                // other view it cancels a pending switch back.
                if (view == View.TURNED_ON) {
                    this.error = mj.undoTurnOn();
                } else {
                    mj.cancelOff();
                }
                break;
            case ID_QUIT:
                field_146297_k.func_71400_g();
                return;
            case ID_DOWNLOAD:
                openInBrowser(DOWNLOAD_URL);
                return;
            case ID_SEARCH:
                // Until the new search finishes, computeView returns SEARCHING.
                search = Search.start();
                break;
            case ID_AGAIN:
                // Clear the notice and search again.
                mj.clearNotice();
                // The field is cleared too, so computeView no longer stops at the notice views and
                // goes on to the jar and search checks.
                notice = null;
                search = Search.start();
                break;
            case ID_MEMORY: {
                // The next choice wraps around: with choices [2048, 4096, 8192] at 8192, index 2
                // becomes (2 + 1) % 3 = 0, giving 2048; a value not in the list gives index -1,
                // which picks the first choice.
                java.util.List<Integer> choices = ModernJava.memoryChoices(memoryMb);
                int at = choices.indexOf(memoryMb);
                memoryMb = choices.get((at + 1) % choices.size());
                // Written straight away only while running on the Java we turned on.
                if (view == View.ON) {
                    mj.setMemory(memoryMb);
                    memoryChanged = true;
                }
                break;
            }
            default:
                return;
        }
        // The rebuild picks up the new error, search or memory value and relabels the buttons.
        func_73866_w_();
    }

    @Override
    public void func_73876_c() {
        ticks++;
        // While NOT_FOUND, a new search starts every SEARCH_AGAIN_TICKS ticks, but only after the
        // previous one is done and never in a forced view.
        if (view == View.NOT_FOUND && forcedView == null && ticks % SEARCH_AGAIN_TICKS == 0 && search != null && search.done) {
            search = Search.start();
        }
        // Rebuild the screen when the state has changed.
        if (computeView() != view) {
            func_73866_w_();
        }
    }

    /** Opens the URL through java.awt.Desktop, falling back to rundll32. */
    private static void openInBrowser(String url) {
        try {
            Class<?> desktop = Class.forName("java.awt.Desktop");
            Object d = desktop.getMethod("getDesktop").invoke(null);
            desktop.getMethod("browse", URI.class).invoke(d, new URI(url));
            return;
        } catch (Throwable t) {
            // no awt - use the OS itself
        }
        try {
            new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
        } catch (Exception e) {
            OnePointSevenMod.LOG.warn("Nyare Java: could not open {}", url, e);
        }
    }

    /* ------------------------------------------------------------------------ paint */

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // Background first, then text, then the buttons drawn by super at the end.
        this.func_146276_q_();

        int cx = field_146294_l / 2;
        int y = textTop;

        String title = EnumChatFormatting.WHITE
                + I18n.func_135052_a("btb.modernjava.title", new Object[0])
                + EnumChatFormatting.GRAY + " ("
                + I18n.func_135052_a("btb.modernjava.optional", new Object[0]).toLowerCase(Locale.ROOT) + ")";
        this.func_73732_a(field_146289_q, title, cx, y, WHITE);
        y += 14;

        // The 5- and 10-pixel steps must stay equal to those in textHeight, which placed the
        // buttons.
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i);
            if (l.isEmpty()) {
                y += 5;
                continue;
            }
            this.func_73732_a(field_146289_q, l, cx, y, colors.get(i));
            y += 10;
        }

        // Help starts at helpTop, below the last button row, not right after the text.
        int hy = helpTop;
        for (String h : helpLines) {
            this.func_73732_a(field_146289_q, h, cx, hy, GRAY);
            hy += 10;
        }

        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    @Override
    protected void func_73869_a(char c, int key) {
        // Escape (key 1) acts like Done: it clears any notice and returns to the parent.
        if (key == 1) { // Escape
            if (notice != null) {
                ModernJava.get().clearNotice();
            }
            field_146297_k.func_147108_a(parent);
            return;
        }
        super.func_73869_a(c, key);
    }

    @Override
    public boolean func_73868_f() {
        // Pauses only when the parent would pause; with no parent, it does not pause.
        return parent != null && parent.func_73868_f();
    }

    /* ------------------------------------------------------ seams for harness and tests */

    /** Set from outside to decide which of the screens is to be shown. */
    View forcedView;
    /**
     * Read by sac() in place of the search result whenever forcedView is set.
     */
    static int testSac = -1;

    View viewForTest() {
        return view;
    }

    /**
     * Only stored here; it shows as ERROR on the next rebuild.
     */
    void errorForTest(String reason) {
        this.error = reason;
    }

    /**
     * Returns a copy that includes spacers and, at the end, the help lines.
     */
    java.util.List<String> linesForTest() {
        java.util.List<String> out = new java.util.ArrayList<String>(lines);
        out.addAll(helpLines);
        return out;
    }

    /**
     * Labels in the order the buttons were added: the memory button first, then the rows from top
     * to bottom and left to right.
     */
    java.util.List<String> buttonsForTest() {
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (Object b : field_146292_n) {
            out.add(((GuiButton) b).field_146126_j);
        }
        return out;
    }
}
