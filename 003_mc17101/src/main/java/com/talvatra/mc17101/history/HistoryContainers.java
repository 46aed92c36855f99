package com.talvatra.mc17101.history;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerHorseInventory;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.inventory.InventoryCraftResult;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.inventory.InventoryEnderChest;
import net.minecraft.inventory.InventoryMerchant;
import net.minecraft.inventory.Slot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntityBeacon;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/**
 * Records container changes as net deltas between a snapshot of the logged
 * slots and their current contents, so items that only pass through a slot
 * cancel out.
 */
public final class HistoryContainers {

    /** The horse field of {@link ContainerHorseInventory}, looked up once. */
    private static final Field HORSE = findHorseField();

    /**
     * Static helpers only; never instantiated.
     */
    private HistoryContainers() {
    }

    /**
     * The logged slots of a container and what they held, in parallel arrays
     * sized to the number of logged slots.
     */
    public static final class Snapshot {
        final Slot[] slots;
        /**
         * Null where the slot was empty; metas and sizes then stay 0, which is exactly how diff
         * reads an empty slot now.
         */
        final Item[] items;
        final int[] metas;
        final int[] sizes;
        /** The stacks themselves, kept to read their NBT tags later. */
        final ItemStack[] refs;

        Snapshot(int count) {
            this.slots = new Slot[count];
            this.items = new Item[count];
            this.metas = new int[count];
            this.sizes = new int[count];
            this.refs = new ItemStack[count];
        }
    }

