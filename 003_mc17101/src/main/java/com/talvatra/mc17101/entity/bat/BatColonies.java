package com.talvatra.mc17101.entity.bat;

import com.talvatra.mc17101.access.BatBrainHolder;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.BlockOre;
import net.minecraft.block.BlockRedstoneOre;
import net.minecraft.block.material.Material;
import net.minecraft.entity.passive.EntityBat;
import net.minecraft.init.Blocks;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.living.LivingSpawnEvent;

/**
 * Bat colonies: bats roost together under a solid ceiling and go out for flights at night.
 *
 * <p>There is no registry of colonies. A bat either joins a colony of a bat within {@link #JOIN_REACH}
 * blocks, or founds one at its own roost when that roost has a clear line to an exit spot under open sky.
 * Hang spots are claimed per world so two bats don't pick the same block.
 *
 * <p>Whether and when a colony flies on a given night is derived deterministically from the colony key and
 * the day, so every bat of a colony computes the same schedule.
 */
public final class BatColonies {

  /** Furthest distance from the roost at which an exit spot is searched. */
  static final int EXIT_REACH = 21;

  /** Within this horizontal reach, a bat sees other colony bats it may join. */
  private static final int JOIN_REACH = 12;
  /** A colony takes no more members than this. */
  static final int MAX_MEMBERS = 16;
  /** Percent chance that a bat with a usable roost founds a colony there. */
  private static final int FOUND_CHANCE = 80;
  /** Percent chance that a bat joins a nearby colony with room left. */
  private static final int JOIN_CHANCE = 60;

  /** Horizontal ring radius around the roost in which members hang. */
  private static final int HANG_REACH = 3;

  /** One night's clock, in world ticks. */
  private static final int DAY = 24000;
  private static final int DUSK_FIRST = 12500;
  private static final int DUSK_SPAN = 1000;     // … +0–999, i.e. 12500–13499
  private static final int DAWN_FIRST = 22100;
  private static final int DAWN_SPAN = 900;      // … +0–899, i.e. 22100–22999
  private static final int FLIGHT_MIN = 1800;
  private static final int FLIGHT_SPAN = 2400;
  private static final int REST_MIN = 400;
  private static final int REST_SPAN = 1200;
  private static final int NIGHT_CHANCE = 75;    // % of nights a flight happens
  /** Percent chance that a single bat takes part in a given flight. */
  private static final int JOIN_FLIGHT_CHANCE = 50;
  /** Upper bound on the number of flights in one night. */
  private static final int MAX_FLIGHTS = 12;

  private BatColonies() {}

  /** Lets an idle bat join or found a colony; returns {@code false} only when its surroundings aren't
   *  loaded yet, so the decision can be made later. */
  static boolean decide(EntityBat bat, BatBrain brain) {
    World world = bat.field_70170_p;
    int cx = MathHelper.func_76128_c(bat.field_70165_t);
    // The 0.2 lift makes a position just under a block boundary count as the block above.
    int cy = MathHelper.func_76128_c(bat.field_70163_u + 0.2);
    int cz = MathHelper.func_76128_c(bat.field_70161_v);
    // A reach of 23 covers the exit ring of up to 21 blocks. The vertical ±8 covers the ceiling
    // scan of six above and exit heights down to four below the roost.
    int reach = EXIT_REACH + 2;
    if (!world.func_72904_c(cx - reach, cy - 8, cz - reach, cx + reach, cy + 8, cz + reach)) {
      return false;
    }

    List<?> near = world.func_72872_a(EntityBat.class,
        bat.field_70121_D.func_72314_b(JOIN_REACH, 6.0D, JOIN_REACH));
    for (Object o : near) {
      if (o == bat) continue;
      BatBrain other = ((BatBrainHolder) o).btb$brain();
      if (other.colony && members(world, near, other) < MAX_MEMBERS) {  // first joinable colony wins
        // A failed join roll ends this decision; it does not go on to try founding a colony.
        if (!joinAlwaysForTest && bat.func_70681_au().nextInt(100) >= JOIN_CHANCE) return true;
        brain.joinColonyOf(other);
        // Without a free hang spot the bat gives up membership again.
        if (!pickHangSpot(bat, brain, near)) brain.colony = false;
        return true;
      }
    }
    if (!findRoostAndExit(world, cx, cy, cz, brain)) return true;
    // The bat itself is in near, but its colony flag is still false here, so only other bats
    // already using this roost are counted.
    if (members(world, near, brain) >= MAX_MEMBERS) return true;
    if (bat.func_70681_au().nextInt(100) >= FOUND_CHANCE) return true;
    brain.colony = true;
    // The anchor depends on the roost and exit just set.
    pickAnchor(world, brain);
    if (!pickHangSpot(bat, brain, near)) brain.colony = false;
    return true;
  }

