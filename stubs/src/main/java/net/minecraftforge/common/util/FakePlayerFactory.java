// Stand-in for Minecraft Forge: net.minecraftforge.common.util.FakePlayerFactory (no registry serves it); only what this mod uses.
package net.minecraftforge.common.util;

import java.util.HashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.WorldServer;

/** Hands out one fake player per profile. */
public class FakePlayerFactory {
    private static final Map<GameProfile, FakePlayer> PLAYERS = new HashMap<>();

    public static FakePlayer get(WorldServer world, GameProfile profile) {
        return PLAYERS.computeIfAbsent(profile, p -> new FakePlayer(world, p));
    }
}
