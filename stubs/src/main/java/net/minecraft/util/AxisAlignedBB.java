// Stand-in for Minecraft 1.7.10: net.minecraft.util.AxisAlignedBB (no registry serves it); only what this mod uses.
package net.minecraft.util;

public class AxisAlignedBB {
    public double field_72340_a;
    public double field_72338_b;
    public double field_72339_c;
    public double field_72336_d;
    public double field_72337_e;
    public double field_72334_f;

    protected AxisAlignedBB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.field_72340_a = minX;
        this.field_72338_b = minY;
        this.field_72339_c = minZ;
        this.field_72336_d = maxX;
        this.field_72337_e = maxY;
        this.field_72334_f = maxZ;
    }

    public static AxisAlignedBB func_72330_a(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public AxisAlignedBB func_72324_b(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.field_72340_a = minX;
        this.field_72338_b = minY;
        this.field_72339_c = minZ;
        this.field_72336_d = maxX;
        this.field_72337_e = maxY;
        this.field_72334_f = maxZ;
        return this;
    }

    public void func_72328_c(AxisAlignedBB other) {
        func_72324_b(other.field_72340_a, other.field_72338_b, other.field_72339_c, other.field_72336_d,
                other.field_72337_e, other.field_72334_f);
    }

    public AxisAlignedBB func_72329_c() {
        return func_72330_a(field_72340_a, field_72338_b, field_72339_c, field_72336_d, field_72337_e, field_72334_f);
    }

    /** A copy stretched by the vector (min side for negative parts, max side for positive). */
    public AxisAlignedBB func_72321_a(double x, double y, double z) {
        double minX = field_72340_a, minY = field_72338_b, minZ = field_72339_c;
        double maxX = field_72336_d, maxY = field_72337_e, maxZ = field_72334_f;
        if (x < 0) minX += x; else maxX += x;
        if (y < 0) minY += y; else maxY += y;
        if (z < 0) minZ += z; else maxZ += z;
        return func_72330_a(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public AxisAlignedBB func_72325_c(double x, double y, double z) {
        return func_72330_a(field_72340_a + x, field_72338_b + y, field_72339_c + z, field_72336_d + x,
                field_72337_e + y, field_72334_f + z);
    }

    /** A copy shrunk by the amounts on each side. */
    public AxisAlignedBB func_72331_e(double x, double y, double z) {
        return func_72314_b(-x, -y, -z);
    }

    public boolean func_72318_a(Vec3 v) {
        return v.field_72450_a > field_72340_a && v.field_72450_a < field_72336_d && v.field_72448_b > field_72338_b
                && v.field_72448_b < field_72337_e && v.field_72449_c > field_72339_c && v.field_72449_c < field_72334_f;
    }

    /** Where the segment from..to first meets a face of the box (side 0..5: -y, +y, -z, +z, -x, +x), or null. */
    public MovingObjectPosition func_72327_a(Vec3 from, Vec3 to) {
        double[] min = {field_72340_a, field_72338_b, field_72339_c}, max = {field_72336_d, field_72337_e, field_72334_f};
        double[] start = {from.field_72450_a, from.field_72448_b, from.field_72449_c};
        double[] step = {to.field_72450_a - start[0], to.field_72448_b - start[1], to.field_72449_c - start[2]};
        int[][] sides = {{4, 5}, {0, 1}, {2, 3}};
        double best = 2;
        int side = -1;
        for (int axis = 0; axis < 3; axis++) {
            // An axis is skipped only when its movement is exactly zero; Minecraft also skips an
            // axis whose movement is very small, so results can differ for nearly parallel
            // segments.
            for (int face = 0; face < 2 && step[axis] != 0; face++) {
                double t = ((face == 0 ? min[axis] : max[axis]) - start[axis]) / step[axis];
                boolean onFace = t >= 0 && t <= 1 && t < best;
                for (int other = 0; other < 3 && onFace; other++) {
                    double at = start[other] + step[other] * t;
                    onFace = other == axis || at >= min[other] && at <= max[other];
                }
                if (onFace) {
                    best = t;
                    side = sides[axis][face];
                }
            }
        }
        return side < 0 ? null : new MovingObjectPosition(0, 0, 0, side, Vec3.func_72443_a(start[0] + step[0] * best,
                start[1] + step[1] * best, start[2] + step[2] * best));
    }

    /** A copy grown by the amounts on each side. */
    public AxisAlignedBB func_72314_b(double x, double y, double z) {
        return new AxisAlignedBB(field_72340_a - x, field_72338_b - y, field_72339_c - z, field_72336_d + x,
                field_72337_e + y, field_72334_f + z);
    }

    public boolean func_72326_a(AxisAlignedBB o) {
        return o.field_72336_d > field_72340_a && o.field_72340_a < field_72336_d && o.field_72337_e > field_72338_b
                && o.field_72338_b < field_72337_e && o.field_72334_f > field_72339_c && o.field_72339_c < field_72334_f;
    }

    @Override
    public String toString() {
        return "box[" + field_72340_a + ", " + field_72338_b + ", " + field_72339_c + " -> " + field_72336_d + ", "
                + field_72337_e + ", " + field_72334_f + "]";
    }
}
