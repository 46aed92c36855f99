/*
 * Parses the history sub-commands, turns lookup parameters into a HistoryQuery, hands it to
 * HistoryStore and pages the results back to whoever asked. handle dispatches on the first
 * argument; lookup, near, who and chest all end in run, which starts the query and, in its
 * callback, finds the sender again, caches a Paged result in PAGES under senderKey and shows page
 * 1. Later page requests, including the clickable footer links, read that cached entry, so each
 * sender holds one result set and a new lookup replaces it. status and flush do their disk work
 * through store.async and report back through a task scheduled with ServerThreadUtil.
 */
package com.talvatra.mc17101.history;

import com.talvatra.mc17101.OnePointSevenMod;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.block.Block;
import net.minecraft.block.BlockChest;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.inventory.IInventory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

/**
 * Block history command logic: lookup, inspect, who, chest, near, rollback
 * and status sub-commands. Queries run through {@link HistoryStore}; results
 * are delivered back to the sender on the server thread.
 */
public final class HistoryCommand {

    /**
     * Records per chat page. Both pages() and show slice by this value, so changing it moves every
     * page boundary and changes what the page numbers in older footer links point to.
     */
    private static final int PAGE_SIZE = 8;
    /**
     * Radius given to a player's lookup when no r: parameter is present; buildQuery then appends
     * "r:10" to the header. Non-player senders get no default and stay unbounded.
     */
    private static final int DEFAULT_RADIUS = 10;
    /**
     * Inclusive upper bound for r: in lookups: r:250 is accepted and r:251 reports bad_radius. It
     * reaches buildQuery as maxRadius, so other callers can pass their own bounds.
     */
    private static final int MAX_RADIUS = 250;

    /** Longest reach used when following the player's line of sight. */
    private static final double REACH = 8.0;
    /**
     * Matches one number-unit pair such as "30m". parseTime chains these matches and requires them
     * to touch. The units are w, d, h, m and s, and "m" means minutes because there is no month
     * unit.
     */
    private static final Pattern TIME_PART = Pattern.compile("(\\d+)\\s*([wdhms])");

    /** Paged results keyed by player UUID (or console name) — one slot per sender. */
    private static final Map<String, Paged> PAGES = new HashMap<String, Paged>();

    private HistoryCommand() {}

    /**
     * One finished lookup as cached for a sender: the records, the store used to format their
     * lines, the header title, whether lines include coordinates, and the truncated and partial
     * flags from the query result that show adds to the header.
     */
    private static final class Paged {
        final HistoryStore store;
        final List<HistoryRecord> records;
        final String title;
        final boolean showCoords;
        final boolean truncated;
        final boolean partial;

        Paged(HistoryStore store, List<HistoryRecord> records, String title,
              boolean showCoords, boolean truncated, boolean partial) {
            this.store = store;
            this.records = records;
            this.title = title;
            this.showCoords = showCoords;
            this.truncated = truncated;
            this.partial = partial;
        }

