// Stand-in for Minecraft 1.7.10: net.minecraft.util.Vec3 (no registry serves it); only what this mod uses.
package net.minecraft.util;

public class Vec3 {
    public double field_72450_a;
    public double field_72448_b;
    public double field_72449_c;

    protected Vec3(double x, double y, double z) {
        this.field_72450_a = x;
        this.field_72448_b = y;
        this.field_72449_c = z;
    }

    public static Vec3 func_72443_a(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    public Vec3 func_72441_c(double x, double y, double z) {
        return new Vec3(field_72450_a + x, field_72448_b + y, field_72449_c + z);
    }

    public Vec3 func_72432_b() {
        double length = func_72433_c();
        return length < 1.0E-4D ? new Vec3(0, 0, 0)
                : new Vec3(field_72450_a / length, field_72448_b / length, field_72449_c / length);
    }

    public double func_72430_b(Vec3 other) {
        return field_72450_a * other.field_72450_a + field_72448_b * other.field_72448_b + field_72449_c * other.field_72449_c;
    }

    public double func_72433_c() {
        return Math.sqrt(field_72450_a * field_72450_a + field_72448_b * field_72448_b + field_72449_c * field_72449_c);
    }

    public double func_72438_d(Vec3 other) {
        double dx = other.field_72450_a - field_72450_a, dy = other.field_72448_b - field_72448_b;
        double dz = other.field_72449_c - field_72449_c;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Rotates about the X axis. */
    public void func_72440_a(float angle) {
        // Double-precision Math.cos and Math.sin here; vanilla takes float values from
        // MathHelper's lookup table, so results differ slightly.
        double c = Math.cos(angle), s = Math.sin(angle);
        double y = field_72448_b * c + field_72449_c * s;
        double z = field_72449_c * c - field_72448_b * s;
        field_72448_b = y;
        field_72449_c = z;
    }

    /** Rotates about the Y axis. */
    public void func_72442_b(float angle) {
        // The same exact trigonometry as the X rotation, unlike vanilla's table values.
        double c = Math.cos(angle), s = Math.sin(angle);
        double x = field_72450_a * c + field_72449_c * s;
        double z = field_72449_c * c - field_72450_a * s;
        field_72450_a = x;
        field_72449_c = z;
    }

    @Override
    public String toString() {
        return "(" + field_72450_a + ", " + field_72448_b + ", " + field_72449_c + ")";
    }
}
