package com.talvatra.mc17101.world.beta;

import io.netty.buffer.ByteBuf;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * One region's edge data as sent to clients.
 * <p>
 * - ring (version 1 shapes): 256 biome ids, one per direction around the centre;
 * - grid (version 2 shapes): 512 directions x gridRadii steps of 16 blocks
 * outward from gridInner, sent deflated.
 */
public final class BetaEdge {

	public static final int RING = 256, GRID_ANGLES = 512, GRID_STEP = 16;
	// upper bound on the decoded grid size accepted from the wire
	private static final int MAX_GRID = 512 * 1024;

	public final RegionShape shape;
	public final int centerX, centerZ, radius;

	private final byte[] ring, grid;
	private final int gridInner, gridRadii;
	private final double innerSq, outerSq;

	private BetaEdge(RegionShape shape, byte[] ring, byte[] grid, int gridInner, int gridRadii) {
		this.shape = shape;
		centerX = shape.centerX;
		centerZ = shape.centerZ;
		radius = shape.radius;
		this.ring = ring;
		this.grid = grid;
		this.gridInner = gridInner;
		this.gridRadii = gridRadii;
		// squared distances bounding the band: inner - BAND .. outer
		double nearEdge = Math.max(0.0D, shape.inner - BAND);
		double far = shape.outer;
		innerSq = nearEdge * nearEdge;
		outerSq = far * far;
	}

	static BetaEdge ringed(RegionShape shape, byte[] ring) {
		return new BetaEdge(shape, ring, null, 0, 0);
	}

	static BetaEdge gridded(RegionShape shape, byte[] grid, int gridInner, int gridRadii) {
		return new BetaEdge(shape, null, grid, gridInner, gridRadii);
	}

	// grid origin: one step inside the band's inner edge, derived from the
	// shape alone so server and client agree (the wire header is verified)
	static int gridInner(RegionShape shape) {
		// inner = 100 gives floor(68) - 16 = 52.
		return Math.max(0, (int) Math.floor(shape.inner - BAND) - GRID_STEP);
	}

	// steps from the grid origin past the outer edge, plus one
	static int gridRadii(RegionShape shape) {
		// inner 100, outer 200: ceil((200 + 16 - 52) / 16) = 11, plus one is 12 steps, a grid of
		// 512*12 = 6144 bytes.
		int far = (int) Math.ceil((shape.outer + GRID_STEP - gridInner(shape)) / (double) GRID_STEP);
		return far + 1;
	}

	/** The shape's edge distance in a direction. */
	public double edgeAt(double angleRad) {
		return shape.edgeAlong(angleRad);
	}

	public static final double BAND = 32.0D;
	private static final double HALF_DIAGONAL = 7.5D * Math.sqrt(2.0D);
	private static final double STEEPNESS = 1.12D;
	private static final double GRID_REACH = 3.75D * Math.sqrt(2.0D);

	/** The shape's depth inside the band, NaN outside it. */
	public double depth(int x, int z) {
		double px = x - centerX, pz = z - centerZ;
		double sq = px * px + pz * pz;
		// The band by distance is (inner - BAND, outer]; a point at exactly inner - BAND is
		// outside.
		if (sq <= innerSq || sq > outerSq) {
			return Double.NaN;
		}
		return shape.depth(x, z);
	}