        int pages() {
            // Ceiling division with a floor of one, so an empty result still counts as one page.
            // For example, 17 records give (17 + 7) / 8 = 3 pages, 16 records give 2, and 0
            // records give 1.
            return Math.max(1, (records.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        }
    }

    /** Drop every cached page and reset the inspector and rollback sessions. */
    public static void resetSession() {
        PAGES.clear();
        HistoryInspector.resetSession();
        HistoryRollback.resetSession();
    }

    /** Entry point from {@code /btb}; args start with the sub-command word. */
    public static void handle(ICommandSender sender, String[] args) {
        // The caller must pass at least the sub-command word, because an empty array throws here.
        // Lower-casing makes the sub-command words case-insensitive, while parameter values are
        // passed on unchanged.
        String sub = args[0].toLowerCase(Locale.ROOT);

        // Status lives under its own name so it is reachable even while history is off.
        if ("history".equals(sub)) {
            status(sender, args);
            return;
        }

        // Every branch below needs a live store. While history is off, even an unknown sub-command
        // word gets the disabled message instead of usage, because the usage check comes after
        // this one.
        HistoryStore store = HistoryStore.active();
        if (store == null) {
            sender.func_145747_a(new ChatComponentTranslation("btb.history.disabled"));
            return;
        }

        if ("inspect".equals(sub) || "i".equals(sub)) {
            EntityPlayerMP player = playerOrNull(sender);
            if (player == null) {
                return;
            }
            // toggle returns the new state, and here it is used only to choose the on or off
            // message.
            boolean on = HistoryInspector.toggle(player);
            player.func_145747_a(new ChatComponentTranslation(
                on ? "btb.history.inspect_on" : "btb.history.inspect_off"));
            return;
        }

        // who and chest, and their aliases vem and kista, share the ray trace and end in the same
        // showBlock call. chest differs only in rejecting blocks whose tile entity is not an
        // IInventory before that call.
        if ("who".equals(sub) || "vem".equals(sub) || "chest".equals(sub) || "kista".equals(sub)) {
            EntityPlayerMP player = playerOrNull(sender);
            if (player == null) {
                return;
            }
            // lookedAt returns null both when nothing is hit and when the hit is not a block, and
            // both cases get the same "looking at nothing" message.
            MovingObjectPosition hit = lookedAt(player);
            if (hit == null) {
                player.func_145747_a(new ChatComponentTranslation("btb.history.looking_nothing"));
                return;
            }
            if ("chest".equals(sub) || "kista".equals(sub)) {
                // Only containers are accepted here.
                TileEntity te = player.field_70170_p.func_147438_o(hit.field_72311_b, hit.field_72312_c, hit.field_72309_d);
                if (!(te instanceof IInventory)) {
                    player.func_145747_a(new ChatComponentTranslation("btb.history.not_container"));
                    return;
                }
            }
            showBlock(player, hit.field_72311_b, hit.field_72312_c, hit.field_72309_d);
            return;
        }

        if ("near".equals(sub)) {
            EntityPlayerMP player = playerOrNull(sender);
            if (player == null) {
                return;
            }
            // near rewrites its positional arguments into lookup syntax: "/btb near 20 2h" becomes
            // ["r:20", "t:2h"]. Bad values therefore get the same radius and time errors as
            // lookup, and any arguments after the third are ignored.
            List<String> params = new ArrayList<String>();
            if (args.length >= 2) {
                params.add("r:" + args[1]);
            }
            if (args.length >= 3) {
                params.add("t:" + args[2]);
            }
            lookup(player, params.toArray(new String[0]));
            return;
        }

        if ("rollback".equals(sub) || "rb".equals(sub) || "restore".equals(sub)) {
            EntityPlayerMP player = playerOrNull(sender);
            if (player == null) {
                return;
            }
            // The restore flag is the only thing that tells restore apart from rollback and rb.
            // The arguments after the sub-command word are passed on unparsed.
            HistoryRollback.handle(player, store, "restore".equals(sub),
                Arrays.copyOfRange(args, 1, args.length));
            return;
        }

        if (!"lookup".equals(sub) && !"l".equals(sub)) {
            sender.func_145747_a(new ChatComponentTranslation("btb.history.usage"));
            return;
        }

        // Bare page navigation from chat links: /btb lookup page 2 (or /btb lookup 2)
        if (args.length >= 2 && ("page".equalsIgnoreCase(args[1]) || isNumber(args[1]))) {
            // "page" with no number falls back to page 1, and "/btb lookup 3" takes the number
            // directly. Anything after the page number is ignored, and an argument such as "r:5"
            // fails isNumber, so it goes on to a normal lookup.
            String number = "page".equalsIgnoreCase(args[1]) ? (args.length >= 3 ? args[2] : "1") : args[1];
            page(sender, number);
            return;
        }

        lookup(sender, Arrays.copyOfRange(args, 1, args.length));
    }

    /** Tab completion: parameter names, values and known sources. */
    public static List<String> tabOptions(String[] args) {
        List<String> options = new ArrayList<String>();
        // Only the word being typed gets candidates. With just the sub-command word present,
        // nothing is offered.
        if (args.length < 2) {
            return options;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if ("history".equals(sub)) {
            options.add("status");
            options.add("flush");
            return options;
        }
        // Rollback uses the same parameter keys as lookup, but it gets its own action words, no
        // r:global, and confirm and cancel instead of page.
        boolean rollback = "rollback".equals(sub) || "rb".equals(sub) || "restore".equals(sub);
        if (!rollback && !"lookup".equals(sub) && !"l".equals(sub)) {
            return options;
        }

        // The prefix of the last argument chooses which list to offer. Candidates come back with
        // their prefix attached, such as "a:" plus each filter word, and are not narrowed to what
        // has been typed after the colon.
        String current = args[args.length - 1].toLowerCase(Locale.ROOT);
        if (current.startsWith("a:")) {
            for (String word : (rollback ? HistoryRollback.filterWords() : HistoryAction.filterWords())) {
                options.add("a:" + word);
            }
        } else if (current.startsWith("u:")) {
            // Online player names are offered only while a server instance exists. The fixed "#"
            // source names after them are offered in every case.
            MinecraftServer server = MinecraftServer.func_71276_C();
            if (server != null) {
                for (String name : server.func_71213_z()) {
                    options.add("u:" + name);
                }
            }
            for (String source : new String[]{"#creeper", "#tnt", "#fire", "#water", "#lava", "#piston",
                "#hopper", "#wither", "#ghast", "#fell"}) {
                options.add("u:" + source);
            }
        } else if (current.startsWith("r:")) {
            if (!rollback) {
                options.add("r:global");
            }
            options.add("r:10");
            options.add("r:50");
        } else if (current.startsWith("t:")) {
            options.add("t:1h");
            options.add("t:1d");
            options.add("t:7d");
        } else {
            // When no known prefix has been typed yet, the bare key stubs are offered so that the
            // next completion can fill in a value.
            if (rollback) {
                options.add("confirm");
                options.add("cancel");
            } else {
                options.add("page");
            }
            options.add("u:");
            options.add("r:");
            options.add("t:");
            options.add("a:");
            options.add("i:");
        }
        return options;
    }

    /**
     * Accepts anything Integer.parseInt accepts, including a leading sign. "-1" therefore counts
     * as a number here and is then turned away by the page range check.
     */
    private static boolean isNumber(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException no) {
            return false;
        }
    }

    private static EntityPlayerMP playerOrNull(ICommandSender sender) {
        if (sender instanceof EntityPlayerMP) {
            return (EntityPlayerMP) sender;
        }
        // Callers simply return when this gives null, so this player_only message is the only
        // reply a non-player sender gets.
        sender.func_145747_a(new ChatComponentTranslation("btb.history.player_only"));
        return null;
    }

    /** The block the player is looking at within reach, or null. */
    private static MovingObjectPosition lookedAt(EntityPlayerMP player) {
        // Builds a segment from the eyes point to a point REACH blocks further along the look
        // vector. For example, with look (0, 0, 1) the end is eyes + (0, 0, 8).
        Vec3 eyes = Vec3.func_72443_a(player.field_70165_t,
            player.field_70163_u + player.func_70047_e(), player.field_70161_v);
        Vec3 look = player.func_70040_Z();
        Vec3 end = eyes.func_72441_c(look.field_72450_a * REACH, look.field_72448_b * REACH,
            look.field_72449_c * REACH);
        MovingObjectPosition hit = player.field_70170_p.func_72933_a(eyes, end);
        // Only a block hit counts; any other hit type is treated the same as a miss.
        return (hit != null && hit.field_72313_a == MovingObjectPosition.MovingObjectType.BLOCK) ? hit : null;
    }

    /** Everything known about one block (and the other half of a double chest). */
    public static void showBlock(EntityPlayerMP player, int x, int y, int z) {
        // Public entry point that, unlike handle, does nothing at all when history is off.
        HistoryStore store = HistoryStore.active();
        if (store == null) {
            return;
        }
        // Limits the query to the player's current dimension and this exact block. also adds the
        // other half of a double chest, and lines are shown without coordinates because the header
        // already states them.
        HistoryQuery query = HistoryQuery.at(player.field_70170_p.field_73011_w.field_76574_g, x, y, z);
        query.also = otherChestHalf(player.field_70170_p, x, y, z);
        query.description = HistoryFormat.translate("btb.history.header_at", x, y, z);
        run(player, store, query, false);
    }

    /** Double chests keep one record stream per physical half, so a block peek includes its neighbour. */
    private static int[] otherChestHalf(World world, int x, int y, int z) {
        // Compares block instances, so a neighbour counts only when it is the same chest block.
        // The four horizontal neighbours are checked in the order -x, +x, -z, +z, and the first
        // match wins. Vertical neighbours are never checked.
        Block block = world.func_147439_a(x, y, z);
        if (!(block instanceof BlockChest)) {
            return null;
        }
        if (world.func_147439_a(x - 1, y, z) == block) return new int[]{x - 1, y, z};
        if (world.func_147439_a(x + 1, y, z) == block) return new int[]{x + 1, y, z};
        if (world.func_147439_a(x, y, z - 1) == block) return new int[]{x, y, z - 1};
        if (world.func_147439_a(x, y, z + 1) == block) return new int[]{x, y, z + 1};
        return null;
    }

    // ---------------------------------------------------------- lookup ----

    private static void lookup(ICommandSender sender, String[] params) {
        HistoryStore store = HistoryStore.active();
        if (store == null) {
            return;
        }

        // Collects the accepted raw parameters. A player always gets at least "r:<radius>"
        // appended, so the "everything" header appears only for a non-player sender with no
        // parameters.
        StringBuilder description = new StringBuilder();
        HistoryQuery query = buildQuery(sender, store, params, description, DEFAULT_RADIUS, MAX_RADIUS);
        if (query == null) {
            return;
        }
        query.description = description.length() == 0
            ? HistoryFormat.translate("btb.history.header_everything")
            : HistoryFormat.translate("btb.history.header_query", description.toString());
        run(sender, store, query, true);
    }

    /**
     * Turn {@code u: t: r: a: i:} parameters into a query. Error messages
     * go to the sender. Returns null when a parameter was malformed
     * (already reported).
     */
    static HistoryQuery buildQuery(ICommandSender sender, HistoryStore store, String[] params,
            StringBuilder description, int defaultRadius, int maxRadius) {
        HistoryQuery query = new HistoryQuery();
        EntityPlayer player = (sender instanceof EntityPlayer) ? (EntityPlayer) sender : null;
        // Players start with the caller's default radius around their own position. Other senders
        // start at -1, the same value that r:global sets.
        int radius = (player != null) ? defaultRadius : -1;

        // Parameters are handled left to right. A repeated key overwrites the earlier value, so
        // "t:1d t:1h" keeps 1h, and the first bad parameter aborts the whole query with its own
        // message.
        for (String raw : params) {
            int colon = raw.indexOf(':');
            // Rejects both a missing colon (-1) and a leading colon such as ":x" (0).
            if (colon <= 0) {
                sender.func_145747_a(new ChatComponentTranslation("btb.history.bad_param", raw));
                return null;
            }
            // Only the key is lowercased. Values keep their case for the dictionary lookups,
            // except a: values, which are lowercased further down.
            String key = raw.substring(0, colon).toLowerCase(Locale.ROOT);
            String value = raw.substring(colon + 1);
            if (value.isEmpty()) {
                sender.func_145747_a(new ChatComponentTranslation("btb.history.bad_param", raw));
                return null;
            }
            if ("u".equals(key) || "user".equals(key) || "p".equals(key) || "player".equals(key)) {
                // A leading "!" turns the whole list into an exclusion: "u:!#tnt,#fire" matches
                // everything except those two sources.
                boolean exclude = value.startsWith("!");
                if (exclude) {
                    value = value.substring(1);
                }
                Set<Integer> ids = new HashSet<Integer>();
                for (String name : value.split(",")) {
                    // Every name must resolve. A single unknown name aborts the query instead of
                    // being skipped.
                    Integer id = store.dictionary().findUser(name.trim());
                    if (id == null) {
                        sender.func_145747_a(new ChatComponentTranslation("btb.history.unknown_player",
                            name.trim()));
                        return null;
                    }
                    ids.add(id);
                }
                query.users = ids;
                query.excludeUsers = exclude;
            } else if ("r".equals(key) || "radius".equals(key)) {
                if ("global".equalsIgnoreCase(value) || "#global".equalsIgnoreCase(value)) {
                    radius = -1;
                } else {
                    int parsed;
                    try {
                        parsed = Integer.parseInt(value);
                    } catch (NumberFormatException no) {
                        // -2 marks a value that is not a number, so it fails the same range check
                        // as a negative radius and gives the same error.
                        parsed = -2;
                    }
                    // Accepts 0 through maxRadius, inclusive at both ends.
                    if (parsed < 0 || parsed > maxRadius) {
                        sender.func_145747_a(new ChatComponentTranslation("btb.history.bad_radius",
                            value, maxRadius));
                        return null;
                    }
                    radius = parsed;
                    // The range check runs first, so a console sending r:abc sees bad_radius,
                    // while a valid r:20 from the console is refused with radius_player_only.
                    if (player == null) {
                        sender.func_145747_a(new ChatComponentTranslation("btb.history.radius_player_only"));
                        return null;
                    }
                }
            } else if ("t".equals(key) || "time".equals(key)) {
                // parseTime gives 0 both for malformed text and for zero amounts such as "0h", and
                // millis <= 0 rejects both.
                long millis = parseTime(value);
                if (millis <= 0) {
                    sender.func_145747_a(new ChatComponentTranslation("btb.history.bad_time", value));
                    return null;
                }
                // Sets only a lower bound: t:2h sets from to now minus 7,200,000 ms, and no upper
                // bound is set.
                query.from = System.currentTimeMillis() - millis;
            } else if ("a".equals(key) || "action".equals(key)) {
                // Each a: parameter starts a fresh set, with the words separated by commas.
                query.actions = EnumSet.noneOf(HistoryAction.class);
                for (String word : value.toLowerCase(Locale.ROOT).split(",")) {
                    word = word.trim();
                    if (word.startsWith("+") || word.startsWith("-")) {
                        // A + or - on any word sets containerSign for the whole query, and the
                        // last signed word wins, so "a:-x,+y" leaves it at 1. A later a: without
                        // signs does not reset it.
                        query.containerSign = word.startsWith("+") ? 1 : -1;
                        word = word.substring(1);
                    }
                    boolean known = false;
                    // Every action whose filter word matches is added, so one word can select
                    // several actions.
                    for (HistoryAction action : HistoryAction.values()) {
                        if (action.filter.equals(word)) {
                            query.actions.add(action);
                            known = true;
                        }
                    }
                    if (!known) {
                        sender.func_145747_a(new ChatComponentTranslation("btb.history.bad_action",
                            word, join(HistoryAction.filterWords())));
                        return null;
                    }
                }
            } else if ("i".equals(key) || "item".equals(key) || "b".equals(key) || "block".equals(key)
                    || "e".equals(key) || "exclude".equals(key)) {
                // e: and exclude: always exclude, while the other keys exclude only with a leading
                // "!". Only one "!" is stripped.
                boolean exclude = "e".equals(key) || "exclude".equals(key) || value.startsWith("!");
                if (value.startsWith("!")) {
                    value = value.substring(1);
                }
                Set<Integer> ids = new HashSet<Integer>();
                for (String name : value.split(",")) {
                    // findNames returns a list, so one name can add several ids, and an empty list
                    // counts as unknown.
                    List<Integer> found = store.dictionary().findNames(name.trim());
                    if (found.isEmpty()) {
                        sender.func_145747_a(new ChatComponentTranslation("btb.history.unknown_item",
                            name.trim()));
                        return null;
                    }
                    ids.addAll(found);
                }
                query.objects = ids;
                query.excludeObjects = exclude;
            } else {
                sender.func_145747_a(new ChatComponentTranslation("btb.history.bad_param", raw));
                return null;
            }
            // Only accepted parameters reach this point, in their raw spelling, so "radius:20"
            // appears in the header as typed.
            if (description.length() > 0) {
                description.append(' ');
            }
            description.append(raw);
        }

        if (player != null) {
            // A negative radius stores Integer.MIN_VALUE instead of the player's dimension. The
            // position is floored so that x = -0.5 becomes block -1, where a plain cast would give
            // 0.
            query.dimension = (radius < 0) ? Integer.MIN_VALUE : player.field_70170_p.field_73011_w.field_76574_g;
            query.x = (int) Math.floor(player.field_70165_t);
            query.y = (int) Math.floor(player.field_70163_u);
            query.z = (int) Math.floor(player.field_70161_v);
            query.radius = radius;
            // The header shows the radius that was actually applied, so a
            // silently added default still reads back to what found the rows.
            if (radius >= 0 && !hasParam(params, "r")) {
                description.append(description.length() > 0 ? " " : "")
                    .append("r:").append(radius);
            }
        } else {
            query.radius = -1; // the console has no position
        }
        return query;
    }

    /** Whether the parameter list already carries a given parameter (either spelling). */
    static boolean hasParam(String[] params, String key) {
        // Only r and t have long-form aliases here. For any other key the long form is the same as
        // the short one, so "u" does not match "user:". The match is a case-insensitive prefix
        // test.
        String longForm = "r".equals(key) ? "radius:" : ("t".equals(key) ? "time:" : key + ":");
        for (String param : params) {
            String lower = param.toLowerCase(Locale.ROOT);
            if (lower.startsWith(key + ":") || lower.startsWith(longForm)) {
                return true;
            }
        }
        return false;
    }

    private static String join(String[] words) {
        StringBuilder text = new StringBuilder();
        for (String word : words) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(word);
        }
        return text.toString();
    }

