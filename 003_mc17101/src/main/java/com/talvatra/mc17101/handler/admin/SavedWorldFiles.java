package com.talvatra.mc17101.handler.admin;

import com.talvatra.mc17101.OnePointSevenMod;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.ThreadedFileIOBase;

/**
 * Disk access underneath {@link MuleTracker}: flushing pending chunk
 * writes, and reading the mounts parked in player files. Everything it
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
}
