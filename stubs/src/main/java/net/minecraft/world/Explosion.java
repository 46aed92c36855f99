// Stand-in for Minecraft 1.7.10: net.minecraft.world.Explosion (no registry serves it); only what this mod uses.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityTNTPrimed;

/** Records where it goes off; it breaks no blocks and pushes no entities. */
public class Explosion {
    public boolean field_82755_b = true;
    public double field_77284_b;
    public double field_77285_c;
    public double field_77282_d;
    public Entity field_77283_e;
    public List field_77281_g = new ArrayList();
    private final Map field_77288_k = new HashMap();

    public Explosion(World world, Entity exploder, double x, double y, double z, float size) {
        this.field_77283_e = exploder;
        this.field_77284_b = x;
        this.field_77285_c = y;
        this.field_77282_d = z;
    }

    public void func_77278_a() {
    }

    public void func_77279_a(boolean spawnParticles) {
    }

    public Map func_77277_b() {
        return field_77288_k;
    }

    public EntityLivingBase func_94613_c() {
        if (field_77283_e instanceof EntityTNTPrimed) return ((EntityTNTPrimed) field_77283_e).func_94083_c();
        return field_77283_e instanceof EntityLivingBase ? (EntityLivingBase) field_77283_e : null;
    }
}
