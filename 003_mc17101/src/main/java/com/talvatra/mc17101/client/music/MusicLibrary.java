/*
 * Builds, on every resource reload, an index of every music track by scanning the sound registry
 * for MUSIC-category composite events and expanding each event's pool, recursively, into concrete
 * sound files. Each distinct file becomes one MusicSong with an id, title, source label and
 * display group, and gets a single-entry composite registered back into the registry under that
 * song's event. The results are published as unmodifiable snapshots in volatile fields, and a
 * generation counter is bumped after each completed rebuild. After a rebuild, MusicPlayer is
 * notified and SongAnalyzer receives a request for every song.
 */
package com.talvatra.mc17101.client.music;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISoundEventAccessor;
import net.minecraft.client.audio.SoundCategory;
import net.minecraft.client.audio.SoundEventAccessor;
import net.minecraft.client.audio.SoundEventAccessorComposite;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.audio.SoundPoolEntry;
import net.minecraft.client.audio.SoundRegistry;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.ResourcePackRepository;
import net.minecraft.util.ResourceLocation;

/**
 * The music library: every song the game knows how to play, grouped by the music event it belongs
 * to.
 *
 * <p>Songs are found by asking the engine. Once resources are (re)loaded, we walk the SoundHandler
 * registry for every {@link SoundCategory#MUSIC} event and, for each one, ask <em>its sound
 * pool</em> which sound files it would play.</p>
 *
 * <p>For every song we then register a {@link SoundEventAccessorComposite} carrying a private {@link
 * SoundPoolEntry} built from the entry the engine resolved, which gives a playable handle for any
 * music, vanilla or modded.</p>
 *
 * <p>The library is rebuilt on every resource reload.</p>
 */
@SideOnly(Side.CLIENT)
public final class MusicLibrary implements IResourceManagerReloadListener {

    /**
     * The constructor is private, so this is the only instance.
     */
    public static final MusicLibrary INSTANCE = new MusicLibrary();

    /** Where music is expected to play, in display order - one page of songs each. */
    public static final List<ResourceLocation> GROUPS = Collections.unmodifiableList(Arrays.asList(
            new ResourceLocation("minecraft", "music.menu"),
            new ResourceLocation("minecraft", "music.game"),
            new ResourceLocation("minecraft", "music.game.creative"),
            new ResourceLocation("minecraft", "music.game.nether"),
            new ResourceLocation("minecraft", "music.game.end"),
            new ResourceLocation("minecraft", "music.game.end.dragon"),
            new ResourceLocation("minecraft", "music.game.end.credits")));

    /** Group for songs that none of the {@link #GROUPS} events play. */
    public static final int GROUP_OTHER = GROUPS.size();

    /**
     * Indexed by group number and one entry longer than GROUPS, so GROUP_OTHER (7) maps to
     * "other".
     */
    private static final String[] GROUP_KEYS = {
            "menu", "game", "creative", "nether", "end", "dragon", "credits", "other" };

