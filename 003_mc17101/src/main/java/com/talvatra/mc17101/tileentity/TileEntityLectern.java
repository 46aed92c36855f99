/*
 * Holds a lectern's book stack and open page index, saves both to NBT and sends them to clients in
 * the block's description packet. Setting or removing the book resets the page to 0 and resends
 * the whole block through changed(). Turning a page on the server instead pulses the block via
 * BlockLectern and sends a small MessageLecternPage to each player watching the lectern's chunk.
 * On the client that message is applied through setPageFromServer.
 */
package com.talvatra.mc17101.tileentity;

import com.talvatra.mc17101.block.BlockLectern;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageLecternPage;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.server.management.PlayerManager;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.Constants;

/**
 * The data half of {@link BlockLectern}: which book rests on it and which page is open.
 */
public final class TileEntityLectern extends TileEntity {

    private static final String TAG_BOOK = "Book";
    private static final String TAG_PAGE = "Page";

    private ItemStack book;
    private int page;

    @Override
    public boolean canUpdate() {
        return false;
    }

    public ItemStack getBook() {
        return book;
    }

    public boolean hasBook() {
        return book != null;
    }

    public int getPage() {
        return page;
    }

    /** Page count of {@code book}, always at least 1. */
    public static int pageCount(ItemStack book) {
        // A stack with no tag counts as one page, and an empty pages list is raised from 0 to 1,
        // so setPage's clamp range is never empty.
        if (book == null || !book.func_77942_o()) {
            return 1;
        }
        int count = book.func_77978_p()
            .func_150295_c("pages", Constants.NBT.TAG_STRING)
            .func_74745_c();
        return Math.max(1, count);
    }

    public int pageCount() {
        return pageCount(book);
    }

    public void setBook(ItemStack book) {
        this.book = book;
        // A new book always opens at page 0, so an index left over from the previous book cannot
        // point past the new one's end.
        this.page = 0;
        changed();
    }

    /** @return the removed book, or null when none was there */
    public ItemStack removeBook() {
        ItemStack taken = book;
        book = null;
        page = 0;
        changed();
        return taken;
    }

    private void changed() {
        func_70296_d();
        if (field_145850_b != null) {
            // resend the block to clients
            field_145850_b.func_147471_g(field_145851_c, field_145848_d, field_145849_e);
        }
    }

    /**
     * Turn to a page, clamped to the book. Server-side this also pulses the block and syncs every
     * watcher.
     *
     * @return true when the page actually changed
     */
    public boolean setPage(int requested) {
        if (book == null) {
            return false;
        }
        // Example: with 3 pages, setPage(5) becomes 2 and setPage(-1) becomes 0; if that equals
        // the current page, nothing is marked or sent and false is returned.
        int clamped = MathHelper.func_76125_a(requested, 0, pageCount() - 1);
        if (clamped == page) {
            return false;
        }
        page = clamped;
        // This only marks the tile entity dirty; unlike changed() the block is not resent, because
        // watchers get the page through the message below.
        func_70296_d();

        if (field_145850_b instanceof WorldServer) {
            BlockLectern.pulse(field_145850_b, field_145851_c, field_145848_d, field_145849_e);
            sendPageToWatchers((WorldServer) field_145850_b);
        }

        return true;
    }

    /**
     * Sends the new page to every player watching the chunk this lectern is in.
     */
    private void sendPageToWatchers(WorldServer world) {
        MessageLecternPage msg = new MessageLecternPage(field_145851_c, field_145848_d, field_145849_e, page);
        PlayerManager manager = world.func_73040_p();
        // Shifting right by 4 divides by 16 rounding down, so x = 37 gives chunk 2 and x = -1
        // gives chunk -1.
        int cx = field_145851_c >> 4;
        int cz = field_145849_e >> 4;

        for (Object o : world.field_73010_i) {
            if (!(o instanceof EntityPlayerMP)) {
                continue;
            }
            EntityPlayerMP player = (EntityPlayerMP) o;
            if (manager.func_72694_a(player, cx, cz)) {
                NetworkHandler.sendTo(msg, player);
            }
        }
    }

    /** Client-side page update from {@link MessageLecternPage}; negative pages become 0. */
    public void setPageFromServer(int newPage) {
        this.page = Math.max(0, newPage);
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        this.book = tag.func_150297_b(TAG_BOOK, Constants.NBT.TAG_COMPOUND)
            ? ItemStack.func_77949_a(tag.func_74775_l(TAG_BOOK))
            : null;
        // A missing Page key reads as 0 and negatives become 0, but a page past the book's end is
        // kept as stored.
        this.page = Math.max(0, tag.func_74762_e(TAG_PAGE));
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        // With no book the Book key is left out, which the reader turns back into null.
        if (book != null) {
            NBTTagCompound bookTag = new NBTTagCompound();
            book.func_77955_b(bookTag);
            tag.func_74782_a(TAG_BOOK, bookTag);
        }
        tag.func_74768_a(TAG_PAGE, page);
    }

    @Override
    public Packet func_145844_m() {
        NBTTagCompound tag = new NBTTagCompound();
        func_145841_b(tag);
        // The packet carries the whole saved tag, book and page, which onDataPacket feeds back
        // through the NBT reader on the client.
        return new S35PacketUpdateTileEntity(field_145851_c, field_145848_d, field_145849_e, 1, tag);
    }

    @Override
    public void onDataPacket(NetworkManager net, S35PacketUpdateTileEntity packet) {
        func_145839_a(packet.func_148857_g());
    }
}
