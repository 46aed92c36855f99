/*
 * Holds the filter for a history search and runs it against a HistoryStore. Callers set the public
 * fields or use at, around, since and only, then call run. run walks the store's day keys in
 * reversed order, picks dimension folders and region files, reads each file whole and scans its
 * fixed 40-byte records through the filters into per-day lists. Each day's matches are sorted by
 * descending time and appended until the limit is passed, and then blobs are loaded for the kept
 * records. Work is bounded by a time deadline, a total byte cap and a per-file size cap, and
 * hitting any of them marks the result partial.
 */
package com.talvatra.mc17101.history;

import com.talvatra.mc17101.OnePointSevenMod;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class HistoryQuery {

	/**
	 * Sentinel for dimension: when set, dimensions() searches every folder named DIM plus an
	 * integer in the day directory instead of a single dimension.
	 */
	public static final int ANY_DIMENSION = Integer.MIN_VALUE;
	public static final int DEFAULT_LIMIT = 2000;

	/**
	 * Files longer than this are skipped, which also keeps the int cast in read within range.
	 */
	private static final long MAX_FILE_BYTES = 256 * 1024 * 1024L;
	/**
	 * Checked before each file is read, so the total can pass this cap by up to one file of at
	 * most MAX_FILE_BYTES.
	 */
	private static final long MAX_TOTAL_BYTES = 2048 * 1024 * 1024L;
	private static final long MAX_MILLIS = TimeUnit.SECONDS.toMillis(20);
	/**
	 * At most this many blob-bearing records get their blob loaded; later ones keep a null blob.
	 */
	private static final int MAX_BLOBS = 600;

	public int dimension = ANY_DIMENSION;
	public int x;
	public int y;
	public int z;
	/**
	 * A negative radius turns off the spatial filter: every r.*.bin file of a dimension is read
	 * and positions are not checked. 0 means an exact position, and above 0 means a cube of that
	 * half-width.
	 */
	public int radius = -1;
	/**
	 * Optional second position as {x, y, z}. Its region is added to the files searched, and with
	 * radius 0 a record at exactly this position also matches.
	 */
	public int[] also;

	/**
	 * Inclusive time window in epoch milliseconds; run narrows it to the retention period and to
	 * one hour past now.
	 */
	public long from = 0;
	public long to = Long.MAX_VALUE;

	/**
	 * Null disables the user filter; otherwise records whose user is in the set are kept, or
	 * dropped when excludeUsers is true.
	 */
	public Set<Integer> users;
	public boolean excludeUsers;
	/**
	 * Null means every action; a non-null empty set matches nothing.
	 */
	public Set<HistoryAction> actions;

	/**
	 * 0 disables this filter; otherwise a CONTAINER or HOPPER record is kept only when the sign of
	 * its extra equals this value, so 1 or -1 select one direction and any other value drops all
	 * such records.
	 */
	public int containerSign;

	/**
	 * Same keep-or-drop rule as users, applied to the record's object.
	 */
	public Set<Integer> objects;
	public boolean excludeObjects;

	public boolean includeEntityPositions = true;

	/**
	 * The whole day that pushes the count past this is added, then the list is cut to exactly this
	 * many and the search stops; a count equal to the limit keeps searching.
	 */
	public int limit = DEFAULT_LIMIT;

	public String description = "";

	/**
	 * Exact-position query: radius 0, with entity-position records left out.
	 */
	public static HistoryQuery at(int dimension, int x, int y, int z) {
		HistoryQuery query = new HistoryQuery();
		query.dimension = dimension;
		query.x = x;
		query.y = y;
		query.z = z;
		query.radius = 0;
		query.includeEntityPositions = false;
		return query;
	}

	/**
	 * A negative radius is clamped to 0, so this factory always applies the spatial filter and,
	 * unlike at, keeps entity-position records.
	 */
	public static HistoryQuery around(int dimension, int x, int y, int z, int radius) {
		HistoryQuery query = new HistoryQuery();
		query.dimension = dimension;
		query.x = x;
		query.y = y;
		query.z = z;
		query.radius = Math.max(0, radius);
		return query;
	}

	/**
	 * Sets from relative to the current clock, e.g. since(3600000) keeps records from the last
	 * hour; to is left unchanged.
	 */
	public HistoryQuery since(long millisAgo) {
		this.from = System.currentTimeMillis() - millisAgo;
		return this;
	}

	/**
	 * Replaces any earlier action set; calling it with no arguments leaves an empty set, which
	 * matches no record.
	 */
	public HistoryQuery only(HistoryAction... some) {
		this.actions = EnumSet.noneOf(HistoryAction.class);
		java.util.Collections.addAll(this.actions, some);
		return this;
	}

	public static final class Result {

		public final List<HistoryRecord> records;

		public final boolean truncated;

		/**
		 * True when the deadline or byte cap stopped the walk, or when an oversized file was
		 * skipped.
		 */
		public final boolean partial;

		public final int filesRead;
		public final long bytesRead;
		public final long millis;

		public final String error;

		Result(List<HistoryRecord> records, boolean truncated, boolean partial,
				int filesRead, long bytesRead, long millis, String error) {
			this.records = records;
			this.truncated = truncated;
			this.partial = partial;
			this.filesRead = filesRead;
			this.bytesRead = bytesRead;
			this.millis = millis;
			this.error = error;
		}

		/**
		 * Builds an empty result carrying only an error message; run itself always reports a null
		 * error.
		 */
		static Result failed(String error) {
			return new Result(Collections.emptyList(), false, false, 0, 0, 0, error);
		}
	}

	/**
	 * Records come out in descending time within each day, and days follow the reversed order of
	 * store.dayKeys().
	 */
	Result run(HistoryStore store) {
		long started = System.nanoTime();
		long deadline = started + TimeUnit.MILLISECONDS.toNanos(MAX_MILLIS);

		long now = System.currentTimeMillis();
		// The retention window is counted from the start of today's day key.
		long earliest = Math.max(from,
				HistoryStore.dayStart(HistoryStore.dayKey(now))
						- TimeUnit.DAYS.toMillis(store.retentionDays()));
		// With the default to of Long.MAX_VALUE, latest is now plus one hour.
		long latest = Math.min(to, now + TimeUnit.HOURS.toMillis(1));

		List<HistoryRecord> results = new ArrayList<HistoryRecord>();
		boolean truncated = false;
		boolean partial = false;
		int filesRead = 0;
		long bytesRead = 0;

		List<String> days = store.dayKeys();
		java.util.Collections.reverse(days);          // newest first: fill the limit from the recent end

		// Day keys are compared as strings, so a day is searched only when its key sorts between
		// the keys of earliest and latest.
		String firstDay = HistoryStore.dayKey(earliest);
		String lastDay = HistoryStore.dayKey(latest);

		outer:
		for (String day : days) {
			if (day.compareTo(lastDay) > 0 || day.compareTo(firstDay) < 0) {
				continue;
			}
			List<HistoryRecord> dayMatches = new ArrayList<HistoryRecord>();
			for (int dim : dimensions(store, day)) {
				for (File file : regionFiles(store, day, dim)) {
					// Checked before every file; breaking out here skips adding the current day's
					// matches, so results hold only days that were scanned to the end.
					if (System.nanoTime() > deadline || bytesRead > MAX_TOTAL_BYTES) {
						partial = true;
						break outer;
					}
					long length = file.length();
					if (length > MAX_FILE_BYTES) {
						// Oversized files are skipped and the result is marked partial.
						OnePointSevenMod.LOG.warn("History: {} is {} bytes and was skipped", file, length);
						partial = true;
						continue;
					}
					// A null buffer means the read failed and was logged; such files are not
					// counted in filesRead.
					ByteBuffer data = read(file);
					if (data == null) {
						continue;
					}
					filesRead++;
					bytesRead += data.limit();
					scan(data, file, dim, earliest, latest, dayMatches);
				}
			}
			// Sorting per day keeps the limit cut on the newest records, given that the reversed
			// day order runs newest first.
			java.util.Collections.sort(dayMatches, NEWEST_FIRST);
			results.addAll(dayMatches);
			if (results.size() > limit) {
				truncated = true;
				// Example: with limit 2000, 1500 records from the first day and 800 from the next
				// give 2300, so the first 2000 are copied into a new list and truncated is set.
				results = new ArrayList<HistoryRecord>(results.subList(0, limit));
				break;
			}
		}

		// Runs after the limit cut, so no blob is read for a dropped record, and it runs for
		// partial results too.
		loadBlobs(store, results);

		return new Result(results, truncated, partial, filesRead, bytesRead,
				TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started), null);
	}

	/**
	 * Sorts by descending time; equal times keep their scan order because Collections.sort is
	 * stable.
	 */
	private static final Comparator<HistoryRecord> NEWEST_FIRST = new Comparator<HistoryRecord>() {
		@Override
		public int compare(HistoryRecord left, HistoryRecord right) {
			return Long.compare(right.time, left.time);
		}
	};

	/**
	 * Without a fixed dimension, folder names such as DIM-1 or DIM1 give -1 and 1. Names whose
	 * rest is not an integer are ignored, and a missing day directory gives an empty list.
	 */
	private List<Integer> dimensions(HistoryStore store, String day) {
		List<Integer> out = new ArrayList<Integer>();
		if (dimension != ANY_DIMENSION) {
			out.add(dimension);
			return out;
		}
		File[] folders = store.dayDirectory(day).listFiles();
		if (folders == null) {
			return out;
		}
		for (File folder : folders) {
			String name = folder.getName();
			if (folder.isDirectory() && name.startsWith("DIM")) {
				try {
					out.add(Integer.parseInt(name.substring(3)));
				} catch (NumberFormatException ignored) {
				}
			}
		}
		return out;
	}

	/**
	 * With the spatial filter on, builds the box of region indices covering the x/z cube plus the
	 * also position and keeps only region files that exist; y plays no part in choosing files.
	 */
	private List<File> regionFiles(HistoryStore store, String day, int dim) {
		List<File> out = new ArrayList<File>();
		if (radius >= 0) {
			int rx0 = HistoryStore.regionOf(x - radius);
			int rx1 = HistoryStore.regionOf(x + radius);
			int rz0 = HistoryStore.regionOf(z - radius);
			int rz1 = HistoryStore.regionOf(z + radius);
			if (also != null) {
				rx0 = Math.min(rx0, HistoryStore.regionOf(also[0]));
				rx1 = Math.max(rx1, HistoryStore.regionOf(also[0]));
				rz0 = Math.min(rz0, HistoryStore.regionOf(also[2]));
				rz1 = Math.max(rz1, HistoryStore.regionOf(also[2]));
			}
			for (int rx = rx0; rx <= rx1; rx++) {
				for (int rz = rz0; rz <= rz1; rz++) {
					File file = store.regionFile(day, dim, rx, rz);
					if (file.isFile()) {
						out.add(file);
					}
				}
			}
			return out;
		}
		File[] all = store.dimensionDirectory(day, dim).listFiles();
		if (all == null) {
			return out;
		}
		for (File file : all) {
			String name = file.getName();
			if (file.isFile() && name.startsWith("r.") && name.endsWith(".bin")) {
				out.add(file);
			}
		}
		return out;
	}

	/**
	 * Sizes the heap buffer down to whole records, e.g. 1010 bytes gives 1000 and the last 10
	 * bytes are ignored. Positional reads loop until the buffer is full or the file ends, and flip
	 * makes the limit the number of bytes actually read.
	 */
	private static ByteBuffer read(File file) {
		try (FileChannel channel = FileChannel.open(
				file.toPath(), StandardOpenOption.READ)) {
			long size = channel.size();
			int whole = (int) (size - (size % HistoryRecord.SIZE));
			ByteBuffer buffer = ByteBuffer.allocate(whole);
			long position = 0;
			while (buffer.hasRemaining()) {
				int n = channel.read(buffer, position);
				if (n < 0) {
					break;
				}
				position += n;
			}
			buffer.flip();
			return buffer;
		} catch (IOException failure) {
			OnePointSevenMod.LOG.warn("History: could not read {}: {}", file, failure.toString());
			return null;
		}
	}

	private void scan(ByteBuffer data, File file, int dim, long earliest, long latest,
			List<HistoryRecord> out) {
		// Integer division drops any trailing partial record if the file came back shorter than
		// expected.
		int count = data.limit() / HistoryRecord.SIZE;
		// Walks from the last record to the first; the order here does not affect the result
		// because run sorts each day.
		for (int index = count - 1; index >= 0; index--) {
			int offset = index * HistoryRecord.SIZE;

			long time = data.getLong(offset);
			if (time < earliest || time > latest) {
				continue;
			}
			// Position fields are read straight from the buffer, so records outside the area are
			// dropped before a full decode; the offsets match HistoryRecord.write (x at 8, z at
			// 12, y at 16).
			if (radius >= 0) {
				int rx = data.getInt(offset + 8);
				int rz = data.getInt(offset + 12);
				int ry = data.getShort(offset + 16);
				// Above 0 the test is a cube checked per axis: with x 100 and radius 5, rx from 95
				// to 105 passes.
				if (radius == 0) {
					if (!((rx == x && ry == y && rz == z)
							|| (also != null && rx == also[0] && ry == also[1] && rz == also[2]))) {
						continue;
					}
				} else if (Math.abs(rx - x) > radius || Math.abs(rz - z) > radius || Math.abs(ry - y) > radius) {
					continue;
				}
			}
			// Null means an unknown action byte, so the record is skipped.
			HistoryRecord record = HistoryRecord.read(data, offset, dim);
			if (record == null) {
				continue;
			}
			// Keeps where the record sits in its file, alongside the decoded fields.
			record.file = file;
			record.offset = offset;

			if (!includeEntityPositions && record.isEntityPosition()) {
				continue;
			}
			if (actions != null && !actions.contains(record.action)) {
				continue;
			}
			if (containerSign != 0 && (record.action == HistoryAction.CONTAINER
					|| record.action == HistoryAction.HOPPER)) {
				// container and hopper records are filtered by the sign of extra
				if (Integer.signum(record.extra) != containerSign) {
					continue;
				}
			}
			// With excludeUsers false, a user missing from the set skips the record; with it true,
			// a user present in the set does.
			if (users != null && (users.contains(record.user) == excludeUsers)) {
				continue;
			}
			if (objects != null && (objects.contains(record.object) == excludeObjects)) {
				continue;
			}
			out.add(record);
		}
	}

	private static void loadBlobs(HistoryStore store, List<HistoryRecord> records) {
		Map<String, File> files = new HashMap<String, File>();
		int loaded = 0;
		for (HistoryRecord record : records) {
			if (!record.hasBlob()) {
				continue;
			}
			// The post-increment lets exactly MAX_BLOBS records load, and the next blob-bearing
			// one stops the loop.
			if (loaded++ >= MAX_BLOBS) {
				break;
			}
			// Caches the blob file per day and dimension, so records from the same file reuse one
			// File object.
			String key = HistoryStore.dayKey(record.time) + "/" + record.dimension;
			File file = files.get(key);
			if (file == null) {
				file = store.blobFile(HistoryStore.dayKey(record.time), record.dimension);
				files.put(key, file);
			}
			record.blob = HistoryStore.readBlob(file, record.blobOffset);
		}
	}
}
