/*
 * Sets up the mod's single FML simple channel, "mc17101", and wraps every send through it. init
 * must run first: it creates the channel, registers RemoteChannelTracker on the FML event bus, and
 * gives each message type a discriminator in registration order, recording the two voice ones.
 * Client sends are dropped when RemoteChannelTracker.serverHasBtbChannel() is false, and
 * sendVoiceFrame builds its raw packet by hand with the recorded discriminator. Server sends
 * called off the main thread are handed to ServerThreadUtil.addScheduledTask instead of being sent
 * directly.
 */
package com.talvatra.mc17101.core.network;

import com.talvatra.mc17101.network.MessageBetaClimate;
import com.talvatra.mc17101.network.MessageBetaEdges;
import com.talvatra.mc17101.network.MessageBookPhoto;
import com.talvatra.mc17101.network.MessageBroadcastCape;
import com.talvatra.mc17101.network.MessageCameraAction;
import com.talvatra.mc17101.network.MessageCameraAim;
import com.talvatra.mc17101.network.MessageCameraFlash;
import com.talvatra.mc17101.network.MessageCameraSnap;
import com.talvatra.mc17101.network.MessageCanvasAction;
import com.talvatra.mc17101.network.MessageCanvasData;
import com.talvatra.mc17101.network.MessageCanvasOp;
import com.talvatra.mc17101.network.MessageCanvasOpen;
import com.talvatra.mc17101.network.MessageCanvasPaint;
import com.talvatra.mc17101.network.MessageCanvasRequest;
import com.talvatra.mc17101.network.MessageDiscoverBody;
import com.talvatra.mc17101.network.MessageDownloadPhotoChunk;
import com.talvatra.mc17101.network.MessageLecternAction;
import com.talvatra.mc17101.network.MessageLecternPage;
import com.talvatra.mc17101.network.MessageModListResponse;
import com.talvatra.mc17101.network.MessageMoveOne;
import com.talvatra.mc17101.network.MessageOpenBoatChest;
import com.talvatra.mc17101.network.MessagePistonReplay;
import com.talvatra.mc17101.network.MessageRequestCape;
import com.talvatra.mc17101.network.MessageRequestModList;
import com.talvatra.mc17101.network.MessageRequestPhoto;
import com.talvatra.mc17101.network.MessageRequestResourcePack;
import com.talvatra.mc17101.network.MessageResourcePackResponse;
import com.talvatra.mc17101.network.MessageShootingStar;
import com.talvatra.mc17101.network.MessageStuckArrows;
import com.talvatra.mc17101.network.MessageSyncBiomes;
import com.talvatra.mc17101.network.MessageSyncDiet;
import com.talvatra.mc17101.network.MessageSyncFog;
import com.talvatra.mc17101.network.MessageSyncSky;
import com.talvatra.mc17101.network.MessageUpdateBook;
import com.talvatra.mc17101.network.MessageUploadCape;
import com.talvatra.mc17101.network.MessageUploadPhotoChunk;
import com.talvatra.mc17101.network.MessageVoiceConfig;
import com.talvatra.mc17101.network.MessageVoiceFrame;
import com.talvatra.mc17101.network.MessageVoicePlayback;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.Unpooled;
import io.netty.util.concurrent.GenericFutureListener;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.PacketBuffer;
import net.minecraft.server.MinecraftServer;

public final class NetworkHandler {

    /**
     * Null until init runs; every send method checks it and throws IllegalStateException, except
     * sendVoiceFrame, which returns quietly.
     */
    public static SimpleNetworkWrapper INSTANCE;
    /**
     * Next discriminator to hand out; each registerMessage call takes the current value and then
     * increments it, so the message at position n in init gets n.
     */
    private static int ID = 0;
    /**
     * -1 means init has not recorded a value yet; sendVoiceFrame refuses to send while this is
     * negative.
     */
    private static byte voiceFrameDiscriminator = -1;
    private static byte voicePlaybackDiscriminator = -1;

    private NetworkHandler() {}