	/**
	 * Conservative test whether a chunk may touch the band. Chunks entirely
	 * outside the outer edge or inside the inner edge are rejected by distance
	 * alone.
	 */
	public boolean mayTouchBand(int chunkX, int chunkZ) {
		double x0 = (chunkX << 4) - centerX, z0 = (chunkZ << 4) - centerZ;
		double x1 = x0 + 15.0D, z1 = z0 + 15.0D;
		// The point of the chunk's 0..15 box nearest the centre; an axis that straddles the centre
		// contributes 0.
		double ax = x0 > 0.0D ? x0 : (x1 < 0.0D ? x1 : 0.0D);
		double az = z0 > 0.0D ? z0 : (z1 < 0.0D ? z1 : 0.0D);
		if (ax * ax + az * az > outerSq) {
			return false; // nearest point lies beyond the outer edge
		}
		// The box corner farthest from the centre.
		double fx = Math.max(Math.abs(x0), Math.abs(x1));
		double fz = Math.max(Math.abs(z0), Math.abs(z1));
		if (fx * fx + fz * fz <= innerSq) {
			return false; // farthest point lies inside the inner edge
		}
		if (shape.version == 2) {
			// sample the depth on a 3x3 grid over the chunk and pad the range
			double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					// Samples at offsets 0, 7.5 and 15 on each axis.
					double d = shape.depth(centerX + x0 + i * 7.5D, centerZ + z0 + j * 7.5D);
					low = Math.min(low, d);
					high = Math.max(high, d);
				}
			}
			double slack = GRID_REACH * 6.0D;
			return low - slack < BAND && high + slack > -2.0D;
		}
		double dist = Math.sqrt(ax * ax + az * az);
		if (dist <= HALF_DIAGONAL) {
			return true; // the chunk is next to the centre
		}
		double mx = x0 + 7.5D, mz = z0 + 7.5D;
		double depth = edgeAt(Math.atan2(mz, mx)) - Math.sqrt(mx * mx + mz * mz);
		// bound on how far the depth can change across half a chunk diagonal
		double slack = HALF_DIAGONAL * (1.0D + STEEPNESS * radius * (Math.PI / 2.0D) / dist);
		return depth - slack < BAND && depth + slack > -2.0D;
	}

	public double depthAt(int x, int z) {
		return shape.depth(x, z);
	}

	public int neighbours(int x, int z, int[] ids, float[] shares) {
		double angle = Math.atan2(z - centerZ, x - centerX);
		if (angle < 0.0D) {
			angle += 2.0D * Math.PI;
		}
		int step = ring != null ? RING : GRID_ANGLES;
		// Angle pi gives f = 128: ids ring[128] and ring[129] with shares 1 and 0; floorMod wraps
		// 255 + 1 to 0.
		double f = angle / (2.0D * Math.PI) * step;
		int ai = (int) Math.floor(f);
		float al = (float) (f - ai);
		if (ring != null) {
			ids[0] = ring[Math.floorMod(ai, RING)] & 255;
			ids[1] = ring[Math.floorMod(ai + 1, RING)] & 255;
			shares[0] = 1.0F - al;
			shares[1] = al;
			return 2;
		}
		double dx = x - centerX, dz = z - centerZ;
		double dist = (Math.sqrt(dx * dx + dz * dz) - gridInner) / GRID_STEP;
		// Clamped into [0, gridRadii - 1], so at the last step bj equals bi and both radial
		// samples read the same byte.
		dist = Math.max(0.0D, Math.min(gridRadii - 1, dist));
		int bi = (int) Math.floor(dist);
		int bj = Math.min(gridRadii - 1, bi + 1);
		float bl = (float) (dist - bi);
		// One row of gridRadii bytes per angle: index = angle * gridRadii + step.
		int row0 = Math.floorMod(ai, GRID_ANGLES) * gridRadii;
		int row1 = Math.floorMod(ai + 1, GRID_ANGLES) * gridRadii;
		ids[0] = grid[row0 + bi] & 255;
		ids[1] = grid[row1 + bi] & 255;
		ids[2] = grid[row0 + bj] & 255;
		ids[3] = grid[row1 + bj] & 255;
		// Bilinear weights; the four shares always sum to 1.
		shares[0] = (1.0F - al) * (1.0F - bl);
		shares[1] = al * (1.0F - bl);
		shares[2] = (1.0F - al) * bl;
		shares[3] = al * bl;
		return 4;
	}

	// any index wraps into [0, 256); 0 when there is no ring
	public int ringBiome(int index) {
		return ring == null ? 0 : ring[Math.floorMod(index, RING)] & 255;
	}

	/** The continuous ring coordinate: angle*256/2pi. */
	public double ringPosition(int x, int z) {
		double angle = Math.atan2(z - centerZ, x - centerX);
		if (angle < 0.0D) {
			angle += 2.0D * Math.PI;
		}
		return angle / (2.0D * Math.PI) * RING;
	}

	public void write(ByteBuf out) {
		shape.write(out);
		if (ring != null) {
			out.writeBytes(ring);
			return;
		}
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(grid);
		deflater.finish();
		// room for deflate overhead on incompressible input
		byte[] packed = new byte[grid.length + 64];
		int length = deflater.deflate(packed);
		deflater.end();
		out.writeInt(gridInner);
		out.writeShort(gridRadii);
		out.writeInt(length);
		out.writeBytes(packed, 0, length);
	}

	public static BetaEdge read(ByteBuf in) {
		RegionShape shape = RegionShape.read(in);
		if (shape == null) {
			return null;
		}
		if (shape.version == 1) {
			if (in.readableBytes() < RING) {
				return null;
			}
			byte[] parsed = new byte[RING];
			in.readBytes(parsed);
			return ringed(shape, parsed);
		}
		// 10 bytes: the int inner, the short radii count and the int length.
		if (in.readableBytes() < 10) {
			return null;
		}
		int gridInner = in.readInt();
		int gridRadii = in.readUnsignedShort();
		int length = in.readInt();
		// reject headers that don't match the shape or exceed the size bound
		if (length < 0 || length > in.readableBytes() || gridRadii < 1 || GRID_ANGLES * gridRadii > MAX_GRID
				|| gridInner != gridInner(shape) || gridRadii != gridRadii(shape)) {
			return null;
		}
		byte[] packed = new byte[length];
		in.readBytes(packed);
		byte[] parsed = new byte[GRID_ANGLES * gridRadii];
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(packed);
			// A stream that inflates to fewer bytes than the grid is rejected.
			if (inflater.inflate(parsed) != parsed.length) {
				return null;
			}
		}
		catch (DataFormatException malformed) {
			return null;
		}
		finally {
			inflater.end();
		}
		return gridded(shape, parsed, gridInner, gridRadii);
	}

	public boolean sameRegion(BetaEdge other) {
		return other != null && shape.sameRegion(other.shape);
	}
}
