/*
 * Plays a splash sound on the server when a dropped item enters water. At the end of each world
 * tick it scans the world's entity list for EntityItem instances and compares their current water
 * state with the state recorded on the previous tick. On a dry-to-wet change it checks a shared
 * per-block table, so that one block position sounds at most once per throttle window. That table
 * is pruned once it grows large.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

public class ItemSplashFix {

   private static final String SOUND_ID = "random.splash";

   /**
    * Weak keys let entries for items that are no longer referenced disappear without explicit
    * removal; an unseen item counts as dry, so one found already in water splashes once.
    */
   private final Map<EntityItem, Boolean> wasInWater = new WeakHashMap();
   /**
    * Static and keyed by coordinates alone, so every world and instance shares one throttle table;
    * values are world time truncated to int.
    */
   private static final Map<Long, Integer> LAST_POS_TICK = new HashMap();
   private static final int GC_THRESHOLD_ENTRIES = 4096;
   private static final int GC_OLDER_THAN_TICKS = 200;

   public static void register() {
      FMLCommonHandler.instance().bus().register(new ItemSplashFix());
   }

   @SubscribeEvent
   public void onWorldTick(TickEvent.WorldTickEvent e) {
      if (e == null || e.world == null) return;
      if (e.phase != TickEvent.Phase.END) return;
      World w = e.world;
      if (w.field_72995_K) return;
      // A negative config value becomes 0, which lets every entry sound.
      int clusterTicks = Math.max(0, ModConfig.itemSplashClusterThrottleTicks);
      float vol = MathHelper.func_76131_a(ModConfig.itemSplashVolume, 0.0F, 1.0F);
      float pMin = ModConfig.itemSplashPitchMin;
      // The maximum is raised to the minimum if lower, so the pitch range is never inverted.
      float pMax = Math.max(pMin, ModConfig.itemSplashPitchMax);
      long now = w.func_82737_E();
      List list = w.field_72996_f;
      int n = list.size();
      for (int i = 0; i < n; i++) {
         Object o = list.get(i);
         if (!(o instanceof EntityItem)) continue;
         EntityItem item = (EntityItem) o;
         boolean nowInWater = isInWater(item);
         boolean prev = this.wasInWater.containsKey(item) ? this.wasInWater.get(item) : false;
         if (nowInWater && !prev) {
            int bx = floor(item.field_70165_t);
            // The 0.01 nudge makes a bottom like 63.995 sample block 64, the block the item's base
            // is in.
            int by = floor(item.field_70121_D.field_72338_b + 0.01D);
            int bz = floor(item.field_70161_v);
            long key = packPos(bx, by, bz);
            Integer last = (Integer) LAST_POS_TICK.get(key);
            // Example: with 10 ticks and a last sound at 100, an entry at 105 is silent and one at
            // 110 plays.
            if (last == null || now - last >= clusterTicks) {
               w.func_72908_a(item.field_70165_t, item.field_70163_u, item.field_70161_v, SOUND_ID, vol, randPitch(w, pMin, pMax));
               LAST_POS_TICK.put(key, (int) now);
               maybeGc(now);
            }
         }
         // Recorded every tick, wet or dry, so a later entry into water is again a dry-to-wet
         // change.
         this.wasInWater.put(item, nowInWater);
      }
   }

   /**
    * Casting truncates toward zero, so negatives step down one: -0.5 gives -1, while -2.0 stays
    * -2.
    */
   private static int floor(double d) {
      int i = (int) d;
      return d < (double) i ? i - 1 : i;
   }

   private static boolean isInWater(EntityItem it) {
      World w = it.field_70170_p;
      int bx = floor(it.field_70165_t);
      int by = floor(it.field_70121_D.field_72338_b + 0.01D);
      int bz = floor(it.field_70161_v);
      Block b = w.func_147439_a(bx, by, bz);
      return b != null && b.func_149688_o() == Material.field_151586_h;
   }

   /**
    * Keeps x and z in 26 bits and y in 10, laid out as x in bits 0-25, y in bits 26-35 and z from
    * bit 36. Negatives wrap, e.g. x = -1 becomes 67108863, and positions 1024 apart in y share a
    * key.
    */
   private static long packPos(int x, int y, int z) {
      long lx = (long) x & 67108863L;
      long ly = (long) y & 1023L;
      long lz = (long) z & 67108863L;
      return lx | ly << 26 | lz << 36;
   }

   /**
    * Uniform in [min, max) from the world's field_73012_v; min 0.8, max 1.2 and a draw of 0.5 give
    * 1.0.
    */
   private static float randPitch(World w, float min, float max) {
      if (max <= min) return min;
      return min + w.field_73012_v.nextFloat() * (max - min);
   }

   /**
    * Does nothing below 4096 entries; at or above that it drops entries more than 200 ticks old,
    * using the iterator's remove to edit during the walk.
    */
   private static void maybeGc(long now) {
      if (LAST_POS_TICK.size() < 4096) return;
      Iterator it = LAST_POS_TICK.entrySet().iterator();

      while (it.hasNext()) {
         Map.Entry e = (Map.Entry) it.next();
         if (now - (long) ((Integer) e.getValue()).intValue() > 200L) it.remove();
      }
   }
}
