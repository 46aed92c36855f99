package com.talvatra.mc17101.client;

import com.talvatra.mc17101.client.gui.ImprovedBookGui;
import com.talvatra.mc17101.tileentity.TileEntityLectern;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/** Client-only lectern work, kept out of the common classes so that no
 * server sees a reference to it. */
@SideOnly(Side.CLIENT)
public final class LecternClient {

    private LecternClient() {}

    /** Opens the lectern's book, if it has one. */
    public static void open(EntityPlayer player, TileEntityLectern lectern) {
        // Does nothing for a missing lectern or one without a book.
        if (lectern == null || !lectern.hasBook()) {
            return;
        }
        Minecraft.func_71410_x().func_147108_a(ImprovedBookGui.forLectern(player, lectern));
    }

    /**
     * A page announced by the server for the lectern at the given position.
     *
     * Page {@code -1} opens the book, unless a book screen is already open;
     * any other page is stored on the lectern.
     */
    public static void applyPage(int x, int y, int z, int page) {
        Minecraft mc = Minecraft.func_71410_x();
        World world = mc.field_71441_e;
        // Ignores updates that arrive with no world loaded, or when the position no longer holds a
        // lectern.
        if (world == null) {
            return;
        }
        TileEntity tile = world.func_147438_o(x, y, z);
        if (!(tile instanceof TileEntityLectern)) {
            return;
        }
        if (page == -1) {
            // Does not stack a second book screen, and needs a client player to open the book for.
            if (!(mc.field_71462_r instanceof ImprovedBookGui) && mc.field_71439_g != null) {
                open(mc.field_71439_g, (TileEntityLectern) tile);
            }
            return;
        }
        ((TileEntityLectern) tile).setPageFromServer(page);
    }
}
