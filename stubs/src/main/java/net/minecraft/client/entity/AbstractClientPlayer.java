// Stand-in for Minecraft 1.7.10: net.minecraft.client.entity.AbstractClientPlayer (no registry serves it); only what this mod uses.
package net.minecraft.client.entity;

import net.minecraft.entity.player.EntityPlayer;
import com.mojang.authlib.GameProfile;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public class AbstractClientPlayer extends EntityPlayer {
    public AbstractClientPlayer(World world, GameProfile profile) {
        super(world, profile);
    }

    public ResourceLocation func_110306_p() { return null; }
}
