// Stand-in for Minecraft 1.7.10: net.minecraft.network.play.server.S2FPacketSetSlot (no registry serves it); only what this mod uses.
package net.minecraft.network.play.server;

import net.minecraft.item.ItemStack;
import net.minecraft.network.Packet;

public class S2FPacketSetSlot extends Packet {
    public S2FPacketSetSlot(int windowId, int slot, ItemStack stack) {
    }
}