    /** Display names for the song streams that ship with the game, by file path. */
    private static final Map<String, String> VANILLA_TITLES = new HashMap<String, String>();
    /** Display names for other known tracks, by file name. */
    private static final Map<String, String> KNOWN_TITLES = new HashMap<String, String>();
    static {
        // Keys are file paths with "sounds/" and ".ogg" stripped, the same form rebuild computes
        // before looking them up.
        for (String[] t : new String[][] {
                { "music/game/calm1", "Minecraft" },
                { "music/game/calm2", "Clark" },
                { "music/game/calm3", "Sweden" },
                { "music/game/hal1", "Subwoofer Lullaby" },
                { "music/game/hal2", "Living Mice" },
                { "music/game/hal3", "Haggstrom" },
                { "music/game/hal4", "Danny" },
                { "music/game/nuance1", "Key" },
                { "music/game/nuance2", "Oxygène" },
                { "music/game/piano1", "Dry Hands" },
                { "music/game/piano2", "Wet Hands" },
                { "music/game/piano3", "Mice on Venus" },
                { "music/game/creative/creative1", "Biome Fest" },
                { "music/game/creative/creative2", "Blind Spots" },
                { "music/game/creative/creative3", "Haunt Muskie" },
                { "music/game/creative/creative4", "Aria Math" },
                { "music/game/creative/creative5", "Dreiton" },
                { "music/game/creative/creative6", "Taswell" },
                { "music/menu/menu1", "Mutation" },
                { "music/menu/menu2", "Moog City 2" },
                { "music/menu/menu3", "Beginning 2" },
                { "music/menu/menu4", "Floating Trees" },
                { "music/game/nether/nether1", "Concrete Halls" },
                { "music/game/nether/nether2", "Dead Voxel" },
                { "music/game/nether/nether3", "Warmth" },
                { "music/game/nether/nether4", "Ballad of the Cats" },
                { "music/game/end/end", "The End" },
                { "music/game/end/boss", "Boss" },
                { "music/game/end/credits", "Alpha" } }) {
            VANILLA_TITLES.put(t[0], t[1]);
        }

        // Keyed by the last path segment only, in any namespace, and consulted only for files not
        // treated as vanilla.
        KNOWN_TITLES.put("droopy_ricochet", "Droopy Likes Ricochet");
        KNOWN_TITLES.put("moog_city", "Moog City");
    }

    /**
     * Replaced whole at the end of rebuild and never changed in place, so readers only see
     * finished, unmodifiable collections; the fields are assigned one after another, not as one
     * unit.
     */
    private volatile List<MusicSong> songs = Collections.<MusicSong>emptyList();
    private volatile Map<String, MusicSong> byId = Collections.emptyMap();
    private volatile Map<ResourceLocation, List<MusicSong>> byEvent =
            Collections.emptyMap();
    /**
     * Advances once per rebuild that reaches the end, and stays the same when rebuild returns
     * early, so callers can compare it to spot a new library.
     */
    private volatile int generation = 0;

    private MusicLibrary() {
    }

    @Override
    public void func_110549_a(IResourceManager manager) {
        // MusicPlayer is told even when rebuild returned early and left the previous library in
        // place.
        rebuild();
        MusicPlayer.INSTANCE.onLibraryRebuilt();
    }

    public List<MusicSong> songs() {
        return songs;
    }

    public MusicSong byId(String id) {
        // Returns null for an unknown id; ids look like "minecraft:music/game/calm1", without
        // "sounds/" or ".ogg".
        return byId.get(id);
    }

    /** Songs that the given event can play. */
    public List<MusicSong> forEvent(ResourceLocation event) {
        // Never returns null: an event that was not scanned in the last rebuild yields an empty
        // list.
        List<MusicSong> list = byEvent.get(event);
        return list == null ? Collections.<MusicSong>emptyList() : list;
    }

    public int generation() {
        return generation;
    }

    public static String groupName(int group) {
        // The index is clamped to the key range, so -3 shows as "menu" and 12 as "other".
        return I18n.func_135052_a("btb.music.group."
                + GROUP_KEYS[Math.max(0, Math.min(GROUP_KEYS.length - 1, group))]);
    }

    /** Localized label for a music event; unknown events show their location. */
    public static String placeName(ResourceLocation event) {
        // For example, minecraft:music.game.nether is index 3 and gets groupName(3); an event not
        // in GROUPS shows its location string.
        int i = GROUPS.indexOf(event);
        return i >= 0 ? groupName(i) : event.toString();
    }