    public static void init() {
        INSTANCE = NetworkRegistry.INSTANCE.newSimpleChannel("mc17101");
        FMLCommonHandler.instance().bus().register(new RemoteChannelTracker());

        // The discriminator is the position in this list, so client and server must make the same
        // registrations in the same order; inserting or removing a line shifts the number of every
        // later message. Side.SERVER marks messages handled on the server, which the client sends,
        // and Side.CLIENT marks those handled on the client.
        INSTANCE.registerMessage(MessageUpdateBook.Handler.class, MessageUpdateBook.class,
            ID++, Side.SERVER);

        INSTANCE.registerMessage(MessageCameraSnap.Handler.class, MessageCameraSnap.class,
            ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageRequestPhoto.Handler.class, MessageRequestPhoto.class,
            ID++, Side.SERVER);
        INSTANCE.registerMessage(MessageDownloadPhotoChunk.Handler.class,
            MessageDownloadPhotoChunk.class, ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageUploadPhotoChunk.Handler.class,
            MessageUploadPhotoChunk.class, ID++, Side.SERVER);

        INSTANCE.registerMessage(MessageRequestResourcePack.Handler.class,
            MessageRequestResourcePack.class, ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageResourcePackResponse.Handler.class,
            MessageResourcePackResponse.class, ID++, Side.SERVER);
        INSTANCE.registerMessage(MessageRequestModList.Handler.class,
            MessageRequestModList.class, ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageModListResponse.Handler.class,
            MessageModListResponse.class, ID++, Side.SERVER);

        INSTANCE.registerMessage(MessageSyncDiet.Handler.class, MessageSyncDiet.class,    ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageUploadCape.Handler.class, MessageUploadCape.class, ID++, Side.SERVER);
        INSTANCE.registerMessage(MessageRequestCape.Handler.class, MessageRequestCape.class, ID++, Side.SERVER);
        INSTANCE.registerMessage(MessageBroadcastCape.Handler.class, MessageBroadcastCape.class, ID++, Side.CLIENT);

        INSTANCE.registerMessage(MessageShootingStar.Handler.class, MessageShootingStar.class, ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageSyncSky.Handler.class, MessageSyncSky.class, ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageDiscoverBody.Handler.class, MessageDiscoverBody.class, ID++, Side.SERVER);
        INSTANCE.registerMessage(MessageCameraAim.Handler.class, MessageCameraAim.class,
            ID++, Side.SERVER);
        INSTANCE.registerMessage(MessageCameraAction.Handler.class, MessageCameraAction.class,
            ID++, Side.SERVER);
        INSTANCE.registerMessage(MessageCameraFlash.Handler.class, MessageCameraFlash.class,
            ID++, Side.CLIENT);
        // Read before the next call's ID++, so this equals the discriminator MessageVoiceFrame
        // receives: 19 with the list above, and playback gets 20. All 39 values stay below 128, so
        // the byte cast never goes negative.
        voiceFrameDiscriminator = (byte) ID;
        INSTANCE.registerMessage(MessageVoiceFrame.Handler.class, MessageVoiceFrame.class,
            ID++, Side.SERVER);
        voicePlaybackDiscriminator = (byte) ID;
        INSTANCE.registerMessage(MessageVoicePlayback.Handler.class, MessageVoicePlayback.class,
            ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageBookPhoto.Handler.class, MessageBookPhoto.class,
            ID++, Side.SERVER);
        INSTANCE.registerMessage(MessageSyncBiomes.Handler.class, MessageSyncBiomes.class, ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageSyncFog.Handler.class, MessageSyncFog.class, ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageOpenBoatChest.Handler.class, MessageOpenBoatChest.class,
            ID++, Side.SERVER);
        INSTANCE.registerMessage(MessageCanvasAction.Handler.class, MessageCanvasAction.class,
            ID++, Side.SERVER);
        INSTANCE.registerMessage(MessageCanvasOpen.Handler.class, MessageCanvasOpen.class,
            ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageCanvasPaint.Handler.class, MessageCanvasPaint.class,
            ID++, Side.SERVER);
        INSTANCE.registerMessage(MessageCanvasOp.Handler.class, MessageCanvasOp.class,
            ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageCanvasRequest.Handler.class, MessageCanvasRequest.class,
            ID++, Side.SERVER);
        INSTANCE.registerMessage(MessageCanvasData.Handler.class, MessageCanvasData.class,
            ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageLecternAction.Handler.class, MessageLecternAction.class,
            ID++, Side.SERVER);
        INSTANCE.registerMessage(MessageLecternPage.Handler.class, MessageLecternPage.class,
            ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageVoiceConfig.Handler.class, MessageVoiceConfig.class,
            ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageBetaClimate.Handler.class, MessageBetaClimate.class,
            ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageBetaEdges.Handler.class, MessageBetaEdges.class,
            ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageStuckArrows.Handler.class, MessageStuckArrows.class,
            ID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageMoveOne.Handler.class, MessageMoveOne.class,
            ID++, Side.SERVER);
        INSTANCE.registerMessage(MessagePistonReplay.Handler.class, MessagePistonReplay.class,
            ID++, Side.CLIENT);
    }

    /** Discriminador byte del playback de voz. */
    public static byte getVoicePlaybackDiscriminator() {
        // Returns -1 if init has not run.
        return voicePlaybackDiscriminator;
    }

