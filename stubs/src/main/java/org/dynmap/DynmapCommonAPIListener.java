// Stand-in for the Dynmap API: org.dynmap.DynmapCommonAPIListener (no registry serves it); only what this mod uses.
package org.dynmap;

import java.util.ArrayList;
import java.util.List;

/** Told when Dynmap's API appears and goes away, and of web chat lines. */
public abstract class DynmapCommonAPIListener {
    private static final List<DynmapCommonAPIListener> LISTENERS = new ArrayList<>();
    /** The live API, null while Dynmap's core is down. */
    public static DynmapCommonAPI dynmapapi;

    public abstract void apiEnabled(DynmapCommonAPI api);

    public void apiDisabled(DynmapCommonAPI api) {
    }

    /** Returns whether Dynmap should pass the message on. */
    public boolean webChatEvent(String source, String name, String message) {
        return true;
    }

    public static synchronized void register(DynmapCommonAPIListener listener) {
        LISTENERS.add(listener);
        // A listener registered while the API is up is told at once.
        if (dynmapapi != null) listener.apiEnabled(dynmapapi);
    }

    public static synchronized void unregister(DynmapCommonAPIListener listener) {
        LISTENERS.remove(listener);
    }

    /** Dynmap's core started: every listener is told its API. */
    public static synchronized void apiInitialized(DynmapCommonAPI api) {
        dynmapapi = api;
        for (DynmapCommonAPIListener listener : new ArrayList<>(LISTENERS)) listener.apiEnabled(api);
    }

    /** Dynmap's core stopped. */
    public static synchronized void apiTerminated(DynmapCommonAPI api) {
        dynmapapi = null;
        for (DynmapCommonAPIListener listener : new ArrayList<>(LISTENERS)) listener.apiDisabled(api);
    }

    /** A line typed in the web chat, handed to every listener; whether Dynmap should pass it on. */
    public static synchronized boolean fireWebChatEvent(String source, String name, String message) {
        boolean passOn = true;
        for (DynmapCommonAPIListener listener : new ArrayList<>(LISTENERS)) {
            passOn = listener.webChatEvent(source, name, message) && passOn;
        }
        return passOn;
    }
}
