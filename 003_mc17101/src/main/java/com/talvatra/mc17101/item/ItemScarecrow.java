package com.talvatra.mc17101.item;

import com.talvatra.mc17101.block.BlockScarecrow;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Facing;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/**
 * Item form of the scarecrow. One use places the whole three-block column (post, body, head),
 * turned to face the player.
 */
public final class ItemScarecrow extends ItemBlock {

    public ItemScarecrow(Block block) {
        super(block);
    }

    @Override
    public boolean func_77648_a(ItemStack stack, EntityPlayer player, World world, int x, int y, int z,
            int side, float hitX, float hitY, float hitZ) {
        if (stack.field_77994_a <= 0) return false;
        // A replaceable block such as tall grass is placed into; anything else is placed against.
        if (!world.func_147439_a(x, y, z).isReplaceable(world, x, y, z)) {
            x += Facing.field_71586_b[side];
            y += Facing.field_71587_c[side];
            z += Facing.field_71585_d[side];
        }
        BlockScarecrow scarecrow = (BlockScarecrow) field_150939_a;
        for (int part = 0; part < BlockScarecrow.HEIGHT; part++) {
            if (!player.func_82247_a(x, y + part, z, side, stack)) return false;
        }
        // Checks the support under the post and free space for all three parts.
        if (!scarecrow.func_149742_c(world, x, y, z)) return false;

        // The player's horizontal direction (0 south, 1 west, 2 north, 3 east), turned around so
        // the scarecrow faces the player.
        int looking = MathHelper.func_76128_c(player.field_70177_z * 4.0F / 360.0F + 0.5D) & 3;
        int facing = (looking + 2) & 3;
        // Flag 2 places without neighbour updates: a part placed alone is not intact yet and
        // would remove itself. The neighbours are told once the column is whole.
        for (int part = 0; part < BlockScarecrow.HEIGHT; part++) {
            world.func_147465_d(x, y + part, z, scarecrow, BlockScarecrow.meta(part, facing), 2);
        }
        for (int part = 0; part < BlockScarecrow.HEIGHT; part++) {
            world.func_147459_d(x, y + part, z, scarecrow);
        }
        world.func_72908_a(x + 0.5D, y + 0.5D, z + 0.5D, scarecrow.field_149762_H.func_150496_b(),
                (scarecrow.field_149762_H.func_150497_c() + 1.0F) / 2.0F,
                scarecrow.field_149762_H.func_150494_d() * 0.8F);
        --stack.field_77994_a;
        return true;
    }
}
