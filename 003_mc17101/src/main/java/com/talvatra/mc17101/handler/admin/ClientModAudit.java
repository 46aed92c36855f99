package com.talvatra.mc17101.handler.admin;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.core.network.AdminQueryTracker;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageRequestModList;
import com.talvatra.mc17101.network.MessageRequestResourcePack;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;

/**
 * The mod-list audit: every joiner is asked for their mod list and resource packs, changed
 * answers are logged, and entries on the watch list are flagged.
 *
 * <p>A player who does not answer the mod list question in time is logged as well.</p>
 */
public final class ClientModAudit {

    /**
     * The one instance to register on the event bus. All state below is static, so every
     * registration shares it.
     */
    public static final ClientModAudit INSTANCE = new ClientModAudit();

    /** How long to wait for an answer before concluding there is no BTB mod behind it. */
    private static final long ANSWER_TIMEOUT_MS = 30_000L;

    /**
     * Keys inside the "PlayerPersisted" compound. Renaming one loses what was stored under the old
     * key, so each player's next answer is logged again and can be flagged again that day.
     */
    private static final String NBT_MODS = "btbAuditMods";
    private static final String NBT_PACKS = "btbAuditPacks";
    private static final String NBT_MODS_FLAGGED_DAY = "btbAuditModsFlagDay";
    private static final String NBT_PACKS_FLAGGED_DAY = "btbAuditPacksFlagDay";

    /** When each joiner's answer is due by. Server-thread only. */
    private static final Map<UUID, Long> AWAITING = new HashMap<>();

    /**
     * Advances only while answers are pending, so the deadline scan runs on every 20th such tick.
     */
    private static int tickCounter;

    private ClientModAudit() {
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // One switch turns the audit off: no questions and no logging.
        if (!ModConfig.clientAuditEnabled) {
            return;
        }
        if (!(event.player instanceof EntityPlayerMP) || event.player.field_70170_p.field_72995_K) {
            return; // server side only
        }
        ask((EntityPlayerMP) event.player);
    }

    /** Send the questions to one player and register that an answer is awaited. */
    public static void ask(EntityPlayerMP player) {
        AdminQueryTracker.registerAudit(player, AdminQueryTracker.Type.MOD_LIST);
        AdminQueryTracker.registerAudit(player, AdminQueryTracker.Type.RESOURCE_PACK);
        // One deadline per player. Asking again moves it 30 s out instead of adding a second one.
        AWAITING.put(player.func_110124_au(), Long.valueOf(System.currentTimeMillis() + ANSWER_TIMEOUT_MS));

        NetworkHandler.sendTo(new MessageRequestModList(-1), player);
        NetworkHandler.sendTo(new MessageRequestResourcePack(-1), player);
    }

    /** The player's mod list, as answered to the audit. */
    public static void onModList(EntityPlayerMP player, int modCount, String mods) {
        // Any mod list answer ends the wait, even an unchanged one. Resource pack answers never
        // end it.
        AWAITING.remove(player.func_110124_au());
        NBTTagCompound data = persistedData(player);
        String sum = checksum(mods);
        // A first answer has no stored checksum to match, so it is always logged. After that, only
        // a changed list is logged, and two lists with equal CRCs count as unchanged.
        if (!sum.equals(data.func_74779_i(NBT_MODS))) {
            data.func_74778_a(NBT_MODS, sum);
            AdminLog.log("MODS", player.func_70005_c_() + " (" + modCount + " mods): " + mods);
        }
        // Runs on every answer, changed or not. flag limits the log entry to once a day but tells
        // moderators each time.
        flag(player, data, NBT_MODS_FLAGGED_DAY, "mod",
                "commands.modlist.flagged", mods);
    }

    /** The player's resource packs, as answered to the audit. */
    public static void onResourcePacks(EntityPlayerMP player, String packs) {
        NBTTagCompound data = persistedData(player);
        String sum = checksum(packs);
        if (!sum.equals(data.func_74779_i(NBT_PACKS))) {
            data.func_74778_a(NBT_PACKS, sum);
            AdminLog.log("RESOURCEPACK", player.func_70005_c_() + " is using: " + packs);
        }
        flag(player, data, NBT_PACKS_FLAGGED_DAY, "resource pack",
                "commands.resourcepack.flagged", packs);
    }

