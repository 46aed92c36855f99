package com.talvatra.mc17101.world.loot;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.access.LargeChestHalves;
import com.talvatra.mc17101.access.LootMarkHolder;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.world.GickFootstepChest;
import com.talvatra.mc17101.world.NetherFortressLoot;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityDispenser;
import net.minecraft.util.MathHelper;
import net.minecraft.util.WeightedRandomChestContent;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.ChestGenHooks;

/**
 * Loot attribution for generated containers:
 *
 * <ol>
 * <li><b>Identify</b>: the fill hook names the {@code ChestGenHooks} category
 *     it rolled, and {@link #onFilled} stamps the container with a
 *     {@link LootMark} carrying it.</li>
 * <li><b>Fingerprint</b>: {@link #hash} summarizes the container's contents.</li>
 * <li><b>Detect</b>: {@link #opening} records the first player to open it.</li>
 * <li><b>Reroll</b>: a mark older than its category's
 *     {@link LootTableVersions version} whose container is unopened and
 *     unchanged gets its table rolled again.</li>
 * </ol>
 *
 * <p>{@link #state} classifies a marked container as <em>untouched</em> (the
 * hash still matches its mark), <em>opened</em> (a player opened it), or
 * <em>changed</em> (its contents differ without a recorded opening).
 */
public final class LootChests {

    /** Fills a container with the loot of one category. */
    public interface Filler {
        /**
         * A RuntimeException thrown during a reroll makes refresh restore the container's previous
         * contents.
         */
        void fill(IInventory inventory, Random rand);
    }

    public enum State { UNTOUCHED, OPENED, CHANGED }

    /** Category noted by the fill hook, consumed by {@link #onFilled} and
     *  cleared at each server tick's end so it never leaks onto a later
     *  container. */
    private static final ThreadLocal<String> NOTED = new ThreadLocal<>();

    /** Set while a reroll refills a container, so the {@code mark()} it
     *  triggers is ignored instead of overwriting the record being rewritten. */
    private static final ThreadLocal<Boolean> REROLLING = new ThreadLocal<>();

    /** Categories whose fill is not a plain {@code ChestGenHooks} roll. */
    private static final Map<String, Filler> SPECIAL_FILLERS = new HashMap<>();
    static {
        // These categories bypass the plain ChestGenHooks roll. They are always listed by
        // knownCategories, and fillerFor prefers them over a same-named table.
        SPECIAL_FILLERS.put("netherFortress", NetherFortressLoot::fill);
        SPECIAL_FILLERS.put("btb_gickFootstep", GickFootstepChest::fill);
    }

    private LootChests() {}

    // -- identification: the fill hooks ------------------------------------

    /** Called by the {@code WeightedRandomChestContent} fill hook — it names
     *  the {@code ChestGenHooks} category whose table it just rolled. */
    public static void noteCategory(String category) {
        // A null category is ignored, so it does not clear a category noted earlier.
        if (category != null) NOTED.set(category);
    }

    /** Called by the container fill hooks right after they roll into
     *  {@code inventory}: if a category was noted, the container is stamped
     *  with its {@link LootMark}; otherwise it is left unmarked. Nothing is
     *  stamped during a reroll. */
    public static void onFilled(IInventory inventory) {
        // The note is read and cleared together, so it stamps at most one container.
        String category = NOTED.get();
        NOTED.remove();
        // During a reroll, the filler's own hook calls arrive here. Returning keeps the existing
        // mark, which refresh updates itself.
        if (category == null || Boolean.TRUE.equals(REROLLING.get())) return;
        mark(inventory, category);
    }

    /** Drops whatever a fill left in {@link #NOTED}. */
    public static void endTick() {
        NOTED.remove();
    }

