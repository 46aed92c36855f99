// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.MovingSoundMinecartRiding (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;

public class MovingSoundMinecartRiding extends MovingSound {
    private final EntityMinecart field_147671_l;

    public MovingSoundMinecartRiding(EntityPlayer player, EntityMinecart cart) {
        super(new ResourceLocation("minecraft:minecart.inside"));
        this.field_147671_l = cart;
        this.field_147659_g = true;
    }

    public void func_73660_a() {}
}
