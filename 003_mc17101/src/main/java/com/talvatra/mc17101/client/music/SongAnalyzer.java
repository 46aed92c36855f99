package com.talvatra.mc17101.client.music;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingDeque;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ResourceLocation;

import paulscode.sound.ICodec;
import paulscode.sound.SoundBuffer;
import paulscode.sound.SoundSystemConfig;

/**
 * Measures the shape of each song on a background thread: the song is decoded with the sound
 * system's own codec, its level is taken every 50 ms, and from that come where sound begins and
 * ends, where it is at full strength and how loud it is. Results are kept in
 * {@code .minecraft/mc17101/music_analysis.txt}, so each song is decoded only once.
 */
@SideOnly(Side.CLIENT)
public final class SongAnalyzer {

    public static final SongAnalyzer INSTANCE = new SongAnalyzer();

    /** Level windows per second: one every 50 ms. */
    private static final int WINDOWS_PER_SECOND = 20;

    /** The level is smoothed over one second, so a short pause between notes does not count. */
    private static final int SMOOTH_WINDOWS = WINDOWS_PER_SECOND;

    /** Sound counts as heard from this far below the loud level. */
    private static final float AUDIBLE_BELOW_LOUD = 45.0F;

    /** Nothing quieter than this counts as heard, however quiet the song is. */
    private static final float AUDIBLE_FLOOR_DB = -75.0F;

    /** A song is at full strength from this far below its loud level. */
    private static final float FULL_BELOW_LOUD = 10.0F;

    /** The loud level is the smoothed level this share of the song stays under. */
    private static final float LOUD_PERCENTILE = 0.95F;

    private static final String CACHE_HEADER =
            "# id, source, length, sound from, full from, full to, sound to, loud dB";

    /** Keys still to measure; urgent ones go to the front. */
    private final LinkedBlockingDeque<String> queue = new LinkedBlockingDeque<String>();

    /** The songs waiting for each queued or running key. Guarded by this. */
    private final Map<String, List<MusicSong>> waiting = new HashMap<String, List<MusicSong>>();

    /** Measured shapes by key, as in the cache file. Guarded by this. */
    private Map<String, SongAnalysis> cache;

    /** Keys that gave no measurement this run; they are not queued again. Guarded by this. */
    private final Set<String> failed = new HashSet<String>();

    private Thread worker;
    private int measuredCount;
    private int cachedCount;
    private int failedCount;

    private SongAnalyzer() {
    }

    /** Songs are told apart by id and by where they come from, so a pack's version is measured apart. */
    private static String key(MusicSong song) {
        return song.id + "\t" + song.source;
    }

    private static File cacheFile() {
        return new File(new File(Minecraft.func_71410_x().field_71412_D, "mc17101"), "music_analysis.txt");
    }

    /**
     * Asks for a song's shape. A known shape is handed over at once; otherwise the song is queued,
     * at the front when {@code urgent}, and gets its shape once it is measured.
     */
    public void request(MusicSong song, boolean urgent) {
        SongAnalysis known = song.analysis();
        if (known != null && known.measured) return;
        String key = key(song);
        synchronized (this) {
            if (cache == null) cache = loadCache();
            SongAnalysis cached = cache.get(key);
            if (cached != null) {
                cachedCount++;
                song.setAnalysis(cached);
                return;
            }
            if (failed.contains(key)) return;
            List<MusicSong> songs = waiting.get(key);
            if (songs != null) {
                if (!songs.contains(song)) songs.add(song);
                if (urgent && queue.remove(key)) queue.addFirst(key);
                return;
            }
            songs = new ArrayList<MusicSong>();
            songs.add(song);
            waiting.put(key, songs);
            if (urgent) queue.addFirst(key);
            else queue.addLast(key);
            if (worker == null) {
                worker = new Thread(this::run, "BTB Music Analyzer");
                worker.setDaemon(true);
                worker.setPriority(Thread.MIN_PRIORITY);
                worker.start();
            }
        }
    }

