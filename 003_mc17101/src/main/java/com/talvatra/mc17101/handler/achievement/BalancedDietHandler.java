package com.talvatra.mc17101.handler.achievement;

import com.talvatra.mc17101.achievement.ModAchievements;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageSyncDiet;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemFood;
import net.minecraft.item.ItemPotion;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.util.StatCollector;
import net.minecraftforge.event.entity.player.PlayerUseItemEvent;

/**
 * Tracks which food items a player has eaten for the Balanced Diet
 * achievement, stores the progress in the player's PlayerPersisted NBT
 * and syncs it to the client via MessageSyncDiet.
 */
public final class BalancedDietHandler {

    /** NBT compound key (under PlayerPersisted) for this achievement's data. */
    private static final String TRACKER_TAG = "BalancedDietTracker";

    /** NBT list key inside TRACKER_TAG holding eaten food id strings. */
    private static final String EATEN_FOODS_TAG = "EatenFoods";

    /** Food ids (registry name + "#" + metadata) that count towards the achievement. */
    public static final Set<String> ALLOWED_FOODS = new LinkedHashSet<String>();

    /** Maps food id → a sample ItemStack, for display name lookups later. */
    private static final Map<String, ItemStack> FOOD_STACKS = new LinkedHashMap<String, ItemStack>();

    static {
        // Every listed item that is not null is added once at meta 0, so each key is "registry
        // name#meta". If every item is present and all keys differ, the target is 21 + 1 (second
        // golden apple) + 4 + 2 = 28 foods.
        Item[] vanillaFoods = {Items.field_151034_e, Items.field_151009_A, Items.field_151025_P, Items.field_151147_al,
                Items.field_151157_am, Items.field_151153_ao, Items.field_151106_aX, Items.field_151127_ba,
                Items.field_151082_bd, Items.field_151083_be, Items.field_151076_bf, Items.field_151077_bg,
                Items.field_151078_bh, Items.field_151070_bp, Items.field_151172_bF, Items.field_151174_bG,
                Items.field_151168_bH, Items.field_151170_bI, Items.field_151150_bK, Items.field_151158_bO,
                Items.field_151060_bw};
        for (Item food : vanillaFoods) {
            if (food != null) {
                // Golden apple counts twice: normal (meta 0) and enchanted (meta 1)
                if (food == Items.field_151153_ao) {
                    // The two metas give two different keys, so both golden apple variants must be
                    // eaten.
                    addFood(food, 0);
                    addFood(food, 1);
                } else {
                    addFood(food, 0);
                }
            }
        }
        // Items whose metadata variants each count as a separate food
        if (Items.field_151115_aP != null) {
            // Each of these metadata values is its own key and must be eaten separately.
            for (int i = 0; i < 4; i++) {
                addFood(Items.field_151115_aP, i);
            }
        }
        if (Items.field_151101_aQ != null) {
            for (int i = 0; i < 2; i++) {
                addFood(Items.field_151101_aQ, i);
            }
        }
    }

    /** Adds a food item (and its metadata variant) to the list. */
    private static void addFood(Item item, int meta) {
        // One sample stack is kept per key. A repeated key keeps its first place in ALLOWED_FOODS
        // while its stack is replaced.
        ItemStack stack = new ItemStack(item, 1, meta);
        String key = getFoodKey(stack);
        ALLOWED_FOODS.add(key);
        FOOD_STACKS.put(key, stack);
    }

    /**
     * Builds a language-independent food id, e.g. "minecraft:melon#0".
     * Returns an empty string for a null stack or item.
     */
    public static String getFoodKey(ItemStack stack) {
        // Every allowed key contains "#", so the key returned here never matches an allowed food.
        if (stack == null || stack.func_77973_b() == null) return "";
        Object registryName = Item.field_150901_e.func_148750_c(stack.func_77973_b());
        // String.valueOf turns a null registry name into "null" instead of throwing.
        return String.valueOf(registryName) + "#" + stack.func_77960_j();
    }

    /**
     * Resolves a food id back to a human-readable display name, falling back
     * to the raw id if it is not a known food.
     */
    public static String getFoodDisplayName(String key) {
        // Unknown or legacy keys are shown as the raw stored text.
        ItemStack stack = FOOD_STACKS.get(key);
        if (stack == null) return key;
        // Golden apple variants use dedicated translation keys
        if (stack.func_77973_b() == Items.field_151153_ao) {
            // Only meta 1 uses the enchanted text. Any other meta shows as the normal golden
            // apple.
            return StatCollector.func_74838_a(stack.func_77960_j() == 1 
                ? "tooltip.mc17101.balanceddiet.enchantedGoldenApple" 
                : "tooltip.mc17101.balanceddiet.goldenApple");
        }
        
        return stack.func_82833_r();
    }

