package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.block.material.Material;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

/**
 * Server-only watcher over dropped fire and lava bucket items: in water, fire is put out and lava buckets
 * cool into empty buckets.
 */
public final class WaterItemHandler {

    /** Check every N world ticks. */
    private static final int CHECK_INTERVAL = 10;

    /** Small hiss when a fire item touches water. */
    private static final float FIRE_FIZZ_VOLUME = 0.4F;
    private static final float FIRE_FIZZ_PITCH_BASE = 2.0F;
    private static final float FIRE_FIZZ_PITCH_SPREAD = 0.4F;

    /** More dramatic hiss when a lava bucket touches water. */
    private static final float LAVA_BUCKET_FIZZ_VOLUME = 0.5F;
    private static final float LAVA_BUCKET_FIZZ_PITCH_BASE = 2.6F;
    private static final float LAVA_BUCKET_FIZZ_PITCH_SPREAD = 0.8F;

    /**
     * Weak keys let removed items be collected even if no tick check ever drops them.
     */
    private final Set<EntityItem> tracked =
            Collections.newSetFromMap(new WeakHashMap<EntityItem, Boolean>());

    private WaterItemHandler() {
    }

    public static WaterItemHandler create() {
        return new WaterItemHandler();
    }

    @SubscribeEvent
    public void onEntityJoin(EntityJoinWorldEvent event) {
        if (event.world.field_72995_K) return;
        if (!(event.entity instanceof EntityItem)) return;
        EntityItem item = (EntityItem) event.entity;
        ItemStack stack = item.func_92059_d();
        if (stack == null || stack.func_77973_b() == null) return;
        Item type = stack.func_77973_b();
        // Items are tracked only when they join. A stack that later changes type is dropped from
        // tracking in the tick loop.
        if (type != Item.func_150898_a(Blocks.field_150480_ab) && type != Items.field_151129_at) return;
        this.tracked.add(item);
    }

    @SubscribeEvent
    public void onWorldTick(TickEvent.WorldTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.world.field_72995_K) return;
        // Items are checked every 10 world ticks, not every tick.
        if (event.world.func_82737_E() % CHECK_INTERVAL != 0) return;
        World world = event.world;

        // Iterate a copy: entries are removed during the loop.
        ArrayList<EntityItem> snapshot = new ArrayList<EntityItem>(this.tracked);
        for (EntityItem entityItem : snapshot) {
            // Dead items and items without a world are removed from tracking.
            if (entityItem.field_70128_L || entityItem.field_70170_p == null) {
                this.tracked.remove(entityItem);
                continue;
            }
            if (entityItem.field_70170_p != world) {
                // Skip items from other loaded worlds; they will get their own tick.
                continue;
            }
            // Stop tracking items that are not in a chunk or whose chunk is not loaded.
            if (!entityItem.field_70175_ag
                    || !world.func_72863_F().func_73149_a(entityItem.field_70176_ah, entityItem.field_70164_aj)) {
                this.tracked.remove(entityItem);
                continue;
            }
            ItemStack stack = entityItem.func_92059_d();
            if (stack == null || stack.func_77973_b() == null) {
                this.tracked.remove(entityItem);
                continue;
            }
            Item item = stack.func_77973_b();
            boolean isFire = (item == Item.func_150898_a(Blocks.field_150480_ab));
            boolean isLavaBucket = (item == Items.field_151129_at);
            if (!isFire && !isLavaBucket) {
                this.tracked.remove(entityItem);
                continue;
            }

            int bx = MathHelper.func_76128_c(entityItem.field_70165_t);
            int by = MathHelper.func_76128_c(entityItem.field_70163_u);
            int bz = MathHelper.func_76128_c(entityItem.field_70161_v);
            // Only probe loaded blocks.
            if (!world.func_72899_e(bx, by, bz)) {
                continue;
            }
            if (world.func_147439_a(bx, by, bz).func_149688_o() != Material.field_151586_h) continue;

            // Fire pitch is 2.0 to 2.4. The lava pitch is 2.6 plus a spread of -0.8 to 0.8, giving
            // 1.8 to 3.4.
            if (isFire) {
                // --- Fire put out by water: fizz and remove the item. ---
                world.func_72908_a(entityItem.field_70165_t, entityItem.field_70163_u, entityItem.field_70161_v,
                        "random.fizz", FIRE_FIZZ_VOLUME,
                        FIRE_FIZZ_PITCH_BASE + world.field_73012_v.nextFloat() * FIRE_FIZZ_PITCH_SPREAD);
                // The item is removed from the world and from tracking in the same pass.
                entityItem.func_70106_y();
                this.tracked.remove(entityItem);
            } else {
                // --- Lava bucket in water → empty bucket, with a fizz. ---
                world.func_72908_a(entityItem.field_70165_t, entityItem.field_70163_u, entityItem.field_70161_v,
                        "random.fizz", LAVA_BUCKET_FIZZ_VOLUME,
                        LAVA_BUCKET_FIZZ_PITCH_BASE
                                + (world.field_73012_v.nextFloat() - world.field_73012_v.nextFloat())
                                * LAVA_BUCKET_FIZZ_PITCH_SPREAD);
                // Stack size is kept. For example, 3 lava buckets become 3 empty buckets.
                entityItem.func_92058_a(new ItemStack(Items.field_151133_ar, stack.field_77994_a));
                // Conversion done; entity stays alive with the empty bucket.
                this.tracked.remove(entityItem);
            }
        }
    }
}
