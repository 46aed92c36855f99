// Stand-in for Minecraft Forge: net.minecraftforge.common.util.FakePlayer (no registry serves it); only what this mod uses.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import cpw.mods.fml.common.FMLCommonHandler;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.world.WorldServer;

/** A server player without a connection, used by machines and tests. */
public class FakePlayer extends EntityPlayerMP {
    public FakePlayer(WorldServer world, GameProfile profile) {
        super(FMLCommonHandler.instance().getMinecraftServerInstance(), world, profile, new ItemInWorldManager(world));
    }
}
