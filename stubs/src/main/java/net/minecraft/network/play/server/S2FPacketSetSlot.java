// Stand-in for Minecraft 1.7.10: net.minecraft.network.play.server.S2FPacketSetSlot (no registry serves it); only what this mod uses.
package net.minecraft.network.play.server;

import net.minecraft.item.ItemStack;
import net.minecraft.network.Packet;

public class S2FPacketSetSlot extends Packet {
    private int field_149179_a;
    private int field_149177_b;
    private ItemStack field_149178_c;

    public S2FPacketSetSlot(int windowId, int slot, ItemStack stack) {
        this.field_149179_a = windowId;
        this.field_149177_b = slot;
        this.field_149178_c = stack == null ? null : stack.func_77946_l();
    }
}
