/*
 * Handles the /btb command: shows player help and an OP-only topic index, checks OP level for
 * staff subcommands and hands them to their handlers, and offers tab completion. Help rows come
 * from HelpEntry records, held in the static TOPICS table or built inline for the player view.
 * line turns each record into a translated chat line that runs or suggests its command on click
 * and shows a hover tooltip. func_71515_b and func_71516_a test the first argument against the
 * same subcommand names, and the history aliases are resolved by isHistorySubcommand in both.
 */
package com.talvatra.mc17101.command;

import com.talvatra.mc17101.core.config.PlayerPerks;
import com.talvatra.mc17101.handler.admin.AdminSummary;
import com.talvatra.mc17101.handler.admin.AnimalRestorer;
import com.talvatra.mc17101.handler.admin.MuleTracker;
import com.talvatra.mc17101.history.HistoryCommand;
import com.talvatra.mc17101.util.DynmapBridge;
import com.talvatra.mc17101.world.loot.LootChestCommand;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

/**
 * Help for BTB commands, one hover line per command. The bare {@code /btb}
 * view shows the player-facing commands; OPs get an extra clickable row
 * opening {@code /btb op}, an index of staff topics (each clickable) that
 * detail the staff-only commands. All text is translation-key based, so it
 * follows the vanilla language selection.
 */
public final class CommandBtb extends CommandBaseFix {

	/**
	 * Colour codes at index 0 to 7 go on the first chat row and 8 to 15 on the second, so the
	 * sixteen codes print as two rows of eight.
	 */
	private static final int COLORS_PER_LINE = 8;

	/** One help line: shown command, click action, hover text key(s). */
	private static final class HelpEntry {
		/**
		 * command is the text sent by a click, shortKey the visible label, and longKeys the hover
		 * lines, which line joins with newlines.
		 */
		final String command, shortKey;
		final String[] longKeys;
		/**
		 * Selects RUN_COMMAND when true and SUGGEST_COMMAND when false in line.
		 */
		final boolean run;

		/**
		 * The varargs array is stored as passed, so an array built once in the static block and
		 * handed to several entries is one shared array.
		 */
		HelpEntry(String command, boolean run, String shortKey, String... longKeys) {
			this.command = command;
			this.run = run;
			this.shortKey = shortKey;
			this.longKeys = longKeys;
		}
	}

	/**
	 * Suggest-style entry: a click puts the command into the chat box, and the trailing space in
	 * most commands leaves room for the arguments.
	 */
	private static HelpEntry fill(String command, String shortKey, String... longKeys) {
		return new HelpEntry(command, false, shortKey, longKeys);
	}

	/**
	 * Run-style entry: a click sends the command at once, so it is used for commands that need no
	 * argument.
	 */
	private static HelpEntry run(String command, String shortKey, String... longKeys) {
		return new HelpEntry(command, true, shortKey, longKeys);
	}

	/**
	 * Builds numbered keys starting at 1, e.g. keys("commands.btb.mules_", 3) gives mules_1,
	 * mules_2, mules_3; a count of 0 yields an empty array and so an empty tooltip.
	 */
	private static String[] keys(String prefix, int count) {
		String[] out = new String[count];
		for (int i = 0; i < count; i++) {
			out[i] = prefix + (i + 1);
		}
		return out;
	}

	/** Topic id -> help lines, clickable from the {@code /btb op} index. Swedish aliases resolve through {@link #topicId}. */
	private static final Map<String, HelpEntry[]> TOPICS = new LinkedHashMap<>();

