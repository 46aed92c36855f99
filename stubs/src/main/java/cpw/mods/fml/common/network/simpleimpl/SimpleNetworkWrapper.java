// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.network.simpleimpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;
import cpw.mods.fml.relauncher.Side;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.Packet;

/**
 * A message channel without a network: records the registered message types and every message sent,
 * with its target, in {@link #sent}.
 */
public class SimpleNetworkWrapper {
    /** One registered message type. */
    public static final class Registration {
        public final Class<?> handler;
        public final Class<?> message;
        public final int discriminator;
        public final Side side;

        Registration(Class<?> handler, Class<?> message, int discriminator, Side side) {
            this.handler = handler;
            this.message = message;
            this.discriminator = discriminator;
            this.side = side;
        }
    }

    /** One sent message: how it was sent ("to", "all", "server", "around", "dimension") and to whom. */
    public static final class Sent {
        public final String how;
        public final IMessage message;
        public final Object target;

        Sent(String how, IMessage message, Object target) {
            this.how = how;
            this.message = message;
            this.target = target;
        }
    }

    public final String channel;
    public final List<Registration> registrations = new ArrayList<>();
    public final List<Sent> sent = Collections.synchronizedList(new ArrayList<>());

    public SimpleNetworkWrapper(String channel) {
        this.channel = channel;
    }

    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handler, Class<REQ> message, int discriminator, Side side) {
        registrations.add(new Registration(handler, message, discriminator, side));
    }

    /** The message as a raw packet on this channel: its discriminator byte, then its bytes. */
    public Packet getPacketFrom(IMessage message) {
        ByteBuf buf = Unpooled.buffer();
        for (Registration r : registrations) {
            if (r.message == message.getClass()) {
                buf.writeByte(r.discriminator);
                break;
            }
        }
        message.toBytes(buf);
        return new FMLProxyPacket(buf, channel);
    }

    public void sendTo(IMessage message, EntityPlayerMP player) {
        sent.add(new Sent("to", message, player));
    }

    public void sendToAll(IMessage message) {
        sent.add(new Sent("all", message, null));
    }

    public void sendToServer(IMessage message) {
        sent.add(new Sent("server", message, null));
    }

    public void sendToAllAround(IMessage message, NetworkRegistry.TargetPoint point) {
        sent.add(new Sent("around", message, point));
    }

    public void sendToDimension(IMessage message, int dimensionId) {
        sent.add(new Sent("dimension", message, dimensionId));
    }
}
