// Stand-in for Minecraft 1.7.10: net.minecraft.server.management.ServerConfigurationManager (no registry serves it); only what this mod uses.
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.StatisticsFile;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.Teleporter;
import net.minecraft.world.WorldServer;

/** The online players, the ops, the whitelist and each player's statistics. */
public class ServerConfigurationManager {
    private final MinecraftServer field_72400_f;
    public final List field_72404_b = new ArrayList();
    private final Set<String> ops = new HashSet<>();
    private final UserListWhitelist field_72411_j = new UserListWhitelist();
    private final UserListBans field_72401_g = new UserListBans();
    private final Map<String, StatisticsFile> field_148547_k = new HashMap<>();
    protected int field_72402_d = 10;

    public ServerConfigurationManager(MinecraftServer server) {
        this.field_72400_f = server;
    }

    /** A player joins: added to the online list and to the server's name cache. */
    public void func_72377_c(EntityPlayerMP player) {
        field_72404_b.add(player);
        field_72400_f.func_152358_ax().func_152649_a(player.func_146103_bH());
    }

    /** A player leaves. */
    public void func_72367_e(EntityPlayerMP player) {
        field_72404_b.remove(player);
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

    public StatisticsFile func_152602_a(EntityPlayer player) {
        return field_148547_k.computeIfAbsent(player.func_70005_c_().toLowerCase(), k -> new StatisticsFile());
    }

    public void func_152605_a(GameProfile profile) {
        ops.add(profile.getName().toLowerCase());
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

    /** Moves a player to another dimension; the stand-in keeps one world per dimension but moves nothing. */
    public void transferPlayerToDimension(EntityPlayerMP player, int dimension, Teleporter teleporter) {
    }

    public void transferEntityToWorld(Entity entity, int dimension, WorldServer from, WorldServer to, Teleporter teleporter) {
    }

    public int func_72395_o() {
        return field_72402_d;
    }
}
