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

    /** Writes the abilities compound (here only the two speeds). */
    public void func_75091_a(NBTTagCompound tag) {
        NBTTagCompound abilities = new NBTTagCompound();
        abilities.func_74776_a("flySpeed", flySpeed);
        abilities.func_74776_a("walkSpeed", walkSpeed);
        tag.func_74782_a("abilities", abilities);
    }

    /** Reads the speeds back from the abilities compound. */
    public void func_75095_b(NBTTagCompound tag) {
        if (!tag.func_150297_b("abilities", 10)) return;
        flySpeed = tag.func_74775_l("abilities").func_74760_g("flySpeed");
        walkSpeed = tag.func_74775_l("abilities").func_74760_g("walkSpeed");
    }

    public float func_75093_a() {
        return flySpeed;
    }

    public float func_75094_b() {
        return walkSpeed;
    }
}
