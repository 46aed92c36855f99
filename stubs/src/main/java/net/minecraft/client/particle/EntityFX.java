// Stand-in for Minecraft 1.7.10: net.minecraft.client.particle.EntityFX (no registry serves it); only what this mod uses.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.Tessellator;
import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public class EntityFX extends Entity {
    protected int field_70546_d;
    protected int field_70547_e;
    protected float field_70544_f;
    protected float field_70552_h = 1.0F;
    protected float field_70553_i = 1.0F;
    protected float field_70551_j = 1.0F;

    protected EntityFX(World world, double x, double y, double z) {
        // The position is ignored here, while Minecraft's constructor places the particle at x, y,
        // z.
        super(world);
    }

    public EntityFX(World world, double x, double y, double z, double vx, double vy, double vz) {
        this(world, x, y, z);
    }

    public void func_70539_a(Tessellator tessellator, float partialTicks, float rotX, float rotXZ, float rotZ, float rotYZ, float rotXY) {}
}
