package com.talvatra.mc17101;

import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

public class NetworkHandler {
    public static SimpleNetworkWrapper INSTANCE;
    private static int ID = 0;

    public static void init() {
        INSTANCE = NetworkRegistry.INSTANCE.newSimpleChannel("mc17101");

        // Register the message type and its handler, and specify which side it can be *received* on.
        // MessageUpdateBook is sent by the client, so it must be handled on the SERVER.
        INSTANCE.registerMessage(MessageUpdateBook.Handler.class, MessageUpdateBook.class, ID++, Side.SERVER);
    }

    // Helper method to send messages to the server
    public static void sendToServer(IMessage message) {
        INSTANCE.sendToServer(message);
    }
}
