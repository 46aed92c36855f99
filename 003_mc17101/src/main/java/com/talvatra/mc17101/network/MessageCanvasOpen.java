package com.talvatra.mc17101.network;

import com.talvatra.mc17101.client.canvas.ClientCanvasManager;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

/**
 * Server → client: open the painting GUI on an existing canvas. Carries the
 * current state so the GUI opens synced.
 */
public class MessageCanvasOpen implements IMessage {

    public int entityId;
    /** True when the requester may only view the canvas, not paint or edit it. */
    public boolean readOnly;
    /** True for the canvas creator/owner. */
    public boolean owner;
    public int seq;
    /** Per-canvas unlocked base-colour mask (16 dye bits). */
    public int unlockedDyes = 0xFFFF;
    /** True when the requester (non-owner) is on the owner's invite list. */
    public boolean invited;
    /** Invite list - display names, for the manage box. */
    public java.util.List<String> invites = new java.util.ArrayList<>();

    public MessageCanvasOpen() {}

    /**
     * unlockedDyes is masked to the 16 dye bits, e.g. 0x1FFFF becomes 0xFFFF. invited and invites
     * are not set here and keep their defaults of false and empty.
     */
    public MessageCanvasOpen(int entityId, boolean readOnly, boolean owner, int seq, int unlockedDyes) {
        this.entityId = entityId;
        this.readOnly = readOnly;
        this.owner = owner;
        this.seq = seq;
        this.unlockedDyes = unlockedDyes & 0xFFFF;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        entityId = buf.readInt();
        // The bit layout (1 readOnly, 2 owner, 4 invited) must match the byte written in toBytes.
        int flags = buf.readUnsignedByte();
        readOnly = (flags & 1) != 0;
        owner = (flags & 2) != 0;
        invited = (flags & 4) != 0;
        seq = buf.readInt();
        // Trailing fields are optional. With fewer than 2 bytes left, every dye counts as unlocked
        // and the invite list stays empty.
        unlockedDyes = buf.readableBytes() >= 2 ? buf.readUnsignedShort() : 0xFFFF;
        invites = new java.util.ArrayList<>();
        if (buf.readableBytes() >= 1) {
            // The count is capped at 64, matching the sender's cap. The loop also stops early if
            // the buffer runs out.
            int n = Math.min(buf.readUnsignedByte(), 64);
            for (int i = 0; i < n && buf.isReadable(); i++) {
                String s = ByteBufUtils.readUTF8String(buf);
                invites.add(s.length() > 16 ? s.substring(0, 16) : s); // Minecraft usernames are ≤16
            }
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(entityId);
        buf.writeByte((readOnly ? 1 : 0) | (owner ? 2 : 0) | (invited ? 4 : 0));
        buf.writeInt(seq);
        // writeShort keeps only the low 16 bits, which readUnsignedShort reads back as 0..0xFFFF.
        buf.writeShort(unlockedDyes);
        // The count must fit the single byte written next. Entries past the 64th are silently left
        // out.
        int n = Math.min(invites.size(), 64);
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            ByteBufUtils.writeUTF8String(buf, invites.get(i));
        }
    }

    public static final class Handler implements IMessageHandler<MessageCanvasOpen, IMessage> {

        @Override
        public IMessage onMessage(MessageCanvasOpen message, MessageContext ctx) {
            // Client-side rate check: a budget of 32 against a 10_000 ms window.
            if (!com.talvatra.mc17101.core.network.NetworkThreadUtil.allowClientIngress(
                    MessageCanvasOpen.class, 32, 10_000L)) return null;
            com.talvatra.mc17101.core.network.NetworkThreadUtil.scheduleClient(
                    () -> ClientCanvasManager.openPainter(message));
            return null;
        }
    }
}
