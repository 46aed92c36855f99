package com.talvatra.mc17101.handler.server.wikistats;

import com.mojang.authlib.GameProfile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.server.management.UserListBans;

/** The server's player ban list at one moment, so banned players are left out of the wiki. */
final class BannedPlayerSnapshot {

    private final Set<UUID> ids;
    private final Set<String> names;

    private BannedPlayerSnapshot(Set<UUID> ids, Set<String> names) {
        this.ids = Collections.unmodifiableSet(ids);
        this.names = Collections.unmodifiableSet(names);
    }

    static BannedPlayerSnapshot capture(ServerConfigurationManager playerManager) {
        Set<UUID> ids = new HashSet<UUID>();
        Set<String> names = new HashSet<String>();
        UserListBans bans = playerManager == null ? null : playerManager.func_152608_h();
        if (bans != null) {
            for (String name : bans.func_152685_a()) {
                if (name == null) continue;
                names.add(name.toLowerCase(Locale.ROOT));
                GameProfile profile = bans.func_152703_a(name);
                if (profile != null && profile.getId() != null) ids.add(profile.getId());
            }
        }
        return new BannedPlayerSnapshot(ids, names);
    }

    /** True when the id or the name (ignoring case) is banned; null arguments never match. */
    boolean contains(UUID id, String name) {
        return (id != null && ids.contains(id))
                || (name != null && names.contains(name.toLowerCase(Locale.ROOT)));
    }
}
