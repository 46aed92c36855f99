package com.talvatra.mc17101.voice;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Thread handoff for the spatial-voice feed. A producer {@link #register}s
 * the exact {@code byte[]} it is about to hand on, and whoever later gets
 * that same array {@link #take}s its transform back. The array identity
 * (IdentityHashMap) is the pairing.
 *
 * <p>
 * Entries are consumed when taken; stale ones (buffers that were never
 * taken) are bounded by clearing the map once it grows past a limit.
 */
@SideOnly(Side.CLIENT)
public final class VoiceAlBridge {

	/** Packed as {relative ? 1f : 0f, x, y, z, gain}. */
	private static final Map<byte[], float[]> PENDING = Collections.synchronizedMap(new IdentityHashMap<>());

	private static final int MAX_PENDING = 256;

	private VoiceAlBridge() {
	}

	/** Register a buffer's transform (position, relative flag and gain). */
	public static void register(byte[] pcm, boolean relative, float x, float y, float z, float gain) {
		if (pcm == null) {
			return;
		}
		// The clear runs only once size exceeds 256, so the map holds at most 257 entries. Cleared
		// transforms are gone, and take returns null for those arrays.
		if (PENDING.size() > MAX_PENDING) {
			PENDING.clear();
		}
		// Registering the same array again replaces its earlier transform.
		PENDING.put(pcm, new float[] { relative ? 1f : 0f, x, y, z, gain });
	}

	/**
	 * The transform for exactly this {@code pcm} array, or null when it
	 * wasn't registered.
	 */
	public static float[] take(byte[] pcm) {
		// Removing makes each transform one-shot: a second take of the same array returns null.
		return pcm == null ? null : PENDING.remove(pcm);
	}
}
