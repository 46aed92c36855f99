package com.talvatra.mc17101.example;

import com.mojang.authlib.GameProfile;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.multiplayer.WorldClient;

/**
 * The mod booted once per client test JVM as the start boots it with {@code --client}
 * ({@link ConsoleServer#start} with the client proxy: preInit, init and postInit), over a temporary folder that is
 * also the game folder. Only classes named {@code *ClientTest} run in that JVM.
 */
public final class ClientFixture {
    private static File folder;

    private ClientFixture() {
    }

    /** The folder holding the config folder and the game's files; the first call boots the mod. */
    public static synchronized File folder() {
        if (folder == null) {
            try {
                File dir = Files.createTempDirectory("btb-client-test").toFile();
                Minecraft.func_71410_x().field_71412_D = dir;
                ConsoleServer.start(new File(dir, "world"), true);
                folder = dir;
            } catch (Exception e) {
                throw new IllegalStateException("the client did not start", e);
            }
        }
        return folder;
    }

    /** The client's own player, in a client world (both made on the first call); its chat prints as {@code [to NAME]}. */
    public static synchronized EntityClientPlayerMP player(String name) {
        folder();
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || !name.equals(mc.field_71439_g.func_70005_c_())) {
            if (mc.field_71441_e == null) mc.field_71441_e = new WorldClient();
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            mc.field_71439_g = new EntityClientPlayerMP(mc.field_71441_e, new GameProfile(id, name), null, null);
        }
        return mc.field_71439_g;
    }

    /** Opens the screen as the game does; returns the screen open then (the GuiOpenEvent may have replaced it). */
    public static GuiScreen open(GuiScreen screen) {
        folder();
        Minecraft.func_71410_x().func_147108_a(screen);
        return Minecraft.func_71410_x().field_71462_r;
    }

    /** The buttons of the screen, as its initGui laid them out. */
    @SuppressWarnings("unchecked")
    public static List<GuiButton> buttons(GuiScreen screen) {
        try {
            Field list = GuiScreen.class.getDeclaredField("field_146292_n");
            list.setAccessible(true);
            return (List<GuiButton>) list.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Left-clicks the middle of the open screen's button with that id; returns the screen open then. */
    public static GuiScreen click(int buttonId) {
        GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
        for (GuiButton button : buttons(screen)) {
            if (button.field_146127_k != buttonId) continue;
            try {
                Method click = GuiScreen.class.getDeclaredMethod("func_73864_a", int.class, int.class, int.class);
                click.setAccessible(true);
                click.invoke(screen, button.field_146128_h + button.field_146120_f / 2,
                        button.field_146129_i + button.field_146121_g / 2, 0);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return Minecraft.func_71410_x().field_71462_r;
        }
        throw new IllegalArgumentException("no button " + buttonId + " on " + screen);
    }

    /**
     * A message from the server arriving on the client: written to bytes, read back into a new message and handed
     * to the client-side handler the mod registered for its type, as FML does.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(IMessage message) {
        folder();
        for (SimpleNetworkWrapper channel : NetworkRegistry.INSTANCE.channels.values()) {
            for (SimpleNetworkWrapper.Registration r : channel.registrations) {
                if (r.message != message.getClass() || r.side != Side.CLIENT) continue;
                try {
                    ByteBuf bytes = Unpooled.buffer();
                    message.toBytes(bytes);
                    IMessage read = (IMessage) r.message.getDeclaredConstructor().newInstance();
                    read.fromBytes(bytes);
                    ((IMessageHandler) r.handler.getDeclaredConstructor().newInstance())
                            .onMessage(read, new MessageContext(null, Side.CLIENT));
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no client handler for " + message.getClass());
    }

    /** Types one key on the open screen, as the game's keyboard handling does; returns the screen open then. */
    public static GuiScreen type(char character, int keyCode) {
        GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
        try {
            Method type = GuiScreen.class.getDeclaredMethod("func_73869_a", char.class, int.class);
            type.setAccessible(true);
            type.invoke(screen, character, keyCode);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return Minecraft.func_71410_x().field_71462_r;
    }

    /** Joins a server that has the mod, as FML tells it: connected, then the server's channels registered. */
    public static void connect() {
        folder();
        FMLCommonHandler.instance().bus().post(new FMLNetworkEvent.ClientConnectedToServerEvent());
        FMLCommonHandler.instance().bus().post(new FMLNetworkEvent.CustomPacketRegistrationEvent<Object>(
                "REGISTER", Collections.singleton("mc17101"), Side.CLIENT));
    }
}
