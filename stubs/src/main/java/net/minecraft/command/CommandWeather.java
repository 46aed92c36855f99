// Stand-in for Minecraft 1.7.10: net.minecraft.command.CommandWeather (no registry serves it); only what this mod uses.
package net.minecraft.command;

/** /weather clear|rain|thunder: the stand-in world has no weather, so it only reports the change. */
public class CommandWeather extends CommandBase {
    @Override
    public String func_71517_b() {
        return "weather";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "commands.weather.usage";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length < 1 || args.length > 2) throw new WrongUsageException("commands.weather.usage");
        if ("clear".equalsIgnoreCase(args[0])) func_152373_a(sender, this, "commands.weather.clear");
        else if ("rain".equalsIgnoreCase(args[0])) func_152373_a(sender, this, "commands.weather.rain");
        else if ("thunder".equalsIgnoreCase(args[0])) func_152373_a(sender, this, "commands.weather.thunder");
        else throw new WrongUsageException("commands.weather.usage");
    }
}
