package com.talvatra.mc17101.history;

import com.talvatra.mc17101.handler.admin.AdminLog;

import cpw.mods.fml.common.registry.GameData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.StatCollector;

/**
 * Presentation layer for the history: the chat line for a record, its hover tooltip and the
 * detail lines. Kept in one place so every view looks and translates identically.
 */
public final class HistoryFormat {

    /** Timestamp format for the hover tooltip; per thread because SimpleDateFormat isn't thread-safe. */
    private static final ThreadLocal<SimpleDateFormat> STAMP = ThreadLocal.withInitial(
            () -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /** How many content rows the details show before collapsing the rest into "+N more". */
    private static final int MAX_DETAIL_LINES = 10;
    /** Longest chat snippet echoed in the line; longer ones are cut. */
    private static final int MAX_TEXT_IN_LINE = 60;

    private HistoryFormat() {}

    /** One line: "[ago] nick <action> what (x,y,z)"; the coordinates suggest a /tp, the whole line has a tooltip. */
    public static IChatComponent line(HistoryStore store, HistoryRecord r, boolean here, long now) {
        HistoryDictionary dict = store.dictionary();
        String nick = dict.userName(r.user);
        String what = what(dict, r);

        IChatComponent out = new ChatComponentText("");
        out.func_150258_a(EnumChatFormatting.DARK_GRAY + "[" + EnumChatFormatting.GRAY);
        out.func_150257_a(agoComponent(now - r.time));
        out.func_150258_a(EnumChatFormatting.DARK_GRAY + "] " + EnumChatFormatting.RESET);
        if (r.isRolledBack()) {
            // Marker before the nick for records that have been rolled back.
            out.func_150257_a(new ChatComponentTranslation("btb.history.rolled_back"));
            out.func_150258_a(" ");
        }
        out.func_150257_a(new ChatComponentTranslation(r.action.langKey(), nick, what));
        if (here) {
            IChatComponent at = new ChatComponentTranslation("btb.history.at", r.x, r.y, r.z);
            // The suggested /tp goes to y + 1 so the player arrives standing above the recorded
            // block, not inside it. SUGGEST_COMMAND only fills the chat box, so nothing runs until
            // the player sends it.
            at.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                    String.format(Locale.ROOT, "/tp %d %d %d", r.x, r.y + 1, r.z)));
            out.func_150258_a(" ");
            out.func_150257_a(at);
        }
        // The hover is set on the outer component, so the whole line shows the tooltip, including
        // the ago part and the coordinates.
        out.func_150255_a(new ChatStyle()
                .func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover(store, r))));
        return out;
    }

    /** The record as one plain-text line for the admin log: "time user action what at x, y, z (dim)". */
    public static String plain(HistoryStore store, HistoryRecord r) {
        HistoryDictionary dict = store.dictionary();
        return STAMP.get().format(new Date(r.time)) + " " + dict.userName(r.user) + " "
                + r.action.name().toLowerCase(Locale.ROOT) + " " + what(dict, r)
                + " at " + r.x + ", " + r.y + ", " + r.z + " (" + AdminLog.dimName(r.dimension) + ")";
    }

    /** The tooltip: timestamp, coordinates, and the action's details. */
    private static IChatComponent hover(HistoryStore store, HistoryRecord r) {
        StringBuilder b = new StringBuilder();
        b.append(EnumChatFormatting.GRAY).append(STAMP.get().format(new Date(r.time)))
                .append('\n').append(EnumChatFormatting.GRAY)
                .append(r.x).append(", ").append(r.y).append(", ").append(r.z)
                .append(" (").append(AdminLog.dimName(r.dimension)).append(')');
        for (String detail : details(store, r)) {
            b.append('\n').append(EnumChatFormatting.WHITE).append(detail);
        }
        return new ChatComponentText(b.toString());
    }

    /** The action's detail lines - shared by the tooltip and other views. */
    public static List<String> details(HistoryStore store, HistoryRecord r) {
        List<String> lines = new ArrayList<>();
        HistoryDictionary dict = store.dictionary();

        // For a placement, extra holds the block that was replaced.
        if (r.action == HistoryAction.PLACE && r.extra != 0) {
            lines.add(translate("btb.history.detail.replaced", blockDisplay(dict.name(r.extra), 0)));
        }

        NBTTagCompound b = r.blob;
        // A null blob with hasBlob() true means a blob was expected but could not be loaded; a
        // record without a blob just gets no lines here.
        if (b == null) {
            if (r.hasBlob()) lines.add(translate("btb.history.detail.unavailable"));
            return lines;
        }
        // A TooBig blob carries nothing else to show, so only the "replaced" line, if any, comes
        // before it.
        if (b.func_74767_n("TooBig")) {
            lines.add(translate("btb.history.detail.too_big"));
            return lines;
        }

        // The second argument is the NBT tag type: 8 is a string, 9 is a list, 10 is a compound. A
        // key stored with another type is ignored.
        if (b.func_150297_b("Text", 8)) {
            lines.add(translate("btb.history.detail.text", b.func_74779_i("Text")));
        }
        if (b.func_150297_b("Lines", 9)) {
            // Empty sign lines are skipped and the rest are joined with " | ", e.g. ["Hi", "",
            // "there", ""] gives "Hi | there". If every line is empty, the detail is still added
            // with empty text.
            NBTTagList sl = b.func_150295_c("Lines", 8);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < sl.func_74745_c(); i++) {
                String s = sl.func_150307_f(i);
                if (!s.isEmpty()) {
                    if (text.length() > 0) text.append(" | ");
                    text.append(s);
                }
            }
            lines.add(translate("btb.history.detail.text", text.toString()));
        }
        if (b.func_150297_b("Container", 8)) {
            lines.add(translate("btb.history.detail.container",
                    blockDisplay(b.func_74779_i("Container"), 0)));
        }
        if (b.func_150297_b("CustomName", 8) && !b.func_74779_i("CustomName").isEmpty()) {
            lines.add(translate("btb.history.detail.name", b.func_74779_i("CustomName")));
        }
        if (b.func_150297_b("Title", 8)) {
            lines.add(translate("btb.history.detail.title",
                    b.func_74779_i("Title"), b.func_74779_i("Artist")));
        }
        // OwnerUUID wins over the stored Owner name; Owner is used only when no non-empty
        // OwnerUUID exists.
        if (b.func_150297_b("OwnerUUID", 8) && !b.func_74779_i("OwnerUUID").isEmpty()) {
            lines.add(translate("btb.history.detail.owner",
                    ownerName(dict, b.func_74779_i("OwnerUUID"))));
        } else if (b.func_150297_b("Owner", 8) && !b.func_74779_i("Owner").isEmpty()) {
            lines.add(translate("btb.history.detail.owner", b.func_74779_i("Owner")));
        }
        if (b.func_150297_b("Item", 10)) {
            ItemStack item = ItemStack.func_77949_a(b.func_74775_l("Item"));
            if (item != null) lines.add(translate("btb.history.detail.item", stackDisplay(item)));
        }
        if (b.func_150297_b("tag", 10)) {
            NBTTagCompound tag = b.func_74775_l("tag");
            if (tag.func_150297_b("display", 10)
                    && tag.func_74775_l("display").func_150297_b("Name", 8)) {
                lines.add(translate("btb.history.detail.name",
                        tag.func_74775_l("display").func_74779_i("Name")));
            }
            lines.addAll(enchantments(tag));
        }
        // The header is always added, even for an empty list, followed by the rows, the "+N more"
        // tail or "empty".
        if (b.func_150297_b("Items", 9)) {
            NBTTagList items = b.func_150295_c("Items", 10);
            lines.add(translate("btb.history.detail.contained"));
            int shown = 0;
            for (int i = 0; i < items.func_74745_c(); i++) {
                ItemStack stack = ItemStack.func_77949_a(items.func_150305_b(i));
                // Stacks that fail to load take no display slot but still count toward "+N more".
                // The limit is checked after this skip.
                if (stack == null) continue;
                if (shown >= MAX_DETAIL_LINES) break;
                shown++;
                lines.add("  " + stack.field_77994_a + "\u00d7 " + stackDisplay(stack));
            }
            // Entries past the shown limit plus those not stored in the blob (MoreItems) share one "+N more" tail.
            int more = Math.max(0, items.func_74745_c() - shown) + b.func_74762_e("MoreItems");
            if (more > 0) lines.add(translate("btb.history.detail.more", more));
            if (items.func_74745_c() == 0) lines.add(translate("btb.history.detail.empty"));
        }
        return lines;
    }

    private static List<String> enchantments(NBTTagCompound tag) {
        List<String> lines = new ArrayList<>();
        // StoredEnchantments is preferred over ench; only one of the two lists is ever shown.
        String list = tag.func_150297_b("StoredEnchantments", 9) ? "StoredEnchantments"
                : tag.func_150297_b("ench", 9) ? "ench" : null;
        if (list == null) return lines;
        NBTTagList enchants = tag.func_150295_c(list, 10);
        // At most MAX_DETAIL_LINES enchantments are listed, and unlike the item list there is no
        // "+N more" tail for the rest.
        for (int i = 0; i < enchants.func_74745_c() && i < MAX_DETAIL_LINES; i++) {
            NBTTagCompound e = enchants.func_150305_b(i);
            int id = e.func_74765_d("id");
            int lvl = e.func_74765_d("lvl");
            // An id outside the enchantment array, or an empty slot in it, is shown as "#id"
            // instead of a name.
            Enchantment ench = id >= 0 && id < Enchantment.field_77331_b.length
                    ? Enchantment.field_77331_b[id] : null;
            lines.add("  " + (ench == null ? "#" + id : ench.func_77316_c(lvl)));
        }
        return lines;
    }

    private static String ownerName(HistoryDictionary dict, String uuid) {
        try {
            UUID u = UUID.fromString(uuid);
            Integer id = null;
            // Scans user ids from 1 to userCount() + 64 and stops at the first match. Ids that
            // return null are skipped, and the scan is linear in the user count.
            for (int i = 1; i <= dict.userCount() + 64 && id == null; i++) {
                HistoryDictionary.User x = dict.user(i);
                if (x != null && u.equals(x.uuid)) id = i;
            }
            return id == null ? uuid : dict.userName(id);
        } catch (IllegalArgumentException notAOne) {
            return uuid;
        }
    }

    /** What the action did to the object - "what". */
    private static String what(HistoryDictionary dict, HistoryRecord r) {
        String name = dict.name(r.object);
        switch (r.action) {
            case CONTAINER:
            case HOPPER:
                // A positive extra is shown as a green "+"; zero and negative values are shown as
                // a red "-" with the absolute value, e.g. extra = -3 gives "-3× item".
                return (r.extra > 0 ? EnumChatFormatting.GREEN + "+" : EnumChatFormatting.RED + "-")
                        + Math.abs(r.extra) + "\u00d7 " + EnumChatFormatting.WHITE
                        + itemDisplay(name, r.meta);
            case DROP:
            case PICKUP:
            case HANGING_PUT:
            case HANGING_TAKE:
                return r.extra + "\u00d7 " + itemDisplay(name, r.meta);
            case KILL:
            case HANGING_BREAK:
                String entity = entityDisplay(name);
                if (r.blob != null && r.blob.func_150297_b("CustomName", 8)
                        && !r.blob.func_74779_i("CustomName").isEmpty()) {
                    entity = r.blob.func_74779_i("CustomName") + " (" + entity + ")";
                }
                return entity;
            case CHAT:
            case COMMAND:
                String text = r.blob == null ? "" : r.blob.func_74779_i("Text");
                // Text longer than MAX_TEXT_IN_LINE is cut, e.g. a 75-character message shows its
                // first 60 characters followed by "...".
                return (text.length() > MAX_TEXT_IN_LINE ? text.substring(0, MAX_TEXT_IN_LINE) + "..." : text);
            case SIGN:
                return blockDisplay(name, 0);
            case OPEN:
                // OPEN may target an entity; the dictionary name then carries the "entity:"
                // prefix.
                return name.startsWith("entity:") ? entityDisplay(name) : blockDisplay(name, 0);
            default:
                return blockDisplay(name, r.meta);
        }
    }

    /**
     * "Stone", "White Wool" - a block/entity "minecraft:id" #meta from the dictionary, in the
     * current language.
     */
    public static String blockDisplay(String id, int meta) {
        if (id == null || id.isEmpty()) return "?";
        if (id.startsWith("entity:")) return entityDisplay(id);
        Block block = (Block) GameData.getBlockRegistry().func_82594_a(id);
        // Air and unregistered ids skip the block path and fall back to itemDisplay.
        if (block != null && block != Blocks.field_150350_a) {
            // Prefer the item form's display name; blocks without an item fall through to
            // the block's translation key.
            Item item = Item.func_150898_a(block);
            if (item != null) {
                try {
                    // Meta is passed only when the item has subtypes. Other items use 0, so extra
                    // meta bits do not change the name.
                    return new ItemStack(item, 1, item.func_77614_k() ? meta : 0).func_82833_r();
                } catch (RuntimeException skip) {
                    // Naming failed for this item - fall through to the translation key.
                }
            }
            // func_74838_a returns the key unchanged when no translation exists, so a result still
            // ending in ".name" means untranslated.
            String key = StatCollector.func_74838_a(block.func_149739_a() + ".name");
            if (!key.endsWith(".name")) return key;
        }
        return itemDisplay(id, meta);
    }

    /** "Clay", "Red Wool" - an item "minecraft:id" #meta from the dictionary. */
    public static String itemDisplay(String id, int meta) {
        Item item = itemFor(id);
        if (item != null) {
            try {
                return new ItemStack(item, 1, meta).func_82833_r();
            } catch (RuntimeException skip) {
                // Naming failed - the display becomes the id
            }
        }
        int colon = id.indexOf(':');
        // The last fallback strips the domain: "minecraft:stone" becomes "stone", and an id
        // without a colon is returned whole.
        return colon < 0 ? id : id.substring(colon + 1);
    }

    /** The "minecraft:id" record -> the item; null if unregistered. */
    private static Item itemFor(String id) {
        if (id == null || id.isEmpty() || id.startsWith("entity:")) return null;
        Item item = (Item) GameData.getItemRegistry().func_82594_a(id);
        if (item == null) {
            Block block = (Block) GameData.getBlockRegistry().func_82594_a(id);
            if (block != null) item = Item.func_150898_a(block);
        }
        return item;
    }

    /** An actual stack's display name (with NBT, e.g. a custom name). */
    public static String stackDisplay(ItemStack stack) {
        try {
            return stack.func_82833_r();
        } catch (RuntimeException bad) {
            // The stack's own naming failed; fall back to the registry name
            return itemDisplay(HistoryRecorder.itemName(stack.func_77973_b()),
                    stack.func_77960_j());
        }
    }

    /** "Pig", "Player" - from the entity:EntityName record. */
    public static String entityDisplay(String id) {
        String name = id.startsWith("entity:") ? id.substring("entity:".length()) : id;
        if ("Player".equals(name)) return translate("btb.history.player");
        String key = "entity." + name + ".name";
        String local = StatCollector.func_74838_a(key);
        return key.equals(local) ? name : local; // entities without a translation - the simple name is enough
    }

    /** The age as a translatable component: seconds, minutes, hours and minutes, or days and hours. */
    public static IChatComponent agoComponent(long millis) {
        // Negative ages are clamped to 0. Examples: 90 s gives 1 minute, 185 min gives 3 h 5 min,
        // 47 h stays in hours, and 50 h gives 2 days 2 h.
        long total = Math.max(0, millis / 1000);
        if (total < 60) {
            return new ChatComponentTranslation("btb.history.ago.seconds", total);
        }
        long min = total / 60;
        if (min < 60) return new ChatComponentTranslation("btb.history.ago.minutes", min);
        long h = min / 60;
        if (h < 48) return new ChatComponentTranslation("btb.history.ago.hours", h, min % 60);
        return new ChatComponentTranslation("btb.history.ago.days", h / 24, h % 24);
    }

    /** The age as plain text. */
    public static String ago(long millis) {
        // Flattens the component to plain text, dropping the click and hover events.
        return agoComponent(millis).func_150260_c();
    }

    /** Translates a mod string key with the given format arguments. */
    public static String translate(String key, Object... args) {
        return StatCollector.func_74837_a(key, args);
    }
}
