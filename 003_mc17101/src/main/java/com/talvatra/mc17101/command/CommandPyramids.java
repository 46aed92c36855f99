/*
 * Lists the brick-pyramid centre chunks that BrickPyramidGenerator resolves for the Overworld, or,
 * with "build", has the generator build pyramids and reports where they went. Both paths decode
 * packed chunk keys into chunk-centre block positions. For a player sender, they also append a
 * floored horizontal distance and a compass direction.
 */
package com.talvatra.mc17101.command;

import com.talvatra.mc17101.world.BrickPyramidGenerator;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/**
 * Lists (and optionally pre-builds) the seed-derived brick-pyramid center positions.
 */
public final class CommandPyramids extends CommandBaseFix {

    @Override public String func_71517_b() { return "pyramids"; }

    @Override public String func_71518_a(ICommandSender sender) { return "/pyramids [build]"; }

    /**
     * Permission level 2, so non-operators cannot run it.
     */
    @Override public int func_82362_a() { return 2; }

    @Override public void func_71515_b(ICommandSender sender, String[] args) {
        World world = sender.func_130014_f_();
        // Only dimension 0 is accepted; a sender with no world is turned away with the same
        // message.
        if (world == null || world.field_73011_w.field_76574_g != 0) {
            sender.func_145747_a(new ChatComponentText("§cPyramids exist in the Overworld only."));
            return;
        }
        // build mode: generate pyramids into ungenerated terrain right now
        if (args.length >= 1 && "build".equalsIgnoreCase(args[0])) {
            buildPyramids(sender, world);
            return;
        }

        // An empty array means the generator resolved no positions, which is reported as such
        // instead of printing an empty list.
        long[] centers = BrickPyramidGenerator.getActiveCenters(world);
        if (centers.length == 0) {
            sender.func_145747_a(new ChatComponentText("§cNo pyramid positions resolved for this seed."));
            return;
        }
        sender.func_145747_a(new ChatComponentText(
            "§6[Pyramids] §f" + centers.length + " positions for this seed:"));
        for (int i = 0; i < centers.length; i++) {
            // the key packs chunkX in the high 32 bits, chunkZ in the low 32 bits
            int chunkX = (int) (centers[i] >> 32);
            // Casting to int keeps the low 32 bits and the shift is arithmetic, so negative chunk
            // coordinates survive; a key for chunk (-2, 5) yields block x=-24, z=88.
            int chunkZ = (int) centers[i];
            int blockX = chunkX * 16 + 8;
            int blockZ = chunkZ * 16 + 8;
            String suffix = "";
            // No dimension comparison is needed here because the sender has already been confirmed
            // to be in the Overworld.
            if (sender instanceof EntityPlayerMP) {
                EntityPlayerMP player = (EntityPlayerMP) sender;
                double dx = blockX - player.field_70165_t;
                double dz = blockZ - player.field_70161_v;
                int dist = MathHelper.func_76128_c(Math.sqrt(dx * dx + dz * dz));
                suffix = " §7- " + dist + "m " + compass(dx, dz);
            }
            sender.func_145747_a(new ChatComponentText(
                "§e  #" + (i + 1) + ": §fx=" + blockX + ", z=" + blockZ + suffix));
        }
        sender.func_145747_a(new ChatComponentText(
            "§7Note: a pyramid only generates when its chunks are first created - fly within"
                + " normal view-distance of the position if it isn't there yet."));
    }

    /** Builds pyramids in ungenerated terrain and reports where they landed. */
    private void buildPyramids(ICommandSender sender, World world) {
        sender.func_145747_a(new ChatComponentText(
            "§6[Pyramids] §fBuilding in ungenerated terrain - this may briefly lag the server…"));
        // Returns keys in the same packed form as getActiveCenters, and an empty array means
        // nothing was built.
        long[] built = BrickPyramidGenerator.buildPyramids(world);
        if (built.length == 0) {
            sender.func_145747_a(new ChatComponentText(
                "§cNo ungenerated spots found - the play area may be fully explored."));
            return;
        }
        sender.func_145747_a(new ChatComponentText(
            "§a[Pyramids] §fBuilt " + built.length + " pyramid(s) in fresh terrain:"));
        for (int i = 0; i < built.length; i++) {
            // Decoded the same way as the listing in the execute method.
            int chunkX = (int) (built[i] >> 32);
            int chunkZ = (int) built[i];
            int blockX = chunkX * 16 + 8;
            int blockZ = chunkZ * 16 + 8;
            String suffix = "";
            if (sender instanceof EntityPlayerMP) {
                EntityPlayerMP player = (EntityPlayerMP) sender;
                double dx = blockX - player.field_70165_t;
                double dz = blockZ - player.field_70161_v;
                int dist = MathHelper.func_76128_c(Math.sqrt(dx * dx + dz * dz));
                suffix = " §7- " + dist + "m " + compass(dx, dz);
            }
            sender.func_145747_a(new ChatComponentText(
                "§e  #" + (i + 1) + ": §fx=" + blockX + ", z=" + blockZ + suffix));
        }
    }

    /** Compass octant (8-point rose) from a world-space delta, north being -Z. */
    private static String compass(double dx, double dz) {
        // For example, dx=0 and dz=-10 give atan2(0, 10) = 0, which is N, while dx=10 and dz=0
        // give 90, which is E; angles close to 360 wrap back to N through % 8.
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        if (angle < 0) angle += 360;
        String[] dirs = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        return dirs[(int) Math.floor((angle + 22.5) / 45.0) % 8];
    }
}
