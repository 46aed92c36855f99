// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.ISound (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public interface ISound {
    public static enum AttenuationType {
        NONE, LINEAR;
    }
    ResourceLocation func_147650_b();
    default boolean func_147657_c() {
        return false;
    }
    default int func_147652_d() {
        return 0;
    }
    float func_147653_e();
    float func_147655_f();
    float func_147649_g();
    float func_147654_h();
    float func_147651_i();
    default ISound.AttenuationType func_147656_j() {
        return null;
    }
}
