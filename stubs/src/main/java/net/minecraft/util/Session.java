// Stand-in for Minecraft 1.7.10: net.minecraft.util.Session (no registry serves it); only what this mod uses.
package net.minecraft.util;

import com.mojang.authlib.GameProfile;

public class Session {
    public String func_111285_a() { return "Player"; }
    /** An offline session: the profile of its user name with the offline UUID. */
    public GameProfile func_148256_e() {
        return new GameProfile(java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + func_111285_a())
                .getBytes(java.nio.charset.StandardCharsets.UTF_8)), func_111285_a());
    }
}