    /**
     * The answer names something on the watch list: log it, and tell anybody online who can use
     * {@code /modlist}.
     */
    private static void flag(EntityPlayerMP player, NBTTagCompound data, String dayKey,
                             String what, String chatKey, String answer) {
        List<String> hits = matches(answer, ModConfig.clientAuditFlagWords);
        if (hits.isEmpty()) {
            return;
        }
        String found = String.join(", ", hits);
        String name = player.func_70005_c_();
        // Once a day: questions are re-asked on every login, but a sighting is logged once per day.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        if (!day.equals(data.func_74779_i(dayKey))) {
            data.func_74778_a(dayKey, day);
            AdminLog.log("XRAY", name + " runs a " + what + " on the watch list: " + found
                    + " - possible X-ray");
            // The security report gets the same sighting.
            SecurityLog.flagged(player, what, found);
        }
        // When there is no server or player list, only the chat notice is skipped; the daily log
        // above has already been written.
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null || server.func_71203_ab() == null) {
            return;
        }
        List<?> players = server.func_71203_ab().field_72404_b;
        for (Object o : players) {
            // Anyone with level 2 for modlist is told, including the flagged player if they
            // qualify.
            if (o instanceof EntityPlayerMP && ((EntityPlayerMP) o).func_70003_b(2, "modlist")) {
                ((EntityPlayerMP) o).func_145747_a(new ChatComponentTranslation(chatKey, name, found));
            }
        }
    }

    /**
     * Which entries of {@code haystack} contain one of {@code needles}, each entry reported once.
     *
     * <p>Both sides are compared in lower case with everything but letters and digits removed, so
     * spacing and punctuation do not hide a match.</p>
     */
    public static List<String> matches(String haystack, String[] needles) {
        // A fresh list each call, and empty when either argument is null.
        List<String> hits = new ArrayList<>();
        if (haystack == null || needles == null) {
            return hits;
        }
        // The answer is a comma-separated list.
        for (String entry : haystack.split(",")) {
            String listed = normalise(entry);
            if (listed.isEmpty()) {
                continue;
            }
            for (String needle : needles) {
                String key = normalise(needle);
                // A needle that normalises to nothing, such as "--", would match every entry, so
                // it is skipped.
                if (!key.isEmpty() && listed.contains(key)) {
                    // Reports the entry as the client sent it, only trimmed. Example: " Fast X Ray
                    // 2" normalises to "fastxray2", needle "x-ray" to "xray", and "Fast X Ray 2"
                    // is reported. An entry listed twice is reported twice.
                    hits.add(entry.trim());
                    break; // one report per entry, however many words it trips
                }
            }
        }
        return hits;
    }

    private static String normalise(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toLowerCase(s.charAt(i));
            // isLetterOrDigit is Unicode-wide, so letters outside ASCII are kept, not stripped.
            if (Character.isLetterOrDigit(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Checksum, not content: the answers are kept in player data, and a mod list is long. */
    private static String checksum(String s) {
        CRC32 crc = new CRC32();
        crc.update(s.getBytes(StandardCharsets.UTF_8));
        // Hex without leading zeros: CRC 0x0000abcd gives "abcd". It is only compared with the
        // stored value, so the width never matters.
        return Long.toHexString(crc.getValue());
    }

    private static NBTTagCompound persistedData(EntityPlayer player) {
        NBTTagCompound root = player.getEntityData();
        if (!root.func_74764_b("PlayerPersisted")) {
            root.func_74782_a("PlayerPersisted", new NBTTagCompound());
        }
        return root.func_74775_l("PlayerPersisted");
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // The checks short-circuit in order, so the counter does not move while nothing is
        // pending.
        if (event.phase != TickEvent.Phase.END || AWAITING.isEmpty() || ++tickCounter % 20 != 0) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> it = AWAITING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            // A deadline equal to now already counts as overdue.
            if (entry.getValue().longValue() > now) {
                continue;
            }
            // Removed before the lookup, so a player who has left is dropped without a log line.
            it.remove();
            EntityPlayerMP player = onlinePlayer(entry.getKey());
            if (player != null) {
                AdminLog.log("MODS", player.func_70005_c_()
                        + " did not answer the mod list check within 30 s - a modified client, or one without BTB");
                SecurityLog.noModList(player);
            }
        }
    }

    private static EntityPlayerMP onlinePlayer(UUID id) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null || server.func_71203_ab() == null) {
            return null;
        }
        List<?> players = server.func_71203_ab().field_72404_b;
        for (Object o : players) {
            if (o instanceof EntityPlayerMP && id.equals(((EntityPlayerMP) o).func_110124_au())) {
                return (EntityPlayerMP) o;
            }
        }
        return null;
    }

    /**
     * Forgets every pending deadline; none of them will be logged afterwards.
     */
    public static void resetSession() {
        AWAITING.clear();
        tickCounter = 0;
    }

    /** Test hooks. */
    public static boolean awaitingForTest(UUID id) {
        return AWAITING.containsKey(id);
    }

    /** Test hooks: make this player's pending answer overdue, as a thirty-second wait would. */
    public static void awaitExpiredForTest(UUID id) {
        // 0 always lies before now, so the next scanning tick treats it as overdue.
        AWAITING.put(id, Long.valueOf(0L));
    }
}
