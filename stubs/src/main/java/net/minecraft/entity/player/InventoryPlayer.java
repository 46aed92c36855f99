// Stand-in for Minecraft 1.7.10: net.minecraft.entity.player.InventoryPlayer (no registry serves it); only what this mod uses.
package net.minecraft.entity.player;

import net.minecraft.inventory.IInventory;

public class InventoryPlayer implements IInventory {
}
