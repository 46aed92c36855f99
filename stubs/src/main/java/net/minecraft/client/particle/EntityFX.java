// Stand-in for Minecraft 1.7.10: net.minecraft.client.particle.EntityFX (no registry serves it); only what this mod uses.
package net.minecraft.client.particle;

import net.minecraft.entity.Entity;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.IIcon;
import net.minecraft.world.World;

public class EntityFX extends Entity {
    protected int field_70546_d;
    protected int field_70547_e;
    protected float field_70544_f;
    protected float field_70545_g;
    protected float field_70552_h = 1.0F;
    protected float field_70553_i = 1.0F;
    protected float field_70551_j = 1.0F;
    protected float field_82339_as = 1.0F;
    protected IIcon field_70550_a;

    protected EntityFX(World world, double x, double y, double z) {
        super(world);
    }

    public EntityFX(World world, double x, double y, double z, double vx, double vy, double vz) {
        this(world, x, y, z);
    }

    public void func_70539_a(Tessellator tessellator, float partialTicks, float rotX, float rotXZ, float rotZ, float rotYZ, float rotXY) {}
    public int func_70537_b() { return 0; }
    public void func_70536_a(IIcon icon) { this.field_70550_a = icon; }
    public EntityFX func_70541_f(float scale) { this.field_70544_f *= scale; return this; }
    public EntityFX func_70543_e(float factor) { return this; }
    public void func_70538_b(float r, float g, float b) {
        this.field_70552_h = r;
        this.field_70553_i = g;
        this.field_70551_j = b;
    }
}
