package com.talvatra.mc17101.core.config;

import com.talvatra.mc17101.OnePointSevenMod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.server.MinecraftServer;

public final class ServerMessageData {

    public static String customJoinMessage = "";
    public static String customLeaveMessage = "";
    private static final String JOIN_PREFIX = "join.";
    private static final String LEAVE_PREFIX = "leave.";
    private static final Map<String, String> playerJoinMessages = new HashMap<String, String>();
    private static final Map<String, String> playerLeaveMessages = new HashMap<String, String>();
    private static File dataFile;

    private ServerMessageData() {}

    public static String joinMessageFor(EntityPlayer player) {
        return pick(playerJoinMessages, player, customJoinMessage);
    }

    public static String leaveMessageFor(EntityPlayer player) {
        return pick(playerLeaveMessages, player, customLeaveMessage);
    }

    public static void setPlayerJoinMessage(UUID player, String message) {
        put(playerJoinMessages, player, message);
    }

    public static void setPlayerLeaveMessage(UUID player, String message) {
        put(playerLeaveMessages, player, message);
    }

    private static String pick(Map<String, String> own, EntityPlayer player, String shared) {
        String mine = player == null ? null : own.get(player.func_110124_au().toString());
        if (mine != null && !mine.isEmpty()) return mine;
        return shared == null || shared.isEmpty() ? null : shared;
    }

    private static void put(Map<String, String> own, UUID player, String message) {
        if (message == null || message.isEmpty()) own.remove(player.toString());
        else own.put(player.toString(), message);
    }

    public static void load(MinecraftServer server) {
        customJoinMessage = "";
        customLeaveMessage = "";
        playerJoinMessages.clear();
        playerLeaveMessages.clear();
        dataFile = null;
        try {
            dataFile = new File(server.func_130014_f_().func_72860_G().func_75765_b(),
                "mc17101_data.properties");
            if (!dataFile.exists()) return;

            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(dataFile)) {
                props.load(fis);
            }
            customJoinMessage = props.getProperty("customJoinMessage", "");
            customLeaveMessage = props.getProperty("customLeaveMessage", "");
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith(JOIN_PREFIX)) {
                    playerJoinMessages.put(key.substring(JOIN_PREFIX.length()), props.getProperty(key));
                } else if (key.startsWith(LEAVE_PREFIX)) {
                    playerLeaveMessages.put(key.substring(LEAVE_PREFIX.length()), props.getProperty(key));
                }
            }
        } catch (Exception e) {
            OnePointSevenMod.LOG.warn("Failed to load server message data", e);
        }
    }

    public static void save() {
        if (dataFile == null) return;
        File tempFile = new File(dataFile.getParentFile(), dataFile.getName() + ".tmp");
        try {
            Properties props = new Properties();
            props.setProperty("customJoinMessage", customJoinMessage);
            props.setProperty("customLeaveMessage", customLeaveMessage);
            for (Map.Entry<String, String> entry : playerJoinMessages.entrySet()) {
                props.setProperty(JOIN_PREFIX + entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, String> entry : playerLeaveMessages.entrySet()) {
                props.setProperty(LEAVE_PREFIX + entry.getKey(), entry.getValue());
            }
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                props.store(fos, "mc17101 server data - do not edit manually");
            }
            try {
                Files.move(tempFile.toPath(), dataFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tempFile.toPath(), dataFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            OnePointSevenMod.LOG.warn("Failed to save server message data", e);
        } finally {
            if (tempFile.exists() && !tempFile.delete()) {
                tempFile.deleteOnExit();
            }
        }
    }

    public static void resetSession() {
        customJoinMessage = "";
        customLeaveMessage = "";
        playerJoinMessages.clear();
        playerLeaveMessages.clear();
        dataFile = null;
    }
}
