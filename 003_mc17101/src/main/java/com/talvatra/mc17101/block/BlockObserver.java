/*
 * Implements an observer block that faces one of six directions and gives a two-tick redstone
 * pulse out of its back when it receives a scheduled update. Bits 0-2 of the metadata hold the
 * facing and bit 3 the powered state. func_149674_a toggles that bit, scheduling a second update
 * when it turns it on, and each change calls updateBehind so the block on the far side sees the
 * new power. Placement and breaking also clear stale power, and the texture chosen for each face
 * depends on facing and power.
 */
package com.talvatra.mc17101.block;

import com.talvatra.mc17101.client.render.block.MirroredIcon;
import com.talvatra.mc17101.core.Observers;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Facing;
import net.minecraft.util.IIcon;
import net.minecraft.util.Vec3;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public final class BlockObserver extends Block {

    /**
     * Bit 3 sits above the three facing bits, so clearing it with & 0x7 keeps the facing.
     */
    public static final int POWERED = 0x8;

    @SideOnly(Side.CLIENT) private IIcon front;
    @SideOnly(Side.CLIENT) private IIcon back;
    @SideOnly(Side.CLIENT) private IIcon backOn;
    @SideOnly(Side.CLIENT) private IIcon side;
    @SideOnly(Side.CLIENT) private IIcon top;
    @SideOnly(Side.CLIENT) private IIcon topMirrored;
    /**
     * Set from outside through setRenderType; 0 until then.
     */
    private int renderType = 0;

    public BlockObserver() {
        super(Material.field_151576_e);
        func_149711_c(3.0F);
        func_149752_b(5.0F);
        func_149672_a(field_149769_e);
        func_149663_c("observer");
        func_149647_a(CreativeTabs.field_78028_d);
        setHarvestLevel("pickaxe", 0);
    }

    // ---------------------------------------------------------------- Metadata

    public static int facing(int meta) { return Math.min(meta & 0x7, 5); }

    public void setRenderType(int renderType) { this.renderType = renderType; }

    // -------------------------------------------------------------- Rendering

    @Override
    public int func_149645_b() { return renderType; }

    @Override
    public void func_149689_a(World world, int x, int y, int z,
            EntityLivingBase placer, ItemStack stack) {
        // Stores only the facing, with the powered bit clear.
        world.func_72921_c(x, y, z, lookDirection(placer), 2);
    }

    // Picks the side along the dominant axis of the entity's look vector.
    public static int lookDirection(EntityLivingBase entity) {
        Vec3 look = entity.func_70676_i(1.0F);
        double ax = Math.abs(look.field_72450_a);
        double ay = Math.abs(look.field_72448_b);
        double az = Math.abs(look.field_72449_c);
        // Ties favour the vertical axis and then x, so look (0.3, -0.8, 0.5) gives 0 and (0.6,
        // 0.1, -0.6) gives 5.
        if (ay >= ax && ay >= az) return look.field_72448_b < 0 ? 0 : 1;
        if (ax >= az) return look.field_72450_a < 0 ? 4 : 5;
        return look.field_72449_c < 0 ? 2 : 3;
    }

    @Override
    public void func_149674_a(World world, int x, int y, int z, Random random) {
        int meta = world.func_72805_g(x, y, z);
        // A powered observer turns off here; an unpowered one turns on and schedules the update
        // two ticks later that will turn it off, giving a pulse of two ticks.
        if ((meta & POWERED) != 0) {
            world.func_72921_c(x, y, z, meta & ~POWERED, 2);
        } else {
            world.func_72921_c(x, y, z, meta | POWERED, 2);
            world.func_147464_a(x, y, z, this, 2);
        }
        // Both branches notify the block behind, so it sees the pulse start and end.
        updateBehind(world, x, y, z, facing(meta));
    }

    // Notifies the block on the side opposite the facing, and its neighbours.
    public void updateBehind(World world, int x, int y, int z, int facing) {
        // Subtracting the facing offsets picks the block one step behind the front face.
        int bx = x - Facing.field_71586_b[facing];
        int by = y - Facing.field_71587_c[facing];
        int bz = z - Facing.field_71585_d[facing];
        world.func_147460_e(bx, by, bz, this);
        world.func_147441_b(bx, by, bz, this, facing);
    }

    @Override
    public void func_149726_b(World world, int x, int y, int z) {
        // Only the server clears power left in the metadata of a newly added observer.
        if (world.field_72995_K) return;
        int meta = world.func_72805_g(x, y, z);
        if ((meta & POWERED) == 0) return;
        // meta & 0x7 keeps the facing and drops bit 3; the write runs inside Observers.quietly.
        Observers.quietly(() -> world.func_72921_c(x, y, z, meta & 0x7, 2));
        updateBehind(world, x, y, z, facing(meta));
    }

    @Override
    public void func_149749_a(World world, int x, int y, int z, Block block, int meta) {
        super.func_149749_a(world, x, y, z, block, meta);
        // Notifies the block behind only when the removed observer was powered and the position
        // does not now hold Blocks.field_150326_M.
        if (!world.field_72995_K && (meta & POWERED) != 0
                && world.func_147439_a(x, y, z) != Blocks.field_150326_M) {
            updateBehind(world, x, y, z, facing(meta));
        }
    }

    @Override
    public boolean func_149744_f() { return true; }

    @Override
    public int func_149709_b(IBlockAccess world, int x, int y, int z, int side) {
        int meta = world.func_72805_g(x, y, z);
        // Gives 15 only while powered and only for the side equal to the facing.
        return ((meta & POWERED) != 0 && facing(meta) == side) ? 15 : 0;
    }

    @Override
    public int func_149748_c(IBlockAccess world, int x, int y, int z, int side) {
        // Strong power equals weak power on every side.
        return func_149709_b(world, x, y, z, side);
    }

    // -------------------------------------------------------------- Textures

    @Override
    @SideOnly(Side.CLIENT)
    public void func_149651_a(IIconRegister register) {
        front = register.func_94245_a("mc17101:observer_front");
        back = register.func_94245_a("mc17101:observer_back");
        backOn = register.func_94245_a("mc17101:observer_back_on");
        side = register.func_94245_a("mc17101:observer_side");
        top = register.func_94245_a("mc17101:observer_top");
        // A mirrored copy of the top texture is used on the vertical faces of a horizontal
        // observer.
        topMirrored = new MirroredIcon(top);
        field_149761_L = front;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public IIcon func_149691_a(int face, int meta) {
        int facing = facing(meta);
        // The front face shows the front texture; the face listed for the facing in
        // Facing.field_71588_a shows the back, lit while powered.
        if (face == facing) return front;
        if (face == Facing.field_71588_a[facing])
            return (meta & POWERED) != 0 ? backOn : back;
        // For horizontal facings faces 0 and 1 take the mirrored top; for vertical facings faces 2
        // and 3 take the top, and every remaining face takes the side texture.
        if (facing >= 2) return face < 2 ? topMirrored : side;
        return (face == 2 || face == 3) ? top : side;
    }

    // --------------------------------------------------------------- Tooling

    public static boolean isObserver(Block block) { return block instanceof BlockObserver; }
}
