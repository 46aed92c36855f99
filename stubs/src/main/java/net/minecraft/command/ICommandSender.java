// Stand-in for Minecraft 1.7.10: net.minecraft.command.ICommandSender (no registry serves it); only what this mod uses.
package net.minecraft.command;

import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

/** Who runs a command. The methods have plain defaults so that every stand-in sender compiles. */
public interface ICommandSender {
    default String func_70005_c_() {
        return "@";
    }

    default IChatComponent func_145748_c_() {
        return new ChatComponentText(func_70005_c_());
    }

    default void func_145747_a(IChatComponent message) {
    }

    default boolean func_70003_b(int level, String command) {
        return false;
    }

    default ChunkCoordinates func_82114_b() {
        return new ChunkCoordinates(0, 0, 0);
    }

    default World func_130014_f_() {
        return null;
    }
}
