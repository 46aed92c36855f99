/*
 * Asks the server to turn the page of, or take the book from, the lectern at given block
 * coordinates. The scheduled process method checks, in order, that the position passes
 * func_72899_e, that its tile entity is a TileEntityLectern, that it is within REACH_SQ, and that
 * a book is present. Only then does it act, and each failed check ends it silently.
 */
package com.talvatra.mc17101.network;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/**
 * Cliente -> servidor: pasar de pagina el libro de un atril o retirar el
 * libro.
 *
 * <p>El servidor lo valida todo igualmente: que el atril exista, que este
 * al alcance del jugador y que tenga libro.</p>
 */
public class MessageLecternAction implements IMessage {

    public static final int SET_PAGE = 0;
    public static final int TAKE_BOOK = 1;

    /**
     * Compared with a squared distance, so no square root is needed; 64 corresponds to a reach of
     * 8 blocks.
     */
    private static final double REACH_SQ = 8.0D * 8.0D;

    private int x, y, z, action, page;

    public MessageLecternAction() {}

    public MessageLecternAction(int x, int y, int z, int action, int page) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.action = action;
        this.page = page;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        x = buf.readInt();
        y = buf.readInt();
        z = buf.readInt();
        // Action and page are narrowed on the wire. writeByte and writeShort keep the low 8 and 16
        // bits, and the reads sign-extend, so a page of 70000 arrives as 4464 and 40000 as -25536.
        action = buf.readByte();
        page = buf.readShort();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(x);
        buf.writeInt(y);
        buf.writeInt(z);
        buf.writeByte(action);
        buf.writeShort(page);
    }

    public static final class Handler implements IMessageHandler<MessageLecternAction, IMessage> {

        @Override
        public IMessage onMessage(final MessageLecternAction message, MessageContext ctx) {
            if (!com.talvatra.mc17101.core.network.NetworkThreadUtil.allowServerIngress(
                    ctx, MessageLecternAction.class, 60,
                    10000L)) {
                return null;
            }
            com.talvatra.mc17101.core.network.NetworkThreadUtil.scheduleServer(ctx,
                    player -> process(message, player));
            return null;
        }

        private static void process(MessageLecternAction message, net.minecraft.entity.player.EntityPlayerMP player) {
            net.minecraft.world.World world = player.field_70170_p;
            // The position must pass func_72899_e before func_147438_o is asked for its tile
            // entity.
            if (world == null || !world.func_72899_e(message.x, message.y, message.z)) {
                return;
            }
            net.minecraft.tileentity.TileEntity te = world.func_147438_o(
                    message.x, message.y, message.z);
            if (!(te instanceof com.talvatra.mc17101.tileentity.TileEntityLectern)) {
                return;
            }
            // Distance is measured to the block centre, hence the +0.5 offsets. A squared distance
            // of 81, nine blocks out, exceeds 64 and is ignored.
            if (player.func_70092_e(message.x + 0.5D, message.y + 0.5D, message.z + 0.5D) > REACH_SQ) {
                return;
            }
            com.talvatra.mc17101.tileentity.TileEntityLectern lectern =
                    (com.talvatra.mc17101.tileentity.TileEntityLectern) te;
            if (!lectern.hasBook()) {
                return;
            }
            // An action other than SET_PAGE or TAKE_BOOK passes all checks and then does nothing;
            // setPage receives the page unchecked here.
            if (message.action == SET_PAGE) {
                lectern.setPage(message.page);
            } else if (message.action == TAKE_BOOK) {
                // Llevarse el libro modifica el mundo: solo si el jugador
                // tiene permiso para editarlo.
                if (!player.field_71075_bZ.field_75099_e) {
                    return;
                }
                net.minecraft.item.ItemStack taken = lectern.removeBook();
                // removeBook may return null, and then nothing is handed over.
                if (taken == null) {
                    return;
                }
                // When func_70441_a returns false, the stack goes to func_71019_a instead.
                if (!player.field_71071_by.func_70441_a(taken)) {
                    player.func_71019_a(taken, false);
                }
                // Runs after either path, once a book has actually been taken.
                player.field_71069_bz.func_75142_b();
            }
        }
    }
}
