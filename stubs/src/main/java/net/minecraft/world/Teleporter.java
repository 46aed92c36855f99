// Stand-in for Minecraft 1.7.10: net.minecraft.world.Teleporter (no registry serves it); only what this mod uses.
package net.minecraft.world;

import net.minecraft.entity.Entity;

public class Teleporter {
    private final WorldServer field_85192_a;

    public Teleporter(WorldServer world) {
        this.field_85192_a = world;
    }

    public void func_77185_a(Entity entity, double x, double y, double z, float yaw) {
    }

    public boolean func_77184_b(Entity entity, double x, double y, double z, float yaw) {
        return false;
    }

    public boolean func_85188_a(Entity entity) {
        return true;
    }

    public void func_85189_a(long worldTime) {
    }
}
