/*
 * Carries a client's mod count and mod-list text back to the server. The constructor and toBytes
 * both cap the list at 16000 UTF-8 bytes, and fromBytes caps the received string at 16384
 * characters. On the server thread, the handler sanitizes the text and clamps the count. It
 * continues only if AdminQueryTracker holds a pending MOD_LIST answer for the sender. Audit
 * answers go to ClientModAudit. Other answers are relayed to the requester as coloured chat lines
 * and then written to AdminLog.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.core.network.AdminQueryTracker;
import com.talvatra.mc17101.core.network.NetworkTextSanitizer;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;
import com.talvatra.mc17101.handler.admin.AdminLog;
import com.talvatra.mc17101.handler.admin.ClientModAudit;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

public final class MessageModListResponse implements IMessage {

    /**
     * This is a character cap applied when reading and sanitizing. It differs from the byte cap
     * used when building and writing.
     */
    private static final int MAX_MOD_LIST_CHARS = 16384;
    private static final int MAX_MOD_LIST_UTF8_BYTES = 16000;
    private static final int CHAT_LINE_CHARS = 180;

    private int requesterId;
    private int modCount;
    private String modList;

    public MessageModListResponse() {}

    public MessageModListResponse(int requesterId, int modCount, String modList) {
        this.requesterId = requesterId;
        this.modCount = modCount;
        this.modList = NetworkTextSanitizer.limitUtf8Bytes(modList, MAX_MOD_LIST_UTF8_BYTES);
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        requesterId = buf.readInt();
        modCount = buf.readInt();
        String s = ByteBufUtils.readUTF8String(buf);
        // For example, a 20000-character string keeps its first 16384 characters.
        modList = s.length() > MAX_MOD_LIST_CHARS ? s.substring(0, MAX_MOD_LIST_CHARS) : s;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(requesterId);
        buf.writeInt(modCount);
        // The byte cap is applied again on write because an instance filled by fromBytes was only
        // capped by characters.
        ByteBufUtils.writeUTF8String(buf, NetworkTextSanitizer.limitUtf8Bytes(modList, MAX_MOD_LIST_UTF8_BYTES));
    }

    /**
     * Handles a client's reply to a mod-list request.
     */
    public static final class Handler implements IMessageHandler<MessageModListResponse, IMessage> {

        @Override
        public IMessage onMessage(MessageModListResponse message, MessageContext ctx) {
            if (!NetworkThreadUtil.allowServerIngress(ctx, MessageModListResponse.class, 16, 30_000L)) return null;
            NetworkThreadUtil.scheduleServer(ctx, (EntityPlayerMP sender) -> process(message, sender));
            return null;
        }

        private static void process(MessageModListResponse message, EntityPlayerMP sender) {
            String senderName = sender.func_70005_c_();

            String safeModList = NetworkTextSanitizer.sanitize(message.modList, MAX_MOD_LIST_CHARS);
            // The count is clamped into 0..10000. For example, -5 becomes 0 and 50000 becomes
            // 10000.
            int safeModCount = Math.max(0, Math.min(message.modCount, 10_000));

            // Only accept an answer to a mod-list query this server is tracking for the sender.
            AdminQueryTracker.Answer answer = AdminQueryTracker.consumeAnswer(sender, AdminQueryTracker.Type.MOD_LIST);
            // A null answer means there is no matching pending query for this sender, so the reply
            // is dropped without any output.
            if (answer == null) return;

            // Audit answers are handed off here and are neither relayed to chat nor logged by this
            // method.
            if (answer.audit) {
                ClientModAudit.onModList(sender, safeModCount, safeModList);
                return;
            }

            ICommandSender requester = answer.requester;
            // The relay stops if the requester is gone or if func_70003_b(2, "modlist") returns
            // false.
            if (requester == null || !requester.func_70003_b(2, "modlist")) return;
            requester.func_145747_a(coloured("[ModList] ", EnumChatFormatting.GOLD)
                    .func_150257_a(coloured(senderName, EnumChatFormatting.YELLOW))
                    .func_150257_a(coloured(" (" + safeModCount + " mods):", EnumChatFormatting.WHITE)));
            // The list is split into 180-character slices. For example, 400 characters give slices
            // [0,180), [180,360) and [360,400), which is three lines. An empty list sends only the
            // header.
            for (int start = 0; start < safeModList.length(); start += CHAT_LINE_CHARS) {
                int end = Math.min(safeModList.length(), start + CHAT_LINE_CHARS);
                requester.func_145747_a(coloured("  " + safeModList.substring(start, end), EnumChatFormatting.GREEN));
            }
            // Record the relayed mod list in the admin log.
            AdminLog.log("MODLIST", senderName + " (" + safeModCount + " mods): " + safeModList);
        }
    }

    /**
     * Returns a new component on each call, so the header can chain func_150257_a onto it without
     * sharing style between parts.
     */
    static IChatComponent coloured(String text, EnumChatFormatting colour) {
        ChatComponentText component = new ChatComponentText(text);
        component.func_150256_b().func_150238_a(colour);
        return component;
    }
}
