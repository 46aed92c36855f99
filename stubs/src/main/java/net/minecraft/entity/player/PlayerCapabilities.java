// Stand-in for Minecraft 1.7.10: net.minecraft.entity.player.PlayerCapabilities (no registry serves it); only what this mod uses.
package net.minecraft.entity.player;

import net.minecraft.nbt.NBTTagCompound;

public class PlayerCapabilities {
    public boolean field_75102_a;
    public boolean field_75100_b;
    public boolean field_75098_d;
    public boolean field_75099_e = true;
    private float flySpeed = 0.05F;
    private float walkSpeed = 0.1F;

    public void func_75091_a(NBTTagCompound tag) {
    }

    public void func_75095_b(NBTTagCompound tag) {
    }

    public float func_75093_a() {
        return flySpeed;
    }

    public float func_75094_b() {
        return walkSpeed;
    }
}
