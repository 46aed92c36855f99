// Stand-in for Minecraft 1.7.10: net.minecraft.command.CommandDifficulty (no registry serves it); only what this mod uses.
package net.minecraft.command;

/** /difficulty &lt;level&gt;: the stand-in server keeps no difficulty, so it only reports the change. */
public class CommandDifficulty extends CommandBase {
    private static final String[] NAMES = {"options.difficulty.peaceful", "options.difficulty.easy",
            "options.difficulty.normal", "options.difficulty.hard"};

    @Override
    public String func_71517_b() {
        return "difficulty";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length <= 0) throw new WrongUsageException("commands.difficulty.usage");
        int level = func_71532_a(sender, args[0], 0, 3);
        func_152373_a(sender, this, "commands.difficulty.success", new net.minecraft.util.ChatComponentTranslation(NAMES[level]));
    }
}
