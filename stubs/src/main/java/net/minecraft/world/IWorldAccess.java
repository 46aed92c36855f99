// Stand-in for Minecraft 1.7.10: net.minecraft.world.IWorldAccess (no registry serves it); only what this mod uses.
package net.minecraft.world;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;

public interface IWorldAccess {
    void func_147586_a(int x, int y, int z);

    void func_147588_b(int x, int y, int z);

    void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2);

    void func_72704_a(String sound, double x, double y, double z, float volume, float pitch);

    void func_85102_a(EntityPlayer except, String sound, double x, double y, double z, float volume, float pitch);

    void func_72708_a(String particle, double x, double y, double z, double dx, double dy, double dz);

    void func_72703_a(Entity entity);

    void func_72709_b(Entity entity);

    void func_72702_a(String record, int x, int y, int z);

    void func_82746_a(int type, int x, int y, int z, int data);

    void func_72706_a(EntityPlayer player, int type, int x, int y, int z, int data);

    void func_147587_b(int breakerId, int x, int y, int z, int progress);

    void func_147584_b();
}
