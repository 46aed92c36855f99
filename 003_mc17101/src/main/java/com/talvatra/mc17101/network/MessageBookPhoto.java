/*
 * Lets a client ask the server to attach a photo to, or detach one from, a page of the book in a
 * hotbar slot. The message carries a flag, a page and a slot. The handler passes it through
 * allowServerIngress, then defers process to scheduleServer, which checks the page, the slot and
 * the item before choosing attach or detach. attach moves the first matching photo from the
 * inventory into the book through BookPhotos, and detach takes a photo back out and returns it to
 * the player.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.BookPhotos;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;
import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

public class MessageBookPhoto implements IMessage
{
    private static final int MAX_PAGE = 200;

    public MessageBookPhoto()
    {
    }

    private boolean attaching;
    private int page;
    private int hotbarSlot;

    public MessageBookPhoto(boolean attaching, int page, int hotbarSlot)
    {
        this.attaching = attaching;
        this.page = page;
        this.hotbarSlot = hotbarSlot;
    }

    @Override
    public void fromBytes(ByteBuf buf)
    {
        this.attaching = buf.readBoolean();
        // readShort and readByte are signed, so page may arrive as -32768..32767 and hotbarSlot as
        // -128..127; process bounds both.
        this.page = buf.readShort();
        this.hotbarSlot = buf.readByte();
    }

    @Override
    public void toBytes(ByteBuf buf)
    {
        buf.writeBoolean(this.attaching);
        buf.writeShort(this.page);
        buf.writeByte(this.hotbarSlot);
    }

    public static final class Handler implements IMessageHandler<MessageBookPhoto, IMessage>
    {
        @Override
        public IMessage onMessage(MessageBookPhoto message, MessageContext ctx)
        {
            if (!NetworkThreadUtil.allowServerIngress(ctx, MessageBookPhoto.class, 30, 10_000L))
            {
                return null;
            }
            NetworkThreadUtil.scheduleServer(ctx, player -> process(message, player));
            return null;
        }

        private static void process(MessageBookPhoto message, EntityPlayerMP player)
        {
            // Checked before any inventory access: page must be 0..199 and the slot 0..8.
            if (message.page < 0 || message.page >= MAX_PAGE)
            {
                return;
            }
            if (message.hotbarSlot < 0 || message.hotbarSlot >= 9)
            {
                return;
            }
            ItemStack book = player.field_71071_by.func_70301_a(message.hotbarSlot);
            // A missing stack or any item other than Items.field_151099_bA ends the request with
            // no change.
            if (book == null || book.func_77973_b() != Items.field_151099_bA)
            {
                return;
            }
            if (message.attaching)
            {
                attach(player, book, message.page);
            }
            else
            {
                detach(player, book, message.page);
            }
            // Runs after both branches, including when attach or detach returned early.
            player.func_71120_a(player.field_71069_bz);
        }

        private static void attach(EntityPlayerMP player, ItemStack book, int page)
        {
            // Page count is the size of the type-8 "pages" list in the stack's tag, or 0 when
            // func_77942_o is false.
            int pageCount = book.func_77942_o() ? book.func_77978_p()
                    .func_150295_c("pages", 8).func_74745_c() : 0;
            // Math.max lets page 0 through even on a book with no pages: pageCount 0 gives bound
            // 1, so only page 0 passes; pageCount 5 allows pages 0..4.
            if (page >= Math.max(1, pageCount))
            {
                return;
            }
            // A page that already holds a photo is left alone, so this path puts at most one photo
            // on a page.
            if (BookPhotos.onPage(book, page) != null)
            {
                return;
            }
            int slot = findPhoto(player);
            if (slot < 0)
            {
                return;
            }
            ItemStack photo = player.field_71071_by.func_70301_a(slot);
            BookPhotos.attach(book, page, photo);
            // The whole stack in that slot is handed to BookPhotos.attach, and then the slot is
            // set to null.
            player.field_71071_by.func_70299_a(slot, null);
        }

        private static void detach(EntityPlayerMP player, ItemStack book, int page)
        {
            ItemStack photo = BookPhotos.detach(book, page);
            if (photo == null)
            {
                return;
            }
            // When func_70441_a returns false, the photo goes to func_71019_a instead.
            if (!player.field_71071_by.func_70441_a(photo))
            {
                player.func_71019_a(photo, false);
            }
        }

        private static int findPhoto(EntityPlayerMP player)
        {
            // Scans slots in order and returns the lowest match, or -1 when none qualifies.
            for (int slot = 0; slot < player.field_71071_by.field_70462_a.length; ++slot)
            {
                ItemStack stack = player.field_71071_by.func_70301_a(slot);
                // Only PHOTO_ITEM stacks that have a tag containing PhotoID qualify.
                if (stack != null && stack.func_77973_b() == ModItems.PHOTO_ITEM
                        && stack.func_77942_o() && stack.func_77978_p().func_74764_b("PhotoID"))
                {
                    return slot;
                }
            }
            return -1;
        }
    }
}