    /** Parses {@code 7d}, {@code 2h30m}, {@code 90s}; returns 0 on anything else. */
    static long parseTime(String text) {
        // Spaces are removed and the text is lowercased before matching, so "2H 30M" parses the
        // same as "2h30m".
        Matcher matcher = TIME_PART.matcher(text.toLowerCase(Locale.ROOT).replace(" ", ""));
        long total = 0;
        int end = 0;
        while (matcher.find()) {
            // Each match must start where the previous one ended, and the first must start at 0. A
            // gap, as in "2h-30m", returns 0.
            if (matcher.start() != end) {
                return 0;
            }
            end = matcher.end();
            // Worked example: "2h30m" adds 7,200,000 and then 1,800,000, for a total of 9,000,000
            // ms.
            long amount = Long.parseLong(matcher.group(1));
            switch (matcher.group(2).charAt(0)) {
                case 'w': total += TimeUnit.DAYS.toMillis(7 * amount); break;
                case 'd': total += TimeUnit.DAYS.toMillis(amount); break;
                case 'h': total += TimeUnit.HOURS.toMillis(amount); break;
                case 'm': total += TimeUnit.MINUTES.toMillis(amount); break;
                // Only 's' can reach default, because the pattern allows only the five unit
                // letters.
                default: total += TimeUnit.SECONDS.toMillis(amount); break;
            }
        }
        // The last match must reach the end of the text. In "2h30" matching stops after "2h", so
        // end is 2 against a length of 4, and the result is 0.
        return (end == text.replace(" ", "").length()) ? total : 0;
    }