    void rebuild() {
        // Returning here keeps the previous snapshot and generation.
        if (!SoundInternals.available()) {
            return;
        }

        Minecraft mc = Minecraft.func_71410_x();
        SoundHandler handler = mc.func_147118_V();
        SoundRegistry registry = SoundInternals.registry(handler);
        if (registry == null) {
            return;
        }

        // Every music event except our own song handles, in group order.
        List<ResourceLocation> events = new ArrayList<ResourceLocation>();
        // Non-ResourceLocation keys are skipped, and so are mc17101 events whose path starts with
        // "btb_music.".
        for (Object key : registry.func_148742_b()) {
            if (!(key instanceof ResourceLocation)) {
                continue;
            }
            ResourceLocation loc = (ResourceLocation) key;
            if ("mc17101".equals(loc.func_110624_b())
                    && loc.func_110623_a().startsWith("btb_music.")) {
                continue;
            }
            Object value = registry.func_82594_a(loc);
            // Only composite events in the MUSIC category are kept.
            if (!(value instanceof SoundEventAccessorComposite)
                    || ((SoundEventAccessorComposite) value).func_148728_d() != SoundCategory.MUSIC) {
                continue;
            }
            events.add(loc);
        }
        // Events in GROUPS come first in GROUPS order and all others follow, sorted by their
        // string form. This order matters: the first event to reach a file decides which resolved
        // entry is kept for it, and it also fixes the starting order of the songs.
        Collections.sort(events, new Comparator<ResourceLocation>() {
            @Override
            public int compare(ResourceLocation a, ResourceLocation b) {
                int ia = GROUPS.indexOf(a);
                int ib = GROUPS.indexOf(b);
                if (ia < 0) {
                    ia = GROUPS.size();
                }
                if (ib < 0) {
                    ib = GROUPS.size();
                }
                if (ia != ib) {
                    return ia - ib;
                }
                return a.toString().compareTo(b.toString());
            }
        });

        // Ask every music event which files it plays, and what the engine resolved each to.
        Map<ResourceLocation, SoundPoolEntry> entries = new LinkedHashMap<ResourceLocation, SoundPoolEntry>();
        // eventsOf maps each file to the scanned events that play it, without duplicates; filesOf
        // maps each event to its files in pool order.
        Map<ResourceLocation, List<ResourceLocation>> eventsOf = new HashMap<ResourceLocation, List<ResourceLocation>>();
        Map<ResourceLocation, List<ResourceLocation>> filesOf = new LinkedHashMap<ResourceLocation, List<ResourceLocation>>();
        for (ResourceLocation event : events) {
            List<ResourceLocation> files = new ArrayList<ResourceLocation>();
            // A fresh seen-set per top-level event lets a shared sub-event be expanded again for
            // every event that includes it.
            collect(registry, event, files, entries, new HashSet<ResourceLocation>(), 0);
            filesOf.put(event, files);
            for (ResourceLocation file : files) {
                List<ResourceLocation> places = eventsOf.get(file);
                if (places == null) {
                    eventsOf.put(file, places = new ArrayList<ResourceLocation>());
                }
                if (!places.contains(event)) {
                    places.add(event);
                }
            }
        }

        List<MusicSong> all = new ArrayList<MusicSong>();
        Map<String, MusicSong> ids = new LinkedHashMap<String, MusicSong>();
        Map<ResourceLocation, MusicSong> byFile = new HashMap<ResourceLocation, MusicSong>();

        // Taken once here and reused for every file.
        List<ResourcePackRepository.Entry> packs = activePacks(mc);
        for (Map.Entry<ResourceLocation, SoundPoolEntry> e : entries.entrySet()) {
            ResourceLocation file = e.getKey();
            String path = file.func_110623_a();
            // Example: minecraft:sounds/music/game/calm1.ogg becomes path music/game/calm1 and id
            // minecraft:music/game/calm1.
            if (path.startsWith("sounds/")) {
                path = path.substring("sounds/".length());
            }
            if (path.endsWith(".ogg")) {
                path = path.substring(0, path.length() - ".ogg".length());
            }
            String id = file.func_110624_b() + ":" + path;

            String pack = packProviding(packs, file);
            // A file counts as vanilla only when no resource pack supplies it, so a pack replacing
            // a vanilla track makes its source that pack's name.
            boolean vanilla = pack == null && "minecraft".equals(file.func_110624_b())
                    && VANILLA_TITLES.containsKey(path);
            String title = title(path, vanilla);
            String source = pack != null ? pack
                    : (vanilla ? "C418" : file.func_110624_b());

            // File it under the known group whose event plays the fewest files.
            List<ResourceLocation> places = eventsOf.get(file);
            // Among the places that are in GROUPS, the event with the smallest file count wins,
            // and ties go to the lower index. For example, a file in music.game (12 files) and
            // music.game.creative (18 files) lands in group 1. With no known place, it stays
            // GROUP_OTHER. Every collected file was added to some event's list, so places is never
            // null here.
            int group = GROUP_OTHER;
            int fewest = Integer.MAX_VALUE;
            for (ResourceLocation place : places) {
                int i = GROUPS.indexOf(place);
                if (i < 0) {
                    continue;
                }
                int size = filesOf.get(place).size();
                if (size < fewest || (size == fewest && i < group)) {
                    fewest = size;
                    group = i;
                }
            }

            SoundPoolEntry entry = e.getValue();
            // The song's values come from the first resolved entry kept for this file in collect.
            MusicSong song = new MusicSong(id, file, entry.func_148649_c(),
                    entry.func_148650_b(), title, source, pack != null, places, group);
            all.add(song);
            ids.put(id, song);
            byFile.put(file, song);
        }

        // By group; within a group, songs not from resource packs first, then by title.
        Collections.sort(all, new Comparator<MusicSong>() {
            @Override
            public int compare(MusicSong a, MusicSong b) {
                if (a.group != b.group) {
                    return a.group - b.group;
                }
                if (a.fromPack != b.fromPack) {
                    return a.fromPack ? 1 : -1;
                }
                return a.title.compareToIgnoreCase(b.title);
            }
        });

        // Each event's list follows its pool order with duplicates removed, so forEvent returns
        // songs in the order that event plays them rather than the sorted library order.
        Map<ResourceLocation, List<MusicSong>> songsOf =
                new HashMap<ResourceLocation, List<MusicSong>>();
        for (Map.Entry<ResourceLocation, List<ResourceLocation>> e
                : filesOf.entrySet()) {
            List<MusicSong> list = new ArrayList<MusicSong>();
            for (ResourceLocation file : e.getValue()) {
                MusicSong s = byFile.get(file);
                if (s != null && !list.contains(s)) {
                    list.add(s);
                }
            }
            songsOf.put(e.getKey(), Collections.unmodifiableList(list));
        }

        // Register a playable composite for each song under its own event.
        for (MusicSong song : all) {
            // One composite per song, holding a single OneSong built from the song's own file and
            // values rather than the engine's entry object.
            SoundEventAccessorComposite composite = new SoundEventAccessorComposite(
                    song.event, 1.0D, 1.0D, SoundCategory.MUSIC);
            composite.func_148727_a(new OneSong(new SoundPoolEntry(song.file, song.pitch, song.volume, true)));
            registry.func_148762_a(composite);
        }

        // Publishing happens only after the registry work is done, so readers never see songs
        // whose handles are not yet registered.
        songs = Collections.unmodifiableList(all);
        byId = Collections.unmodifiableMap(ids);
        byEvent = Collections.unmodifiableMap(songsOf);
        generation++;
        // Queue every song for analysis.
        for (MusicSong song : all) {
            // Every rebuild queues every song again, including ones already seen in earlier
            // rebuilds.
            SongAnalyzer.INSTANCE.request(song, false);
        }
        OnePointSevenMod.LOG.info("Music player: {} songs in {} music events ({} from resource packs)",
                Integer.valueOf(all.size()), Integer.valueOf(events.size()),
                Integer.valueOf(countPack(all)));
    }

