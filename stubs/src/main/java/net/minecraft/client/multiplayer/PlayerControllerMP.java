// Stand-in for Minecraft 1.7.10: net.minecraft.client.multiplayer.PlayerControllerMP (no registry serves it); only what this mod uses.
package net.minecraft.client.multiplayer;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

public class PlayerControllerMP {
    public boolean func_78760_a(EntityPlayer player, World world, ItemStack stack, int x, int y, int z, int side, Vec3 hit) { return false; }
    public void func_78764_a(EntityPlayer player, Entity target) {}
    public boolean func_78768_b(EntityPlayer player, Entity target) { return false; }
    public void func_78761_a(ItemStack stack, int slot) {}
    /**
     * Returns null without a packet; Minecraft performs the slot click and sends it to the server.
     */
    public ItemStack func_78753_a(int windowId, int slot, int button, int mode, EntityPlayer player) { return null; }
    public void func_78765_e() {}
    public void func_78743_b(int x, int y, int z, int side) {}
    public boolean func_78758_h() { return false; }
}
