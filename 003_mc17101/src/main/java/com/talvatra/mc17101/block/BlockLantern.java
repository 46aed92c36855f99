/*
 * A light-emitting block that either stands on the block below or hangs beneath the block above,
 * storing the mode in its metadata. Placement chooses the mode from the clicked face and the
 * support available. Bounds follow the stored mode. Neighbor updates re-check support and drop the
 * block when it fails.
 */
package com.talvatra.mc17101.block;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.block.BlockFence;
import net.minecraft.block.BlockPane;
import net.minecraft.block.BlockWall;
import net.minecraft.block.material.Material;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Lantern. A light source with two mounting variants:
 *  - standing (meta 0) — on the block below;
 *  - hanging  (meta 1) — under a solid face, fence, wall or pane.
 */
public final class BlockLantern extends Block {

    public static final int STANDING = 0;
    public static final int HANGING  = 1;

    /**
     * Returned unchanged by func_149645_b and 0 until setRenderType runs; one value serves every
     * lantern, since the block instance is shared.
     */
    private int renderType = 0;

    public BlockLantern() {
        super(Material.field_151573_f);
        func_149711_c(3.5F);
        func_149752_b(17.5F / 3.0F);
        func_149672_a(field_149777_j);
        func_149715_a(1.0F); // lightValue 1.0
        func_149663_c("lantern");
        func_149658_d("mc17101:lantern");
        func_149647_a(CreativeTabs.field_78031_c);
        setHarvestLevel("pickaxe", 0);
        // Sets the standing box at construction so default bounds exist before any position-based
        // query.
        func_149683_g();
    }

    public void setRenderType(int renderType) {
        this.renderType = renderType;
    }

    @Override
    public int func_149645_b() {
        return renderType;
    }

    @Override
    public boolean func_149662_c() {
        return false;
    }

    @Override
    public boolean func_149686_d() {
        return false;
    }

    @SideOnly(Side.CLIENT)
    @Override
    public String func_149702_O() {
        return "mc17101:lantern";
    }

    @Override
    public void func_149683_g() {
        // Standing box is 6/16 wide and centred (0.3125 to 0.6875), rising 9/16 from the floor.
        func_149676_a(0.3125F, 0.0F, 0.3125F, 0.6875F, 0.5625F, 0.6875F);
    }

    @Override
    public void func_149719_a(IBlockAccess world, int x, int y, int z) {
        if (world.func_72805_g(x, y, z) == HANGING) {
            // Hanging box keeps the same width but is raised 1/16, spanning 1/16 to 10/16.
            func_149676_a(0.3125F, 0.0625F, 0.3125F, 0.6875F, 0.625F, 0.6875F);
        } else {
            func_149683_g();
        }
    }

    @Override
    public AxisAlignedBB func_149668_a(World world, int x, int y, int z) {
        // Bounds are shared fields, so they are set from this position's metadata before the
        // superclass reads them; otherwise the shape of the last lantern queried would leak in.
        func_149719_a(world, x, y, z);
        return super.func_149668_a(world, x, y, z);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public AxisAlignedBB func_149633_g(World world, int x, int y, int z) {
        func_149719_a(world, x, y, z);
        return super.func_149633_g(world, x, y, z);
    }

    private static boolean canStand(World world, int x, int y, int z) {
        return world.func_147439_a(x, y - 1, z).canPlaceTorchOnTop(world, x, y - 1, z);
    }

    private static boolean canHang(World world, int x, int y, int z) {
        // Fences, walls and panes count as supports even though their bottom face is not solid.
        Block above = world.func_147439_a(x, y + 1, z);
        return world.isSideSolid(x, y + 1, z, ForgeDirection.DOWN)
                || above instanceof BlockFence
                || above instanceof BlockWall
                || above instanceof BlockPane;
    }

    @Override
    public boolean func_149742_c(World world, int x, int y, int z) {
        // Needs the usual replaceability check plus support for at least one mode.
        return super.func_149742_c(world, x, y, z)
                && (canStand(world, x, y, z) || canHang(world, x, y, z));
    }

    @Override
    public int func_149660_a(World world, int x, int y, int z, int side,
                           float hitX, float hitY, float hitZ, int meta) {
        // Side 0 means the underside of a block was clicked, so hanging is preferred there;
        // otherwise standing wins, and the fallback to hanging is covered by func_149742_c having
        // required some support.
        if (side == 0 && canHang(world, x, y, z)) {
            return HANGING;
        }
        return canStand(world, x, y, z) ? STANDING : HANGING;
    }

    @Override
    public boolean func_149718_j(World world, int x, int y, int z) {
        // Only the stored mode's support counts, so a standing lantern loses its floor and breaks
        // even under a ceiling.
        return world.func_72805_g(x, y, z) == HANGING
                ? canHang(world, x, y, z)
                : canStand(world, x, y, z);
    }

    @Override
    public void func_149695_a(World world, int x, int y, int z, Block neighbor) {
        if (!func_149718_j(world, x, y, z)) {
            func_149697_b(world, x, y, z, world.func_72805_g(x, y, z), 0);
            world.func_147468_f(x, y, z);
        }
    }

    @Override
    public int func_149692_a(int meta) {
        // Both modes drop meta 0, so a picked-up hanging lantern is placed again by the normal
        // rules.
        return 0;
    }
}
