// Stand-in for Minecraft 1.7.10: net.minecraft.command.IEntitySelector (no registry serves it); only what this mod uses.
package net.minecraft.command;

public interface IEntitySelector {
}