  static List<?> batsNear(EntityBat bat) {
    return bat.field_70170_p.func_72872_a(EntityBat.class,
        bat.field_70121_D.func_72314_b(JOIN_REACH, 6.0D, JOIN_REACH));
  }

  static boolean spotTaken(EntityBat bat, BatBrain brain, int x, int y, int z) {
    return taken(bat.field_70170_p, batsNear(bat), brain, x, y, z);
  }

  /** Whether a bat other than {@code self} is hanging in exactly this block. */
  static boolean hangingThere(World world, int x, int y, int z, EntityBat self) {
    // The query also returns bats whose boxes merely touch this block, so the floored position is
    // compared too.
    for (Object o : world.func_72872_a(EntityBat.class, AxisAlignedBB.func_72330_a(x, y, z, x + 1, y + 1, z + 1))) {
      EntityBat other = (EntityBat) o;
      if (other != self && other.func_82235_h() && MathHelper.func_76128_c(other.field_70165_t) == x
          && MathHelper.func_76128_c(other.field_70163_u) == y
          && MathHelper.func_76128_c(other.field_70161_v) == z) {
        return true;
      }
    }
    return false;
  }

  /** Member count of a colony: the larger of the nearby members and the claimed hang spots around its roost. */
  private static int members(World world, List<?> bats, BatBrain colony) {
    int near = 0;
    for (Object o : bats) {
      BatBrain brain = ((BatBrainHolder) o).btb$brain();
      if (brain.colony && brain.sameRoost(colony)) {
        near++;
      }
    }
    // With no claims yet for this world, only nearby bats count.
    Map<Long, WeakReference<EntityBat>> spots = CLAIMS.get(world);
    if (spots == null) {
      return near;
    }
    int claimed = 0;
    for (int dx = -HANG_REACH; dx <= HANG_REACH; dx++) {
      for (int dz = -HANG_REACH; dz <= HANG_REACH; dz++) {
        for (int y = colony.roostY - 2; y <= colony.roostY; y++) {
          int x = colony.roostX + dx;
          int z = colony.roostZ + dz;
          BatBrain owner = claimant(spots, x, y, z);
          if (owner != null && owner.sameRoost(colony)) {
            claimed++;
          }
        }
      }
    }
    // Either count alone can fall short. Bats out flying or beyond the box around this bat are
    // missing from near, and members without a claim in this world don't show among the claims.
    // The claim scan covers the same 7×7×3 cells that pickHangSpot can choose.
    return Math.max(near, claimed);
  }

  /** Claimed hang spots per world, keyed by packed block position. */
  private static final Map<World, Map<Long, WeakReference<EntityBat>>> CLAIMS = new WeakHashMap<>();
  private static final int CLAIMS_PURGE_AT = 1024;
  static final long NO_CLAIM = Long.MIN_VALUE;
  public static volatile boolean joinAlwaysForTest;
  public static final int FLIGHT_SCHEDULED = 0;
  public static final int FLIGHT_FORCED_OUT = 1;
  public static final int FLIGHT_FORCED_HOME = 2;

  /**
   * Packs x into bits 38–63, y into bits 26–37 and z into bits 0–25, each masked to its width. For
   * example (1, 2, 3) gives 1<<38 | 2<<26 | 3, and z = -1 fills the low 26 bits.
   */
  private static long spotKey(int x, int y, int z) {
    return (x & 0x3ffffffL) << 38 | (y & 0xfffL) << 26 | z & 0x3ffffffL;
  }

