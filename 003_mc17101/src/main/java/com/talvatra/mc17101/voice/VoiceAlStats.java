package com.talvatra.mc17101.voice;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Diagnostic counters for the AL voice feeder, readable from a normal log
 * line via {@link #summary()}.
 */
@SideOnly(Side.CLIENT)
public final class VoiceAlStats {

	/** Feeder invocations. */
	public static final AtomicLong CALLS = new AtomicLong();
	/** Invocations where the source wasn't streaming. */
	public static final AtomicLong NOT_STREAMING = new AtomicLong();
	/** Errors while unqueueing buffers. */
	public static final AtomicLong UNQUEUE_ERRORS = new AtomicLong();
	/** Errors while generating buffers. */
	public static final AtomicLong GEN_ERRORS = new AtomicLong();
	/** Errors while filling buffer data. */
	public static final AtomicLong DATA_ERRORS = new AtomicLong();
	/** Errors while queueing buffers. */
	public static final AtomicLong QUEUE_ERRORS = new AtomicLong();
	/** Buffers successfully fed. */
	public static final AtomicLong FED = new AtomicLong();
	/** Buffers that finished playing. */
	public static final AtomicLong BUFFERS_PLAYED = new AtomicLong();
	/** Buffers that had spatial processing applied. */
	public static final AtomicLong SPATIAL_APPLIED = new AtomicLong();
	/** Source restarts. */
	public static final AtomicLong RESTARTS = new AtomicLong();
	/** High-water queued buffer count. */
	public static final AtomicLong MAX_QUEUED = new AtomicLong();

	private VoiceAlStats() {
	}

	/**
	 * Only ever raises MAX_QUEUED. A count at or below the stored value leaves it unchanged, and
	 * nothing here lowers it except reset.
	 */
	public static void noteQueued(int queued) {
		long prev = MAX_QUEUED.get();
		if (queued > prev) {
			MAX_QUEUED.compareAndSet(prev, queued);
		}
	}

	/** One-line snapshot for the client log. */
	public static String summary() {
		// Each counter is read separately, so a line built while feeding runs may mix values from
		// slightly different moments.
		return "AL feeds " + CALLS.get() + " (fed " + FED.get() + ", not streaming " + NOT_STREAMING.get()
				+ ", unqueue errors " + UNQUEUE_ERRORS.get() + ", gen/data/queue errors " + GEN_ERRORS.get() + "/"
				+ DATA_ERRORS.get() + "/" + QUEUE_ERRORS.get() + "), buffers played " + BUFFERS_PLAYED.get()
				+ ", spatial applied " + SPATIAL_APPLIED.get() + ", restarts " + RESTARTS.get() + ", max queued "
				+ MAX_QUEUED.get();
	}

	/**
	 * Counters are zeroed one at a time, not as a unit, so a concurrent increment can land between
	 * two of these sets.
	 */
	public static void reset() {
		CALLS.set(0);
		NOT_STREAMING.set(0);
		UNQUEUE_ERRORS.set(0);
		GEN_ERRORS.set(0);
		DATA_ERRORS.set(0);
		QUEUE_ERRORS.set(0);
		FED.set(0);
		BUFFERS_PLAYED.set(0);
		SPATIAL_APPLIED.set(0);
		RESTARTS.set(0);
		MAX_QUEUED.set(0);
	}
}