    /** Calls {@link #endTick} at the end of each server tick. */
    public static final class TickEnd {
        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent event) {
            // Only the END phase clears, so a note that never reached onFilled is discarded once
            // per tick.
            if (event.phase == TickEvent.Phase.END) endTick();
        }
    }

    /**
     * Stamps {@code inventory} with a fresh {@link LootMark} for {@code category}:
     * its current content hash, its current {@link LootTableVersions}
     * version, and no opener. No-op off the server or off a mark holder.
     */
    public static void mark(IInventory inventory, String category) {
        // Containers that cannot carry a mark are skipped without error.
        if (!(inventory instanceof LootMarkHolder)) return;
        World world = worldOf(inventory);
        // Client-side fills are never marked.
        if (world == null || world.field_72995_K) return;

        // The hash is taken after the fill, so the container reads UNTOUCHED until its contents
        // change or it is opened.
        LootMark mark = new LootMark(category, hash(inventory),
                LootTableVersions.get(world).version(category), System.currentTimeMillis());
        ((LootMarkHolder) inventory).btb$setLootMark(mark);
    }

    public static LootMark markOf(Object container) {
        return container instanceof LootMarkHolder ? ((LootMarkHolder) container).btb$lootMark() : null;
    }

    // -- detection: the openInventory hooks --------------------------------

    /** A player has just opened {@code inventory}: lets a stale container
     *  refresh, records the opener, and counts the find on first opening. */
    public static void opening(EntityPlayer player, IInventory inventory) {
        if (player.field_70170_p.field_72995_K || inventory == null) return;
        // A double chest counts as one find, however many of its halves were fresh.
        if (markOpened(player, inventory)) {
            // A find is counted only on a container's first opening; later openings by anyone do
            // not count.
            PlayerActionStats.increment(player, PlayerActionStats.lootContainersFound, 1);
        }
    }

    /** Marks the inventory OPENED (and recurses into a double chest's halves).
     *  @return {@code true} when a mark (of the inventory or of either half)
     *  was freshly opened. */
    private static boolean markOpened(EntityPlayer player, IInventory inventory) {
        if (inventory instanceof LargeChestHalves) {
            LargeChestHalves pair = (LargeChestHalves) inventory;
            boolean topFresh = markOpened(player, pair.btb$upperHalf());
            // Evaluated separately so both halves are marked.
            boolean bottomFresh = markOpened(player, pair.btb$lowerHalf());
            return topFresh || bottomFresh;
        }

        LootMark mark = markOf(inventory);
        if (mark == null) return false;
        World world = worldOf(inventory);
        if (world == null) return false;

        // refresh must run before the opener is recorded, because it only rerolls while openedBy
        // is still null.
        refresh(world, inventory, mark);

        // Only the first opener is kept; later openers never overwrite the name or time.
        boolean fresh = mark.openedBy == null;
        if (fresh) {
            mark.openedBy = player.func_110124_au();
            mark.openedName = player.func_70005_c_();
            mark.openedAt = System.currentTimeMillis();
        }
        // The container is saved even on a repeat opening, because refresh may have changed its
        // contents or mark.
        saved(world, inventory);
        return fresh;
    }

    // -- rerolling a stale, untouched container ----------------------------

    /**
     * Rolls {@code inventory}'s fill table again when its mark is stale, it was
     * never opened, its contents still match the mark, and a fill exists for
     * its category. Otherwise a stale mark just takes the current version.
     *
     * @return {@code true} when a reroll happened.
     */
    static boolean refresh(World world, IInventory inventory, LootMark mark) {
        int current = LootTableVersions.get(world).version(mark.category);
        // A mark at or above the current version is left alone. For example, mark 2 with current 3
        // is stale, while mark 3 with current 3 is not.
        if (mark.version >= current) return false;

        Filler filler = fillerFor(mark.category);
        // If the container was opened, has no filler, or has changed contents, it is not rerolled.
        // The mark takes the current version, so the check does not repeat on every opening.
        if (mark.openedBy != null || filler == null || hash(inventory) != mark.hash) {
            mark.version = current;
            return false;
        }

        // Empty the slots first, remembering them, so a failed fill can put
        // the old contents back.
        ItemStack[] before = new ItemStack[inventory.func_70302_i_()];
        for (int i = 0; i < before.length; i++) {
            before[i] = inventory.func_70301_a(i);
            // The slots are emptied so the filler rolls into an empty container rather than adding
            // to the old loot.
            inventory.func_70299_a(i, null);
        }
        // This is set before the fill, so onFilled ignores the hook calls the fill triggers.
        REROLLING.set(Boolean.TRUE);
        try {
            filler.fill(inventory, new Random());
        } catch (RuntimeException badTable) {
            // The container keeps its old contents and its stale version.
            for (int i = 0; i < before.length; i++) inventory.func_70299_a(i, before[i]);
            OnePointSevenMod.LOG.error("Loot reroll of a {} container failed; it keeps its old loot",
                    new Object[] { mark.category, badTable });
            // The mark keeps its stale version, so the next opening tries the reroll again.
            return false;
        } finally {
            // Cleared even on failure, so neither the flag nor a note leaks into the next fill on
            // this thread.
            REROLLING.remove();
            NOTED.remove();
        }
        // The mark is rehashed after the fill, so the rerolled container reads UNTOUCHED again.
        mark.hash = hash(inventory);
        mark.version = current;
        mark.rerolls++;
        return true;
    }

    // -- classification -----------------------------------------------------

    public static State state(IInventory inventory, LootMark mark) {
        // An opened container stays OPENED whatever its contents become.
        if (mark.openedBy != null) return State.OPENED;
        return hash(inventory) == mark.hash ? State.UNTOUCHED : State.CHANGED;
    }

    /**
     * Hashes every non-empty slot: slot index, item id, damage, stack size and
     * the tag's {@code hashCode}.
     */
    public static long hash(IInventory inventory) {
        // All empty containers hash to this seed. Including the slot index means moving an item
        // between slots changes the hash. Overflow wraps, and equal hashes do not prove equal
        // contents.
        long hash = 1125899906842597L;
        for (int i = 0; i < inventory.func_70302_i_(); i++) {
            ItemStack stack = inventory.func_70301_a(i);
            // Empty slots and item-less stacks contribute nothing to the hash.
            if (stack == null || stack.func_77973_b() == null) continue;
            hash = 31 * hash + i;
            hash = 31 * hash + Item.func_150891_b(stack.func_77973_b());
            hash = 31 * hash + stack.func_77960_j();
            hash = 31 * hash + stack.field_77994_a;
            hash = 31 * hash + (stack.func_77942_o() ? stack.func_77978_p().hashCode() : 0);
        }
        return hash;
    }

    // -- the tables themselves ----------------------------------------------

    /** The fill that rolls {@code category}'s table, or {@code null} when the
     *  category is neither special nor among {@link #knownCategories}. */
    static Filler fillerFor(String category) {
        Filler special = SPECIAL_FILLERS.get(category);
        if (special != null) return special;
        // Categories without a filler are never rerolled; refresh only updates their version.
        if (!knownCategories().contains(category)) return null;
        return (inventory, rand) -> {
            // The table is looked up at fill time, so changes made to it since marking are
            // applied.
            ChestGenHooks info = ChestGenHooks.getInfo(category);
            if (inventory instanceof TileEntityDispenser) {
                WeightedRandomChestContent.func_150706_a(rand, info.getItems(rand),
                        (TileEntityDispenser) inventory, info.getCount(rand));
            } else {
                WeightedRandomChestContent.func_76293_a(rand, info.getItems(rand),
                        inventory, info.getCount(rand));
            }
        };
    }

    /** The special categories plus the keys of {@code ChestGenHooks}' private
     *  static {@code chestInfo} map, or a standard list when that map can't be
     *  read. */
    public static Set<String> knownCategories() {
        // The TreeSet sorts names and drops duplicates, giving the listing and tab completion a
        // stable order.
        Set<String> categories = new TreeSet<String>(SPECIAL_FILLERS.keySet());
        Map<?, ?> chestInfo = chestInfo();
        if (chestInfo != null) {
            for (Object key : chestInfo.keySet()) {
                if (key instanceof String) categories.add((String) key);
            }
        } else {
            // The standard tables, so the reroll list is never empty.
            for (String standard : new String[] {
                    "mineshaftCorridor", "pyramidDesertyChest", "pyramidJungleChest",
                    "pyramidJungleDispenser", "strongholdCorridor", "strongholdLibrary",
                    "strongholdCrossing", "villageBlacksmith", "bonusChest", "dungeonChest" }) {
                categories.add(standard);
            }
        }
        return categories;
    }

    private static Field chestInfoField;
    private static boolean chestInfoLooked;

    private static synchronized Map<?, ?> chestInfo() {
        // The reflective lookup runs only once. If the field is missing, the warning is logged
        // once and every later call falls back to the standard list.
        if (!chestInfoLooked) {
            chestInfoLooked = true;
            try {
                chestInfoField = ChestGenHooks.class.getDeclaredField("chestInfo");
                chestInfoField.setAccessible(true);
            } catch (Exception missing) {
                OnePointSevenMod.LOG.warn("ChestGenHooks.chestInfo not found; listing the standard loot tables only");
            }
        }
        try {
            return chestInfoField == null ? null : (Map<?, ?>) chestInfoField.get(null);
        } catch (Exception unreadable) {
            return null;
        }
    }

    // -- enumeration, shared by the commands and the search ------------------

    /** Marked, valid tile entities of the loaded chunks plus marked, live
     *  entities of the world. */
    public static List<IInventory> loaded(WorldServer world) {
        List<IInventory> out = new ArrayList<>();
        for (Object chunkObject : world.field_73059_b.field_73245_g) {
            // Only chunks currently loaded are scanned, so containers in unloaded chunks are never
            // listed.
            for (Object tile : ((Chunk) chunkObject).field_150816_i.values()) {
                // Invalidated tile entities are skipped.
                if (markOf(tile) != null && !((TileEntity) tile).func_145837_r()) {
                    out.add((IInventory) tile);
                }
            }
        }
        for (Object entity : world.field_72996_f) {
            if (markOf(entity) != null && !((Entity) entity).field_70128_L) {
                out.add((IInventory) entity);
            }
        }
        return out;
    }

    public static int[] positionOf(IInventory inventory) {
        if (inventory instanceof TileEntity) {
            TileEntity tile = (TileEntity) inventory;
            return new int[] { tile.field_145851_c, tile.field_145848_d, tile.field_145849_e };
        }
        // Anything that is not a tile entity is cast to Entity; any other IInventory fails here
        // with a ClassCastException.
        Entity entity = (Entity) inventory;
        // Coordinates are floored, so -0.5 becomes -1 rather than 0.
        return new int[] { MathHelper.func_76128_c(entity.field_70165_t),
                MathHelper.func_76128_c(entity.field_70163_u),
                MathHelper.func_76128_c(entity.field_70161_v) };
    }

    static World worldOf(IInventory inventory) {
        if (inventory instanceof TileEntity) return ((TileEntity) inventory).func_145831_w();
        if (inventory instanceof Entity) return ((Entity) inventory).field_70170_p;
        // If the inventory is neither a tile entity nor an entity, this returns null and callers
        // skip the container.
        return null;
    }

    /** Flags the container for saving: a tile entity marks itself dirty, an
     *  entity marks the loaded chunk it stands in. */
    private static void saved(World world, IInventory inventory) {
        if (inventory instanceof TileEntity) {
            ((TileEntity) inventory).func_70296_d();
        } else {
            int[] at = positionOf(inventory);
            // The chunk is flagged only if a block exists at the entity's position; otherwise
            // nothing is flagged.
            if (world.func_72899_e(at[0], at[1], at[2])) {
                world.func_72938_d(at[0], at[2]).func_76630_e();
            }
        }
    }
}
