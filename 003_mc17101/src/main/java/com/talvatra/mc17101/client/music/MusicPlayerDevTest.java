/*
 * Runs a scripted end-to-end test of the music player inside a running client, one numbered step
 * at a time. Once registered on the event bus, the END phase of each client tick runs advance().
 * Each step changes settings, drives the player, the library, the options screen or world loading,
 * and records a PASS or FAIL line through check(). Steps hand over through next(), which sets a
 * tick delay and resets the per-step tick counter, so every step sees the game after a known wait.
 * Step 0 saves the user's music config and the MASTER and MUSIC levels. finish() puts them back,
 * writes the report, deletes the marker and quits; any throwable in a step jumps straight to
 * finish().
 */
package com.talvatra.mc17101.client.music;

import com.talvatra.mc17101.client.gui.options.GuiBtbOptions;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.MusicTicker;
import net.minecraft.client.audio.SoundCategory;
import net.minecraft.client.audio.SoundEventAccessorComposite;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.resources.ResourcePackRepository;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Dev-only test of the real player. It runs only when the marker file exists.
 */
@SideOnly(Side.CLIENT)
public final class MusicPlayerDevTest {

    /**
     * Looked up in the game directory by registerIfRequested; finish deletes it, so one marker
     * gives one run.
     */
    private static final String MARKER = "btb_music_devtest.txt";
    private static final String REPORT = "btb_music_report.txt";
    private static final String WORLD = "btbmusictest";
    /**
     * Any resource pack entry whose name starts with this counts as the pack, and step 0 makes it
     * the only active one.
     */
    private static final String PACK_PREFIX = "OnePointSevenTexturePack3";

    private static final ResourceLocation MENU =
            new ResourceLocation("minecraft", "music.menu");
    private static final ResourceLocation CREATIVE =
            new ResourceLocation("minecraft", "music.game.creative");

    /**
     * The player and game are singletons read once at construction, so every step works on the
     * same live instances the game uses.
     */
    private final Minecraft mc = Minecraft.func_71410_x();
    private final MusicPlayer player = MusicPlayer.INSTANCE;
    private final File marker;
    private final List<String> report = new ArrayList<String>();

    /**
     * Index of the current case in advance(); -1 after finish, which makes onClientTick ignore all
     * later ticks.
     */
    private int step;
    /**
     * Ticks still to skip before advance() runs again; set by next() and counted down one per
     * tick.
     */
    private int wait;
    /**
     * Counts ticks seen on the title screen in step 0 only, so the test starts 40 ticks after the
     * menu first appears.
     */
    private int menuTicks;
    private int passed, failed;
    /**
     * Ticks spent in the current step, counted only while no wait is pending; steps use it as a
     * timeout or sample clock.
     */
    private int stepTicks;
    /**
     * Set in step 0 when a pack entry matched; libraryChecks only runs the pack's own checks when
     * it is true.
     */
    private boolean packActive;

    /**
     * Wall-clock start of the analysis wait, used only for the elapsed seconds printed in the
     * report.
     */
    private long analysisStart;
    private int savedGap;
    private int savedPool;
    private String[] savedDisabled;
    /**
     * -1 marks "not saved yet", so finish leaves these levels alone if the test fails before step
     * 0 reads them.
     */
    private float savedMaster = -1.0f, savedMusic = -1.0f;
    /** The song being handed over, and the song played on request. */
    private String songA, songX;
    /**
     * Scratch positions in seconds; a step reads one, waits a fixed number of ticks, then the next
     * step subtracts it.
     */
    private float pos1, pos2, pos3;

    /** {tickCount, gainA, gainB}, gain -1 when gone. */
    private final List<float[]> samples = new ArrayList<float[]>();
    /**
     * Id of the first song other than songA seen during a handover, kept until the round is reset.
     */
    private String crossNext;
    /**
     * Makes sure crossNext is latched only once per round, even when more than one other song
     * shows up.
     */
    private boolean crossStarted;

    /** The next song's silent start and its planned fade-in. */
    private float crossLead;
    /**
     * Stays -1 until a plan is seen, so crossfadeChecks can tell "no plan seen" apart from a
     * planned fade-in of 0.
     */
    private float crossFadeIn = -1.0f;
    /** Where the song was when it was asked to end soon. */
    private float crossFrom;
    /** Which crossfade round runs, and the transition the player planned. */
    private int crossRound;
    /**
     * Copied from the player while the old song is still current, and shown only in the report
     * detail.
     */
    private float crossPlanned = -1.0f;

    private GuiBtbOptions screen;

    private MusicPlayerDevTest(File markerFile) {
        marker = markerFile;
    }

