// Stand-in for Minecraft 1.7.10: net.minecraft.server.management.ItemInWorldManager (no registry serves it); only what this mod uses.
package net.minecraft.server.management;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;

public class ItemInWorldManager {
    public World field_73092_a;
    public EntityPlayerMP field_73090_b;

    private WorldSettings.GameType field_73091_c = WorldSettings.GameType.NOT_SET;

    public ItemInWorldManager(World world) {
        this.field_73092_a = world;
    }

    public WorldSettings.GameType func_73081_b() {
        return field_73091_c;
    }

    public void func_73074_a(int x, int y, int z, int side) {
    }

    /** Breaking a block; the stand-in world changes no blocks. */
    public boolean func_73084_b(int x, int y, int z) {
        return false;
    }

    public boolean func_73085_a(EntityPlayer player, World world, ItemStack stack) {
        return false;
    }

    /** A right click on a block: the held item's use, when there is one. */
    public boolean func_73078_a(EntityPlayer player, World world, ItemStack stack, int x, int y, int z, int side,
            float hitX, float hitY, float hitZ) {
        return stack != null && stack.func_77943_a(player, world, x, y, z, side, hitX, hitY, hitZ);
    }
}
