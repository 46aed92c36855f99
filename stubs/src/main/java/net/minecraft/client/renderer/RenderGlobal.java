// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.RenderGlobal (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.player.EntityPlayer;

public class RenderGlobal {
    private WorldClient field_72769_h;
    public void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2) {}
    public void func_72706_a(EntityPlayer player, int type, int x, int y, int z, int data) {}
    public void func_72712_a() {}
}
