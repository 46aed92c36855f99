/*
 * Carries the name of a player's resource pack back to the server in answer to an earlier query.
 * The server routes it either to ClientModAudit or to the player who asked. The name is capped in
 * UTF-8 bytes when built and written, capped in characters when read, and sanitized before use.
 * The handler checks allowServerIngress and then schedules process, which looks up the matching
 * answer through AdminQueryTracker. A response with no matching answer is dropped.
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
import net.minecraft.util.EnumChatFormatting;

public final class MessageResourcePackResponse implements IMessage {

    /**
     * This cap is applied twice: to cut the decoded string and as the limit passed to
     * NetworkTextSanitizer.sanitize.
     */
    private static final int MAX_PACK_NAME_CHARS = 4096;
    private static final int MAX_PACK_NAME_UTF8_BYTES = 12_000;
    /**
     * Limits only the name shown in chat; the audit and the log receive the full sanitized name.
     */
    private static final int MAX_CHAT_NAME_CHARS = 180;

    private int requesterId;
    private String packName;

    public MessageResourcePackResponse() {}

    public MessageResourcePackResponse(int requesterId, String packName) {
        this.requesterId = requesterId;
        this.packName = NetworkTextSanitizer.limitUtf8Bytes(packName, MAX_PACK_NAME_UTF8_BYTES);
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        this.requesterId = buf.readInt();
        String value = ByteBufUtils.readUTF8String(buf);
        // The cut happens after readUTF8String returns, so a longer name still consumes all of its
        // bytes from the buffer.
        this.packName = value.length() > MAX_PACK_NAME_CHARS ? value.substring(0, MAX_PACK_NAME_CHARS) : value;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(this.requesterId);
        ByteBufUtils.writeUTF8String(buf,
                NetworkTextSanitizer.limitUtf8Bytes(this.packName, MAX_PACK_NAME_UTF8_BYTES));
    }

    public static final class Handler implements IMessageHandler<MessageResourcePackResponse, IMessage> {
        @Override public IMessage onMessage(MessageResourcePackResponse message, MessageContext ctx) {
            if (!NetworkThreadUtil.allowServerIngress(
                    ctx, MessageResourcePackResponse.class, 16, 30_000L)) {
                return null;
            }
            NetworkThreadUtil.scheduleServer(ctx,
                    player -> process(message, player));
            return null;
        }

        private static void process(MessageResourcePackResponse message, EntityPlayerMP sender) {
            String senderName = sender.func_70005_c_();
            String safePackName = NetworkTextSanitizer.sanitize(message.packName, MAX_PACK_NAME_CHARS);
            // For example, a 200-character sanitized name is shown as its first 180 characters
            // followed by "...", while a 180-character name is shown unchanged.
            String displayedPackName = safePackName.length() <= MAX_CHAT_NAME_CHARS
                    ? safePackName : safePackName.substring(0, MAX_CHAT_NAME_CHARS) + "...";

            AdminQueryTracker.Answer answer = AdminQueryTracker.consumeAnswer(sender,
                    AdminQueryTracker.Type.RESOURCE_PACK);
            if (answer == null) return; // no matching outstanding query

            // Audit answers go to ClientModAudit instead of a requester.
            if (answer.audit) {
                ClientModAudit.onResourcePacks(sender, safePackName);
                return;
            }

            ICommandSender requester = answer.requester;
            // The chat line and the admin log entry both need a requester that is non-null and for
            // which func_70003_b(2, "packcheck") returns true; otherwise nothing is sent or
            // logged.
            if (requester != null && requester.func_70003_b(2, "packcheck")) {
                requester.func_145747_a(
                        MessageModListResponse.coloured("[ResourcePack] ", EnumChatFormatting.GOLD)
                                .func_150257_a(MessageModListResponse.coloured(
                                        senderName, EnumChatFormatting.YELLOW))
                                .func_150257_a(MessageModListResponse.coloured(": ", EnumChatFormatting.WHITE))
                                .func_150257_a(MessageModListResponse.coloured(
                                        displayedPackName, EnumChatFormatting.GREEN))
                );
                AdminLog.log("RESOURCEPACK", senderName + " is using: " + safePackName);
            }
        }
    }
}
