package com.talvatra.mc17101.command;

import java.util.List;
import java.util.Locale;

import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;

/**
 * Persistent movement-speed multiplier, /speed <0-100> / reset. The same
 * number drives fly and walk speed and is stored on the player. Creative-only.
 */
public final class CommandSpeed extends CommandBaseFix {

	/** vanilla defaults, the base of the multiplier */
	public static final float FLY = 0.05F;
	/**
	 * Walk speed is 0.1 and fly speed is 0.05, so factor 2 gives walk 0.2 and fly 0.1.
	 */
	public static final float WALK = 0.1F;
	/**
	 * This is the upper bound for the parsed argument; the lower bound is 0.
	 */
	public static final double MAX = 100;
	/** walk speed never reaches absolute zero, even at /speed 0 */
	static final float WALK_FLOOR = 0.01F;
	/** NBT key of the persisted choice */
	static final String KEY = "BTBSpeed";

	@Override
	public String func_71517_b() {
		return "speed";
	}

	@Override
	public String func_71518_a(ICommandSender sender) {
		return "commands.btb.speed.usage";
	}

	@Override
	public int func_82362_a() {
		return 2;
	}

	@Override
	public void func_71515_b(ICommandSender sender, String[] args) {
		EntityPlayerMP player = func_71521_c(sender);
		if (args.length == 0) {
			sender.func_145747_a(new ChatComponentTranslation("commands.btb.speed.current", format(factor(player))));
			return;
		}
		if (args.length > 1) {
			throw new WrongUsageException(func_71518_a(sender));
		}
		// Querying with no arguments works in any game mode; only changing the speed requires
		// creative.
		if (!player.field_71075_bZ.field_75098_d) {
			ChatComponentTranslation refused = new ChatComponentTranslation("commands.btb.speed.creative");
			refused.func_150256_b().func_150238_a(EnumChatFormatting.RED);
			sender.func_145747_a(refused);
			return;
		}
		// "reset" means factor 1, which also clears the stored value in apply.
		double factor = "reset".equalsIgnoreCase(args[0]) ? 1.0 : func_110661_a(sender, args[0], 0, MAX);
		apply(player, (float) factor);
		sender.func_145747_a(new ChatComponentTranslation("commands.btb.speed.set", format(factor)));
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List func_71516_a(ICommandSender sender, String[] args) {
		return args.length == 1 ? func_71530_a(args, new String[] {"1", "2", "5", "10", "20", "50", "100", "reset"})
		        : null;
	}

	/** Applies the factor to the abilities tag and persists it on the player. */
	public static void apply(EntityPlayerMP player, float factor) {
		// The abilities are written to a tag, two speeds are changed, and the tag is read back, so
		// every other ability field keeps its value.
		NBTTagCompound tag = new NBTTagCompound();
		player.field_71075_bZ.func_75091_a(tag);
		NBTTagCompound abilities = tag.func_74775_l("abilities");
		abilities.func_74776_a("flySpeed", FLY * factor);
		// At factor 0, fly speed becomes 0 but walk speed becomes 0.1 × 0.01 = 0.001.
		abilities.func_74776_a("walkSpeed", WALK * Math.max(factor, WALK_FLOOR));
		player.field_71075_bZ.func_75095_b(tag);
		player.func_71016_p(); // sync the abilities to the client
		NBTTagCompound persisted = persisted(player);
		// Factor 1 removes the key, so chosen() falls back to its default of 1.
		if (factor == 1) {
			persisted.func_82580_o(KEY);
		} else {
			persisted.func_74776_a(KEY, factor);
		}
	}

	/** The chosen factor, 1 when never set. */
	public static float chosen(EntityPlayer player) {
		NBTTagCompound persisted = persisted(player);
		return persisted.func_74764_b(KEY) ? persisted.func_74760_g(KEY) : 1;
	}

	/** The currently applied factor, read back from the abilities. */
	public static float factor(EntityPlayer player) {
		// This takes the larger of the two ratios. After "/speed 0", the walk floor makes it
		// report about 0.01 rather than 0.
		return Math.max(player.field_71075_bZ.func_75093_a() / FLY, player.field_71075_bZ.func_75094_b() / WALK);
	}

	private static String format(double factor) {
		// Whole factors print without decimals and others print with two, always with a '.'
		// separator: 2.0 gives "2" and 0.5 gives "0.50".
		return factor == Math.rint(factor) ? String.valueOf((long) factor)
		        : String.format(Locale.ROOT, "%.2f", factor);
	}

	/**
	 * The persisted bag, created on demand; a PlayerPersisted key holding
	 * another tag type is replaced by an empty compound.
	 */
	static NBTTagCompound persisted(EntityPlayer player) {
		NBTTagCompound data = player.getEntityData();
		// 10 is the NBT compound tag id, so a missing or differently typed entry is replaced
		// before it is read.
		if (!data.func_150297_b("PlayerPersisted", 10)) {
			data.func_74782_a("PlayerPersisted", new NBTTagCompound());
		}
		return data.func_74775_l("PlayerPersisted");
	}
}