    /**
     * A pool of exactly one sound with a fixed weight of 1, so its composite can only ever pick
     * this song.
     */
    private static final class OneSong implements ISoundEventAccessor {
        private final SoundPoolEntry entry;

        OneSong(SoundPoolEntry entry) {
            this.entry = entry;
        }

        public int func_148721_a() {
            return 1;
        }

        public Object func_148720_g() {
            // Builds a new SoundPoolEntry from the stored one on each call, so the stored entry
            // itself is never handed out.
            return new SoundPoolEntry(entry);
        }
    }

    private static int countPack(List<MusicSong> songs) {
        int n = 0;
        for (MusicSong s : songs) {
            if (s.fromPack) {
                n++;
            }
        }
        return n;
    }

    /**
     * Fills files with the event's sound files, recursing through nested composites and through
     * any accessor SoundInternals can map to another event. The seen set stops cycles, such as A
     * including B and B including A, and the depth guard allows nesting levels 0 to 8. entries
     * keeps the first entry found for each file across all events.
     */
    private static void collect(SoundRegistry registry, ResourceLocation event,
            List<ResourceLocation> files, Map<ResourceLocation, SoundPoolEntry> entries,
            Set<ResourceLocation> seen, int depth) {
        if (depth > 8 || !seen.add(event)) {
            return;
        }
        Object value = registry.func_82594_a(event);
        if (value instanceof SoundEventAccessorComposite) {
            for (ISoundEventAccessor accessor : SoundInternals.pool((SoundEventAccessorComposite) value)) {
                if (accessor instanceof SoundEventAccessor) {
                    SoundPoolEntry entry = ((SoundEventAccessor) accessor).func_148720_g();
                    // Entries without a file location are skipped.
                    if (entry != null && entry.func_148652_a() != null) {
                        ResourceLocation file = entry.func_148652_a();
                        if (!files.contains(file)) {
                            files.add(file);
                        }
                        if (!entries.containsKey(file)) {
                            entries.put(file, entry);
                        }
                    }
                } else if (accessor instanceof SoundEventAccessorComposite) {
                    collect(registry, ((SoundEventAccessorComposite) accessor).func_148729_c(),
                            files, entries, seen, depth + 1);
                } else {
                    ResourceLocation target = SoundInternals.referencedEvent(accessor);
                    if (target != null) {
                        collect(registry, target, files, entries, seen, depth + 1);
                    }
                }
            }
        }
    }

