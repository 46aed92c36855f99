package com.talvatra.mc17101.item;

import com.talvatra.mc17101.entity.passive.EntityCamera;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Camera item. Right-clicking a block's top places an EntityCamera on top of
 * the block's collision shape, facing the player, spending one item in
 * survival.
 * <p>
 * The placed camera inherits this stack's damage.
 */
public final class ItemCamera extends Item {

    private static final int SIDE_TOP = ForgeDirection.UP.ordinal();
    private static final float PLACEMENT_YAW_OFFSET = 180.0F;

    public ItemCamera() {
        func_77655_b("camera");
        func_111206_d("mc17101:Camera_(item)");
        func_77637_a(CreativeTabs.field_78040_i);
        func_77625_d(1);
        func_77656_e(10);
    }

    @Override
    public boolean func_77648_a(ItemStack stack, EntityPlayer player, World world,
                                int x, int y, int z, int side, float hitX, float hitY, float hitZ) {

        if (side != SIDE_TOP) return false;

        // A fully broken camera can't be placed.
        if (stack.func_77960_j() >= stack.func_77958_k()) return false;
        // The client reports success without placing anything. The server alone spawns the camera
        // and spends the item.
        if (world.field_72995_K) return true;

        EntityCamera camera = new EntityCamera(world);
        camera.setCameraDamage(stack.func_77960_j());
        // The camera is centred on the block at the top of its collision shape. Its yaw is turned
        // 180 degrees from the player's so it faces them.
        camera.func_70012_b(x + 0.5D, standingHeight(world, x, y, z), z + 0.5D,
                MathHelper.func_76142_g(player.field_70177_z + PLACEMENT_YAW_OFFSET), 0.0F);

        // The camera must stay inside world height and be free of blocking entities and block
        // collisions. Any failure, including a refused spawn, keeps the item.
        if (camera.field_70121_D.field_72338_b < 0.0D
                || camera.field_70121_D.field_72337_e > world.func_72800_K()
                || !world.func_72917_a(camera.field_70121_D, player)
                || !world.func_72945_a(camera, camera.field_70121_D).isEmpty()
                || !world.func_72838_d(camera)) {
            return false;
        }

        if (!player.field_71075_bZ.field_75098_d) stack.field_77994_a--;
        return true;
    }

    /**
     * Returns the Y the camera stands at for the clicked block.
     */
    static double standingHeight(World world, int x, int y, int z) {

        Block block = world.func_147439_a(x, y, z);

        // Probe the block's collision boxes so the camera stands on their top
        // rather than always one block up.
        List<AxisAlignedBB> boxes = new ArrayList<AxisAlignedBB>();
        try {
            // The probe box reaches from just below y up to y + 2, so collision shapes taller than
            // one block still count.
            block.func_149743_a(world, x, y, z,
                    AxisAlignedBB.func_72330_a(x, y - 0.01D, z, x + 1, y + 2, z + 1),
                    boxes, null);
        } catch (RuntimeException ex) {
            // Some blocks may throw here; fall back to one block up.
            return y + 1.0D;
        }

        // A block with no collision stands the camera at y itself if it is replaceable, and one
        // block up otherwise.
        if (boxes.isEmpty()) return block.isReplaceable(world, x, y, z) ? (double) y : y + 1.0D;

        double top = y;
        // For example, a top at y + 0.5 gives y + 0.5, and one at y + 1.5 gives y + 1.5.
        for (AxisAlignedBB box : boxes) top = Math.max(top, box.field_72337_e);
        return top;
    }
}