    /** Run a query and deliver the paged result back to the sender. */
    private static void run(ICommandSender sender, HistoryStore store, HistoryQuery query, boolean showCoords) {
        // The cache key, title and player UUID are taken now, so the callback can run after the
        // sender object has gone.
        String key = senderKey(sender);
        String title = query.description;
        // Player senders are looked up again by UUID when the result arrives.
        UUID playerId = (sender instanceof EntityPlayer) ? ((EntityPlayer) sender).func_110124_au() : null;
        String senderName = sender.func_70005_c_();
        // The searching notice goes out at once, and the results follow later from the callback.
        sender.func_145747_a(new ChatComponentTranslation("btb.history.searching"));
        store.query(query, result -> {
            // Deliver to the invoker if still online.
            ICommandSender target = resolve(sender, playerId, senderName);
            if (target == null) return;
            if (result.error != null) {
                target.func_145747_a(new ChatComponentTranslation("btb.history.failed", result.error));
                return;
            }
            // Only a successful result replaces the sender's cached entry, and it does so even if
            // the sender is paging through an older one.
            Paged paged = new Paged(store, result.records, title, showCoords, result.truncated, result.partial);
            PAGES.put(key, paged);
            OnePointSevenMod.LOG.debug("History: lookup for {} read {} files, {} bytes in {} ms: {} records",
                senderName, result.filesRead, result.bytesRead, result.millis, result.records.size());
            show(target, paged, 1);
        });
    }

