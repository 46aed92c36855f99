// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.MovingSoundMinecart (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.util.ResourceLocation;

public class MovingSoundMinecart extends MovingSound {
    private final EntityMinecart field_147670_k;

    public MovingSoundMinecart(EntityMinecart cart) {
        super(new ResourceLocation("minecraft:minecart.base"));
        this.field_147670_k = cart;
        this.field_147659_g = true;
    }

    public void func_73660_a() {}
}
