// Stand-in for Minecraft 1.7.10: net.minecraft.command.server.CommandBlockLogic (no registry serves it); only what this mod uses.
package net.minecraft.command.server;

import net.minecraft.command.ICommandSender;

public abstract class CommandBlockLogic implements ICommandSender {
    private String field_145763_e = "";

    public void func_145752_a(String command) {
        this.field_145763_e = command;
    }

    public String func_145753_i() {
        return field_145763_e;
    }
}
