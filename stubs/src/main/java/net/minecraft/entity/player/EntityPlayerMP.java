// Stand-in for Minecraft 1.7.10: net.minecraft.entity.player.EntityPlayerMP (no registry serves it); only what this mod uses.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.inventory.Container;
import net.minecraft.inventory.ICrafting;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.stats.StatBase;
import net.minecraft.stats.StatisticsFile;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityBrewingStand;
import net.minecraft.tileentity.TileEntityDispenser;
import net.minecraft.tileentity.TileEntityFurnace;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;

public class EntityPlayerMP extends EntityPlayer implements ICrafting {
    public NetHandlerPlayServer field_71135_a;
    public final MinecraftServer field_71133_b;
    public final ItemInWorldManager field_71134_c;
    public int field_71138_i;
    private final StatisticsFile statsFile;

    public EntityPlayerMP(MinecraftServer server, WorldServer world, GameProfile profile, ItemInWorldManager manager) {
        super(world, profile);
        this.field_71133_b = server;
        this.field_71134_c = manager;
        this.statsFile = server.func_71203_ab().func_152602_a(this);
    }

    /** Only operators may use commands, up to the operators' level (4). */
    @Override
    public boolean func_70003_b(int level, String command) {
        return level <= 4 && field_71133_b.func_71203_ab().func_152596_g(func_146103_bH());
    }

    public WorldServer func_71121_q() {
        return (WorldServer) field_70170_p;
    }

    /** Travels to the dimension's world, through the player list. */
    @Override
    public void func_71027_c(int dimension) {
        field_71133_b.func_71203_ab().transferPlayerToDimension(this, dimension, field_71133_b.func_71218_a(dimension).func_85176_s());
    }

    public StatisticsFile func_147099_x() {
        return statsFile;
    }

    /** Adds to the statistic in the player's stats file. */
    @Override
    public void func_71064_a(StatBase stat, int amount) {
        statsFile.func_150873_a(this, stat, statsFile.func_77444_a(stat) + amount);
    }

    public void func_143004_u() {
    }

    public void func_71120_a(Container container) {
    }

    /** Sets the game mode; the creative ability follows it. */
    public void func_71033_a(WorldSettings.GameType gameType) {
        // Only the creative flag is set in this stub; Minecraft's game-type change also updates
        // the other abilities and tells the client.
        field_71075_bZ.field_75098_d = gameType == WorldSettings.GameType.CREATIVE;
    }

    /**
     * Does nothing in this stub; Minecraft opens the crafting table's container for the player.
     */
    public void func_71058_b(int x, int y, int z) {
    }

    public void func_146098_a(TileEntityBrewingStand brewingStand) {
    }

    public void func_146100_a(TileEntity tileEntity) {
    }

    public void func_146101_a(TileEntityFurnace furnace) {
    }

    public void func_146102_a(TileEntityDispenser dispenser) {
    }
}