	static {
		// Insertion order of this LinkedHashMap sets the order of the index rows, of the topic tab
		// completion and of the id list in the unknown-topic message.
		TOPICS.put("chat", new HelpEntry[] {
				fill("/namecolor ", "commands.btb.short.namecolor", "commands.btb.namecolor",
						"commands.btb.namecolor_reset"),
				fill("/nick ", "commands.btb.short.nick", "commands.btb.nick", "commands.btb.nick_reset"),
				fill("/setjoinmsg ", "commands.btb.short.setjoinmsg", "commands.btb.setjoinmsg"),
				fill("/setleavemsg ", "commands.btb.short.setleavemsg", "commands.btb.setleavemsg"),
				fill("/btb perk ", "commands.btb.short.perk", "commands.btb.perk"),
				run("/btb colors", "commands.btb.short.colors", "commands.btb.colors") });
		TOPICS.put("world", new HelpEntry[] {
				fill("/g ", "commands.btb.short.g", "commands.btb.g"),
				fill("/speed ", "commands.btb.short.speed", "commands.btb.speed"),
				run("/tps", "commands.btb.short.tps", "commands.btb.tps"),
				fill("/mobs ", "commands.btb.short.mobs", "commands.btb.mobs",
						"commands.btb.mobs_sub_1", "commands.btb.mobs_sub_2", "commands.btb.mobs_sub_3"),
				fill("/debugentities ", "commands.btb.short.debugentities", "commands.btb.debugentities",
						"commands.btb.debugentities_kill"),
				fill("/pyramids ", "commands.btb.short.pyramids", "commands.btb.pyramids_1", "commands.btb.pyramids_2"),
				fill("/star ", "commands.btb.short.star", "commands.btb.star_1", "commands.btb.star_2") });
		TOPICS.put("logs", new HelpEntry[] {
				fill("/audit ", "commands.btb.short.audit", "commands.btb.audit"),
				fill("/grieflog ", "commands.btb.short.grieflog", "commands.btb.grieflog"),
				fill("/logins ", "commands.btb.short.logins", "commands.btb.logins"),
				fill("/btb summary ", "commands.btb.short.summary", "commands.btb.summary_1", "commands.btb.summary_2"),
				fill("/btb discord ", "commands.btb.short.discord", keys("commands.btb.discord_help_", 4)) });
		// Hover texts shared by several history and loot lines.
		String[] history = keys("commands.btb.history_", 7);
		// The lookup array is reused by the lookup, who, chest, near and history status entries,
		// so they all show the same tooltip.
		String[] lookup = keys("commands.btb.history_lookup_", 7);
		String[] rollback = keys("commands.btb.history_rollback_", 7);
		String[] loot = keys("commands.btb.loot_", 7);
		TOPICS.put("history", new HelpEntry[] {
				run("/btb inspect", "commands.btb.short.inspect", history),
				fill("/btb lookup ", "commands.btb.short.lookup", lookup),
				run("/btb who", "commands.btb.short.who", lookup),
				run("/btb chest", "commands.btb.short.chest", lookup),
				fill("/btb near ", "commands.btb.short.near", lookup),
				fill("/btb rollback t:", "commands.btb.short.rollback", rollback),
				fill("/btb restore t:", "commands.btb.short.restore", rollback),
				run("/btb history status", "commands.btb.short.status", lookup) });
		TOPICS.put("animals", new HelpEntry[] {
				fill("/btb mules ", "commands.btb.short.mules", keys("commands.btb.mules_", 3)),
				fill("/btb findpet ", "commands.btb.short.findpet", keys("commands.btb.findpet_", 3)),
				fill("/btb restoreanimals ", "commands.btb.short.restoreanimals", keys("commands.btb.restoreanimals_", 8)),
				run("/btb loot near", "commands.btb.short.loot_near", loot),
				fill("/btb loot reroll ", "commands.btb.short.loot_reroll", loot) });
	}

	@Override
	public String func_71517_b() {
		// Also used as the command name in both OP-level checks below.
		return "btb";
	}

	@Override
	public String func_71518_a(ICommandSender sender) {
		// Returned as plain text rather than a translation key.
		return "/btb <help|colors|op [topic]|perk|summary|mules|findpet|restoreanimals|loot|discord|area|inspect|lookup|who|chest|near|rollback|restore|history>";
	}

	@Override
	public int func_82362_a() {
		// Level 0 lets anyone run /btb; staff subcommands are gated one by one through requireOp
		// instead.
		return 0; // base help is player-usable; OPs get the "op" row and deeper help
	}

