// Stand-in for Minecraft 1.7.10: net.minecraft.command.server.CommandSummon (no registry serves it); /summon.
package net.minecraft.command.server;

import java.util.Map;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.world.World;

/**
 * /summon NAME [x y z]: adds a new entity of the registered name (or of the entity class's own name, such as
 * EntityCow) to the sender's world, at the sender's position when none is given.
 */
public class CommandSummon extends CommandBase {
    @Override
    public String func_71517_b() {
        return "summon";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length != 1 && args.length != 4) throw new WrongUsageException("commands.summon.usage");
        World world = sender.func_130014_f_();
        String name = args[0];
        for (Map.Entry<String, Class<? extends Entity>> entry : EntityList.field_75625_b.entrySet()) {
            if (entry.getValue().getSimpleName().equals(name)) name = entry.getKey();
        }
        Entity entity = EntityList.func_75620_a(name, world);
        if (entity == null) throw new CommandException("commands.summon.failed");
        ChunkCoordinates at = sender.func_82114_b();
        double x = args.length == 4 ? func_82363_b(sender, args[1]) : at.field_71574_a + 0.5D;
        double y = args.length == 4 ? func_82363_b(sender, args[2]) : at.field_71572_b;
        double z = args.length == 4 ? func_82363_b(sender, args[3]) : at.field_71573_c + 0.5D;
        entity.func_70012_b(x, y, z, 0.0F, 0.0F);
        if (!world.func_72838_d(entity)) throw new CommandException("commands.summon.failed");
        func_152373_a(sender, this, "commands.summon.success");
    }
}