    /** The online invoker for a pending result, or null if they left. */
    static ICommandSender resolve(ICommandSender original, UUID playerId, String name) {
        // Non-players are answered through the original object. A player is found again by UUID
        // among the online players, so someone who relogged gets the result on their new entity,
        // and someone who left gets nothing.
        if (playerId == null) {
            // Non-player senders have no UUID and are answered directly.
            return original; // console
        }
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) {
            return null;
        }
        for (Object online : server.func_71203_ab().field_72404_b) {
            EntityPlayerMP player = (EntityPlayerMP) online;
            if (playerId.equals(player.func_110124_au())) {
                return player;
            }
        }
        return null;
    }

    /** UUID for players (stable, rename-proof), prefixed name for the console. */
    static String senderKey(ICommandSender sender) {
        // The "console:" prefix keeps a non-player name apart from any player's UUID string.
        return (sender instanceof EntityPlayer)
            ? ((EntityPlayer) sender).func_110124_au().toString()
            : "console:" + sender.func_70005_c_();
    }

    private static void page(ICommandSender sender, String number) {
        Paged paged = PAGES.get(senderKey(sender));
        if (paged == null) {
            sender.func_145747_a(new ChatComponentTranslation("btb.history.no_results_cached"));
            return;
        }
        int page;
        try {
            page = Integer.parseInt(number);
        } catch (NumberFormatException no) {
            // Text that is not a number becomes 0, which fails the range check below, and the
            // original text is echoed in the message.
            page = 0;
        }
        // Pages start at 1. With 17 records, pages 1 to 3 are valid.
        if (page < 1 || page > paged.pages()) {
            sender.func_145747_a(new ChatComponentTranslation("btb.history.no_page", number));
            return;
        }
        show(sender, paged, page);
    }

