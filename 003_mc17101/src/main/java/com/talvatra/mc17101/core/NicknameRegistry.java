/*
 * Keeps server-side display nicknames for players. Each nickname is stored as a string in the
 * player's entity NBT under a PlayerPersisted sub-compound and cached in memory by real name.
 * displayFor answers from a positive cache, then from a negative cache of names known to have no
 * nickname, and only then reads an online player's NBT. set writes the NBT, refreshes both caches
 * through remember and resends the tab-list entry. The event handlers fill the caches when player
 * data loads and substitute the nickname when a display name is formatted.
 */
package com.talvatra.mc17101.core;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.S38PacketPlayerListItem;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraftforge.common.UsernameCache;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Server-side display nicknames, stored in the player's persisted entity-data NBT
 * and cached by real name.
 */
public final class NicknameRegistry {
    public static final int MAX_LENGTH = 32;
    public static final int TAB_NAME_MAX = 16;
    private static final String NBT_KEY = "BTBNickname";
    /**
     * Real name to stored nickname; holds only names whose NBT had a non-empty nickname when
     * remember last read it.
     */
    private static final Map<String, String> NICKNAMES = new ConcurrentHashMap<>();
    /**
     * Negative cache of real names whose NBT held no nickname, so displayFor returns null without
     * another player lookup; remember keeps each name in at most one of the two maps.
     */
    private static final Map<String, Boolean> KNOWN_PLAIN = new ConcurrentHashMap<>();

    /**
     * The handlers below are instance methods, so subscribing them needs an instance; the private
     * constructor leaves this as the only one.
     */
    public static final NicknameRegistry INSTANCE = new NicknameRegistry();

    private NicknameRegistry() {
    }

    public static String displayFor(String realName) {
        if (realName == null) return null;
        String cached = NICKNAMES.get(realName);
        if (cached != null) return cached;
        // A name in neither map is resolved once from the online player's NBT; an unknown offline
        // name returns null and stays uncached, so it is looked up again next time.
        if (KNOWN_PLAIN.containsKey(realName)) return null;
        EntityPlayer player = onlinePlayer(realName);
        if (player == null) return null;
        remember(player);
        return NICKNAMES.get(realName);
    }

    /** Tab-list name clamped to the 16-char limit, without splitting a surrogate pair. */
    public static String tabNameFor(String realName) {
        String nick = displayFor(realName);
        if (nick == null) return null;
        if (nick.length() > TAB_NAME_MAX) {
            int end = TAB_NAME_MAX;
            // Example: for a 20-char nickname whose 16th char is the high half of a surrogate
            // pair, the result is 15 chars, dropping the whole pair instead of leaving a lone
            // surrogate.
            if (Character.isHighSurrogate(nick.charAt(end - 1))) {
                end--;
            }
            return nick.substring(0, end);
        }
        return nick;
    }

    /** Persists {@code nickname} (or clears it when null/empty) for the player. */
    public static void set(EntityPlayer player, String nickname) {
        String realName = player.func_70005_c_();
        // The removal goes out before the NBT changes and the add only after remember has cached
        // the new value.
        broadcastListItem(realName, false);
        final NBTTagCompound persisted = persistedTag(player);
        // Null or empty removes the key, which remember then records as a known plain name.
        if (nickname == null || nickname.isEmpty()) {
            persisted.func_82580_o(NBT_KEY);
        } else {
            persisted.func_74778_a(NBT_KEY, nickname);
        }
        remember(player);
        broadcastListItem(realName, true);
        player.refreshDisplayName();
    }

    /** Clears all cached nicknames. */
    public static void resetSession() {
        NICKNAMES.clear();
        KNOWN_PLAIN.clear();
    }

    private static void broadcastListItem(String realName, boolean add) {
        final MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return;
        final ServerConfigurationManager mgr = server.func_71203_ab();
        if (mgr == null) return;
        final EntityPlayerMP target = mgr.func_152612_a(realName);
        // Ping falls back to 0 when no online player has that name.
        final int ping = (target == null) ? 0 : target.field_71138_i;
        mgr.func_148540_a(new S38PacketPlayerListItem(realName, add, ping));
    }

