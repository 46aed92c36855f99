package com.talvatra.mc17101.example;

import com.mojang.authlib.GameProfile;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import net.minecraft.client.Minecraft;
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
}
