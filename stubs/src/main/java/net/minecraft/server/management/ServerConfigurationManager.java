// Stand-in for Minecraft 1.7.10: net.minecraft.server.management.ServerConfigurationManager (no registry serves it); only what this mod uses.
package net.minecraft.server.management;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.StatisticsFile;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.Teleporter;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.UsernameCache;

/** The online players, the ops, the whitelist, the bans and each player's statistics. */
public class ServerConfigurationManager {
    private final MinecraftServer field_72400_f;
    public final List field_72404_b = new ArrayList();
    private final Set<String> ops = new HashSet<>();
    private final UserListWhitelist field_72411_j = new UserListWhitelist();
    private final UserListBans field_72401_g;
    private final Map<UUID, StatisticsFile> field_148547_k = new HashMap<>();
    protected int field_72402_d = 10;

    public ServerConfigurationManager(MinecraftServer server) {
        this.field_72400_f = server;
        this.field_72401_g = new UserListBans(server.func_71209_f("banned-players.json"));
    }

    /**
     * A player joins: its saved data (world/playerdata/UUID.dat) is read, then it is added to the online list, to
     * the server's name cache and to its world.
     */
    public void func_72377_c(EntityPlayerMP player) {
        File saved = playerData(player);
        if (saved.isFile()) player.func_70020_e(CompressedStreamTools.readFile(saved));
        field_72404_b.add(player);
        field_72400_f.func_152358_ax().func_152649_a(player.func_146103_bH());
        UsernameCache.setUsername(player.func_110124_au(), player.func_70005_c_());
        player.func_71121_q().func_72838_d(player);
    }

    /** A player leaves: the logout event, then the player leaves the world and the online list. */
    public void func_72367_e(EntityPlayerMP player) {
        FMLCommonHandler.instance().bus().post(new PlayerEvent.PlayerLoggedOutEvent(player));
        func_72391_b(player);
        player.func_71121_q().func_72900_e(player);
        field_72404_b.remove(player);
        field_148547_k.remove(player.func_110124_au());
    }

    /** Saves the player's data to world/playerdata/UUID.dat, and its statistics. */
    public void func_72391_b(EntityPlayerMP player) {
        NBTTagCompound tag = new NBTTagCompound();
        player.func_70109_d(tag);
        CompressedStreamTools.writeFile(tag, playerData(player));
        StatisticsFile stats = field_148547_k.get(player.func_110124_au());
        if (stats != null) stats.func_150883_b();
    }

    /** Saves every online player's data, as the server does when it stops. */
    public void func_72389_g() {
        for (Object player : field_72404_b) func_72391_b((EntityPlayerMP) player);
    }

    private static File playerData(EntityPlayerMP player) {
        return new File(DimensionManager.getCurrentSaveRootDirectory(), "playerdata/" + player.func_110124_au() + ".dat");
    }

    /** The online player of that name (case-insensitive), or null. */
    public EntityPlayerMP func_152612_a(String name) {
        for (Object o : field_72404_b) {
            EntityPlayerMP player = (EntityPlayerMP) o;
            if (player.func_70005_c_().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public String[] func_72369_d() {
        String[] names = new String[field_72404_b.size()];
        for (int i = 0; i < names.length; i++) names[i] = ((EntityPlayerMP) field_72404_b.get(i)).func_70005_c_();
        return names;
    }

    /** The player's statistics, read from world/stats/UUID.json when first asked for. */
    public StatisticsFile func_152602_a(EntityPlayer player) {
        return field_148547_k.computeIfAbsent(player.func_110124_au(), id -> {
            StatisticsFile stats = new StatisticsFile(field_72400_f, new File(DimensionManager.getCurrentSaveRootDirectory(), "stats/" + id + ".json"));
            stats.func_150882_a();
            return stats;
        });
    }

    public void func_152605_a(GameProfile profile) {
        ops.add(profile.getName().toLowerCase());
    }

    public void func_152610_b(GameProfile profile) {
        ops.remove(profile.getName().toLowerCase());
    }

    public boolean func_152596_g(GameProfile profile) {
        return profile != null && ops.contains(profile.getName().toLowerCase());
    }

    public UserListBans func_152608_h() {
        return field_72401_g;
    }

    public UserListWhitelist func_152599_k() {
        return field_72411_j;
    }

    public void func_152597_c(GameProfile profile) {
        field_72411_j.func_152684_c(profile);
    }

    /** Sends the message to every online player and prints it on the console. */
    public void func_148539_a(IChatComponent message) {
        field_72400_f.func_145747_a(message);
        for (Object player : field_72404_b) ((EntityPlayerMP) player).func_145747_a(message);
    }

    public void func_148540_a(Packet packet) {
        for (Object player : field_72404_b) ((EntityPlayerMP) player).field_71135_a.func_147359_a(packet);
    }

    /** Moves a player from its world to the dimension's world, where it stands at the same coordinates. */
    public void transferPlayerToDimension(EntityPlayerMP player, int dimension, Teleporter teleporter) {
        player.func_71121_q().func_72973_f(player);
        player.field_71093_bK = dimension;
        player.field_70170_p = field_72400_f.func_71218_a(dimension);
        player.func_71121_q().func_72838_d(player);
    }

    public void transferEntityToWorld(Entity entity, int dimension, WorldServer from, WorldServer to, Teleporter teleporter) {
    }

    public int func_72395_o() {
        return field_72402_d;
    }
}
