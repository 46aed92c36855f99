// Stand-in for Minecraft Forge: net.minecraftforge.common.util.FakePlayer (no registry serves it); only what this mod uses.
package net.minecraftforge.common.util;

import net.minecraft.entity.player.EntityPlayerMP;

public class FakePlayer extends EntityPlayerMP {
}
