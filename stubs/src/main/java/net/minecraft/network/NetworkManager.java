// Stand-in for Minecraft 1.7.10: net.minecraft.network.NetworkManager (no registry serves it); only what this mod uses.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.netty.util.concurrent.GenericFutureListener;

/** A connection without a network: the packets sent on it are kept in {@link #sent}, oldest first. */
public class NetworkManager {
    public final List<Packet> sent = Collections.synchronizedList(new ArrayList<Packet>());

    public void func_150725_a(Packet packet, GenericFutureListener... listeners) {
        sent.add(packet);
    }
}
