// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntityMobSpawner (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class TileEntityMobSpawner extends TileEntity {
    private final MobSpawnerBaseLogic field_145882_a = new MobSpawnerBaseLogic() { };

    public MobSpawnerBaseLogic func_145881_a() {
        return field_145882_a;
    }
}
