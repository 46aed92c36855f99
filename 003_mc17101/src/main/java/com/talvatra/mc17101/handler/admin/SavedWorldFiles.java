package com.talvatra.mc17101.handler.admin;

import com.talvatra.mc17101.OnePointSevenMod;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.ThreadedFileIOBase;

/**
 * Disk access underneath {@link MuleTracker}: flushing pending chunk
 * writes, reading the entities saved in region files, and reading the
 * mounts parked in player files. Everything it
 * reads is raw NBT data - no world objects are touched and no chunk is
 * loaded. Whether a mount's rider is offline is left to the caller.
 */
public final class SavedWorldFiles {

	private SavedWorldFiles() {
	}

	/**
	 * A mount parked in a player file. {@code rider} still has to be
	 * compared against the online players.
	 */
	public static final class ParkedMount {

		public final UUID rider;
		public final int dimension;
		public final NBTTagCompound tag;
		public final UUID uuid;

		ParkedMount(UUID rider, int dimension, NBTTagCompound tag) {
			this.rider = rider;
			this.dimension = dimension;
			this.tag = tag;
			this.uuid = new UUID(tag.func_74763_f("UUIDMost"), tag.func_74763_f("UUIDLeast")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Flushes every loaded world AND waits for the file IO queue to be
	 * empty, so the following scan sees the current state on disk.
	 */
	public static void flushPendingChunkWrites() {
		MinecraftServer server = MinecraftServer.func_71276_C();
		// With no server or world array, nothing is flushed.
		if (server == null || server.field_71305_c == null) return;
		for (WorldServer world : server.field_71305_c) {
			if (world != null) world.func_104140_m();
		}
		try {
			// Blocks the calling thread until the file IO queue is empty. On interrupt the flag is
			// restored and the scan goes on without waiting.
			ThreadedFileIOBase.field_75741_a.func_75734_a();
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The {@code playerdata} folder of the overworld's save directory.
	 */
	public static File playerDataDir() {
		// Player files are kept in the save directory of world 0.
		return new File(
				MinecraftServer.func_71276_C().field_71305_c[0].func_72860_G().func_75765_b(),
				"playerdata"); //$NON-NLS-1$
	}

	/**
	 * Reads all mount slots of all player files: riding players' files
	 * are followed down the chain, others are skipped quickly.
	 *
	 * @return all mounts parked on player backs - the caller decides
	 * whether their rider is actually offline
	 */
	public static List<ParkedMount> readParkedMounts(File dir) {
		List<ParkedMount> mounts = new ArrayList<ParkedMount>();
		File[] files = dir.listFiles();
		if (files == null) return mounts;
		for (File file : files) {
			String name = file.getName();
			// Only "<uuid>.dat" files; the UUID is the rider (used for the
			// online check).
			if (!file.isFile() || !name.endsWith(".dat")) continue; //$NON-NLS-1$
			UUID rider;
			try {
				// A name that is not a UUID makes fromString throw and is skipped.
				rider = UUID.fromString(name.substring(0, name.length() - ".dat".length())); //$NON-NLS-1$
			} catch (IllegalArgumentException notAPlayerFile) {
				continue;
			}
			NBTTagCompound root = read(file);
			if (root == null) root = read(new File(dir, name + ".tmp")); // mid-flush snapshot //$NON-NLS-1$
			if (root == null) {
				OnePointSevenMod.LOG.warn("Could not read player file {} for ridden mounts", name); //$NON-NLS-1$
				continue;
			}
			// The rider's dimension, used for every mount in its chain.
			int dimension = root.func_74762_e("Dimension"); //$NON-NLS-1$

			// "Riding" nests - a mount on a mount. Bounded, so broken data
			// can't send the walk arbitrarily deep.
			NBTTagCompound holder = root;
			int depth = 0;
			// depth++ < 4 allows at most four levels. A player on a horse that rides another mount
			// yields both mounts.
			while (depth++ < SavedWorldFiles.MAX_RIDING_DEPTH && holder.func_150297_b("Riding", 10)) { //$NON-NLS-1$
				NBTTagCompound mount = holder.func_74775_l("Riding"); //$NON-NLS-1$
				// A level without a long UUIDMost is stepped through but not recorded.
				if (mount.func_150297_b("UUIDMost", 4)) { // type 4 = long, normal for entities //$NON-NLS-1$
					mounts.add(new ParkedMount(rider, dimension, mount));
				}
				holder = mount;
			}
		}
		return mounts;
	}

	private static NBTTagCompound read(File file) {
		// Anything unexpectedly large is not treated as a player file, so
		// no NBT read starts.
		if (!file.isFile() || file.length() > MAX_PLAYER_FILE_BYTES) return null;
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				return CompressedStreamTools.func_74796_a(in);
			} finally {
				in.close();
			}
		} catch (Exception unreadable) {
			// Any read failure gives null; the caller then tries the .tmp file, then warns.
			return null;
		}
	}

	/**
	 * Riding chain levels walked at most; the bound only stops a broken
	 * NBT structure from running the reader arbitrarily deep.
	 */
	private static final int MAX_RIDING_DEPTH = 4;

	/**
	 * Sanity limit per player file (bytes); anything larger is not parsed.
	 */
	private static final long MAX_PLAYER_FILE_BYTES = 8L * 1024 * 1024;

	/**
	 * Reads one Anvil region file straight from disk, so the live region cache is not touched,
	 * and hands every entity saved in its chunks to {@code visitor}. The header is 1024 four-byte
	 * location entries (3-byte sector offset plus 1-byte sector count) followed by a 4096-byte
	 * timestamp table. Returns the count of unreadable chunks; a file that cannot be opened or
	 * read throws.
	 */
	public static int readRegionEntities(File file, Consumer<NBTTagCompound> visitor) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r"); //$NON-NLS-1$
		try {
			// Shorter than the two 4096-byte header tables: treated as empty, not as bad.
			if (raf.length() < 8192L) return 0;
			byte[] locations = new byte[4096];
			raf.readFully(locations);
			int badChunks = 0;
			for (int i = 0; i < 1024; i++) {
				int offset = ((locations[i * 4] & 0xFF) << 16) | ((locations[i * 4 + 1] & 0xFF) << 8)
					| (locations[i * 4 + 2] & 0xFF);
				// Offset 0 marks a chunk that was never written.
				if (offset == 0) continue;
				try {
					// Sector index times the 4096-byte sector size, e.g. offset 3 starts at byte
					// 12288; long math keeps large offsets from overflowing int.
					readChunkEntities(raf, (long) offset * 4096L, visitor);
				} catch (Exception ignored) {
					// One unreadable payload must not end the scan: skipped, counted, continued.
					badChunks++;
				}
			}
			return badChunks;
		} finally {
			try {
				raf.close();
			} catch (IOException ignored) {
				// The reading is done; a failed close changes nothing.
			}
		}
	}

	private static void readChunkEntities(RandomAccessFile raf, long pos, Consumer<NBTTagCompound> visitor)
		throws IOException {
		// A chunk record is a 4-byte length, then one compression byte, then the payload; the
		// length includes the compression byte.
		raf.seek(pos);
		int len = raf.readInt();
		// Lengths of 0 or 1 carry no payload; the 4 MiB cap bounds the buffer allocated from an
		// untrusted length. Either way the chunk is skipped without being counted as bad.
		if (len <= 1 || len > 4 * 1024 * 1024) return;
		int compression = raf.readByte() & 0xFF;
		// The length minus the compression byte already read.
		byte[] data = new byte[len - 1];
		raf.readFully(data);

		DataInputStream in;
		if (compression == 1) {
			in = new DataInputStream(
				new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(data))));
		} else if (compression == 2) {
			in = new DataInputStream(
				new BufferedInputStream(new InflaterInputStream(new ByteArrayInputStream(data))));
		} else {
			// Only 1 (gzip) and 2 (zlib) are decoded; any other scheme is skipped silently, not
			// counted as bad.
			return;
		}

		NBTTagCompound root;
		try {
			root = CompressedStreamTools.func_74794_a(in);
		} finally {
			in.close();
		}
		NBTTagCompound level = root.func_74775_l("Level"); //$NON-NLS-1$
		// Type 10 asks for a list of compounds; a missing or differently typed list yields an
		// empty list.
		NBTTagList entities = level.func_150295_c("Entities", 10); //$NON-NLS-1$
		for (int i = 0; i < entities.func_74745_c(); i++) {
			visitor.accept(entities.func_150305_b(i));
		}
	}
}