    // Escribe el discriminador a mano y envía el paquete crudo por la conexión del cliente.
    public static void sendVoiceFrame(byte[] opusData, boolean end) {
        // Drops the frame quietly when init has not run or the voice discriminator was never
        // recorded.
        if (INSTANCE == null || voiceFrameDiscriminator < 0) return;
        if (!RemoteChannelTracker.serverHasBtbChannel()) return;
        // Runs on the client only: it takes the current client connection and drops the frame when
        // there is none.
        NetHandlerPlayClient connection = Minecraft.func_71410_x().func_147114_u();
        if (connection == null) return;

        // The initial capacity leaves 8 bytes beyond the audio payload for the leading
        // discriminator and whatever writeBody adds; the Netty buffer grows if more is written.
        PacketBuffer buf = new PacketBuffer(Unpooled.buffer(opusData.length + 8));
        // The discriminator must come first, because the channel's receiving codec reads it to
        // pick the MessageVoiceFrame decoder and handler; the body follows in the layout writeBody
        // defines.
        buf.writeByte(voiceFrameDiscriminator);
        MessageVoiceFrame.writeBody(buf, opusData, end);

        // The FMLProxyPacket on the mod's channel is turned into a vanilla custom payload packet
        // and written straight to the connection with no completion listeners, without going
        // through INSTANCE.sendToServer.
        connection.func_147298_b().func_150725_a(
            new FMLProxyPacket(buf, "mc17101").toC17Packet(),
            new GenericFutureListener[0]);
    }

    /**
     * Unlike sendVoiceFrame, this throws when init has not run.
     */
    public static void sendToServer(IMessage message) {
        if (INSTANCE == null) {
            throw new IllegalStateException("NetworkHandler not initialized! Call init() first.");
        }
        // Dropped silently when RemoteChannelTracker.serverHasBtbChannel() is false; nothing is
        // kept for later.
        if (!RemoteChannelTracker.serverHasBtbChannel()) return;
        INSTANCE.sendToServer(message);
    }

    public static void sendTo(IMessage message, EntityPlayerMP player) {
        if (INSTANCE == null) throw new IllegalStateException("NetworkHandler not initialized!");
        // Off the main server thread, the send is queued to run there and this call returns at
        // once without sending.
        if (!ServerThreadUtil.isCallingFromMinecraftThread()) {
            try {
                ServerThreadUtil.addScheduledTask(() -> {
                    MinecraftServer server = MinecraftServer.func_71276_C();
                    // These checks run again when the task runs, because the player may have left
                    // in between: the player must be non-null, field_70128_L must be false,
                    // field_71135_a must be set, and the player must still be in the server's
                    // field_72404_b list; otherwise the message is dropped.
                    if (player != null && !player.field_70128_L && player.field_71135_a != null
                            && server != null && server.func_71203_ab() != null
                            && server.func_71203_ab().field_72404_b.contains(player)) {
                        INSTANCE.sendTo(message, player);
                    }
                });
            } catch (IllegalStateException ignored) {
            }
            // If addScheduledTask throws IllegalStateException, the message is lost; either way,
            // the off-thread path never sends directly.
            return;
        }
        // On the main thread the message goes out at once, with none of the player checks above.
        INSTANCE.sendTo(message, player);
    }

    public static void sendToAll(IMessage message) {
        if (INSTANCE == null) throw new IllegalStateException("NetworkHandler not initialized!");
        // Uses the same hand-off as sendTo, but the queued task sends to everyone without
        // rechecking anything.
        if (!ServerThreadUtil.isCallingFromMinecraftThread()) {
            try {
                ServerThreadUtil.addScheduledTask(() -> INSTANCE.sendToAll(message));
            } catch (IllegalStateException ignored) {
            }
            return;
        }
        INSTANCE.sendToAll(message);
    }

    public static void sendToAllAround(IMessage message, int dimensionId,
                                       double x, double y, double z, double range) {
        if (INSTANCE == null) throw new IllegalStateException("NetworkHandler not initialized!");
        // The target point is built before the thread check, so a queued task uses the coordinates
        // and range given at call time.
        NetworkRegistry.TargetPoint point =
            new NetworkRegistry.TargetPoint(dimensionId, x, y, z, range);
        if (!ServerThreadUtil.isCallingFromMinecraftThread()) {
            try {
                ServerThreadUtil.addScheduledTask(() -> INSTANCE.sendToAllAround(message, point));
            } catch (IllegalStateException ignored) {
            }
            return;
        }
        INSTANCE.sendToAllAround(message, point);
    }

    public static void sendToDimension(IMessage message, int dimensionId) {
        if (INSTANCE == null) throw new IllegalStateException("NetworkHandler not initialized!");
        // Follows the sendToAll pattern: off-thread calls are queued with the dimension id
        // captured, and scheduling failures are swallowed.
        if (!ServerThreadUtil.isCallingFromMinecraftThread()) {
            try {
                ServerThreadUtil.addScheduledTask(() -> INSTANCE.sendToDimension(message, dimensionId));
            } catch (IllegalStateException ignored) {
            }
            return;
        }
        INSTANCE.sendToDimension(message, dimensionId);
    }
}
