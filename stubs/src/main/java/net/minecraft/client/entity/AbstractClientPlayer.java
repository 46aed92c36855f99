// Stand-in for Minecraft 1.7.10: net.minecraft.client.entity.AbstractClientPlayer (no registry serves it); only what this mod uses.
package net.minecraft.client.entity;

import net.minecraft.entity.player.EntityPlayer;

public class AbstractClientPlayer extends EntityPlayer {
}