    /** Registers the test only when the marker file exists; otherwise a no-op. */
    public static void registerIfRequested() {
        // The marker must be a regular file in the game directory; a directory of that name does
        // not count.
        File m = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!m.isFile()) {
            return;
        }
        // Only this one instance is registered; it keeps all state from the first tick until
        // finish.
        FMLCommonHandler.instance().bus().register(new MusicPlayerDevTest(m));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs steps, so each tick advances at most once; step < 0 means the
        // run is over.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // A pending wait uses up the whole tick and does not count toward stepTicks, so stepTicks
        // measures only the ticks in which the step itself ran.
        if (wait > 0) {
            wait--;
            return;
        }
        stepTicks++;
        // Any throwable, errors included, is written into the report with its stack and ends the
        // run, so one failure still restores the settings and quits.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement s : t.getStackTrace()) {
                report.add("    at " + s);
            }
            finish();
        }
    }

    /**
     * Cases that return without calling next() repeat on the next tick, which is how polling steps
     * such as 0, 2, 3, 5 and 16 wait for a condition.
     */
    private void advance() {
        switch (step) {

        case 0: {
            if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                return;
            }
            // For example, menuTicks reaches 40 on the 40th tick the main menu is the open screen,
            // so the game has had two seconds to settle.
            if (++menuTicks < 40) {
                return;
            }
            // These saved values are what finish restores, so they have to be read before the test
            // changes them below.
            savedGap = ModConfig.musicGap;
            savedPool = ModConfig.musicPool;
            savedDisabled = ModConfig.musicDisabledSongs;
            savedMaster = mc.field_71474_y.func_151438_a(SoundCategory.MASTER);
            savedMusic = mc.field_71474_y.func_151438_a(SoundCategory.MUSIC);
            // A very low master level keeps the test almost silent while the music still plays and
            // still reports gains.
            mc.field_71474_y.func_151439_a(SoundCategory.MASTER, 0.02f);
            // With Music at 0 the player plays nothing (step 26 checks that), so a zero setting is
            // raised to 1 for the run.
            if (savedMusic <= 0.0f) {
                mc.field_71474_y.func_151439_a(SoundCategory.MUSIC, 1.0f);
            }
            // Gap 2 is the "no gaps" setting, per gapChecks, so songs follow each other straight
            // away; pool 0 and an empty disabled list keep choices to each place's own songs.
            ModConfig.musicGap = 2;
            ModConfig.musicPool = 0;
            ModConfig.musicDisabledSongs = new String[0];
            check("the player takes over from vanilla's ticker", MusicPlayer.takesOver(), "");

            // If pack 3.0 is in the resource packs, make it the only active one;
            // without it only vanilla's songs are checked.
            ResourcePackRepository repo = mc.func_110438_M();
            repo.func_110611_a();
            ResourcePackRepository.Entry pack = null;
            // If several entries match the prefix, the last one in the list wins.
            for (Object o : repo.func_110609_b()) {
                ResourcePackRepository.Entry e = (ResourcePackRepository.Entry) o;
                if (e.func_110515_d().startsWith(PACK_PREFIX)) {
                    pack = e;
                }
            }
            // The vanilla-only path is still a full run; only the pack's checks and song choices
            // change.
            packActive = pack != null;
            report.add("  pack 3.0: " + (pack == null ? "not in resourcepacks, vanilla only"
                    : pack.func_110515_d()));
            if (pack != null) {
                List<ResourcePackRepository.Entry> active = new ArrayList<ResourcePackRepository.Entry>();
                active.add(pack);
                repo.func_148527_a(active);
            }
            // The next step waits 40 ticks after this before reading the song library.
            mc.func_110436_a();
            next(40);
            return;
        }

        case 1: {
            libraryChecks();
            analysisStart = System.currentTimeMillis();
            next(20);
            return;
        }

        // Polls every tick: it keeps asking the analyzer for unmeasured songs until all are
        // measured, or the analyzer is idle after more than 40 ticks, or 7200 ticks have passed.
        case 2: {
            List<MusicSong> songs = MusicLibrary.INSTANCE.songs();
            int measured = 0;
            for (MusicSong s : songs) {
                if (s.analysis() != null && s.analysis().measured) {
                    measured++;
                } else {
                    // Ask for every song still unmeasured; the step gives up after 6 min.
                    SongAnalyzer.INSTANCE.request(s, false);
                }
            }
            // The stepTicks > 40 guard stops a not-yet-busy analyzer, just after the first
            // requests, from being read as finished.
            boolean done = measured == songs.size()
                    || (!SongAnalyzer.INSTANCE.busy() && stepTicks > 40);
            // At 20 ticks per second, 7200 ticks is the 6-minute cap; analysisChecks then reports
            // whatever is still unmeasured.
            if (!done && stepTicks < 7200) {
                return;
            }
            analysisChecks();
            next(1);
            return;
        }

        case 3: {
            // Waits up to 200 ticks, the "10 s" in the detail, for a song to start; with no gaps
            // one should start almost at once.
            if (player.currentSong() == null && stepTicks < 200) {
                return;
            }
            MusicSong s = player.currentSong();
            check("with no gaps a title-screen song plays",
                    s != null && MusicLibrary.INSTANCE.forEvent(MENU).contains(s),
                    s == null ? "nothing after 10 s" : s.toString());
            // The position taken here is compared in step 4, after the 60-tick wait, that is 3 s.
            pos1 = player.currentPosition();
            next(60);
            return;
        }

        case 4: {
            pos2 = player.currentPosition();
            // Over 3 s the position must move between 2.2 and 4.0 s, and the player must report
            // that its sound clock works.
            float three = pos2 - pos1;
            check("the song's position follows the sound system's own clock",
                    player.clockWorksForTest() && three > 2.2f && three < 4.0f,
                    String.format(Locale.ROOT, "%.2f s in 3 s, sound clock %s",
                            three, player.clockWorksForTest()));

            List<Object[]> st = player.stateForTest();
            // Gain sits in entry 1 of each state row, as describe() reads it; the last row is
            // taken, and an empty list counts as gain 0.
            float gain = st.isEmpty() ? 0 : (Float) st.get(st.size() - 1)[1];
            check("faded in to full strength", gain > 0.95f,
                    String.format(Locale.ROOT, "gain %.3f", gain));

            // Round 0 of the crossfade: the current song is told to end soon with no chosen
            // successor, and step 5 samples the handover.
            songA = player.currentSong().id;
            samples.clear();
            crossStarted = false;
            crossFrom = player.currentPosition();
            // The start position is kept for the report detail, so a late handover can be compared
            // with where the song was asked to end.
            player.endSoonForTest(8.0f, null);
            next(1);
            return;
        }

        // Runs twice. Round 0 follows step 4's request, and round 1 asks the player to hand over
        // into a named nether song with pool 1.
        case 5: {
            // Sample the handover for 260 ticks, then check it.
            sampleCrossfade();
            if (stepTicks < 260) {
                return;
            }
            crossfadeChecks();
            // Round 1 resets stepTicks directly instead of calling next(), so sampling restarts on
            // the very next tick with no wait.
            if (crossRound == 0) {
                // Again, into a song that really starts at full strength.
                crossRound = 1;
                // Pool 1 lets the player pick songs from other places, which a nether song on the
                // title screen needs.
                ModConfig.musicPool = 1;
                songA = player.currentSong().id;
                samples.clear();
                crossStarted = false;
                crossNext = null;
                crossFadeIn = -1.0f;
                crossFrom = player.currentPosition();
                player.endSoonForTest(8.0f,
                        MusicLibrary.INSTANCE.byId("minecraft:music/game/nether/nether3"));
                stepTicks = 0;
                return;
            }
            // Puts back pool 0, the setting step 0 chose for the run.
            ModConfig.musicPool = 0;
            next(1);
            return;
        }

        case 6: {
            // Play a chosen song: the pack's Kyoto, or calm1 without the pack.
            MusicSong x = MusicLibrary.INSTANCE.byId("minecraft:music/game/kyoto");
            if (x == null) {
                x = MusicLibrary.INSTANCE.byId("minecraft:music/game/calm1");
            }
            // If neither id is in the library, x is null and the line below throws; onClientTick
            // then reports it and ends the run.
            songX = x.id;
            boolean ok = player.playNow(x);
            check("play now starts the chosen song", ok && player.currentSong() == x, "" + x);
            next(60);
            return;
        }

        case 7: {
            List<Object[]> st = player.stateForTest();
            // Entry 4 of a state row is the "picked" flag that describe() prints; it must be set
            // on the newest row.
            boolean manual = !st.isEmpty()
                    && Boolean.TRUE.equals(st.get(st.size() - 1)[4]);
            check("the song played from the tab is current and marked as picked, the old one faded within 3 s",
                    st.size() == 1 && songX.equals(st.get(0)[0]) && manual, describe(st));
            // After 60 ticks only the chosen song must remain, so the song it replaced has faded
            // out within 3 s.
            player.skip();
            next(60);
            return;
        }

        case 8: {
            MusicSong s = player.currentSong();
            check("next plays another title-screen song",
                    s != null && !s.id.equals(songX)
                            && MusicLibrary.INSTANCE.forEvent(MENU).contains(s)
                            && player.stateForTest().size() == 1,
                    describe(player.stateForTest()));
            // A skip must give a different title-screen song with exactly one entry playing; stop
            // is then checked in step 9.
            player.stop();
            next(60);
            return;
        }

        case 9: {
            check("stop fades the music out",
                    player.currentSong() == null && player.stateForTest().isEmpty(),
                    describe(player.stateForTest()));
            next(100);
            return;
        }

        case 10: {
            // The player must stay silent for 100 ticks even with no gaps, and report that the
            // user stopped it, until resume() is called.
            check("stopped, it stays quiet even with no gaps",
                    player.currentSong() == null && player.isStoppedByUser(),
                    describe(player.stateForTest()));
            player.resume();
            next(60);
            return;
        }

        case 11: {
            check("play again starts a song", player.currentSong() != null,
                    describe(player.stateForTest()));
            choiceChecks();
            gapChecks();
            // choiceChecks and gapChecks change the gap and pool settings while they run, so gap 2
            // is put back before the screen steps.
            ModConfig.musicGap = 2;

            // The options screen is opened over the current screen, which is passed to it; its
            // music tab is chosen before the row checks.
            screen = new GuiBtbOptions(mc.field_71462_r);
            mc.func_147108_a(screen);
            screen.selectTabForTest("music");
            next(20);
            return;
        }

        case 12: {
            // The tab must list one row per library song, compared by count only.
            int listed = screen.songRowCountForTest();
            check("the Music tab lists every song",
                    listed == MusicLibrary.INSTANCE.songs().size(),
                    listed + " of " + MusicLibrary.INSTANCE.songs().size());
            shot("music01_tab");

            // The play button of hal2's row.
            MusicSong target = MusicLibrary.INSTANCE.byId("minecraft:music/game/hal2");
            int[] row = screen.songRowForTest(target.id);
            if (row != null) {
                // From the row array, entry 0 and entry 1 plus 10 pixels each give a point inside
                // the play button; no row means no click, and the check in step 13 then fails.
                screen.clickForTest(row[1] + 10, row[0] + 10); // inside the play button
            }
            next(40);
            return;
        }

        case 13: {
            MusicSong target = MusicLibrary.INSTANCE.byId("minecraft:music/game/hal2");
            check("a click on a song's play button plays it",
                    player.currentSong() == target, describe(player.stateForTest()));
            shot("music02_playing");

            // The toggle of the playing song.
            int[] row = screen.songRowForTest(target.id);
            if (row != null) {
                screen.clickForTest(row[2] + 20, row[0] + 10); // inside the switch
            }
            // Clicking the switch must both disable the song in the player and add its id to the
            // config's disabled list.
            check("its toggle switches it off, saved in the config",
                    !player.isEnabled(target)
                            && Arrays.asList(ModConfig.musicDisabledSongs).contains(target.id),
                    Arrays.toString(ModConfig.musicDisabledSongs));

            // The Reset tab takes two presses.
            screen.armResetForTest();
            screen.armResetForTest();
            // Two presses of Reset also set the gap to 0, as this check expects, so the gap is put
            // back to 2 right after.
            check("Reset tab switches every song on again",
                    ModConfig.musicDisabledSongs.length == 0 && player.isEnabled(target)
                            && ModConfig.musicGap == 0,
                    Arrays.toString(ModConfig.musicDisabledSongs) + ", gap " + ModConfig.musicGap);
            ModConfig.musicGap = 2;

            // The player row's next button.
            int[] bar = screen.playerRowForTest();
            if (bar != null) {
                screen.clickForTest(bar[1] + 10, bar[0] + 18); // inside the next button
            }
            next(40);
            return;
        }

        case 14: {
            MusicSong target = MusicLibrary.INSTANCE.byId("minecraft:music/game/hal2");
            MusicSong s = player.currentSong();
            check("the player row's next button plays another song",
                    s != null && s != target, "" + s);

            // Returns to the title screen so step 15 starts the world from the menu while a menu
            // song plays.
            mc.func_147108_a(new GuiMainMenu());
            next(20);
            return;
        }

        case 15: {
            // The title screen's song must keep playing while a world starts, and
            // the world's own song fade in.
            songA = player.currentSong() == null ? null : player.currentSong().id;
            // The world loaded here is creative with a fixed seed; step 16 polls until it is
            // ready.
            mc.func_71371_a(WORLD, WORLD,
                    new WorldSettings(1710L, WorldSettings.GameType.CREATIVE, false, false,
                            WorldType.field_77138_c).func_77166_b());
            // A wait of 0 lets step 16 start polling on the very next tick.
            next(0);
            return;
        }

        case 16: {
            // Keeps polling until a world and a player exist and no screen is open, which marks
            // the end of loading.
            if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                return;
            }
            List<Object[]> st = player.stateForTest();
            boolean kept = false;
            // songA only has to be among the rows, not current, because the world's own song may
            // already be fading in over it.
            for (Object[] a : st) {
                if (a[0].equals(songA)) {
                    kept = true;
                }
            }
            check("the menu song is still playing after the world loaded (vanilla stopped every sound)",
                    songA != null && kept, songA + " / " + describe(st));
            // 100 ticks, 5 s, gives the menu song time to fade out so step 17 sees one creative
            // song.
            next(100);
            return;
        }

        case 17: {
            MusicSong s = player.currentSong();
            List<Object[]> st = player.stateForTest();
            // Exactly one row must be left, so the menu song has finished fading out.
            check("in a creative world it has faded into a creative song",
                    s != null && MusicLibrary.INSTANCE.forEvent(CREATIVE).contains(s)
                            && st.size() == 1,
                    describe(st));
            // Open the pause menu.
            mc.func_71385_j();
            next(20);
            return;
        }

        case 18: {
            pos1 = player.currentPosition();
            next(40);
            return;
        }

        case 19: {
            // The pause menu opened in step 17 must hold the position: under 0.3 s moved in 40
            // ticks.
            float two = player.currentPosition() - pos1;
            check("the pause menu pauses the music",
                    mc.func_147113_T() && Math.abs(two) < 0.3f,
                    String.format(Locale.ROOT, "paused %s, moved %.2f s in 2 s", mc.func_147113_T(), two));
            // The Music tab opens over the pause screen and plays on.
            screen = new GuiBtbOptions(mc.field_71462_r);
            mc.func_147108_a(screen);
            screen.selectTabForTest("music");
            next(20);
            return;
        }

        case 20: {
            pos1 = player.currentPosition();
            next(40);
            return;
        }

        case 21: {
            // With the music tab open the song must play: between 1.5 and 2.6 s moved in 2 s, with
            // the player in preview mode.
            float two = player.currentPosition() - pos1;
            check("with the Music tab open it plays on in the paused game",
                    mc.func_147113_T() && player.previewingForTest()
                            && two > 1.5f && two < 2.6f,
                    String.format(Locale.ROOT, "moved %.2f s in 2 s, previewing %s", two, player.previewingForTest()));
            shot("music03_paused_tab");
            screen.selectTabForTest("look");
            next(20);
            return;
        }

        case 22: {
            pos1 = player.currentPosition();
            next(40);
            return;
        }

        case 23: {
            float two = player.currentPosition() - pos1;
            // Switching to another tab must leave preview mode and pause the song again.
            check("on another tab it is paused again",
                    !player.previewingForTest() && Math.abs(two) < 0.3f,
                    String.format(Locale.ROOT, "moved %.2f s in 2 s", two));
            mc.func_147108_a(null);
            next(20);
            return;
        }

        case 24: {
            pos1 = player.currentPosition();
            next(40);
            return;
        }

        case 25: {
            float two = player.currentPosition() - pos1;
            check("back in the game it plays again",
                    two > 1.5f && two < 2.6f,
                    String.format(Locale.ROOT, "moved %.2f s in 2 s, paused %s, screen %s, %s",
                            two, mc.func_147113_T(), mc.field_71462_r, describe(player.stateForTest())));
            // Music at 0 must stop playback entirely; step 26 checks after 100 ticks.
            mc.field_71474_y.func_151439_a(SoundCategory.MUSIC, 0.0f);
            next(100);
            return;
        }

        case 26: {
            check("a Music volume of 0 plays nothing",
                    player.currentSong() == null && player.stateForTest().isEmpty(),
                    describe(player.stateForTest()));
            // Restores the user's Music volume, or 1 if it was 0. finish puts back the saved
            // value.
            mc.field_71474_y.func_151439_a(SoundCategory.MUSIC,
                    savedMusic > 0 ? savedMusic : 1.0f);

            next(60);
            return;
        }

        case 27: {
            check("turned up again, a song starts",
                    player.currentSong() != null, describe(player.stateForTest()));
            // The song playing now is remembered so step 28 can check that it keeps playing out of
            // the world.
            songA = player.currentSong() == null ? null : player.currentSong().id;
            // Leave the world for the title screen.
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
            // Only 5 ticks are waited, so the world's song is checked while it should still be
            // fading out.
            next(5);
            return;
        }

        case 28: {
            // Leaving a world carries its song: fade it out, do not cut it, and
            // fade the title screen's own one in.
            List<Object[]> st = player.stateForTest();
            boolean kept = false;
            for (Object[] a : st) {
                if (a[0].equals(songA)) {
                    kept = true;
                }
            }
            check("the song carries out of the world",
                    songA != null && kept, songA + " / " + describe(st));
            next(100);
            return;
        }

        case 29: {
            MusicSong s = player.currentSong();
            check("on the title screen it has faded into a title-screen song",
                    s != null && MusicLibrary.INSTANCE.forEvent(MENU).contains(s)
                            && player.stateForTest().size() == 1,
                    describe(player.stateForTest()));
            next(1);
            return;
        }

        default:
            finish();
        }
    }

    // --- checks --------------------------------------------------------------

    private void libraryChecks() {
        // Checks run on the library as it stands after step 0's reload, and each song is printed
        // into the report.
        List<MusicSong> songs = MusicLibrary.INSTANCE.songs();
        int vanilla = 0, pack = 0;
        List<String> discs = new ArrayList<String>();
        List<String> noEvent = new ArrayList<String>();
        for (MusicSong s : songs) {
            // Counts source, pack flag, disc-like ids and songs without a MUSIC-category event in
            // a single pass over the library.
            if ("C418".equals(s.source)) {
                vanilla++;
            }
            if (s.fromPack) {
                pack++;
            }
            if (s.id.contains("records/")) {
                discs.add(s.id);
            }
            SoundEventAccessorComposite ev =
                    mc.func_147118_V().func_147680_a(s.event);
            // Songs without a playable event in the music category.
            if (ev == null || ev.func_148728_d() != SoundCategory.MUSIC) {
                noEvent.add(s.id);
            }
        }
        // These counts are the expected sizes: 29 songs tagged with that source, and 14 from the
        // pack when it is active.
        check("vanilla's 29 songs are listed as C418's",
                vanilla == 29, vanilla + " of " + songs.size());
        MusicSong calm1 = MusicLibrary.INSTANCE.byId("minecraft:music/game/calm1");
        MusicSong menu2 = MusicLibrary.INSTANCE.byId("minecraft:music/menu/menu2");
        check("with C418's titles",
                calm1 != null && "Minecraft".equals(calm1.title)
                        && menu2 != null && "Moog City 2".equals(menu2.title),
                calm1 + ", " + menu2);
        check("no music disc is in the list", discs.isEmpty(), discs.toString());
        check("every song has its own playable music event",
                noEvent.isEmpty(), noEvent.toString());
        List<MusicSong> creative = MusicLibrary.INSTANCE.forEvent(CREATIVE);
        check("creative can pick survival's songs too",
                calm1 != null && creative.contains(calm1),
                creative.size() + " songs in creative");

        // Pack checks run only when step 0 found the pack; without it these five pack facts are
        // not tested.
        if (packActive) {
            MusicSong kyoto = MusicLibrary.INSTANCE.byId("minecraft:music/game/kyoto");
            MusicSong excuse = MusicLibrary.INSTANCE.byId("minecraft:music/nether/excuse");
            check("the pack's 14 songs are listed", pack == 14, pack + " from packs");
            check("a pack song carries the pack's name and its leveled volume",
                    kyoto != null && kyoto.fromPack && kyoto.source.startsWith(PACK_PREFIX)
                            && Math.abs(kyoto.volume - 0.80) < 0.001,
                    kyoto == null ? "kyoto missing" : kyoto.source + " " + kyoto.volume);
            check("a pack song made for the Nether is listed under the Nether, and plays in creative too",
                    excuse != null && excuse.group == 3
                            && excuse.events().contains(CREATIVE),
                    excuse == null ? "excuse missing" : excuse.group + " " + excuse.events());
            MusicSong droopy = MusicLibrary.INSTANCE.byId("minecraft:music/game/droopy_ricochet");
            check("a plain file name reads as a title",
                    droopy != null && "Droopy Likes Ricochet".equals(droopy.title), "" + droopy);
        }

        // List every song in the report.
        report.add("  library: " + songs.size() + " songs");
        for (MusicSong s : songs) {
            report.add(String.format(Locale.ROOT, "    [%s] %s - %s (%s) vol %.2f, plays in %s",
                    MusicLibrary.groupName(s.group), s.title, s.source, s.id, s.volume, s.events()));
        }
    }

    /**
     * Reports each song's measurements and its handover plan, then checks that every measurement
     * exists, is ordered and is plausible, and that the results were written to a file.
     */
    private void analysisChecks() {
        List<MusicSong> songs = MusicLibrary.INSTANCE.songs();
        List<String> missing = new ArrayList<String>();
        List<String> odd = new ArrayList<String>();
        report.add(String.format(Locale.ROOT,
                "  measured in %.1f s (%s); per song: length, sound from-to, full strength from-to,"
                + " loud level, then how it hands over (fade-out from, overlap, next fades in over)",
                (System.currentTimeMillis() - analysisStart) / 1000.0f, SongAnalyzer.INSTANCE));
        // A next song that is at full strength from its first moment.
        SongAnalysis cutRequest = new SongAnalysis(
                120.0f, 0.0f, 0.0f, 119.0f, 119.0f, -20.0f, true);
        for (MusicSong s : songs) {
            SongAnalysis a = s.analysis();
            if (a == null || !a.measured) {
                missing.add(s.id);
                continue;
            }
            // The measured points must be in time order, audible start ≤ intro end ≤ tail start ≤
            // audible end ≤ duration, with 0.1 s of slack on the last.
            boolean ordered = a.audibleStart >= 0
                    && a.audibleStart <= a.introEnd
                    && a.introEnd <= a.tailStart
                    && a.tailStart <= a.audibleEnd
                    && a.audibleEnd <= a.duration + 0.1f;
            // Plausible ranges: a duration between 20 s and 20 min, under 30 s of silence at each
            // end, and a loud level above -50.
            boolean sane = a.duration > 20 && a.duration < 1200
                    && a.audibleStart < 30 && a.duration - a.audibleEnd < 30
                    && a.loudDb > -50;
            if (!ordered || !sane) {
                odd.add(s.id + " " + a);
            }

            // Report how this song would hand over into that next song.
            float[] plan = MusicPlayer.transition(a, cutRequest);
            report.add(String.format(Locale.ROOT, "    %-22s %s | out from %.1f, overlap %.1f s, next in %.1f s",
                    s.title, a, plan[0], plan[1], plan[4]));
        }
        check("every song was measured", missing.isEmpty(), missing.size() + " missing " + missing);
        check("every measurement is in order and sensible", odd.isEmpty(), odd.toString());
        // The measurements must be cached on disk.
        File cache = new File(new File(mc.field_71412_D, "mc17101"), "music_analysis.txt");
        check("the measurements are cached on disk", cache.isFile() && cache.length() > 0, cache.getPath());
    }

    /**
     * Called once per tick in step 5 to record the gains of the old song (A) and of any other song
     * (B).
     */
    private void sampleCrossfade() {
        MusicSong cur = player.currentSong();
        // While A is still current and a successor is planned, the plan is copied each tick; once
        // A is no longer current, the last copy stays.
        if (cur != null && cur.id.equals(songA) && player.plannedNextForTest() != null) {
            crossFadeIn = player.plannedFadeInForTest();
            crossPlanned = player.plannedTransitionForTest();
            SongAnalysis next = player.plannedNextForTest().analysis();
            crossLead = next == null ? 0 : next.audibleStart;
        }
        // -1 means "not playing"; if more than one other song is playing, the last row's gain
        // becomes gB.
        float gA = -1, gB = -1;
        for (Object[] a : player.stateForTest()) {
            float g = (Float) a[1];
            if (a[0].equals(songA)) {
                gA = g;
            } else {
                gB = g;
                // The first other song seen becomes crossNext; crossStarted stops later rows from
                // replacing it.
                if (crossNext == null || !crossStarted) {
                    crossNext = (String) a[0];
                    crossStarted = true;
                }
            }
        }
        // One row per sampled tick, {tick, gainA, gainB}, so step 5's 260 ticks give about 260
        // rows.
        samples.add(new float[] { stepTicks, gA, gB });
    }

    /** The suffix for the second round's check names. */
    private String round() {
        return crossRound == 0 ? "" : ", into a song that starts at full strength";
    }

    /**
     * From the samples it derives the overlap length, the first B tick, the last A tick, whether
     * the gains move one way only, and the worst equal-power sum.
     */
    private void crossfadeChecks() {
        int both = 0, firstB = -1, lastA = -1;
        boolean aFalls = true, bRises = true;
        float worstPower = 1.0f;
        // prevA starts above any gain and prevB below any, so the first overlapping sample can
        // never break "A falls" or "B rises".
        float prevA = 2, prevB = -1;
        for (float[] s : samples) {
            // An overlap tick is one where both gains are at least 0; gains may wiggle by 0.02 per
            // tick before they count as a wrong direction.
            int t = (int) s[0];
            if (s[1] >= 0) {
                lastA = t;
            }
            if (s[2] >= 0 && firstB < 0) {
                firstB = t;
            }
            if (s[1] >= 0 && s[2] >= 0) {
                both++;
                if (s[1] > prevA + 0.02f) {
                    aFalls = false;
                }
                if (s[2] < prevB - 0.02f) {
                    bRises = false;
                }
                // The sum of squared gains is kept only when it is further from 1 than the worst
                // so far. For example gA 0.8 and gB 0.6 give 0.64 + 0.36 = 1.0, a perfect sample.
                float p = s[1] * s[1] + s[2] * s[2];
                if (Math.abs(p - 1f) > Math.abs(worstPower - 1f)) {
                    worstPower = p;
                }
            }
            if (s[1] >= 0) {
                prevA = s[1];
            }
            if (s[2] >= 0) {
                prevB = s[2];
            }
        }
        MusicSong cur = player.currentSong();
        // About 5.3 s of overlap plus the next song's silent start, in ticks.
        int expected = Math.round((5.3f + crossLead) * 20);
        check("a hard ending hands over with a crossfade of about 5 s (plus the next song's silent start)"
                + round(),
                firstB > 0 && Math.abs(both - expected) <= 25,
                String.format(Locale.ROOT,
                        "next started at tick %d, both played %d ticks, expected %d (lead %.2f s);"
                                + " asked at %.2f s, planned for %.2f s, handed over at %.2f s, failed starts %d",
                        firstB, both, expected, crossLead,
                        crossFrom, crossPlanned, player.lastHandOverAt, player.startFailures));
        check("the old song only falls and the new one only rises", aFalls && bRises,
                "falls " + aFalls + ", rises " + bRises);

        // The equal-power crossfade: g_A^2 + g_B^2 stays near 1, so neither dips.
        if (crossFadeIn > 0) {
            check("the crossfade keeps the loudness even (equal power)" + round(),
                    both > 0 && worstPower > 0.80f && worstPower < 1.20f,
                    String.format(Locale.ROOT, "fade-in %.1f s, worst gA^2+gB^2 %.3f", crossFadeIn, worstPower));
        } else if (crossRound == 0) {
            // A next song with a quiet start swells in by itself and is not faded in.
            check("the next song swells in by itself, so it was not faded in" + round(),
                    crossFadeIn == 0 && bRises,
                    String.format(Locale.ROOT, "planned fade-in %.1f s", crossFadeIn));
        } else {
            check("Warmth was faded in", false,
                    String.format(Locale.ROOT, "planned fade-in %.1f s", crossFadeIn));
        }

        // A must have stopped before tick 200, and the song playing now must be the one latched as
        // crossNext, with a single row left.
        check("the old song stops at its last sound and the new one plays on" + round(),
                lastA > 0 && lastA < 200 && cur != null
                        && cur.id.equals(crossNext) && !cur.id.equals(songA)
                        && player.stateForTest().size() == 1,
                "old last heard at tick " + lastA + ", now " + cur);
    }

    /**
     * Calls pick() directly, with no playback, to test that switched-off songs are skipped and
     * that the pool setting decides where songs come from.
     */
    private void choiceChecks() {
        List<MusicSong> menu = MusicLibrary.INSTANCE.forEvent(MENU);
        if (menu.size() < 3) {
            check("enough title-screen songs to test choices", false, menu.size() + "");
            return;
        }
        // The first two title-screen songs stay on and all others are turned off; at least three
        // are needed so something is actually turned off.
        MusicSong keepA = menu.get(0), keepB = menu.get(1);
        for (MusicSong s : menu) {
            if (s != keepA && s != keepB) {
                player.setEnabled(s, false);
            }
        }
        Set<String> picked = new HashSet<String>();
        // With 200 picks, a switched-off song that could still come up at all would very likely
        // appear in the picked set.
        for (int i = 0; i < 200; i++) {
            MusicSong p = player.pick(MusicTicker.MusicType.MENU, null);
            picked.add(p == null ? "none" : p.id);
        }
        Set<String> allowed = new HashSet<String>(Arrays.asList(keepA.id, keepB.id));
        check("songs switched off never come up",
                !picked.isEmpty() && allowed.containsAll(picked), picked.toString());

        // With the last two off as well, the title screen has no song of its own left.
        player.setEnabled(keepA, false);
        player.setEnabled(keepB, false);
        check("all switched off, the place has nothing to play",
                player.pick(MusicTicker.MusicType.MENU, null) == null, "");

        // With every title-screen song off, "everywhere" must pick another place's song.
        ModConfig.musicPool = 1;
        MusicSong anywhere = player.pick(MusicTicker.MusicType.MENU, null);
        check("\"everywhere\" picks other places' songs on the title screen",
                anywhere != null && !menu.contains(anywhere), "" + anywhere);
        ModConfig.musicPool = 0;

        // enableAll undoes every setEnabled above, so no song stays off after this check.
        player.enableAll();
        check("switched on again", player.pick(MusicTicker.MusicType.MENU, null) != null, "");
    }

    /**
     * Each gap setting is checked by drawing random gaps and testing their bounds, in ticks;
     * setting 2 is left in place at the end.
     */
    private void gapChecks() {
        ModConfig.musicGap = 0;
        // At 20 ticks per second, gap 0 must give 12000 to 24000 ticks (10 to 20 min) in the game,
        // and 0 to 6000 ticks after a change of place.
        boolean normal = range(MusicTicker.MusicType.GAME, false, 12000, 24000)
                && range(MusicTicker.MusicType.CREATIVE, false, 1200, 3600)
                && range(MusicTicker.MusicType.GAME, true, 0, 6000);
        ModConfig.musicGap = 1;
        boolean shorter = range(MusicTicker.MusicType.GAME, false, 600, 2400)
                && range(MusicTicker.MusicType.NETHER, false, 600, 2400)
                && range(MusicTicker.MusicType.MENU, false, 20, 600)
                && range(MusicTicker.MusicType.END_BOSS, false, 0, 0);
        ModConfig.musicGap = 2;
        boolean none = range(MusicTicker.MusicType.GAME, false, 0, 0);
        check("normal gaps are vanilla's", normal, "");
        check("shorter gaps are 30 s to 2 min (the menu and the dragon keep theirs)",
                shorter, "");
        check("no gaps means none", none, "");
    }

    /**
     * Draws 400 gaps for one music type and place-change flag and passes if the lowest and highest
     * draws lie inside [min, max]; a fail writes the seen range into the report.
     */
    private boolean range(MusicTicker.MusicType type, boolean placeChange, int min, int max) {
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        // Only the extremes of the draws are kept; the test cannot show that a gap never falls
        // outside the range, only that 400 draws did not.
        for (int i = 0; i < 400; i++) {
            int g = player.randomGap(type, placeChange);
            lo = Math.min(lo, g);
            hi = Math.max(hi, g);
        }
        boolean ok = lo >= min && hi <= max;
        if (!ok) {
            report.add("    gap " + type + (placeChange ? " (change)" : "") + ": " + lo + ".." + hi);
        }
        return ok;
    }

    /**
     * Turns state rows into one report line, using entries 0 to 4 as id, gain, position, current
     * flag and picked flag.
     */
    private static String describe(List<Object[]> st) {
        StringBuilder sb = new StringBuilder();
        for (Object[] a : st) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(String.format(Locale.ROOT, "%s gain %.2f at %.1f s%s%s",
                    a[0], (Float) a[1], (Float) a[2],
                    Boolean.TRUE.equals(a[3]) ? " (current)" : "",
                    Boolean.TRUE.equals(a[4]) ? " (picked)" : ""));
        }
        return sb.length() == 0 ? "nothing playing" : sb.toString();
    }

    /**
     * Saves a screenshot of the current frame, named by the argument, into the game directory and
     * notes it in the report.
     */
    private void shot(String name) {
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png",
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    // --- helpers -------------------------------------------------------------

    private void check(String what, boolean ok, String detail) {
        // Each call adds exactly one PASS or FAIL line and one count, so the two counters always
        // add up to the number of checks run.
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        report.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    /**
     * Every step change goes through here, so stepTicks always restarts at 0 for the new step.
     */
    private void next(int w) {
        step++;
        wait = w;
        stepTicks = 0;
    }

    private void finish() {
        // Set first, so no later tick can run another step while the restore and report writing go
        // on.
        step = -1;
        ModConfig.musicGap = savedGap;
        ModConfig.musicPool = savedPool;
        // A null saved list means step 0 never ran, and an empty list is written instead.
        ModConfig.musicDisabledSongs = savedDisabled == null ? new String[0] : savedDisabled;
        // The restored values are also written into the config file, so the test's changes do not
        // stay on disk.
        if (ModConfig.cfg != null) {
            ModConfig.cfg.getCategory("client").get("musicGap").set(ModConfig.musicGap);
            ModConfig.cfg.getCategory("client").get("musicPool").set(ModConfig.musicPool);
            ModConfig.cfg.getCategory("client").get("musicDisabledSongs").set(ModConfig.musicDisabledSongs);
            ModConfig.cfg.save();
        }
        // Master and Music are restored only if step 0 has saved them; -1 means not saved.
        if (savedMaster >= 0) {
            mc.field_71474_y.func_151439_a(SoundCategory.MASTER, savedMaster);
        }
        if (savedMusic >= 0) {
            mc.field_71474_y.func_151439_a(SoundCategory.MUSIC, savedMusic);
        }
        // Inserting at 1 and then at 0 puts the result line first and the analyzer line second;
        // both paths here leave at least one line in the report already.
        report.add(1, "  " + SongAnalyzer.INSTANCE);
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter w = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                w.println(line);
            }
            w.close();
        } catch (Exception ignored) {
        }
        // If the marker cannot be deleted now, it is deleted when the program exits, so the next
        // launch does not run the test again.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        // Quit the game once the report is written.
        mc.func_71400_g();
    }
}
