/*
 * Carries a sky event from server to client as a seed, a type byte and two float parameters, and
 * passes them to ShootingStarManager.spawn. The handler drops any type outside 0 to 4 and any NaN
 * or infinite parameter, applies a rate gate whose key depends on the type, then clamps the
 * parameters per type before spawning. Unlike the other handlers in this package, it calls spawn
 * directly inside onMessage rather than through scheduleClient.
 */
package com.talvatra.mc17101.network;

import com.talvatra.mc17101.client.render.ShootingStarManager;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/**
 * Server → Client: spawn shooting star sky events.
 */
public final class MessageShootingStar implements IMessage {

    /**
     * Type codes travel as one byte; the handler accepts only TYPE_STAR through TYPE_COMET
     * inclusive.
     */
    public static final byte TYPE_STAR          = 0;
    public static final byte TYPE_SHOWER_STAR   = 1;
    public static final byte TYPE_PROCESSION    = 2;
    public static final byte TYPE_AURORA        = 3;
    public static final byte TYPE_COMET         = 4;

    private long  seed;
    private byte  eventType;
    /** ShowerStar: clamped to 0–360. Aurora/Comet: clamped to 0–12000. */
    private float paramA;
    /** ShowerStar: clamped to -90–90. Comet: clamped to -1–1. */
    private float paramB;

    public MessageShootingStar() {}

    public MessageShootingStar(long seed, byte eventType, float paramA, float paramB) {
        this.seed      = seed;
        this.eventType = eventType;
        this.paramA    = paramA;
        this.paramB    = paramB;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        seed      = buf.readLong();
        eventType = buf.readByte();
        paramA    = buf.readFloat();
        paramB    = buf.readFloat();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(seed);
        buf.writeByte(eventType);
        buf.writeFloat(paramA);
        buf.writeFloat(paramB);
    }

    public static final class Handler implements IMessageHandler<MessageShootingStar, IMessage> {
        @Override
        public IMessage onMessage(MessageShootingStar message, MessageContext ctx) {
            // NaN is rejected before clamping because Math.min and Math.max return NaN when given
            // NaN, so clamping alone would not bound it.
            if (message.eventType < TYPE_STAR || message.eventType > TYPE_COMET
                    || Float.isNaN(message.paramA) || Float.isInfinite(message.paramA)
                    || Float.isNaN(message.paramB) || Float.isInfinite(message.paramB)) {
                return null;
            }
            boolean refresh = message.eventType == TYPE_AURORA
                    || message.eventType == TYPE_COMET;
            // Aurora and comet use the RefreshWindow key with 32, while the other three types
            // share this class as key with 64.
            if (!NetworkThreadUtil.allowClientIngress(
                    refresh ? RefreshWindow.class : MessageShootingStar.class,
                    refresh ? 32 : 64,
                    10000L)) {
                return null;
            }
            float paramA = message.paramA;
            float paramB = message.paramB;
            // Example: a shower star with paramA 400 and paramB -100 spawns with 360 and -90, and
            // a comet with -5 and 2 gets 0 and 1; star and procession parameters pass unchanged.
            if (message.eventType == TYPE_SHOWER_STAR) {
                paramA = Math.max(0.0F, Math.min(360.0F, paramA));
                paramB = Math.max(-90.0F, Math.min(90.0F, paramB));
            } else if (message.eventType == TYPE_AURORA
                    || message.eventType == TYPE_COMET) {
                paramA = Math.max(0.0F, Math.min(12000.0F, paramA));
                if (message.eventType == TYPE_COMET) {
                    paramB = Math.max(-1.0F, Math.min(1.0F, paramB));
                }
            }

            ShootingStarManager.spawn(message.seed, message.eventType,
                                      paramA, paramB);
            return null;
        }
    }

    /** Separate rate-limit key for aurora and comet events. */
    private static final class RefreshWindow {}
}