	@Override
	public void func_71515_b(ICommandSender sender, String[] args) {
		// An empty call and "help" both show the player view; every subcommand match ignores case.
		if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
			showPlayerHelp(sender);
			return;
		}
		if (args[0].equalsIgnoreCase("colors")) {
			showColors(sender);
			return;
		}
		if (args[0].equalsIgnoreCase("op")) {
			// requireOp already tells the sender why, so a failed check only needs to return.
			if (!requireOp(sender)) {
				return;
			}
			// Only the second argument is read as the topic; anything after it is ignored.
			showOpHelp(sender, args.length >= 2 ? args[1] : null);
			return;
		}
		if (args[0].equalsIgnoreCase("perk")) {
			if (!requireOp(sender)) {
				return;
			}
			handlePerk(sender, args);
			return;
		}
		if (args[0].equalsIgnoreCase("summary")) {
			if (!requireOp(sender)) {
				return;
			}
			// Defaults to one day; a non-numeric argument is swallowed and keeps 1, while any
			// parsed number, negative or zero included, goes to AdminSummary as is.
			int days = 1;
			if (args.length >= 2) {
				try {
					days = Integer.parseInt(args[1]);
				} catch (NumberFormatException ignored) {}
			}
			AdminSummary.print(sender, days);
			return;
		}
		if (args[0].equalsIgnoreCase("mules")) {
			if (!requireOp(sender)) {
				return;
			}
			MuleTracker.scan(sender, args.length >= 2 ? args[1] : null);
			return;
		}
		if (args[0].equalsIgnoreCase("findpet")) {
			if (!requireOp(sender)) {
				return;
			}
			// Same scan as mules, with the extra true flag as the only difference.
			MuleTracker.scan(sender, args.length >= 2 ? args[1] : null, true);
			return;
		}
		if (args[0].equalsIgnoreCase("restoreanimals")) {
			if (!requireOp(sender)) {
				return;
			}
			// Words are read in order: the last of apply or preview wins, and revive is sticky.
			// Only the first other word becomes the anchor. E.g. "Horse preview apply revive Wolf"
			// gives apply true, revive true, anchor "Horse".
			boolean apply = false, revive = false;
			String anchor = null;
			for (int i = 1; i < args.length; i++) {
				String a = args[i];
				if (a.equalsIgnoreCase("diff")) {
					continue; // accepted, preview is the default
				} else if (a.equalsIgnoreCase("apply")) {
					apply = true;
				} else if (a.equalsIgnoreCase("preview")) {
					apply = false;
				} else if (a.equalsIgnoreCase("revive")) {
					revive = true;
				} else if (anchor == null) {
					anchor = a;
				}
			}
			AnimalRestorer.diff(sender, apply, anchor, revive);
			return;
		}
		if (args[0].equalsIgnoreCase("loot")) {
			if (!requireOp(sender)) {
				return;
			}
			LootChestCommand.handle(sender, args);
			return;
		}
		if (args[0].equalsIgnoreCase("discord")) {
			if (!requireOp(sender)) {
				return;
			}
			LeftDiscordCommand.handle(sender, args);
			return;
		}
		if (args[0].equalsIgnoreCase("area")) {
			// Short-circuit order means the OP check, and its refusal message, only happen when
			// AreaCommand does not allow the call without OP.
			if (!AreaCommand.allowedWithoutOp(sender, args) && !requireOp(sender)) {
				return;
			}
			AreaCommand.handle(sender, args);
			return;
		}
		// Checked after every named subcommand, so the history words and their short aliases only
		// reach HistoryCommand when nothing above matched.
		if (isHistorySubcommand(args[0])) {
			if (!requireOp(sender)) {
				return;
			}
			HistoryCommand.handle(sender, args);
			return;
		}
		// Reached for any first word that matches no subcommand or history alias.
		sender.func_145747_a(new ChatComponentTranslation("commands.btb.invalidSubcommand"));
	}

	/** Tab completion per subcommand; null when nothing applies. */
	@Override
	public List<String> func_71516_a(ICommandSender sender, String[] args) {
		if (args.length == 1) {
			// Lists the full subcommand names only; the short history aliases still work but are
			// never offered.
			return func_71530_a(args, new String[] {"help", "colors", "op", "perk", "summary", "mules", "findpet",
					"restoreanimals", "loot", "discord", "area", "inspect", "lookup", "who", "chest", "near",
					"rollback", "restore", "history"});
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("op")) {
			// Offers canonical topic ids only; the Swedish aliases accepted by topicId are not
			// suggested.
			return func_71530_a(args, TOPICS.keySet().toArray(new String[0]));
		}
		if (args.length >= 2 && args[0].equalsIgnoreCase("discord")) {
			return func_71530_a(args, LeftDiscordCommand.tabOptions(args).toArray(new String[0]));
		}
		if (args.length >= 2 && args[0].equalsIgnoreCase("loot")) {
			return func_71530_a(args, LootChestCommand.tabOptions(args).toArray(new String[0]));
		}
		if (args.length >= 2 && args[0].equalsIgnoreCase("area")) {
			return func_71530_a(args, AreaCommand.tabOptions(args).toArray(new String[0]));
		}
		if (args.length >= 2 && isHistorySubcommand(args[0])) {
			return func_71530_a(args, HistoryCommand.tabOptions(args).toArray(new String[0]));
		}
		if (args.length >= 2 && args[0].equalsIgnoreCase("restoreanimals")) {
			List<String> options = new ArrayList<>();
			boolean hasMode = false, hasRevive = false;
			// The loop stops before the last argument because that is the word being typed, so a
			// half-typed "app" does not yet count as a chosen mode.
			for (int i = 1; i < args.length - 1; i++) {
				if (args[i].equalsIgnoreCase("apply") || args[i].equalsIgnoreCase("preview")) {
					hasMode = true;
				} else if (args[i].equalsIgnoreCase("revive")) {
					hasRevive = true;
				}
			}
			if (!hasMode) {
				options.add("preview");
				options.add("apply");
			}
			if (!hasRevive) {
				options.add("revive");
			}
			// Fixed entity-name filters follow the mode words, then the names of the online
			// players.
			options.add("*");
			options.add("named");
			options.add("Horse");
			options.add("Wolf");
			options.add("Ozelot"); // the 1.7.10 entity name of the ocelot
			options.add("Villager");
			for (String name : MinecraftServer.func_71276_C().func_71213_z()) {
				options.add(name);
			}
			return func_71530_a(args, options.toArray(new String[0]));
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("perk")) {
			// The perk action comes first, then the online player name on the next argument.
			return func_71530_a(args, new String[] {"give", "remove"});
		}
		if (args.length == 3 && args[0].equalsIgnoreCase("perk")) {
			return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
		}
		return null;
	}

	@Override
	public boolean func_82358_a(String[] args, int index) {
		// True only for argument index 2 of perk, the position handlePerk reads as the target
		// player name.
		return index == 2 && args.length > 0 && args[0].equalsIgnoreCase("perk");
	}

	/** True for any {@code /btb <inspect|lookup|who|chest|near|rollback|restore|history> ...} call. */
	private static boolean isHistorySubcommand(String word) {
		// Locale.ROOT keeps the lowercase result the same whatever the server's default locale is.
		String w = word.toLowerCase(Locale.ROOT);
		return w.equals("inspect") || w.equals("i") || w.equals("lookup") || w.equals("l") || w.equals("who")
				|| w.equals("vem") || w.equals("chest") || w.equals("kista") || w.equals("near")
				|| w.equals("rollback") || w.equals("rb") || w.equals("restore") || w.equals("history");
	}

	private boolean requireOp(ICommandSender sender) {
		// Permission level 2 is checked under the command name "btb"; a failure sends the opOnly
		// message.
		if (sender.func_70003_b(2, func_71517_b())) {
			return true;
		}
		sender.func_145747_a(new ChatComponentTranslation("commands.common.opOnly"));
		return false;
	}

	/** Player-facing view: only this server's commands, plus the row to the OP index for OPs. */
	private void showPlayerHelp(ICommandSender sender) {
		// The colors and tps rows always appear; the hide row only when DynmapBridge reports it is
		// available.
		sender.func_145747_a(new ChatComponentTranslation("commands.btb.header"));
		sender.func_145747_a(line(run("/btb colors", "commands.btb.short.colors", "commands.btb.colors")));
		sender.func_145747_a(line(run("/tps", "commands.btb.short.tps", "commands.btb.tps")));
		if (DynmapBridge.isAvailable()) {
			sender.func_145747_a(line(
					fill("/hide", "commands.btb.short.hide", "commands.btb.hide_1", "commands.btb.hide_2")));
		}
		sender.func_145747_a(new ChatComponentTranslation("commands.btb.perk_cosmetics"));
		// Same level-2 test as requireOp but silent, so non-OPs simply do not see the row to the
		// OP index.
		if (sender.func_70003_b(2, func_71517_b())) {
			IChatComponent hint = new ChatComponentTranslation("commands.btb.op_hint");
			hint.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/btb op"));
			sender.func_145747_a(hint);
		}
	}

	/** OP index ({@code /btb op}) or a single flat topic ({@code /btb op <topic>}, one level only). */
	private void showOpHelp(ICommandSender sender, String topicWord) {
		// Index mode: one row per topic, listing its entries' command words, clicking runs /btb op
		// <topic> and hovering shows the topic's hover text.
		if (topicWord == null) {
			sender.func_145747_a(new ChatComponentTranslation("commands.btb.op_index"));
			for (Map.Entry<String, HelpEntry[]> topic : TOPICS.entrySet()) {
				StringBuilder commands = new StringBuilder();
				for (HelpEntry entry : topic.getValue()) {
					if (commands.length() > 0) {
						commands.append(' ');
					}
					// Words are not deduplicated, so the animals row shows "/btb loot" twice, once
					// for loot near and once for loot reroll.
					commands.append(commandWord(entry.command));
				}
				IChatComponent row = new ChatComponentTranslation("commands.btb.topic_line", topic.getKey(),
						new ChatComponentTranslation("commands.btb.topic." + topic.getKey()), commands.toString());
				row.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/btb op " + topic.getKey()))
						.func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ChatComponentTranslation(
								"commands.btb.topic_hover", new ChatComponentTranslation("commands.btb.topic." + topic.getKey()))));
				sender.func_145747_a(row);
			}
			return;
		}
		// Aliases are mapped before the lookup; an unknown word leaves id null, and entries is
		// then null as well.
		String id = topicId(topicWord);
		HelpEntry[] entries = id == null ? null : TOPICS.get(id);
		if (entries == null) {
			// Builds a comma-separated id list, e.g. "chat, world, logs, history, animals", and
			// then shows the full index after the error.
			StringBuilder ids = new StringBuilder();
			for (String key : TOPICS.keySet()) {
				if (ids.length() > 0) {
					ids.append(", ");
				}
				ids.append(key);
			}
			sender.func_145747_a(new ChatComponentTranslation("commands.btb.op_unknown_topic", topicWord, ids.toString()));
			// The recursive call passes null, which takes the index branch and returns, so it
			// cannot loop.
			showOpHelp(sender, null);
			return;
		}
		sender.func_145747_a(new ChatComponentTranslation("commands.btb.topic_header",
				new ChatComponentTranslation("commands.btb.topic." + id)));
		for (HelpEntry entry : entries) {
			sender.func_145747_a(line(entry));
		}
	}

	/** Canonical topic id for a typed word; Swedish aliases accepted. Null when unknown. */
	private static String topicId(String word) {
		// Lowercases first, then tries an exact topic id before the aliases; both "värld" and
		// "varld" map to world.
		String w = word.toLowerCase(Locale.ROOT);
		if (TOPICS.containsKey(w)) {
			return w;
		}
		switch (w) {
		case "chatt":
		case "namn":
			return "chat";
		case "värld":
		case "varld":
		case "mobbar":
			return "world";
		case "loggar":
			return "logs";
		case "historik":
			return "history";
		case "djur":
			return "animals";
		default:
			return null;
		}
	}

	/** "/btb history status" -> "/btb history" (the command word shown on a row). */
	private static String commandWord(String command) {
		// Example: "/btb history status" splits into /btb, history, status and gives "/btb
		// history"; "/namecolor " is trimmed and gives "/namecolor". Commands outside /btb keep
		// only their first word.
		String[] parts = command.trim().split(" ");
		return parts.length >= 2 && "/btb".equals(parts[0]) ? parts[0] + " " + parts[1] : parts[0];
	}

	/** Builds one clickable line (run or suggest) with a hover tooltip (joined long keys). */
	private static IChatComponent line(HelpEntry entry) {
		IChatComponent text = new ChatComponentTranslation(entry.shortKey);
		// An empty text root collects the translated long keys as siblings, so each one is
		// translated for the viewer on its own.
		IChatComponent hover = new ChatComponentText("");
		for (int i = 0; i < entry.longKeys.length; i++) {
			if (i > 0) {
				// The newline goes before every key except the first, so there is no leading or
				// trailing blank line.
				hover.func_150258_a("\n");
			}
			hover.func_150257_a(new ChatComponentTranslation(entry.longKeys[i]));
		}
		// Replaces the label's whole style with the click action and hover text.
		text.func_150255_a(new ChatStyle()
				.func_150241_a(new ClickEvent(entry.run ? ClickEvent.Action.RUN_COMMAND : ClickEvent.Action.SUGGEST_COMMAND, entry.command))
				.func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover)));
		return text;
	}

	private void handlePerk(ICommandSender sender, String[] args) {
		// Both the action word and a player name are required; otherwise only the usage message is
		// sent.
		if (args.length < 3) {
			sender.func_145747_a(new ChatComponentTranslation("commands.btb.perk_usage"));
			return;
		}
		// The player is resolved before the action word is checked, so the name is looked up even
		// when the action turns out to be invalid.
		EntityPlayerMP target = func_82359_c(sender, args[2]);
		if (args[1].equalsIgnoreCase("give")) {
			// A false result is reported with the perk_already message; only a successful give
			// also notifies the target player.
			if (PlayerPerks.give(target.func_110124_au())) {
				sender.func_145747_a(new ChatComponentTranslation("commands.btb.perk_given", target.func_70005_c_()));
				target.func_145747_a(new ChatComponentTranslation("commands.btb.perk_notify"));
			} else {
				sender.func_145747_a(new ChatComponentTranslation("commands.btb.perk_already", target.func_70005_c_()));
			}
		} else if (args[1].equalsIgnoreCase("remove")) {
			if (PlayerPerks.remove(target.func_110124_au())) {
				sender.func_145747_a(new ChatComponentTranslation("commands.btb.perk_removed", target.func_70005_c_()));
			} else {
				sender.func_145747_a(new ChatComponentTranslation("commands.btb.perk_none", target.func_70005_c_()));
			}
		} else {
			sender.func_145747_a(new ChatComponentTranslation("commands.btb.perk_usage"));
		}
	}

	private void showColors(ICommandSender sender) {
		sender.func_145747_a(new ChatComponentTranslation("commands.btb.colors_header"));
		StringBuilder sb1 = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		// The sixteen chat colour codes; a code with no matching formatting value is skipped and
		// leaves a gap in its row.
		char[] codes = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		for (int i = 0; i < codes.length; i++) {
			char code = codes[i];
			EnumChatFormatting format = null;
			// Linear search through every formatting value for the one whose code character equals
			// this code.
			for (EnumChatFormatting f : EnumChatFormatting.values()) {
				if (f.func_96298_a() == code) {
					format = f;
					break;
				}
			}
			if (format != null) {
				// The formatting code comes first, so each sample, e.g. "&c" followed by its name,
				// is drawn in its own colour.
				String entry = format.toString() + "&" + code + " " + format.func_96297_d() + " ";
				// Splits by array index, not by how many codes matched, so a skipped code shortens
				// its row but does not move codes between rows.
				if (i < COLORS_PER_LINE) {
					sb1.append(entry);
				} else {
					sb2.append(entry);
				}
			}
		}
		// Both rows are always sent, even if one ends up empty.
		sender.func_145747_a(new ChatComponentText(sb1.toString()));
		sender.func_145747_a(new ChatComponentText(sb2.toString()));
		sender.func_145747_a(new ChatComponentTranslation("commands.btb.footer"));
	}
}
