/*
 * Decodes a client's edit to a book and applies it on the server to the quill in a chosen hotbar
 * slot or in hand. fromBytes never throws on bad input: it drains the buffer and leaves bookStack
 * null, and process then ignores the message without a reply. The handler checks the sender's
 * message rate, then runs process on the server thread through scheduleServer. process checks
 * slot, item types, page count and length, and title in that order. It builds the new tag, then
 * checks its compressed size, and only after every check passes does it change the held stack.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.BookPhotos;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ChatComponentTranslation;

/**
 * Client → server edit for a Book and Quill. {@code hotbarSlot} is the hotbar slot of the
 * held quill (0–8), or -1 to use the currently held item.
 */
public final class MessageUpdateBook implements IMessage {

    /**
     * Payloads above this many readable bytes are drained without being decoded.
     */
    private static final int MAX_PACKET_BYTES = 524_288; // 512 KB
    private static final int MAX_BOOK_PAGES = 200;
    private static final int MAX_PAGE_CHARS = 1024;
    private static final int MAX_TITLE_CHARS = 16;
    private static final int NBT_STRING_TYPE = 8;
    /**
     * Measured on the finished tag (held tag plus the client's pages and the server-chosen
     * author), not on the client's stack.
     */
    private static final int MAX_COMPRESSED_TAG_BYTES = 30_000;

    /**
     * Returns the length of the compressed serialized tag. An IOException maps to
     * Integer.MAX_VALUE so that the size check in process rejects the edit.
     */
    private static int compressedBytes(NBTTagCompound tag) {
        try {
            return CompressedStreamTools.func_74798_a(tag).length;
        } catch (IOException exception) {
            return Integer.MAX_VALUE;
        }
    }

    private ItemStack bookStack;
    private boolean signing;
    private int hotbarSlot = -1;

    public MessageUpdateBook() {}

    public MessageUpdateBook(ItemStack bookStack, boolean signing, int hotbarSlot) {
        this.bookStack = bookStack;
        this.signing = signing;
        this.hotbarSlot = hotbarSlot;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Shorter or oversized payloads are skipped in full, so no bytes stay unread, and the
        // message is marked empty.
        if (buf.readableBytes() > MAX_PACKET_BYTES || buf.readableBytes() < 3) {
            buf.skipBytes(buf.readableBytes());
            bookStack = null;
            signing = false;
            return;
        }
        try {
            // Malformed item data can throw while decoding; catching it drains the rest and turns
            // the message into a no-op.
            bookStack = ByteBufUtils.readItemStack(buf);
        } catch (RuntimeException malformedPacket) {
            buf.skipBytes(buf.readableBytes());
            bookStack = null;
            signing = false;
            return;
        }
        // A stack with no boolean after it is incomplete and is treated as no book.
        if (!buf.isReadable()) {
            bookStack = null;
            signing = false;
            return;
        }
        // Read in the same order toBytes writes. A missing trailing slot byte falls back to -1,
        // the held item.
        this.signing = buf.readBoolean();
        // Signed read so that -1 written by toBytes survives the round trip.
        this.hotbarSlot = buf.isReadable() ? (int) buf.readByte() : -1;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        // writeByte keeps the low 8 bits, so -1 goes out as 0xFF and the signed read in fromBytes
        // restores it.
        ByteBufUtils.writeItemStack(buf, bookStack);
        buf.writeBoolean(signing);
        buf.writeByte(hotbarSlot);
    }

    public static final class Handler implements IMessageHandler<MessageUpdateBook, IMessage> {

        @Override
        public IMessage onMessage(final MessageUpdateBook message, final MessageContext ctx) {
            // Messages that fail the ingress check are dropped here, before any work is scheduled.
            if (!NetworkThreadUtil.allowServerIngress(ctx, MessageUpdateBook.class, 30, 10_000L)) {
                return null;
            }
            NetworkThreadUtil.scheduleServer(ctx, player -> process(message, player));
            return null;
        }

        private static void process(MessageUpdateBook message, EntityPlayerMP player) {
            // Only 9 and above is rejected. Any negative value, such as -1 or -5, takes the else
            // branch and uses the currently held item.
            if (message.hotbarSlot >= 9) {
                reject(player);
                return;
            }
            ItemStack held;
            if (message.hotbarSlot >= 0) {
                held = player.field_71071_by.func_70301_a(message.hotbarSlot);
            } else {
                held = player.field_71071_by.func_70448_g();
            }
            // A non-quill in the slot returns silently, with no rejection message or resync.
            if (held == null || held.func_77973_b() != Items.field_151099_bA) {
                return;
            }
            if (message.bookStack == null) {
                return;
            }
            // The client's stack must already be the signed item when signing, and the quill item
            // otherwise.
            if (message.bookStack.func_77973_b()
                    != (message.signing ? Items.field_151164_bB : Items.field_151099_bA)) {
                return;
            }
            if (!message.bookStack.func_77942_o()) {
                return;
            }

            NBTTagCompound nbt = message.bookStack.func_77978_p();
            if (!nbt.func_150297_b("pages", 9)) {
                reject(player);
                return;
            }

            NBTTagList pages = nbt.func_150295_c("pages", NBT_STRING_TYPE);
            // For example, 0 or 201 pages is rejected, and 1 to 200 pages passes.
            if (pages.func_74745_c() == 0 || pages.func_74745_c() > MAX_BOOK_PAGES) {
                reject(player);
                return;
            }

            for (int i = 0; i < pages.func_74745_c(); i++) {
                // One page of 1025 characters rejects the whole edit.
                if (pages.func_150307_f(i).length() > MAX_PAGE_CHARS) {
                    reject(player);
                    return;
                }
            }

            String title = nbt.func_74779_i("title");
            // The title is only checked when signing. A blank title like "   " or a 17-character
            // title is rejected.
            if (message.signing && (title.trim().isEmpty() || title.length() > MAX_TITLE_CHARS)) {
                reject(player);
                return;
            }

            // Builds on the held stack's own tag, so the only values taken from the client are the
            // pages and, when signing, the title.
            NBTTagCompound current = held.func_77942_o()
                    ? (NBTTagCompound) held.func_77978_p().func_74737_b()
                    : new NBTTagCompound();
            NBTTagList safePages = (NBTTagList) pages.func_74737_b();
            BookPhotos.padPagesForPhotos(safePages, held, MAX_BOOK_PAGES);
            current.func_74782_a("pages", safePages);
            if (message.signing) {
                current.func_74778_a("title", title);
                // The author always comes from the sending player, never from the client's tag.
                current.func_74778_a("author", player.func_70005_c_());
            } else {
                // An unsigned edit removes any title and author.
                current.func_82580_o("title");
                current.func_82580_o("author");
            }
            // Runs before any change to held, so a tag that is too large leaves the book as it
            // was.
            if (compressedBytes(current) > MAX_COMPRESSED_TAG_BYTES) {
                reject(player);
                return;
            }
            if (message.signing) {
                held.func_150996_a(Items.field_151164_bB);
            }
            held.func_77982_d(current);
            if (message.signing) {
                PlayerActionStats.increment(player, PlayerActionStats.booksSigned, 1);
            }
        }

        /** Resync inventory and notify the player after a rejected book edit. */
        private static void reject(EntityPlayerMP player) {
            player.func_71120_a(player.field_71069_bz);
            player.func_145747_a(new ChatComponentTranslation("book.update.rejected"));
        }
    }
}