    /**
     * Counts eaten foods and drunk potions, and records each allowed food
     * towards the Balanced Diet achievement.
     */
    @SubscribeEvent
    public void onFoodEaten(PlayerUseItemEvent.Finish event) {
        // Progress and stats are server-side only, so client worlds stop here.
        if (event.entityPlayer.field_70170_p.field_72995_K) return; // server only
        if (!(event.entityPlayer instanceof EntityPlayerMP)) return;

        EntityPlayerMP playerMP = (EntityPlayerMP) event.entityPlayer;

        // Stats are counted before the achievement check below. Moving that check above this block
        // would stop counting once the achievement is held.
        if (isFoodItem(event.item)) {
            PlayerActionStats.increment(playerMP, PlayerActionStats.foodItemsEaten, 1);
            VanillaUseStatHelper.increment(playerMP, event.item.func_77973_b());
        } else if (event.item != null && event.item.func_77973_b() instanceof ItemPotion) {
            VanillaUseStatHelper.increment(playerMP, event.item.func_77973_b());
            // A potion with meta 0 raises the use stat but not potionsDrunk.
            if (event.item.func_77960_j() != 0) {
                PlayerActionStats.increment(playerMP, PlayerActionStats.potionsDrunk, 1);
            }
        }

        // Once the achievement is held, no NBT is read or written and nothing is synced.
        if (playerMP.func_147099_x().func_77443_a(ModAchievements.BALANCED_DIET)) return;
        if (!isFoodItem(event.item)) return;

        String foodKey = getFoodKey(event.item);
        if (!ALLOWED_FOODS.contains(foodKey)) return;

        NBTTagCompound tracker = getOrCreateTracker(playerMP);
        // An absent tag, or one of another tag type, starts as an empty list.
        NBTTagList eatenList = tracker.func_150297_b(EATEN_FOODS_TAG, 9)
                               ? tracker.func_150295_c(EATEN_FOODS_TAG, 8)
                               : new NBTTagList();
        // Normalizing leaves only distinct allowed keys, which the count check at the end relies
        // on. The result is a new list, so it is stored back before the append below; otherwise
        // the new entry would go to a detached list.
        eatenList = normalizeEatenFoods(eatenList);
        tracker.func_74782_a(EATEN_FOODS_TAG, eatenList);

        // Deduplicate
        boolean found = false;
        // Stored entries are already distinct. This only checks whether the food just eaten is
        // new.
        for (int i = 0; i < eatenList.func_74745_c(); i++) {
            if (eatenList.func_150307_f(i).equals(foodKey)) {
                found = true;
                break;
            }
        }
        // The client is synced only when the list actually grew.
        if (!found) {
            eatenList.func_74742_a(new NBTTagString(foodKey));
            // Sync the updated eaten-foods list to this player's client
            syncToClient(playerMP, eatenList);
        }

        // Done!
        if (eatenList.func_74745_c() >= ALLOWED_FOODS.size()) {
            // The list holds only distinct allowed keys, so reaching the set size means every food
            // was eaten, e.g. 28 of 28.
            playerMP.func_71029_a(ModAchievements.BALANCED_DIET);
        }
    }

    private static boolean isFoodItem(ItemStack stack) {
        // field_151060_bw counts as food whatever its class.
        return stack != null && (stack.func_77973_b() instanceof ItemFood || stack.func_77973_b() == Items.field_151060_bw);
    }

    /**
     * Sent when the player logs in so the client cache isn't empty until
     * they eat something new. Also awards the achievement if the stored
     * progress is already complete.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.player.field_70170_p.field_72995_K) return;
        if (!(event.player instanceof EntityPlayerMP)) return;

        EntityPlayerMP playerMP = (EntityPlayerMP) event.player;
        // A player with no tracker gets no NBT written at login.
        NBTTagCompound tracker = getExistingTracker(playerMP);

        NBTTagList eatenList = new NBTTagList();
        if (tracker != null) {
            eatenList = tracker.func_150297_b(EATEN_FOODS_TAG, 9)
                        ? normalizeEatenFoods(tracker.func_150295_c(EATEN_FOODS_TAG, 8))
                        : new NBTTagList();
            // Stored entries are migrated to food ids at login, before any completion check.
            tracker.func_74782_a(EATEN_FOODS_TAG, eatenList);
            // Progress that is already complete is awarded at login without eating anything.
            if (eatenList.func_74745_c() >= ALLOWED_FOODS.size()
                    && !playerMP.func_147099_x().func_77443_a(ModAchievements.BALANCED_DIET)) {
                playerMP.func_71029_a(ModAchievements.BALANCED_DIET);
            }
        }

        // A player who already has the achievement sees every food as eaten
        if (playerMP.func_147099_x().func_77443_a(ModAchievements.BALANCED_DIET)) {
            // The full list is only sent, not stored, so the tracker NBT stays as it was.
            eatenList = new NBTTagList();
            for (String foodKey : ALLOWED_FOODS) {
                eatenList.func_74742_a(new NBTTagString(foodKey));
            }
        }

        // A sync is always sent, even an empty one, so the client never keeps an earlier player's
        // list.
        syncToClient(playerMP, eatenList);
    }

    /** Gets (or creates) the BalancedDietTracker compound under PlayerPersisted NBT. */
    private static NBTTagCompound getOrCreateTracker(EntityPlayer player) {
        NBTTagCompound entityData = player.getEntityData();
        NBTTagCompound persisted;
        // A missing PlayerPersisted, or one of another tag type, is replaced. It is attached
        // before the tracker is added, so later changes land in the player data.
        if (entityData.func_150297_b("PlayerPersisted", 10)) {
            persisted = entityData.func_74775_l("PlayerPersisted");
        } else {
            persisted = new NBTTagCompound();
            entityData.func_74782_a("PlayerPersisted", persisted);
        }
        if (persisted.func_150297_b(TRACKER_TAG, 10)) {
            return persisted.func_74775_l(TRACKER_TAG);
        }
        NBTTagCompound tracker = new NBTTagCompound();
        persisted.func_74782_a(TRACKER_TAG, tracker);
        return tracker;
    }

