package com.talvatra.mc17101.client.canvas;

import com.talvatra.mc17101.canvas.CanvasImage;
import com.talvatra.mc17101.canvas.CanvasStroke;
import com.talvatra.mc17101.network.MessageCanvasOp;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Client-side picture canvas: a CPU image plus the state of its sync and its GL texture.
 */
@SideOnly(Side.CLIENT)
public final class ClientCanvas {

    static final int MAX_PENDING = 512;

    public final long id;
    public final int width, height, bottomColor;
    /** Local pixel data of this canvas. */
    public final CanvasImage image;

    // --- sync ---
    int seq = -1;
    /**
     * A new canvas starts loading, so isReady() is false until this is cleared.
     */
    boolean loading = true;
    boolean everReady;
    long requestedAtNanos;
    int attempts;
    long backoffUntilNanos;
    boolean resyncDue;
    boolean distrustCache;
    long lastResyncNanos;
    int lastKnownSavedSeq;
    boolean lastKnownPainted;

    // --- GL texture ---
    int glId = -1;
    boolean fullUpload = true;
    boolean mipDirty;
    long lastMipNanos, lastUsedNanos = System.nanoTime(), lastCacheWriteNanos;

    // --- in-flight ops ---
    int nextTag = 1;
    int reloadTagBoundary;
    final ArrayDeque<MessageCanvasOp> pending = new ArrayDeque<MessageCanvasOp>();

    // --- live strokes from other players on this canvas ---
    final Map<Integer, RemoteStroke> remoteStrokes = new HashMap<Integer, RemoteStroke>();

    // Stroke for this client's own painting, obtained lazily from the image.
    private CanvasStroke localStroke;

    /** Returns the local stroke, obtaining one from the image on first use. */
    public CanvasStroke localStroke() {
        // The same stroke is returned on every call until releaseLocalStroke().
        return localStroke == null ? (localStroke = image.obtainStroke()) : localStroke;
    }

    /** Returns the local stroke to the image. */
    public void releaseLocalStroke() {
        // Clearing the field makes a second release a no-op, and the next localStroke() obtains a
        // fresh stroke.
        if (localStroke != null) {
            image.releaseStroke(localStroke);
            localStroke = null;
        }
    }

    /** Ends the local stroke, if there is one. */
    void endLocalStroke() {
        // Ending does not release: the stroke stays held until releaseLocalStroke().
        if (localStroke != null) localStroke.end();
    }

    /** Releases every remote stroke back to the image and forgets them. */
    void endRemoteStrokes() {
        // Each stroke is returned to the image before the map is cleared. Clearing alone would
        // leave them held by the image.
        for (RemoteStroke remote : remoteStrokes.values()) image.releaseStroke(remote.stroke);
        remoteStrokes.clear();
    }

    /** Brush state per id. */
    public final Map<Integer, Brush> brushes = new HashMap<Integer, Brush>();

    public static final class Brush {
        public int x, y, size, type, color;
        public boolean mirror;
        public long nanos;
    }

    /** A remote stroke together with the time it was last updated. */
    static final class RemoteStroke {
        final CanvasStroke stroke;
        /**
         * Starts at creation time.
         */
        long lastNanos = System.nanoTime();

        RemoteStroke(CanvasStroke stroke) {
            this.stroke = stroke;
        }
    }
    // --- chunked reception ---
    byte[][] chunks; int chunkSeq; long chunkStartedNanos;

    ClientCanvas(long id, int width, int height, int bottomColor) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.bottomColor = bottomColor;
        // The image takes the same size and bottomColor as the canvas.
        this.image = new CanvasImage(width, height, bottomColor);
    }

    public boolean isReady() {
        return !loading;
    }

    public boolean everReady() {
        return everReady;
    }

    public int seq() {
        return seq;
    }
}