    /**
     * Excludes the player's own inventory and the transient inventories:
     * crafting input/output, trading, beacon, ender chest, anvil and enchanting.
     */
    public static boolean isLoggedSlot(Slot slot, EntityPlayer player) {
        if (slot == null) {
            return false;
        }
        IInventory inv = slot.field_75224_c;
        if (inv == null || inv == player.field_71071_by) {
            return false;
        }
        if (inv instanceof InventoryCrafting
                || inv instanceof InventoryCraftResult
                || inv instanceof InventoryMerchant
                || inv instanceof TileEntityBeacon
                || inv instanceof InventoryEnderChest) {
            return false;
        }
        // Anvil and enchanting table inputs are plain inventories named by their screen.
        if (inv instanceof InventoryBasic) {
            // Exact, case-sensitive match, so any InventoryBasic carrying one of these two names
            // is excluded as well.
            String name = inv.func_145825_b();
            if ("Repair".equals(name) || "Enchant".equals(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return {@code null} when logging is off or the container has no logged slot.
     */
    public static Snapshot snapshot(Container container, EntityPlayer player) {
        if (!HistoryStore.isActive()) {
            return null;
        }
        // The first pass sizes the arrays exactly. The second pass must apply the same
        // isLoggedSlot test, or index i would overrun or leave trailing nulls.
        int count = 0;
        for (Object o : container.field_75151_b) {
            if (isLoggedSlot((Slot) o, player)) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        Snapshot snap = new Snapshot(count);
        int i = 0;
        for (Object o : container.field_75151_b) {
            Slot slot = (Slot) o;
            if (!isLoggedSlot(slot, player)) {
                continue;
            }
            // Item, meta and size are copied into the arrays now, so a later change to the live
            // stack's count still shows up as a difference in diff.
            ItemStack stack = slot.func_75211_c();
            snap.slots[i] = slot;
            snap.refs[i] = stack;
            if (stack != null) {
                snap.items[i] = stack.func_77973_b();
                snap.metas[i] = stack.func_77960_j();
                snap.sizes[i] = stack.field_77994_a;
            }
            i++;
        }
        return snap;
    }

    public static void diff(Snapshot snap, Container container, EntityPlayer player) {
        // A null snapshot means logging was off or nothing was logged, so there is nothing to
        // compare.
        if (snap == null || player == null || player.field_70170_p == null) {
            return;
        }
        // One net delta per inventory and material.
        Map<IInventory, Map<String, int[]>> deltas = new LinkedHashMap<>();
        Map<String, Item> items = new LinkedHashMap<>();
        Map<String, ItemStack> tagged = new LinkedHashMap<>();
        for (int i = 0; i < snap.slots.length; i++) {
            Slot slot = snap.slots[i];
            ItemStack now = slot.func_75211_c();
            Item nowItem = now == null ? null : now.func_77973_b();
            int nowMeta = now == null ? 0 : now.func_77960_j();
            int nowSize = now == null ? 0 : now.field_77994_a;
            // Only item, meta and size are compared; a change to the NBT tag alone counts as no
            // change.
            if (nowItem == snap.items[i] && nowMeta == snap.metas[i]
                    && nowSize == snap.sizes[i]) {
                continue; // Same stack (or nothing in it): no change
            }
            // A changed slot adds minus its old stack and plus its new one. For example, 10 stone
            // becoming 4 stone gives -10 + 4 = -6. If another slot of the same inventory gains 6
            // stone, the net is 0 and nothing is recorded.
            if (snap.items[i] != null) {
                add(deltas, items, tagged, slot.field_75224_c, snap.items[i], snap.metas[i],
                        -snap.sizes[i], snap.refs[i]);
            }
            if (nowItem != null) {
                add(deltas, items, tagged, slot.field_75224_c, nowItem, nowMeta, nowSize, now);
            }
        }
        // Positions and names are resolved once per inventory, after all slots are summed.
        for (Map.Entry<IInventory, Map<String, int[]>> perInventory : deltas.entrySet()) {
            // Inventories without a known position are not recorded.
            int[] pos = positionOf(container, perInventory.getKey());
            if (pos == null) {
                continue;
            }
            String containerName = nameOf(container, perInventory.getKey(),
                    player.field_70170_p, pos);
            for (Map.Entry<String, int[]> entry : perInventory.getValue().entrySet()) {
                int delta = entry.getValue()[0];
                if (delta == 0) {
                    continue; // An item moved within this container, net zero
                }
                // This is the first tagged stack seen for the key, and it may be the removed side
                // or the added side.
                ItemStack sample = tagged.get(entry.getKey());
                NBTTagCompound tag = sample != null && sample.func_77942_o()
                        ? sample.func_77978_p() : null;
                HistoryRecorder.containerChanged(player, player.field_70170_p, pos,
                        containerName, items.get(entry.getKey()),
                        entry.getValue()[1], delta, tag);
            }
        }
    }

    /**
     * The items and tagged maps span all inventories, so the inventory identity in the key keeps
     * the same material in two inventories apart. Example key: "<identityHash>/<itemName>/3".
     */
    private static void add(Map<IInventory, Map<String, int[]>> deltas,
            Map<String, Item> items, Map<String, ItemStack> tagged,
            IInventory inv, Item item, int meta, int delta, ItemStack ref) {
        Map<String, int[]> perInventory = deltas.get(inv);
        if (perInventory == null) {
            perInventory = new LinkedHashMap<>();
            deltas.put(inv, perInventory);
        }
        // Key per inventory identity, item and meta.
        String key = System.identityHashCode(inv) + "/"
                + HistoryRecorder.itemName(item) + "/" + meta;
        int[] sum = perInventory.get(key);
        if (sum == null) {
            sum = new int[] {0, meta}; // net delta, and meta for the display
            perInventory.put(key, sum);
        }
        sum[0] += delta;
        // The first Item seen for a key is the one reported.
        items.putIfAbsent(key, item);
        if (ref != null && ref.func_77942_o()) {
            tagged.putIfAbsent(key, ref);
        }
    }

    /**
     * Records the opening of a container other than the player's own inventory.
     */
    public static void opened(Container container, EntityPlayer player) {
        if (!HistoryStore.isActive() || player == null || player.field_70170_p == null) {
            return;
        }
        // The player's own inventory screen.
        if (container == player.field_71069_bz) {
            return;
        }
        // The first logged slot locates and names the container.
        for (Object o : container.field_75151_b) {
            Slot slot = (Slot) o;
            if (!isLoggedSlot(slot, player)) {
                continue;
            }
            int[] pos = positionOf(container, slot.field_75224_c);
            if (pos == null) {
                return;
            }
            HistoryRecorder.containerOpened(player, player.field_70170_p, pos,
                    nameOf(container, slot.field_75224_c, player.field_70170_p, pos));
            return;
        }
    }

    static int[] positionOf(Container container, IInventory inv) {
        int[] pos = HistoryRecorder.positionOf(inv);
        if (pos != null) {
            return pos;
        }
        // Fallback for inventories HistoryRecorder cannot place: the horse's coordinates, each
        // passed through MathHelper.func_76128_c.
        Entity horse = horseOf(container);
        if (horse != null) {
            return new int[] {MathHelper.func_76128_c(horse.field_70165_t),
                    MathHelper.func_76128_c(horse.field_70163_u),
                    MathHelper.func_76128_c(horse.field_70161_v)};
        }
        return null;
    }

    static String nameOf(Container container, IInventory inv, World w, int[] pos) {
        // The horse check runs first, so a horse container always takes the entity name, whatever
        // inv is.
        Entity horse = horseOf(container);
        if (horse != null) {
            return HistoryRecorder.entityName(horse);
        }
        return HistoryRecorder.containerName(inv, w, pos);
    }

    /** {@code null} pour tout conteneur autre qu'un inventaire de cheval. */
    private static Entity horseOf(Container container) {
        if (HORSE == null || !(container instanceof ContainerHorseInventory)) {
            return null;
        }
        try {
            Object entity = HORSE.get(container);
            // A null value or any type other than EntityHorse yields null.
            return entity instanceof EntityHorse ? (EntityHorse) entity : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // An unreadable field degrades to "no horse" rather than to a crash.
            return null;
        }
    }

    /**
     * Runs once at class load. Returns null if neither name is declared, which turns off every
     * horse lookup.
     */
    private static Field findHorseField() {
        // Names are tried in order, and the first declared field wins.
        for (String name : new String[]{"theHorse", "field_111242_f"}) {
            try {
                Field field = ContainerHorseInventory.class.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException | RuntimeException ignored) {
            }
        }
        return null;
    }
}
