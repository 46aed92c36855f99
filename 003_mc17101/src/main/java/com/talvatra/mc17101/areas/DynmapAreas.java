package com.talvatra.mc17101.areas;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dynmap.DynmapCommonAPI;
import org.dynmap.DynmapCommonAPIListener;
import org.dynmap.markers.AreaMarker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerSet;

public final class DynmapAreas implements AreaRenderer {

    /** One marker set per level: countries, regions, places. */
    public static final String[] SET_IDS = {"btb.countries", "btb.regions", "btb.places"};

    private static Listener listener;
    /**
     * Set and cleared from Dynmap's listener callbacks and read elsewhere, so readers copy it to a
     * local before use.
     */
    private static volatile DynmapCommonAPI api;

    private static final String LEGACY_SET_ID = "btb.areas";

    /** Subscribes for Dynmap's appearance and disappearance - before or after it, both work. */
    public static void start() {
        // A second call does nothing, so only one listener is ever registered.
        if (listener != null) return;
        listener = new Listener();
        DynmapCommonAPIListener.register(listener);
    }

    public static void stop() {
        if (listener == null) return;
        DynmapCommonAPIListener.unregister(listener);
        listener = null;
        api = null;
        AreaService.setRenderer(null);
    }

    /** Whether Dynmap is currently reachable. */
    public static boolean apiLive() {
        return api != null;
    }

    static final class Listener extends DynmapCommonAPIListener {

        @Override
        public void apiEnabled(DynmapCommonAPI core) {
            // The api is set before the renderer and the full push, because set() returns null
            // while api is null.
            api = core;
            AreaService.setRenderer(new DynmapAreas());
            int drawn = AreaService.pushAll();
            OnePointSevenMod.LOG.info("Dynmap areas: {} drawn on Dynmap {}", drawn, core.getDynmapCoreVersion());
            AreaWebInstaller.installAtStart();
        }

        @Override
        public void apiDisabled(DynmapCommonAPI core) {
            // The renderer is cleared first, so pushes stop routing here before the api goes away.
            AreaService.setRenderer(null);
            api = null;
        }

        @Override
        public boolean webChatEvent(String source, String name, String message) {
            // true = let Dynmap pass the message on; false when the area service handled it.
            return !AreaService.handleWebChat(source, name, message);
        }
    }

    /**
     * Any level other than 0 or 1 takes the place label.
     */
    private static String labelFor(int level) {
        switch (level) {
            case 0: return ModConfig.dynmapAreasCountryLabel;
            case 1: return ModConfig.dynmapAreasRegionLabel;
            default: return ModConfig.dynmapAreasPlaceLabel;
        }
    }

    private MarkerSet set(int level) {
        DynmapCommonAPI a = api;
        if (a == null) return null;
        MarkerAPI m = a.getMarkerAPI();
        if (m == null) return null;
        String label = labelFor(level);
        // level must be 0 to 2 to index SET_IDS.
        MarkerSet set = m.getMarkerSet(SET_IDS[level]);
        if (set == null) {
            set = m.createMarkerSet(SET_IDS[level], label, null, true);
            if (set == null) return null;
            // Layer priority rises with the level.
            set.setLayerPriority(5 + level);
            set.setHideByDefault(false);
        } else if (!label.equals(set.getMarkerSetLabel())) {
            set.setMarkerSetLabel(label);
        }
        // Every set shows at all zoom levels.
        if (set.getMinZoom() != -1) set.setMinZoom(-1);
        if (set.getMaxZoom() != -1) set.setMaxZoom(-1);
        return set;
    }

    @Override
    public void pushAll(Collection<Area> all) {
        // Delete the old single set if it is still there.
        DynmapCommonAPI a0 = api;
        MarkerAPI m0 = a0 == null ? null : a0.getMarkerAPI();
        if (m0 != null) {
            MarkerSet legacy = m0.getMarkerSet(LEGACY_SET_ID);
            if (legacy != null) legacy.deleteMarkerSet();
        }
        for (int level = 0; level < SET_IDS.length; level++) {
            MarkerSet set = set(level);
            // If any set cannot be had, the whole sync stops, including the pushes below.
            if (set == null) return;
            // Remove markers that no longer belong to this level; composed areas and labels
            // belong to no level.
            Set<String> keep = new HashSet<>();
            for (Area a : all)
                if (a.levelIndex() == level && !a.isComposed() && !a.isLabel()) keep.add(a.id);
            // Collected first and deleted afterwards, so the set's marker collection is not
            // changed while it is being iterated.
            List<AreaMarker> stale = new ArrayList<>();
            for (AreaMarker marker : set.getAreaMarkers())
                if (!keep.contains(marker.getMarkerID())) stale.add(marker);
            for (AreaMarker marker : stale) marker.deleteMarker();
        }
        // Runs after the stale markers are gone, so each area ends up in exactly one set.
        for (Area a : all) push(a);
    }

    @Override
    public void push(Area a) {
        if (a.isComposed() || a.isLabel()) {
            // Labels and composed areas are not drawn as shapes.
            remove(a.id);
            return;
        }
        // Drop this area from every other level's set, even when the new one cannot be drawn.
        // An unknown level draws on the lowest one.
        int level = Math.max(0, a.levelIndex());
        for (int other = 0; other < SET_IDS.length; other++) {
            if (other == level) continue;
            MarkerSet s = set(other);
            if (s == null) continue;
            AreaMarker old = s.findAreaMarker(a.id);
            if (old != null) old.deleteMarker();
        }
        MarkerSet set = set(level);
        if (set == null) return;
        AreaMarker marker = set.findAreaMarker(a.id);
        // The world is fixed when a marker is created, so a move between worlds needs a new
        // marker.
        if (marker != null && !a.world.equals(marker.getWorld())) {
            // A marker in another world is re-created.
            marker.deleteMarker();
            marker = null;
        }
        if (marker == null) {
            // false keeps the label as plain text rather than markup; true makes the marker
            // persistent.
            marker = set.createAreaMarker(a.id, a.label, false, a.world,
                a.x.clone(), a.z.clone(), true);
            if (marker == null) {
                OnePointSevenMod.LOG.warn("Dynmap refused the area {} in world {}", a.id, a.world);
                return;
            }
        } else {
            marker.setCornerLocations(a.x.clone(), a.z.clone());
            if (!a.label.equals(marker.getLabel())) marker.setLabel(a.label, false);
        }
        marker.setLineStyle(a.weight, a.lineOpacity, a.color);
        marker.setFillStyle(a.fillOpacity, a.color);
        // Fixed height.
        marker.setRangeY(64, 64);
        marker.setDescription(AreaService.popupHtml(a));
        // Shown at all zoom levels.
        if (marker.getMinZoom() != -1) marker.setMinZoom(-1);
    }

    @Override
    public void remove(String id) {
        for (int level = 0; level < SET_IDS.length; level++) {
            MarkerSet set = set(level);
            if (set == null) continue;
            AreaMarker marker = set.findAreaMarker(id);
            if (marker != null) marker.deleteMarker();
        }
    }
}