    /**
     * True when a nickname string matches another real player's name, ignoring
     * formatting codes and case. The player's own real name is allowed.
     */
    public static boolean impersonatesRealPlayer(String nickname, String selfRealName) {
        if (nickname == null) return false;
        final String raw = stripFormatting(nickname);
        // Matching one's own real name is allowed; a null selfRealName never matches here.
        if (raw.equalsIgnoreCase(selfRealName)) return false;
        final MinecraftServer server = MinecraftServer.func_71276_C();
        if (server != null) {
            final ServerConfigurationManager mgr = server.func_71203_ab();
            if (mgr != null) {
                for (final Object name : mgr.func_72369_d()) {
                    if (raw.equalsIgnoreCase((String) name)) return true;
                }
            }
        }
        // Also block names of players seen before but not currently online.
        for (final String known : UsernameCache.getMap().values()) {
            if (raw.equalsIgnoreCase(known)) return true;
        }
        // Names held in the server's profile cache.
        if (server != null) {
            // A failure reading the profile cache is swallowed, so the result rests on the earlier
            // sources.
            try {
                for (final String cached : server.func_152358_ax().func_152654_a()) {
                    if (raw.equalsIgnoreCase(cached)) return true;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return false;
    }

    /** Removes legacy formatting codes (colors, &k, &l..&r) so name comparisons ignore them. */
    public static String stripFormatting(String text) {
        // Removes the § sign plus one following code char in either case, e.g. §cBob becomes Bob;
        // null yields an empty string.
        return text == null ? "" : text.replaceAll("(?i)\u00a7[0-9A-FK-OR]", "");
    }

    /**
     * True when another player's nickname already matches this one after
     * stripping formatting and surrounding whitespace, ignoring case.
     */
    public static boolean nicknameInUse(String nickname, String selfRealName) {
        if (nickname == null) return false;
        final String raw = stripFormatting(nickname).trim();
        // Only cached nicknames are compared, so players not loaded this session are not checked;
        // the caller's own entry is skipped by a case-insensitive key match.
        for (final Map.Entry<String, String> stored : NICKNAMES.entrySet()) {
            if (stored.getKey().equalsIgnoreCase(selfRealName)) continue;
            if (stripFormatting(stored.getValue()).trim().equalsIgnoreCase(raw)) return true;
        }
        return false;
    }

    @SubscribeEvent
    public void onLoadFromFile(PlayerEvent.LoadFromFile event) {
        // Only server-side players fill the cache.
        if (event.entityPlayer instanceof EntityPlayerMP) {
            remember(event.entityPlayer);
        }
    }

    @SubscribeEvent
    public void onNameFormat(PlayerEvent.NameFormat event) {
        if (event.entityPlayer == null) return;
        final String nick = displayFor(event.entityPlayer.func_70005_c_());
        if (nick != null) {
            event.displayname = nick;
        }
    }

    /**
     * Re-reads the NBT and moves the name into NICKNAMES or KNOWN_PLAIN, so the caches follow the
     * stored value after set or a load.
     */
    private static void remember(EntityPlayer player) {
        final String realName = player.func_70005_c_();
        if (realName == null) return;
        final String stored = read(player);
        if (stored != null && !stored.isEmpty()) {
            NICKNAMES.put(realName, stored);
            KNOWN_PLAIN.remove(realName);
        } else {
            NICKNAMES.remove(realName);
            KNOWN_PLAIN.put(realName, Boolean.TRUE);
        }
    }

    private static EntityPlayer onlinePlayer(String realName) {
        final MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return null;
        final ServerConfigurationManager mgr = server.func_71203_ab();
        return (mgr == null) ? null : mgr.func_152612_a(realName);
    }

    private static String read(EntityPlayer player) {
        final NBTTagCompound persisted = persistedTag(player);
        return persisted.func_74764_b(NBT_KEY) ? persisted.func_74779_i(NBT_KEY) : null;
    }

    private static NBTTagCompound persistedTag(EntityPlayer player) {
        final NBTTagCompound data = player.getEntityData();
        // Creates the PlayerPersisted compound on first access, so read and set always get a tag.
        if (!data.func_74764_b("PlayerPersisted")) {
            data.func_74782_a("PlayerPersisted", new NBTTagCompound());
        }
        return data.func_74775_l("PlayerPersisted");
    }
}