    private static List<ResourcePackRepository.Entry> activePacks(Minecraft mc) {
        try {
            // Copied so the loop in packProviding does not work on the repository's own list; any
            // failure yields an empty list, and then no file counts as coming from a pack.
            return new ArrayList<ResourcePackRepository.Entry>(mc.func_110438_M().func_110613_c());
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
    }

    private static String packProviding(List<ResourcePackRepository.Entry> packs,
            ResourceLocation file) {
        // Scanned from the end of the list backwards, so the last listed pack that has the file is
        // reported. A pack that throws is skipped, and the scan goes on. A trailing ".zip" is
        // removed in any case, so "Tunes.ZIP" becomes "Tunes".
        for (int i = packs.size() - 1; i >= 0; i--) {
            ResourcePackRepository.Entry entry = packs.get(i);
            try {
                IResourcePack pack = entry.func_110514_c();
                if (pack != null && pack.func_110589_b(file)) {
                    String name = entry.func_110515_d();
                    return name.toLowerCase(Locale.ROOT).endsWith(".zip")
                            ? name.substring(0, name.length() - 4) : name;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    private static String title(String path, boolean vanilla) {
        // Title priority: a translation for btb.music.title.<name>, then the vanilla table, then
        // KNOWN_TITLES, then a title built from the name.
        String name = path.substring(path.lastIndexOf('/') + 1);
        String key = "btb.music.title." + name;
        String named = I18n.func_135052_a(key);
        // I18n returns the key unchanged when no translation exists, so equality means there is no
        // translated title.
        if (!named.equals(key)) {
            return named;
        }
        if (vanilla) {
            // vanilla is only true when path is a key of VANILLA_TITLES, so this never yields
            // null.
            return VANILLA_TITLES.get(path);
        }
        String known = KNOWN_TITLES.get(name);
        if (known != null) {
            return known;
        }
        // Separators become spaces and the next letter is uppercased; other letters keep their
        // case. For example, "my_song-two" becomes "My Song Two", and "aBC" becomes "ABC".
        StringBuilder out = new StringBuilder();
        boolean upper = true;
        for (char c : name.toCharArray()) {
            if (c == '_' || c == '-' || c == ' ') {
                out.append(' ');
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }
}
