/*
 * Implements a lectern block that holds one book, opens it for reading, emits a short redstone
 * pulse and feeds a comparator signal from the current page. Metadata carries a two-bit facing
 * plus a powered bit; the held book and page state live in a TileEntityLectern found through
 * lecternAt. pulse sets the powered bit and schedules an update, and func_149674_a later clears
 * it, so a pulse lasts about PULSE_TICKS. Breaking the block hands back the book and, if it was
 * powered, notifies the neighbours so they lose power.
 */
package com.talvatra.mc17101.block;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageLecternPage;
import com.talvatra.mc17101.tileentity.TileEntityLectern;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.BlockContainer;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.IIcon;
import net.minecraft.util.MathHelper;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public final class BlockLectern extends BlockContainer {

    /**
     * Bits 0-1 of the metadata hold the facing (0-3) and bit 2 marks the lectern as powered, so
     * both fit in the 0-7 range.
     */
    public static final int FACING_MASK = 0x3;
    public static final int POWERED = 0x4;

    /**
     * The collision box stops one sixteenth short of a full block.
     */
    private static final float COLLISION_TOP = 15.0F / 16.0F;
    private static final int PULSE_TICKS = 2;
    private static final int POWER = 15;

    /**
     * Defaults to 0 until setRenderType is called; func_149645_b returns it unchanged.
     */
    private int renderType;

    @SideOnly(Side.CLIENT) private IIcon iconBase;
    @SideOnly(Side.CLIENT) private IIcon iconFront;
    @SideOnly(Side.CLIENT) private IIcon iconSides;
    @SideOnly(Side.CLIENT) private IIcon iconTop;

    public BlockLectern() {
        super(Material.field_151575_d);

        func_149711_c(2.5F);
        func_149672_a(field_149766_f);
        func_149663_c("lectern");
        func_149647_a(CreativeTabs.field_78028_d);

        setHarvestLevel("axe", 0);
    }

    // ---------------------------------------------------------------- Metadata

    public static int facing(int meta) { return meta & FACING_MASK; }
    public static boolean isPowered(int meta) { return (meta & POWERED) != 0; }

    public void setRenderType(int renderType) { this.renderType = renderType; }

    // -------------------------------------------------------------- Rendering

    @Override
    public int func_149645_b() { return renderType; }

    @Override
    public boolean func_149662_c() { return false; }

    @Override
    public boolean func_149686_d() { return false; }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_149651_a(IIconRegister register) {
        iconBase = register.func_94245_a("mc17101:lectern_base");
        iconFront = register.func_94245_a("mc17101:lectern_front");
        iconSides = register.func_94245_a("mc17101:lectern_sides");
        iconTop = register.func_94245_a("mc17101:lectern_top");
        // The side texture also serves as the block's default icon.
        field_149761_L = iconSides;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public IIcon func_149691_a(int side, int meta) {
        // Face 1 gets the top texture and face 0 the base; every other face shares the side
        // texture, and metadata does not change the result.
        if (side == 1) return iconTop;
        if (side == 0) return iconBase;
        return iconSides;
    }

    @SideOnly(Side.CLIENT) public IIcon iconBase() { return iconBase; }
    @SideOnly(Side.CLIENT) public IIcon iconFront() { return iconFront; }
    @SideOnly(Side.CLIENT) public IIcon iconSides() { return iconSides; }
    @SideOnly(Side.CLIENT) public IIcon iconTop() { return iconTop; }

    @Override
    public AxisAlignedBB func_149668_a(World world, int x, int y, int z) {
        return AxisAlignedBB.func_72330_a(x, y, z, x + 1, y + COLLISION_TOP, z + 1);
    }

    @Override
    public TileEntity func_149915_a(World world, int meta) {
        return new TileEntityLectern();
    }

    /**
     * Returns null when the tile at the position is missing or of another type, so each caller
     * must check before use.
     */
    private static TileEntityLectern lecternAt(IBlockAccess world, int x, int y, int z) {
        TileEntity tile = world.func_147438_o(x, y, z);
        return (tile instanceof TileEntityLectern) ? (TileEntityLectern) tile : null;
    }

    @Override
    public void func_149689_a(World world, int x, int y, int z,
            EntityLivingBase placer, ItemStack stack) {
        // Turns the placer's yaw into a quarter-turn index; the & 3 wraps negative results, so -1
        // becomes 3 and 4 becomes 0.
        int facing = MathHelper.func_76128_c(placer.field_70177_z * 4.0F / 360.0F + 0.5) & 3;
        // Writing the facing alone also leaves the powered bit clear on a fresh lectern.
        world.func_72921_c(x, y, z, facing, 2);
    }

    // --------------------------------------------------------- Book interaction

    public static boolean isBook(ItemStack stack) {
        // Null-safe, so an empty hand simply counts as not a book.
        return stack != null
                && (stack.func_77973_b() == Items.field_151164_bB
                        || stack.func_77973_b() == Items.field_151099_bA);
    }

    @Override
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player,
            int side, float hitX, float hitY, float hitZ) {
        TileEntityLectern lectern = lecternAt(world, x, y, z);
        // Without a lectern tile the interaction is refused.
        if (lectern == null) return false;

        if (lectern.hasBook()) {
            // The GUI opens only where field_72995_K is set; the other side counts the read and
            // sends the tile's data packet followed by a MessageLecternPage for this position.
            if (world.field_72995_K) {
                OnePointSevenMod.proxy.openLecternGui(player, lectern);
            } else {
                PlayerActionStats.increment(player, PlayerActionStats.lecternBooksRead, 1);
                if (player instanceof EntityPlayerMP) {
                    EntityPlayerMP reader = (EntityPlayerMP) player;
                    reader.field_71135_a.func_147359_a(lectern.func_145844_m());
                    NetworkHandler.sendTo(new MessageLecternPage(x, y, z, -1), reader);
                }
            }
            // Returning true on both sides marks the click as handled even though only one side
            // acts.
            return true;
        }

        ItemStack held = player.func_71045_bC();
        // A book can be placed only when the player's field_75099_e capability is set and the
        // lectern is empty.
        if (isBook(held) && player.field_71075_bZ.field_75099_e) {
            if (!world.field_72995_K) {
                // Stores a one-item copy, so the player's stack is never placed on the lectern
                // itself.
                ItemStack placed = held.func_77946_l();
                placed.field_77994_a = 1;
                lectern.setBook(placed);
                // The short-circuit means the held count is decremented only when field_75098_d is
                // false; at zero the current hotbar slot is emptied.
                if (!player.field_71075_bZ.field_75098_d
                        && --held.field_77994_a <= 0) {
                    player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void func_149749_a(World world, int x, int y, int z, Block block, int meta) {
        TileEntityLectern lectern = lecternAt(world, x, y, z);
        if (lectern != null && lectern.hasBook()) {
            // The book goes back into the world before the inherited handling runs and the tile is
            // gone.
            func_149642_a(world, x, y, z, lectern.getBook());
        }
        super.func_149749_a(world, x, y, z, block, meta);

        // A lectern broken mid-pulse would leave neighbours powered, so they and the block below
        // are told to update.
        if (isPowered(meta)) {
            world.func_147459_d(x, y, z, block);
            world.func_147459_d(x, y - 1, z, block);
        }
    }

    /**
     * Every drop uses damage 0, so no facing or power bits carry over to the item.
     */
    @Override
    public int func_149692_a(int meta) { return 0; }

    // ------------------------------------------------------------------- Signal

    public static void pulse(World world, int x, int y, int z) {
        Block block = world.func_147439_a(x, y, z);
        // Does nothing when the position holds some other block.
        if (!(block instanceof BlockLectern)) return;
        int meta = world.func_72805_g(x, y, z);
        // Only the first pulse sets the bit and notifies the block below; a repeated call only
        // schedules another update.
        if (!isPowered(meta)) {
            world.func_72921_c(x, y, z, meta | POWERED, 1);
            world.func_147459_d(x, y - 1, z, block);
        }
        world.func_147464_a(x, y, z, block, PULSE_TICKS);
    }

    @Override
    public void func_149674_a(World world, int x, int y, int z, Random random) {
        int meta = world.func_72805_g(x, y, z);
        // Clears the powered bit and notifies the block below so the pulse ends.
        if (isPowered(meta)) {
            world.func_72921_c(x, y, z, meta & ~POWERED, 1);
            world.func_147459_d(x, y - 1, z, this);
        }
    }

    @Override
    public boolean func_149744_f() { return true; }

    @Override
    public int func_149709_b(IBlockAccess world, int x, int y, int z, int side) {
        return isPowered(world.func_72805_g(x, y, z)) ? POWER : 0;
    }

    @Override
    public int func_149748_c(IBlockAccess world, int x, int y, int z, int side) {
        // Strong power is given only through side 1, while weak power on every side comes from
        // func_149709_b.
        return (side == 1 && isPowered(world.func_72805_g(x, y, z))) ? POWER : 0;
    }

    // ---------------------------------------------------- Comparator readout

    @Override
    public boolean func_149740_M() { return true; }

    @Override
    public int func_149736_g(World world, int x, int y, int z, int side) {
        TileEntityLectern lectern = lecternAt(world, x, y, z);
        // An empty lectern reads as 0, below the 1-15 range comparatorOutput returns.
        if (lectern == null || !lectern.hasBook()) return 0;
        return comparatorOutput(lectern.getPage(), lectern.pageCount());
    }

    // Maps the page position within the book to a signal from 1 to 15.
    public static int comparatorOutput(int page, int pageCount) {
        // For 5 pages, page 0 gives share 0 and page 4 gives share 1; a book of 0 or 1 pages
        // counts as the last page.
        float share = pageCount > 1 ? (float) page / (pageCount - 1) : 1.0F;
        // Scales the share to 0-14 and adds 1, so page 2 of 5 gives 0.5 * 14 + 1 = 8 and the last
        // page gives 15.
        return MathHelper.func_76141_d(share * 14.0F) + 1;
    }
}