    private static void show(ICommandSender sender, Paged paged, int page) {
        // An empty result shows only the none message with no footer, even though pages() reports
        // 1.
        if (paged.records.isEmpty()) {
            sender.func_145747_a(new ChatComponentTranslation("btb.history.none", paged.title));
            return;
        }
        String extra = "";
        if (paged.truncated) {
            extra += HistoryFormat.translate("btb.history.truncated", paged.records.size());
        }
        if (paged.partial) {
            extra += HistoryFormat.translate("btb.history.partial");
        }
        sender.func_145747_a(new ChatComponentTranslation("btb.history.header", paged.title, paged.records.size(), extra));

        long now = System.currentTimeMillis();
        // Slices one page. For page 3 of 17 records, start is 16 and stop is min(17, 24) = 17, so
        // one line is shown.
        int start = (page - 1) * PAGE_SIZE;
        int stop = Math.min(paged.records.size(), start + PAGE_SIZE);
        // Players get the formatted component. Other senders get the same line with its formatting
        // codes stripped, plus indented detail lines that players do not get here.
        boolean player = sender instanceof EntityPlayer;
        for (int i = start; i < stop; i++) {
            HistoryRecord record = paged.records.get(i);
            IChatComponent line = HistoryFormat.line(paged.store, record, paged.showCoords, now);
            if (player) {
                sender.func_145747_a(line);
            } else {
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.func_110646_a(line.func_150260_c())));
                for (String detail : HistoryFormat.details(paged.store, record)) {
                    sender.func_145747_a(new ChatComponentText("    " + detail));
                }
            }
        }

        // The footer appears only when there is more than one page. There is no previous link on
        // page 1 and no next link on the last page, and the space is added only when both links
        // are present.
        if (paged.pages() > 1) {
            IChatComponent footer = new ChatComponentTranslation("btb.history.page", page, paged.pages());
            if (page > 1) {
                footer.func_150257_a(pageLink("btb.history.prev", page - 1));
            }
            if (page < paged.pages()) {
                if (page > 1) {
                    footer.func_150258_a(" ");
                }
                footer.func_150257_a(pageLink("btb.history.next", page + 1));
            }
            sender.func_145747_a(footer);
        }
    }

    private static IChatComponent pageLink(String key, int page) {
        IChatComponent link = new ChatComponentTranslation(key);
        // Clicking runs "/btb lookup page N", which handle sends to page() through the "page"
        // branch, using whatever result is cached for the player who clicks.
        link.func_150256_b()
            .func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/btb lookup page " + page))
            .func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ChatComponentTranslation("btb.history.page_hover", page)));
        return link;
    }

    // ---------------------------------------------------------- status ----

    private static void status(ICommandSender sender, String[] args) {
        HistoryStore store = HistoryStore.active();
        if (store == null) {
            sender.func_145747_a(new ChatComponentTranslation("btb.history.status_off"));
            return;
        }
        // The flush waits inside store.async, not on the calling thread. Its boolean picks the
        // flushed or failed message, which a scheduled task delivers through resolve.
        if (args.length >= 2 && "flush".equalsIgnoreCase(args[1])) {
            // /btb history flush — wait for the writer and report back.
            UUID playerId = (sender instanceof EntityPlayer) ? ((EntityPlayer) sender).func_110124_au() : null;
            String name = sender.func_70005_c_();
            store.async(() -> {
                boolean flushed = store.flush(5000);
                ServerThreadUtil.addScheduledTask(() -> {
                    ICommandSender target = resolve(sender, playerId, name);
                    if (target != null) {
                        target.func_145747_a(new ChatComponentTranslation(
                            flushed ? "btb.history.flushed" : "btb.history.failed", "flush"));
                    }
                });
            });
            return;
        }

        // The status counters are read at once on the calling thread, while disk size and day
        // count are gathered later in async. One message therefore combines figures from two
        // moments.
        HistoryStore.Status status = store.status();
        UUID playerId = sender instanceof EntityPlayer ? ((EntityPlayer) sender).func_110124_au() : null;
        String name = sender.func_70005_c_();
        store.async(() -> {
            long bytes = store.diskBytes();
            int days = store.dayKeys().size();
            ServerThreadUtil.addScheduledTask(() -> {
                ICommandSender target = resolve(sender, playerId, name);
                if (target == null) return;
                // Disk usage is shown in MiB with one decimal, so 5,242,880 bytes reads "5.0".
                target.func_145747_a(new ChatComponentTranslation("btb.history.status", status.recorded,
                    status.written, status.queued, status.dropped,
                    String.format(Locale.ROOT, "%.1f", bytes / (1024.0 * 1024.0)),
                    days, store.retentionDays(), status.users, status.names, status.openFiles));
            });
        });
    }

    // ------------------------------------------------------------ test ----

    /** Test support: the cached records of the last lookup for a sender. */
    public static List<HistoryRecord> cachedForTest(ICommandSender sender) {
        // Returns the cached list itself, or null when this sender has no cached lookup.
        Paged paged = PAGES.get(senderKey(sender));
        return (paged == null) ? null : paged.records;
    }

    /** Test support: the coordinates of the block the player is looking at, or null. */
    public static int[] lookedAtForTest(EntityPlayerMP player) {
        MovingObjectPosition hit = lookedAt(player);
        return (hit == null) ? null : new int[]{hit.field_72311_b, hit.field_72312_c, hit.field_72309_d};
    }

    /** The world the sender reports being in. */
    static World worldOf(ICommandSender sender) {
        return sender.func_130014_f_();
    }
}