    /** Whether any song is still queued or being measured. */
    public synchronized boolean busy() {
        return !waiting.isEmpty();
    }

    private void run() {
        while (true) {
            String key;
            try {
                key = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            MusicSong song;
            synchronized (this) {
                List<MusicSong> songs = waiting.get(key);
                if (songs == null) continue;
                song = songs.get(0);
            }
            SongAnalysis result;
            try {
                result = measure(song.file);
            } catch (Exception e) {
                OnePointSevenMod.LOG.warn("Music player: could not measure {}: {}", song.id, e.toString());
                result = null;
            }
            List<MusicSong> songs;
            synchronized (this) {
                songs = waiting.remove(key);
                if (result != null && result.measured) {
                    cache.put(key, result);
                    measuredCount++;
                } else {
                    failed.add(key);
                    failedCount++;
                }
            }
            if (result == null) continue;
            for (MusicSong s : songs) s.setAnalysis(result);
            if (result.measured) saveCache();
        }
    }

    /**
     * Decodes the file and measures it. A file that stops decoding part way gives an estimate for
     * the length read so far; one that gives nothing gives null.
     */
    private static SongAnalysis measure(final ResourceLocation file) throws IOException {
        ICodec codec = SoundSystemConfig.getCodec(file.func_110623_a());
        if (codec == null) return null;
        URL url = new URL(null, "mc17101music:" + file, new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        return Minecraft.func_71410_x().func_110442_L().func_110536_a(file).func_110527_b();
                    }
                };
            }
        });
        if (!codec.initialize(url)) return null;
        try {
            AudioFormat format = codec.getAudioFormat();
            if (format == null || format.getSampleSizeInBits() != 16) return null;
            int channels = Math.max(1, format.getChannels());
            float rate = format.getSampleRate();
            boolean bigEndian = format.isBigEndian();
            int windowSamples = Math.max(1, Math.round(rate / WINDOWS_PER_SECOND)) * channels;

            float[] meanSquares = new float[1024];
            int windows = 0;
            double sum = 0;
            int inWindow = 0;
            long samples = 0;
            int low = -1;
            boolean complete = true;
            while (true) {
                SoundBuffer buffer;
                try {
                    buffer = codec.read();
                } catch (RuntimeException e) {
                    complete = false;
                    break;
                }
                if (buffer == null || buffer.audioData == null) break;
                for (byte b : buffer.audioData) {
                    // Samples are put together byte by byte, so one may span two buffers.
                    if (low < 0) {
                        low = b & 0xFF;
                        continue;
                    }
                    int value = bigEndian ? (short) ((low << 8) | (b & 0xFF)) : (short) (((b & 0xFF) << 8) | low);
                    low = -1;
                    sum += (double) value * value;
                    samples++;
                    if (++inWindow == windowSamples) {
                        if (windows == meanSquares.length) meanSquares = Arrays.copyOf(meanSquares, windows * 2);
                        meanSquares[windows++] = (float) (sum / windowSamples / (32768.0 * 32768.0));
                        sum = 0;
                        inWindow = 0;
                    }
                }
            }
            if (inWindow > 0) {
                if (windows == meanSquares.length) meanSquares = Arrays.copyOf(meanSquares, windows + 1);
                meanSquares[windows++] = (float) (sum / inWindow / (32768.0 * 32768.0));
            }
            float duration = samples / (float) channels / rate;
            if (duration <= 0) return null;
            if (!complete) return SongAnalysis.estimate(duration);
            return shape(Arrays.copyOf(meanSquares, windows), duration);
        } finally {
            codec.cleanup();
        }
    }

    private static float db(double meanSquare) {
        return meanSquare <= 1e-12 ? -120.0F : (float) (10.0 * Math.log10(meanSquare));
    }

    /** The song's marks from its level every 50 ms. */
    private static SongAnalysis shape(float[] meanSquares, float duration) {
        int n = meanSquares.length;
        float step = 1.0F / WINDOWS_PER_SECOND;
        float[] smooth = new float[n];
        double run = 0;
        int half = SMOOTH_WINDOWS / 2;
        // Running sum over the windows from i - half to i + half, cut at both ends.
        for (int i = 0; i < Math.min(n, half); i++) run += meanSquares[i];
        for (int i = 0; i < n; i++) {
            if (i + half < n) run += meanSquares[i + half];
            if (i - half - 1 >= 0) run -= meanSquares[i - half - 1];
            int count = Math.min(n - 1, i + half) - Math.max(0, i - half) + 1;
            smooth[i] = db(Math.max(0, run) / count);
        }
        float[] sorted = smooth.clone();
        Arrays.sort(sorted);
        float loud = sorted[Math.min(n - 1, (int) (n * LOUD_PERCENTILE))];

        float audibleDb = Math.max(AUDIBLE_FLOOR_DB, loud - AUDIBLE_BELOW_LOUD);
        int first = -1, last = -1;
        for (int i = 0; i < n; i++) {
            if (db(meanSquares[i]) >= audibleDb) {
                if (first < 0) first = i;
                last = i;
            }
        }
        if (first < 0) return new SongAnalysis(duration, 0, 0, duration, duration, loud, true);
        float audibleStart = first * step;
        float audibleEnd = Math.min(duration, (last + 1) * step);

        float fullDb = loud - FULL_BELOW_LOUD;
        int fullFirst = -1, fullLast = -1;
        for (int i = 0; i < n; i++) {
            if (smooth[i] >= fullDb) {
                if (fullFirst < 0) fullFirst = i;
                fullLast = i;
            }
        }
        float introEnd = Math.min(audibleEnd, Math.max(audibleStart, fullFirst * step));
        float tailStart = Math.min(audibleEnd, Math.max(introEnd, (fullLast + 1) * step));
        return new SongAnalysis(duration, audibleStart, introEnd, tailStart, audibleEnd, loud, true);
    }

    private static Map<String, SongAnalysis> loadCache() {
        Map<String, SongAnalysis> map = new HashMap<String, SongAnalysis>();
        File file = cacheFile();
        if (!file.isFile()) return map;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("#")) continue;
                String[] f = line.split("\t");
                if (f.length != 8) continue;
                try {
                    map.put(f[0] + "\t" + f[1], new SongAnalysis(Float.parseFloat(f[2]), Float.parseFloat(f[3]),
                            Float.parseFloat(f[4]), Float.parseFloat(f[5]), Float.parseFloat(f[6]),
                            Float.parseFloat(f[7]), true));
                } catch (NumberFormatException ignored) {
                    // a damaged line is measured again
                }
            }
        } catch (IOException e) {
            OnePointSevenMod.LOG.warn("Music player: could not read {}: {}", file, e.toString());
        }
        return map;
    }

    private void saveCache() {
        List<String> lines = new ArrayList<String>();
        lines.add(CACHE_HEADER);
        synchronized (this) {
            for (Map.Entry<String, SongAnalysis> e : new TreeMap<String, SongAnalysis>(cache).entrySet()) {
                SongAnalysis a = e.getValue();
                lines.add(String.format(Locale.ROOT, "%s\t%.3f\t%.3f\t%.3f\t%.3f\t%.3f\t%.2f", e.getKey(),
                        a.duration, a.audibleStart, a.introEnd, a.tailStart, a.audibleEnd, a.loudDb));
            }
        }
        File file = cacheFile();
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            OnePointSevenMod.LOG.warn("Music player: could not write {}: {}", file, e.toString());
        }
    }

    @Override
    public synchronized String toString() {
        return String.format(Locale.ROOT, "analyzer: %d measured, %d from cache, %d failed, %d waiting",
                measuredCount, cachedCount, failedCount, waiting.size());
    }
}
