// Stand-in for Minecraft 1.7.10: net.minecraft.network.NetworkManager (no registry serves it); only what this mod uses.
package net.minecraft.network;

import io.netty.util.concurrent.GenericFutureListener;

/** A connection; the stand-in has none, so packets are dropped. */
public class NetworkManager {
    public void func_150725_a(Packet packet, GenericFutureListener... listeners) {
    }
}