  static void claim(EntityBat bat, BatBrain brain) {
    long key = spotKey(brain.hangX, brain.hangY, brain.hangZ);
    // The spot is already registered under this key, so the map write and purge scan are skipped.
    if (brain.claimedKey == key) {
      return;
    }
    Map<Long, WeakReference<EntityBat>> spots = CLAIMS.get(bat.field_70170_p);
    if (spots == null) {
      CLAIMS.put(bat.field_70170_p, spots = new HashMap<>());
    }
    // The purge runs only once the map reaches 1024 entries. Below that, stale entries are dropped
    // lazily by claimant.
    if (spots.size() >= CLAIMS_PURGE_AT) {
      // drop claims whose bat is gone or no longer hangs there
      Iterator<Map.Entry<Long, WeakReference<EntityBat>>> it = spots.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<Long, WeakReference<EntityBat>> entry = it.next();
        // A claim lapses when its bat was collected or is dead, has left its colony, or now hangs
        // elsewhere.
        if (!holds(entry.getValue().get(), entry.getKey())) {
          it.remove();
        }
      }
    }
    spots.put(key, new WeakReference<>(bat));
    brain.claimedKey = key;
  }

  private static BatBrain claimant(Map<Long, WeakReference<EntityBat>> spots, int x, int y, int z) {
    long key = spotKey(x, y, z);
    WeakReference<EntityBat> ref = spots.get(key);
    if (ref == null) {
      return null;
    }
    EntityBat owner = ref.get();
    if (!holds(owner, key)) {
      spots.remove(key);
      return null;
    }
    return ((BatBrainHolder) owner).btb$brain();
  }

  private static boolean holds(EntityBat owner, long key) {
    if (owner != null && !owner.field_70128_L) {
      BatBrain brain = ((BatBrainHolder) owner).btb$brain();
      return brain.colony && spotKey(brain.hangX, brain.hangY, brain.hangZ) == key;
    }
    return false;
  }

  /** Looks for a solid ceiling above and an exit spot under open sky with a clear line from the roost. */
  private static boolean findRoostAndExit(World world, int x, int y, int z, BatBrain brain) {
    int ceiling = -1;
    // The ceiling is the first full solid block up to six above. Anything else that isn't air in
    // between rules the spot out.
    for (int dy = 1; dy <= 6; dy++) {
      Block block = world.func_147439_a(x, y + dy, z);
      if (block.func_149721_r()) {
        ceiling = y + dy;
        break;
      }
      if (!world.func_147437_c(x, y + dy, z)) {
        return false;
      }
    }
    if (ceiling >= 0 && world.func_147437_c(x, ceiling - 1, z)) {
      int roostY = ceiling - 1;
      if (world.func_72937_j(x, roostY, z)) {
        return false;
      }
      // Radii run 3, 5 … 21 in 16 directions of 22.5°, nearest first, with exit heights one to
      // four below the roost; the first match wins. The exit needs open sky and two air blocks.
      for (int r = 3; r <= EXIT_REACH; r += 2) {
        for (int dir = 0; dir < 16; dir++) {
          double angle = dir * Math.PI / 8.0;
          int ex = x + (int) Math.round(Math.cos(angle) * r);
          int ez = z + (int) Math.round(Math.sin(angle) * r);
          for (int ey = roostY - 1; ey >= roostY - 4; ey--) {
            if (world.func_72937_j(ex, ey, ez) && world.func_147437_c(ex, ey, ez)
                && world.func_147437_c(ex, ey + 1, ez)
                && clearLine(world, x + 0.5, roostY + 0.5, z + 0.5, ex + 0.5, ey + 0.5, ez + 0.5)) {
              brain.roostX = x;
              brain.roostY = roostY;
              brain.roostZ = z;
              brain.exitX = ex;
              brain.exitY = ey;
              brain.exitZ = ez;
              return true;
            }
          }
        }
      }
      return false;
    }
    return false;
  }

  /** Walks the line in fifth-of-a-block steps; solid or liquid material blocks it. */
  static boolean clearLine(World world, double x1, double y1, double z1, double x2, double y2, double z2) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    double dz = z2 - z1;
    // Samples every fifth of a block, endpoints excluded: a length of 2 gives 10 steps and 9
    // samples. A zero length gives no samples and counts as clear.
    int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 5.0);
    for (int s = 1; s < steps; s++) {
      double t = (double) s / steps;
      Material material = world.func_147439_a(MathHelper.func_76128_c(x1 + dx * t),
          MathHelper.func_76128_c(y1 + dy * t), MathHelper.func_76128_c(z1 + dz * t)).func_149688_o();
      if (material.func_76230_c() || material.func_76224_d()) {
        return false;
      }
    }
    return true;
  }

  /** Checks that the colony's exit is still usable, searching a new one if not; unloaded areas count as usable. */
  static boolean checkWayOut(World world, BatBrain brain) {
    int reach = EXIT_REACH + 2;
    if (!world.func_72904_c(brain.roostX - reach, brain.roostY - 8, brain.roostZ - reach, brain.roostX + reach,
        brain.roostY + 8, brain.roostZ + reach)) {
      // An unloaded area counts as usable, so a colony is not dropped while nobody is near.
      return true;
    }
    if (world.func_72937_j(brain.exitX, brain.exitY, brain.exitZ)
        && world.func_147437_c(brain.exitX, brain.exitY, brain.exitZ)
        && world.func_147437_c(brain.exitX, brain.exitY + 1, brain.exitZ) && clearLine(world,
        brain.roostX + 0.5, brain.roostY + 0.5, brain.roostZ + 0.5, brain.exitX + 0.5, brain.exitY + 0.5,
        brain.exitZ + 0.5)) {
      return true;
    }
    // Passing roostY - 1 starts the ceiling scan at the roost block, so the old roost is found
    // again first if its ceiling still stands. Roost and exit fields are only written on success.
    if (!findRoostAndExit(world, brain.roostX, brain.roostY - 1, brain.roostZ, brain)) {
      return false;
    }
    pickAnchor(world, brain);
    return true;
  }

  /** Picks the flight anchor outside the exit in the direction with the lowest terrain, not pointing back in. */
  private static void pickAnchor(World world, BatBrain brain) {
    double outX = brain.exitX - brain.roostX;
    double outZ = brain.exitZ - brain.roostZ;
    double outLength = Math.max(1.0, Math.sqrt(outX * outX + outZ * outZ));
    int bestHeight = Integer.MAX_VALUE;
    int bestX = brain.exitX;
    int bestZ = brain.exitZ;
    for (int dir = 0; dir < 8; dir++) {
      double angle = dir * Math.PI / 4.0;
      double dx = Math.cos(angle);
      double dz = Math.sin(angle);
      // Skips directions more than about 101° from the outward direction (cosine below -0.2). The
      // max(1, …) keeps the division defined.
      if ((dx * outX + dz * outZ) / outLength < -0.2) {
        continue;
      }
      int highest = 0;
      for (int step = 6; step <= 18; step += 6) {
        int px = brain.exitX + (int) Math.round(dx * step);
        int pz = brain.exitZ + (int) Math.round(dz * step);
        // An unloaded sample rules out the whole direction. If every direction is out, the anchor
        // stays at the exit.
        if (!world.func_72899_e(px, 64, pz)) {
          highest = Integer.MAX_VALUE;
          break;
        }
        highest = Math.max(highest, surface(world, px, pz));
      }
      // The strict comparison keeps the earliest direction on a tie, starting at +x.
      if (highest < bestHeight) {
        bestHeight = highest;
        bestX = brain.exitX + (int) Math.round(dx * 18.0);
        bestZ = brain.exitZ + (int) Math.round(dz * 18.0);
      }
    }
    brain.anchorX = bestX;
    brain.anchorZ = bestZ;
    // An exit height of 60 and highest terrain of 70 give an anchor height of 78. With no usable
    // direction, the height falls back to exitY + 8.
    brain.anchorY = Math.max(brain.exitY + 6, (bestHeight == Integer.MAX_VALUE ? brain.exitY : bestHeight) + 8);
  }

  /** Picks and claims a free hang spot in rings around the roost, starting at a per-bat offset. */
  static boolean pickHangSpot(EntityBat bat, BatBrain brain, List<?> near) {
    World world = bat.field_70170_p;
    int key = batKey(bat);
    for (int ring = 0; ring <= HANG_REACH; ring++) {
      int cells = ring == 0 ? 1 : ring * 8;
      // Each ring takes its start offset from a different 5-bit slice of the key, so bats around
      // the same roost fan out. Ring 2 has 16 cells and starts at (key >>> 10) mod 16.
      int start = Math.floorMod(key >>> ring * 5, cells);
      for (int i = 0; i < cells; i++) {
        int cell = (start + i) % cells;
        int x = brain.roostX + ringX(ring, cell);
        int z = brain.roostZ + ringZ(ring, cell);
        int y = hangHeight(world, brain, x, z);
        if (y != Integer.MIN_VALUE && !taken(world, near, brain, x, y, z)) {
          brain.hangX = x;
          brain.hangY = y;
          brain.hangZ = z;
          // Reset so that claim writes the entry even when the bat picks the spot it already
          // holds.
          brain.claimedKey = NO_CLAIM;
          claim(bat, brain);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Walks the ring's perimeter side by side, visiting each of its 8·ring cells once. Ring 1 maps
   * cells 0–7 to (x, z) = (-1,-1), (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1), (-1,0).
   */
  private static int ringX(int ring, int cell) {
    if (ring == 0) {
      return 0;
    }
    int side = cell / (2 * ring);
    int along = cell % (2 * ring);
    switch (side) {
      case 0:
        return -ring + along;
      case 1:
        return ring;
      case 2:
        return ring - along;
      default:
        return -ring;
    }
  }

  /**
   * Must stay paired with ringX, or the one-cell-each walk breaks.
   */
  private static int ringZ(int ring, int cell) {
    if (ring == 0) {
      return 0;
    }
    int side = cell / (2 * ring);
    int along = cell % (2 * ring);
    switch (side) {
      case 0:
        return -ring;
      case 1:
        return -ring + along;
      case 2:
        return ring;
      default:
        return ring - along;
    }
  }

  /** Highest block at or up to two below the roost height where a bat can hang, or {@link Integer#MIN_VALUE}. */
  private static int hangHeight(World world, BatBrain brain, int x, int z) {
    for (int y = brain.roostY; y >= brain.roostY - 2; y--) {
      // An unloaded block above counts as no spot.
      if (!world.func_72899_e(x, y + 1, z)) {
        return Integer.MIN_VALUE;
      }
      if (canHangAt(world, x, y, z)) {
        return y;
      }
      // A non-air block here shuts off every lower spot in this column.
      if (!world.func_147437_c(x, y, z)) {
        return Integer.MIN_VALUE;
      }
    }
    return Integer.MIN_VALUE;
  }

  static boolean canHangAt(World world, int x, int y, int z) {
    return world.func_147439_a(x, y + 1, z).func_149721_r() && world.func_147437_c(x, y, z)
        && !world.func_72937_j(x, y, z);
  }

  private static boolean taken(World world, List<?> near, BatBrain brain, int x, int y, int z) {
    Map<Long, WeakReference<EntityBat>> spots = CLAIMS.get(world);
    if (spots != null) {
      BatBrain owner = claimant(spots, x, y, z);
      if (owner != null && owner != brain) {
        return true;
      }
    }
    // With no list, only the claims decide.
    if (near == null) {
      return false;
    }
    for (Object o : near) {
      BatBrain other = ((BatBrainHolder) o).btb$brain();
      if (other == brain) continue;
      // A spot is taken if another colony bat aims at it, or if any bat, colony or not, hangs
      // there now.
      if (other.colony && other.hangX == x && other.hangY == y && other.hangZ == z) {
        return true;
      }
      EntityBat bat = (EntityBat) o;
      if (bat.func_82235_h() && MathHelper.func_76128_c(bat.field_70165_t) == x
          && MathHelper.func_76128_c(bat.field_70163_u) == y
          && MathHelper.func_76128_c(bat.field_70161_v) == z) {
        return true;
      }
    }
    return false;
  }

  public static volatile int flightForTest = FLIGHT_SCHEDULED;
  public static volatile long forcedFlightStartForTest;
  private static final double KEEP_REACH = 64.0;

  static int surface(World world, int x, int z) {
    return world.func_72976_f(x, z);
  }

  /** Keeps colony bats from despawning while a player is near them or near their roost. */
  public static final class DespawnGuard {
    @SubscribeEvent
    public void onAllowDespawn(LivingSpawnEvent.AllowDespawn event) {
      if (ModConfig.batColoniesEnabled && event.entityLiving instanceof EntityBat) {
        EntityBat bat = (EntityBat) event.entityLiving;
        // Only the server side decides despawning.
        if (bat.field_70170_p.field_72995_K) {
          return;
        }
        BatBrain brain = ((BatBrainHolder) bat).btb$brain();
        if (!brain.colony) {
          return;
        }
        // Denies despawning when a player is within 64 blocks of the bat or of its roost;
        // otherwise the result is left unchanged.
        if (bat.field_70170_p.func_72890_a(bat, KEEP_REACH) != null || bat.field_70170_p.func_72977_a(
            brain.roostX + 0.5, brain.roostY + 0.5, brain.roostZ + 0.5, KEEP_REACH) != null) {
          event.setResult(Event.Result.DENY);
        }
      }
    }
  }

  /** Ticks since the current flight started if this bat is flying now, otherwise -1. */
  public static int flightAge(int colonyKey, int batKey, long worldTime) {
    // Test overrides come first. Forced home keeps every bat in, and forced out makes all fly from
    // forcedFlightStartForTest.
    if (flightForTest == FLIGHT_FORCED_HOME) {
      return -1;
    }
    if (flightForTest == FLIGHT_FORCED_OUT) {
      return (int) Math.max(0L, worldTime - forcedFlightStartForTest);
    }
    // floorDiv and floorMod keep the day and time of day right for negative world time.
    long day = Math.floorDiv(worldTime, (long) DAY);
    int time = (int) Math.floorMod(worldTime, (long) DAY);
    long night = mix(colonyKey, day);
    if (Math.floorMod(night, 100L) >= NIGHT_CHANCE) {
      return -1;
    }
    // Dusk start is 12500–13499 and dawn is 22100–22999, taken from different bits of the same
    // night hash. An unsigned shift of a long leaves it non-negative.
    int start = DUSK_FIRST + (int) Math.floorMod(night >>> 8, (long) DUSK_SPAN);
    int dawn = DAWN_FIRST + (int) Math.floorMod(night >>> 24, (long) DAWN_SPAN);
    if (time >= start && time < dawn) {
      for (int flight = 0; flight < MAX_FLIGHTS && start < dawn; flight++) {
        // Every bat of the colony gets the same seed for each flight index, so they agree on the
        // schedule. Only the final roll with batKey differs per bat.
        long seed = mix(night, flight);
        // A flight lasts 1800–4199 ticks but is cut off at dawn. With a start of 13000 and a seed
        // remainder of 1000 it ends at 15800.
        int end = Math.min(dawn, start + FLIGHT_MIN + (int) Math.floorMod(seed, (long) FLIGHT_SPAN));
        if (time < end) {
          return Math.floorMod(mix(seed, batKey), 100L) < JOIN_FLIGHT_CHANCE ? time - start : -1;
        }
        // The rest before the next flight is 400–1599 ticks, and a time inside that gap means no
        // bat flies.
        start = end + REST_MIN + (int) Math.floorMod(seed >>> 20, (long) REST_SPAN);
        if (time < start) {
          return -1;
        }
      }
      return -1;
    }
    return -1;
  }

  /** The night's flight windows as "start-end" pairs, or "stays in". */
  public static String describeNight(int colonyKey, long day) {
    long night = mix(colonyKey, day);
    if (Math.floorMod(night, 100L) >= NIGHT_CHANCE) {
      return "stays in";
    }
    int start = DUSK_FIRST + (int) Math.floorMod(night >>> 8, (long) DUSK_SPAN);
    int dawn = DAWN_FIRST + (int) Math.floorMod(night >>> 24, (long) DAWN_SPAN);
    StringBuilder out = new StringBuilder();
    // This loop must mirror the one in flightAge, or the listed windows stop matching when bats
    // fly. The per-bat roll is left out.
    for (int flight = 0; flight < MAX_FLIGHTS && start < dawn; flight++) {
      long seed = mix(night, flight);
      int end = Math.min(dawn, start + FLIGHT_MIN + (int) Math.floorMod(seed, (long) FLIGHT_SPAN));
      out.append(out.length() == 0 ? "" : ", ").append(start).append('-').append(end);
      start = end + REST_MIN + (int) Math.floorMod(seed >>> 20, (long) REST_SPAN);
    }
    return out.toString();
  }

  /** World time of the night's first flight start, or -1 when the colony stays in. */
  public static long firstFlight(int colonyKey, long day) {
    long night = mix(colonyKey, day);
    if (Math.floorMod(night, 100L) >= NIGHT_CHANCE) {
      return -1L;
    }
    // Day 3 with a dusk offset of 250 gives 72000 + 12750 = 84750. Test overrides are not applied
    // here.
    return day * DAY + DUSK_FIRST + Math.floorMod(night >>> 8, (long) DUSK_SPAN);
  }

  /** Target point of a flying bat: a slowly drifting flock centre plus per-bat wobble and short darts. */
  static void flockPoint(BatBrain colony, long totalTime, int batKey, double[] out) {
    double tau = 2.0 * Math.PI;
    // The low 10 bits of the colony key shift the phase, so colonies don't fly in step.
    double phase = (colony.colonyKey() & 0x3ff) * (tau / 1024.0);
    double t = totalTime;
    double centreX = colony.anchorX + 0.5 + 12.0 * Math.sin(t * tau / 3100.0 + phase)
        + 6.0 * Math.cos(t * tau / 950.0 + phase);
    double centreZ = colony.anchorZ + 0.5 + 12.0 * Math.sin(t * tau / 4300.0 + phase * 1.9 + 1.0)
        + 5.0 * Math.sin(t * tau / 1250.0 + phase * 0.7);
    double centreY = colony.anchorY + 2.0 * Math.sin(t * tau / 1100.0 + phase);
    int b = batKey;
    double p1 = (b & 0xff) * (tau / 256.0);
    double p2 = (b >>> 8 & 0xff) * (tau / 256.0);
    double p3 = (b >>> 16 & 0xff) * (tau / 256.0);
    // Per-bat wobble periods are 90–153, 130–193 and 70–133 ticks, and the reach is 3.0 to 6.5
    // blocks.
    double w1 = tau / (90 + (b & 0x3f));
    double w2 = tau / (130 + (b >>> 6 & 0x3f));
    double w3 = tau / (70 + (b >>> 12 & 0x3f));
    double reach = 3.0 + (b >>> 18 & 7) * 0.5;
    double wobbleX = reach * Math.sin(t * w1 + p1) + 1.5 * Math.sin(t * w3 * 1.7 + p2);
    double wobbleZ = reach * Math.cos(t * w2 + p2) + 1.5 * Math.cos(t * w3 * 1.3 + p3);
    double wobbleY = 2.2 * Math.sin(t * w3 + p3);
    // The dart target changes every 14–29 ticks, and adding (b & 0x1f) staggers the switch between
    // bats. Dart offsets span ±2.5 horizontally and ±1.5 vertically.
    int dartTicks = 14 + (b >>> 24 & 0xf);
    long dart = mix(b, Math.floorDiv(totalTime + (b & 0x1f), (long) dartTicks));
    double dartX = ((dart & 0xffL) / 255.0 - 0.5) * 5.0;
    double dartZ = ((dart >>> 8 & 0xffL) / 255.0 - 0.5) * 5.0;
    double dartY = ((dart >>> 16 & 0xffL) / 255.0 - 0.5) * 3.0;
    out[0] = centreX + wobbleX + dartX;
    out[1] = centreY + wobbleY + dartY;
    out[2] = centreZ + wobbleZ + dartZ;
  }

  /** Whether the spot is out of the sky with a natural ceiling block within five blocks above. */
  public static boolean isHighCaveSpot(World world, int x, int y, int z) {
    if (world.func_72937_j(x, y, z)) {
      return false;
    }
    for (int dy = 1; dy <= 5; dy++) {
      Block block = world.func_147439_a(x, y + dy, z);
      // Replaceable material and air are looked through, and the first other block decides. Only
      // the listed blocks or ore blocks count as natural.
      if (!block.func_149688_o().func_76222_j() && !world.func_147437_c(x, y + dy, z)) {
        return isNaturalCeiling(block);
      }
    }
    return false;
  }

  private static boolean isNaturalCeiling(Block block) {
    return block == Blocks.field_150348_b || block == Blocks.field_150346_d || block == Blocks.field_150349_c
        || block == Blocks.field_150351_n || block == Blocks.field_150322_A || block == Blocks.field_150435_aG
        || block == Blocks.field_150405_ch || block == Blocks.field_150406_ce
        || block instanceof BlockOre || block instanceof BlockRedstoneOre;
  }

  public static int batKey(EntityBat bat) {
    // The same bat always gets the same key, so its hang start and flight rolls repeat.
    return bat.func_110124_au().hashCode();
  }

  /** Deterministic 64-bit hash of two values. */
  static long mix(long a, long b) {
    // Changing any constant here reshuffles every colony's schedule and flock phase and every
    // bat's hang order.
    long z = a * -7046029254386353131L + b + 7146057691288625177L;
    z = (z ^ z >>> 30) * -4658895280553007687L;
    z = (z ^ z >>> 27) * -7723592293110705685L;
    return z ^ z >>> 31;
  }
}
