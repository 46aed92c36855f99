// Stand-in for Minecraft 1.7.10: net.minecraft.util.MovingObjectPosition (no registry serves it); only what this mod uses.
package net.minecraft.util;

import net.minecraft.entity.Entity;

public class MovingObjectPosition {
    /**
     * Only BLOCK and ENTITY here; vanilla 1.7.10 also has MISS, ahead of BLOCK.
     */
    public static enum MovingObjectType {
        BLOCK, ENTITY;
    }

    public MovingObjectType field_72313_a;
    public int field_72311_b;
    public int field_72312_c;
    public int field_72309_d;
    public int field_72310_e;
    public Vec3 field_72307_f;
    public Entity field_72308_g;

    public MovingObjectPosition(int x, int y, int z, int side, Vec3 hit) {
        this.field_72313_a = MovingObjectType.BLOCK;
        this.field_72311_b = x;
        this.field_72312_c = y;
        this.field_72309_d = z;
        this.field_72310_e = side;
        this.field_72307_f = Vec3.func_72443_a(hit.field_72450_a, hit.field_72448_b, hit.field_72449_c);
    }

    public MovingObjectPosition(Entity entity) {
        this.field_72313_a = MovingObjectType.ENTITY;
        this.field_72308_g = entity;
        // The hit vector is the origin here; vanilla uses the entity's position.
        this.field_72307_f = Vec3.func_72443_a(0, 0, 0);
    }
}
