/*
 * Carries a book stack and a signing flag from client to server, where the handler rebuilds the
 * player's held book from it. toBytes and fromBytes write and read the same two values in the same
 * order. On the server, only the pages and, when signing, the title are taken from the sent stack.
 * The author comes from the server's player object, and the held stack changes only after every
 * check passes.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemEditableBook;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemWritableBook;
import net.minecraft.nbt.NBTTagCompound;

public class MessageUpdateBook implements IMessage {
    private ItemStack bookStack;
    private boolean signing;

    /**
     * The empty constructor gives the network layer a message to fill through fromBytes.
     */
    public MessageUpdateBook() {}

    public MessageUpdateBook(ItemStack stack, boolean signing) {
        this.bookStack = stack;
        this.signing = signing;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Must read in the order toBytes writes: the stack first, then the flag.
        this.bookStack = ByteBufUtils.readItemStack(buf);
        this.signing = buf.readBoolean();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeItemStack(buf, bookStack);
        buf.writeBoolean(signing);
    }

    public static class Handler implements IMessageHandler<MessageUpdateBook, IMessage> {
        @Override
        public IMessage onMessage(MessageUpdateBook message, MessageContext ctx) {
            // getServerHandler only serves a message that arrives at the server, so this handler
            // is meant for the server side.
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // Server-side handling
            ItemStack heldItem = player.field_71071_by.func_70448_g();
            // The message is ignored unless the player holds the listed item and the
            // message carries a stack.
            if (heldItem != null && message.bookStack != null 
                && heldItem.func_77973_b() == Items.field_151099_bA) {
                
                NBTTagCompound sent = message.bookStack.func_77978_p();
                // Rejected page data returns before the held stack is touched.
                if (!ItemWritableBook.func_150930_a(sent)) {
                    return null;
                }

                // Only the pages (and the title when signing) are taken from the client stack
                NBTTagCompound tag = heldItem.func_77978_p() != null
                        ? (NBTTagCompound) heldItem.func_77978_p().func_74737_b()
                        : new NBTTagCompound();
                tag.func_74782_a("pages", sent.func_150295_c("pages", 8).func_74737_b());

                if (message.signing) {
                    // Signing also needs a title entry read with the same tag type as the pages
                    // list, or nothing changes.
                    if (!sent.func_150297_b("title", 8)) {
                        return null;
                    }
                    tag.func_74778_a("title", sent.func_74779_i("title"));
                    tag.func_74778_a("author", player.func_70005_c_());
                    // The merged tag, author included, must pass this check; on failure the held
                    // item keeps its old type and tag.
                    if (!ItemEditableBook.func_77828_a(tag)) {
                        return null;
                    }
                    heldItem.func_150996_a(Items.field_151164_bB);
                }
                // The tag is set in every accepted case, so an unsigned update still stores the
                // new pages.
                heldItem.func_77982_d(tag);
            }
            return null;
        }
    }
}
