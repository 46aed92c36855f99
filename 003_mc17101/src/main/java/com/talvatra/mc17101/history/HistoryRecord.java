/*
 * Represents one history entry and its fixed 40-byte on-disk form. write appends the fields at the
 * buffer's current position, and read decodes them from an absolute offset without moving the
 * buffer. The dimension is not stored in the bytes: read takes it from the caller, and
 * HistoryQuery fills in file and offset after decoding. flags holds the bit markers tested by
 * hasBlob, isEntityPosition and isRolledBack.
 */
package com.talvatra.mc17101.history;

import java.io.File;
import java.nio.ByteBuffer;

import net.minecraft.nbt.NBTTagCompound;

public final class HistoryRecord {

	/**
	 * Byte layout: time 0-7, x 8-11, z 12-15, y 16-17, action 18, flags 19, user 20-23, object
	 * 24-27, meta 28-29, extra 30-33, blobOffset 34-37, reserved 38-39.
	 */
	public static final int SIZE = 40;

	public File file;
	public int offset = -1;

	public long time;
	public int dimension;
	public int x;
	public int y;
	public int z;
	public HistoryAction action;

	public int flags;
	public int user;
	public int object;

	public int meta;

	public int extra;

	/**
	 * -1 means no blob; hasBlob also requires FLAG_HAS_BLOB.
	 */
	public int blobOffset = -1;

	public NBTTagCompound blob;

	public HistoryRecord() {
	}

	public HistoryRecord(long time, int dimension, int x, int y, int z,
			HistoryAction action, int user, int object, int meta, int extra) {
		this.time = time;
		this.dimension = dimension;
		this.x = x;
		this.y = y;
		this.z = z;
		this.action = action;
		this.user = user;
		this.object = object;
		this.meta = meta;
		this.extra = extra;
	}

	/**
	 * Sets only the in-memory tag; neither FLAG_HAS_BLOB nor blobOffset changes.
	 */
	public HistoryRecord withBlob(NBTTagCompound blob) {
		this.blob = blob;
		return this;
	}

	public HistoryRecord entityPosition() {
		this.flags |= FLAG_ENTITY_POSITION;
		return this;
	}

	public boolean hasBlob() {
		return (flags & FLAG_HAS_BLOB) != 0 && blobOffset >= 0;
	}

	public boolean isEntityPosition() {
		return (flags & FLAG_ENTITY_POSITION) != 0;
	}

	public boolean isRolledBack() {
		return (flags & FLAG_ROLLED_BACK) != 0;
	}

	/**
	 * The caller needs 40 bytes remaining. write and read both use the buffer's byte order, and
	 * HistoryQuery reads through an allocated buffer, which is big-endian.
	 */
	public void write(ByteBuffer out) {
		out.putLong(time);
		out.putInt(x);
		out.putInt(z);
		// y is clamped to the short range, so 40000 is stored as 32767. meta and flags are cut to
		// 16 and 8 bits and read back unsigned, so meta 70000 returns as 4464.
		out.putShort((short) Math.max(-32768, Math.min(32767, y)));
		out.put(action.id);
		out.put((byte) flags);
		out.putInt(user);
		out.putInt(object);
		out.putShort((short) meta);
		out.putInt(extra);
		out.putInt(blobOffset);
		out.putShort((short) 0);   // reserved, a record is always 40 bytes
	}

	public static HistoryRecord read(ByteBuffer in, int offset, int dimension) {
		HistoryRecord record = new HistoryRecord();
		record.time = in.getLong(offset);
		record.x = in.getInt(offset + 8);
		record.z = in.getInt(offset + 12);
		record.y = in.getShort(offset + 16);
		record.action = HistoryAction.byId(in.get(offset + 18));
		if (record.action == null) {
			return null;   // a byte we do not know yet, silently skipped
		}
		record.flags = in.get(offset + FLAGS_OFFSET) & 0xFF;
		record.user = in.getInt(offset + 20);
		record.object = in.getInt(offset + 24);
		record.meta = in.getShort(offset + 28) & 0xFFFF;
		record.extra = in.getInt(offset + 30);
		record.blobOffset = in.getInt(offset + 34);
		record.dimension = dimension;
		return record;
	}

	public static final int FLAGS_OFFSET = 19;
	public static final int FLAG_HAS_BLOB = 0x01;
	public static final int FLAG_ENTITY_POSITION = 0x02;
	public static final int FLAG_ROLLED_BACK = 0x04;
}
