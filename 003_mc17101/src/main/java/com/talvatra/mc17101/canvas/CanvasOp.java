/*
 * Holds one drawing operation: a type, a 24-bit colour, brush size, opacity, three stroke flags
 * and up to 64 points. write packs the type and flags into one byte, then colour, size, opacity,
 * point count and four bytes per point. read reverses this and rejects only short buffers and
 * oversized counts, so type, size, opacity and coordinates still need isValid against the canvas
 * size before drawing.
 */
package com.talvatra.mc17101.canvas;

import io.netty.buffer.ByteBuf;

/**
 * One drawing operation with its wire encoding ({@link #write(ByteBuf)} /
 * {@link #read(ByteBuf)}). {@code BRUSH} draws up to 64 points as a
 * polyline.
 */
public final class CanvasOp {

	public static final int BRUSH = 0;
	public static final int PIXEL = 1;
	public static final int FILL = 2;

	public static final int MAX_POINTS = 64;
	public static final int MAX_SIZE = 64;
	public static final int MAX_BYTES = 264;
	/**
	 * Total pixel distance one op's points may span (sum of the
	 * per-step Chebyshev distances).
	 */
	public static final int MAX_PATH = 2048;

	/**
	 * The flags sit in the high nibble so the type keeps the low nibble; read splits them with the
	 * 0x0F mask.
	 */
	private static final int FLAG_BEGIN = 0x10;
	private static final int FLAG_END = 0x20;
	private static final int FLAG_MIRROR = 0x40;

	public int type;
	public int color;
	public int size = 1;
	public int opacity = 0xFF;
	public boolean begin;
	public boolean end;
	public boolean mirror;
	public int count;
	/**
	 * Points are interleaved, with point i at 2i (x) and 2i+1 (y); as shorts, coordinates outside
	 * -32768..32767 wrap in addPoint.
	 */
	public final short[] xy = new short[MAX_POINTS * 2];

	public void reset(final int type, final int color, final int size, final int opacity) {
		this.type = type;
		this.color = color & 0xFFFFFF;
		this.size = size;
		this.opacity = opacity;
		begin = false;
		end = false;
		mirror = false;
		count = 0;
	}

	/**
	 * When the op already holds MAX_POINTS points, the point is dropped and false is returned.
	 */
	public boolean addPoint(final int x, final int y) {
		if (count >= MAX_POINTS)
			return false;
		xy[count * 2] = (short) x;
		xy[count * 2 + 1] = (short) y;
		count++;
		return true;
	}

	public int x(final int index) {
		return xy[index * 2];
	}

	public int y(final int index) {
		return xy[index * 2 + 1];
	}

	public CanvasOp copy() {
		final CanvasOp copy = new CanvasOp();
		copy.type = type;
		copy.color = color;
		copy.size = size;
		copy.opacity = opacity;
		copy.begin = begin;
		copy.end = end;
		copy.mirror = mirror;
		copy.count = count;
		// Only the first count pairs are copied; the rest of the copy's array stays zero.
		System.arraycopy(xy, 0, copy.xy, 0, count * 2);
		return copy;
	}

	/**
	 * Checks type, size, opacity, point count, that every point lies
	 * inside the canvas and that the path length stays within
	 * {@link #MAX_PATH}.
	 */
	public boolean isValid(final int width, final int height) {
		if (type < BRUSH || type > FILL)
			return false;
		if (size < 1 || size > MAX_SIZE)
			return false;
		if (opacity < 1 || opacity > 0xFF)
			return false;
		if (count < 1 || count > MAX_POINTS)
			return false;
		if (type == FILL && count != 1)
			return false;
		// Path length sums, per step, the larger of the x and y distances: points (0,0), (3,5),
		// (3,1) give 5 + 4 = 9.
		long path = 0;
		for (int i = 0; i < count; i++) {
			final int x = x(i);
			final int y = y(i);
			if (x < 0 || y < 0 || x >= width || y >= height)
				return false;
			if (i > 0)
				path += Math.max(Math.abs(x - x(i - 1)), Math.abs(y - y(i - 1)));
		}
		return path <= MAX_PATH;
	}

	public void write(final ByteBuf buf) {
		buf.writeByte(type | (begin ? FLAG_BEGIN : 0) | (end ? FLAG_END : 0)
			| (mirror ? FLAG_MIRROR : 0));
		buf.writeMedium(color & 0xFFFFFF);
		buf.writeByte(size);
		buf.writeByte(opacity);
		buf.writeByte(count);
		for (int i = 0; i < count * 2; i++)
			buf.writeShort(xy[i]);
	}

	/** {@code null} on a malformed packet. */
	public static CanvasOp read(final ByteBuf buf) {
		// Seven bytes is the fixed header: flags, a three-byte colour, size, opacity and count.
		if (buf.readableBytes() < 7)
			return null;
		final CanvasOp op = new CanvasOp();
		final int flags = buf.readUnsignedByte();
		op.type = flags & 0x0F;
		op.begin = (flags & FLAG_BEGIN) != 0;
		op.end = (flags & FLAG_END) != 0;
		op.mirror = (flags & FLAG_MIRROR) != 0;
		op.color = buf.readUnsignedMedium();
		op.size = buf.readUnsignedByte();
		op.opacity = buf.readUnsignedByte();
		op.count = buf.readUnsignedByte();
		// Count is an unsigned byte (0..255); anything above 64 is rejected before reading points,
		// so xy cannot overflow. A count of 0 passes here but fails isValid.
		if (op.count > MAX_POINTS || buf.readableBytes() < op.count * 4)
			return null;
		for (int i = 0; i < op.count * 2; i++)
			op.xy[i] = buf.readShort();
		return op;
	}
}
