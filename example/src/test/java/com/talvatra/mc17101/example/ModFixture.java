package com.talvatra.mc17101.example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.talvatra.mc17101.core.network.NetworkHandler;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;
import io.netty.buffer.ByteBuf;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.Packet;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/**
 * The mod booted once per test run as the start boots it ({@link ConsoleServer#start}), over a temporary folder:
 * the tests type lines as the start's console does and read what was printed.
 */
public final class ModFixture {
    private static ConsoleServer console;
    private static File folder;

    private ModFixture() {
    }

    /** The started server's console; the first call boots the mod. */
    public static synchronized ConsoleServer console() {
        if (console == null) {
            try {
                folder = Files.createTempDirectory("btb-test").toFile();
                console = ConsoleServer.start(new File(folder, "world"), false);
                daylightCycle(false);
            } catch (Exception e) {
                throw new IllegalStateException("the mod did not start", e);
            }
        }
        return console;
    }

    /** The folder holding the test server's world and config folders. */
    public static File folder() {
        console();
        return folder;
    }

    /** Runs one input line of the start (a command, {@code as NAME <command>} or {@code quit NAME}), then one tick; returns what was printed. */
    public static String run(String line) {
        ConsoleServer server = console();
        return printed(() -> {
            server.run(line);
            server.tick();
        });
    }

    /** Runs one input line, then ticks until what was printed holds {@code text} (at most ten seconds); returns what was printed. */
    public static synchronized String runUntil(String line, String text) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(bytes, true, "UTF-8"));
            console().run(line);
            for (int tick = 0; tick < 200 && !bytes.toString("UTF-8").contains(text); tick++) {
                console().tick();
                Thread.sleep(50);
            }
            return bytes.toString("UTF-8");
        } catch (UnsupportedEncodingException | InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setOut(out);
        }
    }

    /**
     * Turns the worlds' doDaylightCycle rule on or off. The tests run with it off, so the time of day stays where a
     * test sets it however many ticks the run takes; a test that needs the day to move turns it on.
     */
    public static void daylightCycle(boolean on) {
        for (WorldServer world : console().server().field_71305_c) {
            world.func_82736_K().func_82764_b("doDaylightCycle", String.valueOf(on));
        }
    }

    /** The test server's overworld. */
    public static WorldServer overworld() {
        return console().server().func_71218_a(0);
    }

    /** The entities of the type among the world's loaded entities. */
    public static List<Entity> entitiesOf(World world, Class<?> type) {
        List<Entity> found = new ArrayList<>();
        for (Object o : world.field_72996_f) {
            if (type.isInstance(o)) found.add((Entity) o);
        }
        return found;
    }

    /** What the action printed on standard output. */
    public static synchronized String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(bytes, true, "UTF-8"));
            action.run();
            return bytes.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setOut(out);
        }
    }

    /**
     * Carries a message over the mod's channel as the host does: its packet (discriminator byte, then its bytes) is
     * read on the other side, the server when {@code from} is a player and a client when null, into a new message
     * of the type registered under that discriminator, which the handler registered for it handles. Fails unless
     * the discriminator is {@code id} and the registration is for the receiving side. Returns the decoded message.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends IMessage> T deliver(int id, Object messageOrPacket, EntityPlayerMP from) {
        Packet packet = messageOrPacket instanceof Packet ? (Packet) messageOrPacket
                : NetworkHandler.INSTANCE.getPacketFrom((IMessage) messageOrPacket);
        ByteBuf wire = ((FMLProxyPacket) packet).payload();
        int sent = wire.readByte();
        Side side = from == null ? Side.CLIENT : Side.SERVER;
        SimpleNetworkWrapper.Registration found = NetworkHandler.INSTANCE.registrations.stream()
                .filter(r -> r.discriminator == sent).findFirst().orElse(null);
        if (sent != id || found == null || found.side != side) {
            throw new AssertionError("sent as " + sent + ", registered " + (found == null ? "nowhere"
                    : "for " + found.side) + "; expected " + id + " for " + side);
        }
        try {
            T received = (T) found.message.getDeclaredConstructor().newInstance();
            received.fromBytes(wire);
            IMessageHandler handler = (IMessageHandler) found.handler.getDeclaredConstructor().newInstance();
            handler.onMessage(received, new MessageContext(from == null ? null : from.field_71135_a, side));
            return received;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The messages of the type the mod has sent the player on its channel, oldest first. */
    public static <T> List<T> sentTo(EntityPlayerMP player, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (SimpleNetworkWrapper.Sent sent : new ArrayList<>(NetworkHandler.INSTANCE.sent)) {
            if (sent.target == player && type.isInstance(sent.message)) found.add(type.cast(sent.message));
        }
        return found;
    }
}