    /** Same as getOrCreateTracker but returns null if no tracker has ever been created yet. */
    private static NBTTagCompound getExistingTracker(EntityPlayer player) {
        // This only reads and never creates tags.
        NBTTagCompound entityData = player.getEntityData();
        if (!entityData.func_150297_b("PlayerPersisted", 10)) return null;
        NBTTagCompound persisted = entityData.func_74775_l("PlayerPersisted");
        return persisted.func_150297_b(TRACKER_TAG, 10) ? persisted.func_74775_l(TRACKER_TAG) : null;
    }

    /**
     * Keeps known food ids and maps entries stored as unlocalized names to
     * the matching food ids, dropping duplicates and unknown entries.
     */
    private static NBTTagList normalizeEatenFoods(NBTTagList oldList) {
        // LinkedHashSet keeps the first-seen order and drops duplicates.
        Set<String> normalized = new LinkedHashSet<String>();
        for (int i = 0; i < oldList.func_74745_c(); i++) {
            String oldKey = oldList.func_150307_f(i);
            if (ALLOWED_FOODS.contains(oldKey)) {
                normalized.add(oldKey);
                continue;
            }
            // An entry that is not a food id is matched against each sample stack's unlocalized
            // name. One entry can map to several ids, and an entry with no match is dropped.
            for (Map.Entry<String, ItemStack> entry : FOOD_STACKS.entrySet()) {
                if (entry.getValue().func_77977_a().equals(oldKey)) {
                    normalized.add(entry.getKey());
                }
            }
        }

        NBTTagList migrated = new NBTTagList();
        for (String key : normalized) {
            migrated.func_74742_a(new NBTTagString(key));
        }
        return migrated;
    }

/**
 * Reads the eaten food ids from a player's entity data without changing it
 * or awarding the achievement. Returns an empty set if nothing is stored.
 */
public static Set<String> wikiProgressKeys(NBTTagCompound entityData) {
    Set<String> keys = new LinkedHashSet<String>();
    if (entityData == null) return keys;
    if (!entityData.func_150297_b("PlayerPersisted", 10)) return keys;
    NBTTagCompound persisted = entityData.func_74775_l("PlayerPersisted");
    if (!persisted.func_150297_b(TRACKER_TAG, 10)) return keys;
    NBTTagCompound tracker = persisted.func_74775_l(TRACKER_TAG);
    if (!tracker.func_150297_b(EATEN_FOODS_TAG, 9)) return keys;
    // Normalization builds a new list, so the player's stored NBT is left unchanged.
    NBTTagList normalized = normalizeEatenFoods(tracker.func_150295_c(EATEN_FOODS_TAG, 8));
    for (int i = 0; i < normalized.func_74745_c(); i++) {
        String key = normalized.func_150307_f(i);
        if (ALLOWED_FOODS.contains(key)) keys.add(key);
    }
    return keys;
}

    /**
     * Sends the current eaten-foods list to the player's client.
     * Converts NBTTagList to a String[] for the network message.
     */
    private void syncToClient(EntityPlayerMP playerMP, NBTTagList eatenList) {
        // Entries are sent in stored order.
        String[] foods = new String[eatenList.func_74745_c()];
        for (int i = 0; i < eatenList.func_74745_c(); i++) {
            foods[i] = eatenList.func_150307_f(i);
        }
        NetworkHandler.sendTo(new MessageSyncDiet(foods), playerMP);
    }
}
