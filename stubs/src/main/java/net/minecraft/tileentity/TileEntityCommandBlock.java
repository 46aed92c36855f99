// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntityCommandBlock (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class TileEntityCommandBlock extends TileEntity {
    private final net.minecraft.command.server.CommandBlockLogic field_145994_a = new net.minecraft.command.server.CommandBlockLogic() { };

    public net.minecraft.command.server.CommandBlockLogic func_145993_a() {
        return field_145994_a;
    }
}
