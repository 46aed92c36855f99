/*
 * Turns server-side game events (block changes, explosions, fire, fluids, pistons, containers,
 * kills, hanging entities, item drops and pickups, chat) into HistoryRecord values and hands each
 * to the active HistoryStore. Each recorder first resolves the store through store(world). It then
 * turns players, entities, damage sources and explosions into dictionary ids via the sourceOf
 * overloads, and names blocks, items and entities through the registry helpers. Two pieces of
 * static state link calls across time: a bounded position-keyed map and a weak entity map, which
 * together remember who placed or primed TNT. Hopper transfers are not recorded directly: they are
 * summed in HOPPER_SUMS and written only when tickAggregates or flushAggregates emits them.
 * resetSession clears all of this static state.
 */
package com.talvatra.mc17101.history;

import com.talvatra.mc17101.core.ContainerPositionResolver;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.entity.item.EntityChestBoat;
import com.talvatra.mc17101.entity.projectile.EntityExplosiveArrow;

import cpw.mods.fml.common.registry.GameData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.entity.item.EntityMinecartContainer;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.entity.projectile.EntityFireball;
import net.minecraft.entity.projectile.EntityWitherSkull;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;

/**
 * The write surface between the running game and {@link HistoryStore}.
 *
 * <p>Every method here is a small static helper. Client worlds ({@code isRemote})
 * are skipped, and nothing is recorded while {@link HistoryStore#active()} returns
 * no store.
 */
public final class HistoryRecorder {

    /**
     * Who-placed-the-tnt memory is bounded FIFO; once an entry is evicted its
     * placer is simply no longer known.
     */
    private static final int TNT_MEMORY = 4_096;

    /** How long hopper transfers are summed before being recorded. */
    private static final long HOPPER_WINDOW_MILLIS = 60_000L;

    /** Cap on items recorded inside a tile-entity container blob. */
    private static final int MAX_CONTAINER_BLOB_ITEMS = 128;

    /**
     * Built with accessOrder false, so entries stay in insertion order and a repeated put for the
     * same key updates the user without moving the entry; the oldest inserted position is evicted
     * first. All access is wrapped in synchronized blocks on this map.
     */
    private static final LinkedHashMap<Long, Integer> TNT_PLACERS = new LinkedHashMap<Long, Integer>(64, 0.75F, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Integer> eldest) {
            // Called by LinkedHashMap after every put, so the map never holds more than TNT_MEMORY
            // entries for longer than a single insertion: the 4,097th distinct position pushes out
            // the first.
            return size() > TNT_MEMORY;
        }
    };

    /** User stamped on a primed TNT entity when it was lit. */
    private static final Map<EntityTNTPrimed, Integer> PRIMED_BY = new WeakHashMap<EntityTNTPrimed, Integer>();

    /**
     * Static helpers only; never instantiated.
     */
    private HistoryRecorder() {}

    /**
     * A null world is not treated as a client world, so it falls through to the active store.
     * Every recorder treats a null result as "record nothing".
     */
    private static HistoryStore store(World world) {
        if (world != null && world.field_72995_K) {
            return null;
        }
        return HistoryStore.active();
    }

    /**
     * Dimension id of the world's provider, used both in records and in the TNT and hopper keys.
     */
    private static int dimension(World world) {
        return world.field_73011_w.field_76574_g;
    }

    // ---- name helpers --------------------------------------------------------

    /** Modded block identity is the registry name, never a raw meta id. */
    public static String blockName(Block block) {
        // Identity comes from the game registry lookup, so the same block gives the same
        // dictionary text across sessions.
        String name = GameData.getBlockRegistry().func_148750_c(block);
        return name == null ? "minecraft:air" : name;
    }

    /**
     * A null item yields the empty string rather than a registry lookup. An unregistered item
     * falls back to its own func_77658_a string.
     */
    public static String itemName(Item item) {
        if (item == null) {
            return "";
        }
        String name = GameData.getItemRegistry().func_148750_c(item);
        return name == null ? item.func_77658_a() : name;
    }

    /** Entity kind as searchable dictionary text, {@code entity:Player} included. */
    public static String entityName(Entity entity) {
        // Players are matched before the entity list lookup, so every player shares one dictionary
        // entry regardless of how the list would name it.
        if (entity instanceof EntityPlayer) {
            return "entity:Player";
        }
        // An entity type missing from the entity list falls back to its Java class name; an
        // unregistered EntityCanvas, for example, becomes "entity:EntityCanvas".
        String name = EntityList.func_75621_b(entity);
        if (name == null) {
            name = entity.getClass().getSimpleName();
        }
        return "entity:" + name;
    }

    /** Environmental source label for an unowned entity: {@code #creeper}, {@code #fireball}. */
    private static String sourceName(Entity entity) {
        // The four projectile and explosive kinds get fixed labels checked before the generic
        // lookup, so subclasses share their parent's label.
        if (entity instanceof EntityTNTPrimed) {
            return "#tnt";
        }
        if (entity instanceof EntityWitherSkull) {
            return "#wither";
        }
        if (entity instanceof EntityFireball) {
            return "#fireball";
        }
        if (entity instanceof EntityArrow) {
            return "#arrow";
        }
        // Other entities are lower-cased with Locale.ROOT so the label does not depend on the
        // server's default locale; a list name "Zombie" becomes "#zombie".
        String name = EntityList.func_75621_b(entity);
        if (name == null) {
            name = entity.getClass().getSimpleName();
        }
        return "#" + name.toLowerCase(Locale.ROOT);
    }

    // ---- identity resolution -------------------------------------------------

    public static int userOf(HistoryStore store, EntityPlayer player) {
        // Players are keyed in the dictionary by both their unique id and their current name, so
        // the returned int depends on both.
        return store.dictionary().userId(player.func_110124_au(), player.func_70005_c_());
    }

    /**
     * Attributes an entity to its owning player where one exists: projectiles
     * carry their shooter, primed TNT carries its placer or a user remembered
     * for it when it was primed. Everything else is an environmental
     * {@code #source}.
     */
    public static int sourceOf(HistoryStore store, Entity entity) {
        // The result fills the record's user slot either way: a dictionary user id for players, or
        // a source id for environmental causes. Callers do not need to know which one they
        // received.
        if (entity == null) {
            return store.dictionary().sourceId("#unknown");
        }
        if (entity instanceof EntityPlayer) {
            return userOf(store, (EntityPlayer) entity);
        }
        // A projectile is attributed to whatever fired it by recursing on the shooter. The shooter
        // != entity check keeps a self-referencing projectile from recursing forever.
        if (entity instanceof EntityArrow) {
            Entity shooter = ((EntityArrow) entity).field_70250_c;
            if (shooter != null && shooter != entity) {
                return sourceOf(store, shooter);
            }
        }
        if (entity instanceof EntityFireball) {
            Entity shooter = ((EntityFireball) entity).field_70235_a;
            if (shooter != null && shooter != entity) {
                return sourceOf(store, shooter);
            }
        }
        // TNT whose vanilla placer is set recurses on that placer. Otherwise the id stamped
        // through rememberPrimed is returned as is, so that stamp must already be a dictionary id.
        if (entity instanceof EntityTNTPrimed) {
            EntityTNTPrimed tnt = (EntityTNTPrimed) entity;
            // Vanilla relation first, then our stamp.
            if (tnt.func_94083_c() != null) {
                return sourceOf(store, tnt.func_94083_c());
            }
            Integer remembered = PRIMED_BY.get(tnt);
            if (remembered != null) {
                return remembered;
            }
        }
        // Reached when no owner was found, including projectiles without a shooter; a shooterless
        // arrow lands here as "#arrow".
        return store.dictionary().sourceId(sourceName(entity));
    }

    /** Actor first, then the projectile, then the damage type. */
    public static int sourceOf(HistoryStore store, DamageSource source) {
        if (source == null) {
            return store.dictionary().sourceId("#unknown");
        }
        // If both entity lookups are empty, the source's type string becomes the label; for
        // example a type "lava" yields "#lava".
        Entity entity = source.func_76346_g();
        if (entity == null) {
            entity = source.func_76364_f();
        }
        if (entity != null) {
            return sourceOf(store, entity);
        }
        return store.dictionary().sourceId("#" + source.field_76373_n.toLowerCase(Locale.ROOT));
    }

    /**
     * Attribution order is the explosion's living placer, then the thrower of an explosive arrow,
     * then the exploding entity itself via sourceOf(Entity), and finally the generic "#explosion".
     */
    public static int sourceOf(HistoryStore store, Explosion explosion) {
        EntityLivingBase placer = explosion.func_94613_c();
        if (placer != null) {
            return sourceOf(store, placer);
        }
        Entity exploder = explosion.field_77283_e;
        // The explosive arrow's thrower is checked before the generic exploder branch, so the
        // throwing entity is credited instead of the arrow.
        if (exploder instanceof EntityExplosiveArrow) {
            Entity thrower = ((EntityExplosiveArrow) exploder).getThrower();
            if (thrower != null) {
                return sourceOf(store, thrower);
            }
        }
        if (exploder != null) {
            return sourceOf(store, exploder);
        }
        return store.dictionary().sourceId("#explosion");
    }

    // ---- blocks --------------------------------------------------------------

    public static void blockBroken(EntityPlayer player, World world, int x, int y, int z, Block block, int meta) {
        // Breaking air or a null block records nothing, and no player lookup or dictionary entry
        // is made for it.
        HistoryStore store = store(world);
        if (store == null || block == null || block == Blocks.field_150350_a) {
            return;
        }
        HistoryRecord record = new HistoryRecord(System.currentTimeMillis(), dimension(world), x, y, z,
                HistoryAction.BREAK, userOf(store, player), store.dictionary().nameId(blockName(block)), meta, 0);
        // The tile entity is read from the world when this runs. Its contents are only captured if
        // it still exists at that position at call time; otherwise the blob is null.
        record.blob = tileEntityBlob(world.func_147438_o(x, y, z));
        store.record(record);
    }

    /**
     * The final integer in the PLACE record carries the replaced block's name id, or 0 when
     * nothing is being replaced (null or the same kind rejected as placed block).
     */
    public static void blockPlaced(EntityPlayer player, World world, int x, int y, int z,
            Block placed, int placedMeta, Block replaced, int replacedMeta) {
        HistoryStore store = store(world);
        if (store == null || placed == null || placed == Blocks.field_150350_a) {
            return;
        }
        int user = userOf(store, player);
        int replacedId = 0;
        if (replaced != null && replaced != Blocks.field_150350_a) {
            replacedId = store.dictionary().nameId(blockName(replaced));
        }
        store.record(new HistoryRecord(System.currentTimeMillis(), dimension(world), x, y, z,
                HistoryAction.PLACE, user, store.dictionary().nameId(blockName(placed)), placedMeta, replacedId));
        // Placing this block kind also stores the placer in the TNT memory under this position, so
        // a later explosion can be traced to a player after the block has been primed.
        if (placed == Blocks.field_150335_W) {
            tntPlaced(dimension(world), x, y, z, user);
        }
    }

    /**
     * Records a block destroyed by an explosion.
     *
     * @param blob the block's saved contents, or {@code null}
     */
    public static void exploded(World world, int x, int y, int z, Block block, int meta, int user, NBTTagCompound blob) {
        // The user id is taken from the caller rather than resolved here, and the blob reference
        // is stored without copying.
        HistoryStore store = store(world);
        if (store == null || block == null || block == Blocks.field_150350_a) {
            return;
        }
        HistoryRecord record = new HistoryRecord(System.currentTimeMillis(), dimension(world), x, y, z,
                HistoryAction.EXPLODE, user, store.dictionary().nameId(blockName(block)), meta, 0);
        record.blob = blob;
        store.record(record);
    }

    public static void burned(World world, int x, int y, int z, Block block, int meta) {
        // Fire has no actor, so the dictionary source "#fire" fills the user slot.
        environmental(world, x, y, z, HistoryAction.BURN, "#fire", block, meta);
    }

    public static void washedAway(World world, int x, int y, int z, Block block, int meta, boolean lava) {
        // The flag picks between two source labels; the block is the one being washed away.
        environmental(world, x, y, z, HistoryAction.FLOW, lava ? "#lava" : "#water", block, meta);
    }

    /**
     * One piston move yields two records with the same block and meta: a PISTON_OUT at the origin
     * and a PISTON_IN at the destination. A query at either position therefore sees the move.
     */
    public static void pistonMoved(World world, int fromX, int fromY, int fromZ,
                                   int toX, int toY, int toZ, Block block, int meta) {
        environmental(world, fromX, fromY, fromZ, HistoryAction.PISTON_OUT, "#piston", block, meta);
        environmental(world, toX, toY, toZ, HistoryAction.PISTON_IN, "#piston", block, meta);
    }

    /** The block left this position without arriving anywhere else. */
    public static void pistonDestroyed(World world, int x, int y, int z, Block block, int meta) {
        environmental(world, x, y, z, HistoryAction.PISTON_OUT, "#piston", block, meta);
    }

    /**
     * Shared by fire, fluid and piston records: the fixed source label is looked up as a
     * dictionary source id and used as the record's user.
     */
    private static void environmental(World world, int x, int y, int z,
                                      HistoryAction action, String source, Block block, int meta) {
        HistoryStore store = store(world);
        if (store == null || block == null || block == Blocks.field_150350_a) {
            return;
        }
        store.record(new HistoryRecord(System.currentTimeMillis(), dimension(world), x, y, z, action,
                store.dictionary().sourceId(source), store.dictionary().nameId(blockName(block)), meta, 0));
    }

    /**
     * The record always names the TNT block kind with meta 0, whatever block is actually at the
     * position. The igniter is resolved through sourceOf, so a shooter or placer is credited
     * instead of the projectile.
     */
    public static void ignited(World world, int x, int y, int z, EntityLivingBase igniter) {
        HistoryStore store = store(world);
        if (store == null || igniter == null) {
            return;
        }
        store.record(new HistoryRecord(System.currentTimeMillis(), dimension(world), x, y, z,
                HistoryAction.IGNITE, sourceOf(store, igniter),
                store.dictionary().nameId(blockName(Blocks.field_150335_W)), 0, 0));
    }

    // ---- items, containers, hoppers -----------------------------------------

    public static void bucketFilled(EntityPlayer player, World world, int x, int y, int z, String objectName) {
        bucket(player, world, x, y, z, objectName, HistoryAction.BUCKET_FILL);
    }

    public static void bucketEmptied(EntityPlayer player, World world, int x, int y, int z, String objectName) {
        bucket(player, world, x, y, z, objectName, HistoryAction.BUCKET_EMPTY);
    }

    /**
     * objectName is stored directly as dictionary text, so callers decide what is recorded as
     * filled or emptied.
     */
    private static void bucket(EntityPlayer player, World world, int x, int y, int z,
                               String objectName, HistoryAction action) {
        HistoryStore store = store(world);
        if (store == null || objectName == null) {
            return;
        }
        store.record(new HistoryRecord(System.currentTimeMillis(), dimension(world), x, y, z, action,
                userOf(store, player), store.dictionary().nameId(objectName), 0, 0));
    }

    /** The written lines are kept in the blob. */
    public static void signWritten(EntityPlayer player, World world, int x, int y, int z, String[] lines) {
        // lines must be non-null since it is iterated directly. Null entries are stored as empty
        // strings so the list keeps one tag per line.
        HistoryStore store = store(world);
        if (store == null) {
            return;
        }
        NBTTagCompound blob = new NBTTagCompound();
        NBTTagList list = new NBTTagList();
        for (String line : lines) {
            list.func_74742_a(new NBTTagString(line == null ? "" : line));
        }
        blob.func_74782_a("Lines", list);
        // The block name is read from the world at the sign's position at call time, not passed
        // in.
        store.record(new HistoryRecord(System.currentTimeMillis(), dimension(world), x, y, z, HistoryAction.SIGN,
                userOf(store, player), store.dictionary().nameId(blockName(world.func_147439_a(x, y, z))), 0, 0)
                .withBlob(blob));
    }

    /**
     * Unlike the break and place recorders, air is not filtered here; only a null block is
     * skipped.
     */
    public static void interacted(EntityPlayer player, World world, int x, int y, int z, Block block, int meta) {
        HistoryStore store = store(world);
        if (store == null || block == null) {
            return;
        }
        store.record(new HistoryRecord(System.currentTimeMillis(), dimension(world), x, y, z,
                HistoryAction.INTERACT, userOf(store, player), store.dictionary().nameId(blockName(block)), meta, 0));
    }

    /** Items crossing a container boundary; a zero delta records nothing. */
    public static void containerChanged(EntityPlayer player, World world, int[] pos, String containerName,
                                        Item item, int meta, int delta, NBTTagCompound tag) {
        HistoryStore store = store(world);
        // The delta's sign is kept as given, so adds and removals are distinguished by whether the
        // count is positive or negative.
        if (store == null || item == null || delta == 0 || pos == null) {
            return;
        }
        HistoryRecord record = new HistoryRecord(System.currentTimeMillis(), dimension(world),
                pos[0], pos[1], pos[2], HistoryAction.CONTAINER, userOf(store, player),
                store.dictionary().nameId(itemName(item)), meta, delta);
        // Four blob outcomes: tag and container name, tag only, container name only, or no blob
        // when both are null.
        if (tag != null) {
            // The stack's tag is kept as a copy in the blob.
            NBTTagCompound blob = new NBTTagCompound();
            blob.func_74782_a("tag", (NBTTagCompound) tag.func_74737_b());
            if (containerName != null) {
                blob.func_74778_a("Container", containerName);
            }
            record.blob = blob;
        } else if (containerName != null) {
            NBTTagCompound blob = new NBTTagCompound();
            blob.func_74778_a("Container", containerName);
            record.blob = blob;
        }
        store.record(record);
    }

    /** One open marker per opening. */
    public static void containerOpened(EntityPlayer player, World world, int[] pos, String containerName) {
        HistoryStore store = store(world);
        if (store == null || pos == null) {
            return;
        }
        // A null container name falls back to the same "minecraft:chest" default that
        // containerName uses.
        store.record(new HistoryRecord(System.currentTimeMillis(), dimension(world), pos[0], pos[1], pos[2],
                HistoryAction.OPEN, userOf(store, player),
                store.dictionary().nameId(containerName == null ? "minecraft:chest" : containerName), 0, 0));
    }

    /**
     * Where an inventory lives: the {@link ContainerPositionResolver} result
     * first, then the block coordinates of an entity inventory; {@code null}
     * when neither is known.
     */
    public static int[] positionOf(IInventory inventory) {
        // A resolved position is returned as the resolver's array without copying.
        int[] fixed = ContainerPositionResolver.resolve(inventory);
        if (fixed != null) {
            return fixed;
        }
        // Entity inventories use their floored position, so an entity at x = -0.5 maps to block
        // -1, not 0.
        if (inventory instanceof Entity) {
            Entity entity = (Entity) inventory;
            return new int[] { MathHelper.func_76128_c(entity.field_70165_t),
                    MathHelper.func_76128_c(entity.field_70163_u),
                    MathHelper.func_76128_c(entity.field_70161_v) };
        }
        return null;
    }

    /** Best "what" for a container, in order of certainty. */
    public static String containerName(IInventory inventory, World world, int[] pos) {
        if (inventory instanceof EntityMinecartContainer || inventory instanceof EntityChestBoat) {
            // Moving containers are named after their entity, not the block at their position.
            return entityName((Entity) inventory);
        }
        // Tile-entity containers are named after their own block type, which avoids reading the
        // world.
        if (inventory instanceof TileEntity) {
            TileEntity tile = (TileEntity) inventory;
            return blockName(tile.func_145838_q());
        }
        // The world is only read at the position when the check on the world passes for those
        // coordinates.
        if (pos != null && world != null && world.func_72899_e(pos[0], pos[1], pos[2])) {
            return blockName(world.func_147439_a(pos[0], pos[1], pos[2]));
        }
        return "minecraft:chest"; // better a wrong filter than no record at all
    }

    // ---- entities, items, chat ------------------------------------------------

    public static void killed(EntityLivingBase victim, DamageSource source, boolean withDetails) {
        // Coordinates are the victim's floored position. The attacker is resolved through the
        // DamageSource overload, so a player's arrow credits the player.
        World world = victim.field_70170_p;
        HistoryStore store = store(world);
        if (store == null) {
            return;
        }
        HistoryRecord record = new HistoryRecord(System.currentTimeMillis(), dimension(world),
                MathHelper.func_76128_c(victim.field_70165_t), MathHelper.func_76128_c(victim.field_70163_u),
                MathHelper.func_76128_c(victim.field_70161_v), HistoryAction.KILL, sourceOf(store, source),
                store.dictionary().nameId(entityName(victim)), 0, 0).entityPosition();
        // With details the whole entity NBT is stored. Without them only a custom name is kept,
        // and only for EntityLiving victims that report having one.
        if (withDetails) {
            try {
                NBTTagCompound nbt = new NBTTagCompound();
                victim.func_70109_d(nbt);
                record.blob = nbt;
            } catch (RuntimeException unwritable) {
                // an entity that fails to save is recorded without details
            }
        } else if (victim instanceof EntityLiving && ((EntityLiving) victim).func_94056_bM()) {
            NBTTagCompound nbt = new NBTTagCompound();
            nbt.func_74778_a("CustomName", ((EntityLiving) victim).func_94057_bL());
            record.blob = nbt;
        }
        store.record(record);
    }

    /** A {@code null} breaker is recorded as {@code #fell}. */
    public static void hangingBroken(EntityHanging hanging, Entity breaker) {
        World world = hanging.field_70170_p;
        HistoryStore store = store(world);
        if (store == null) {
            return;
        }
        // The hanging entity's own integer block coordinates are used, not its floating-point
        // position.
        int user = breaker == null ? store.dictionary().sourceId("#fell") : sourceOf(store, breaker);
        HistoryRecord record = new HistoryRecord(System.currentTimeMillis(), dimension(world), hanging.field_146063_b,
                hanging.field_146064_c, hanging.field_146062_d, HistoryAction.HANGING_BREAK, user,
                store.dictionary().nameId(entityName(hanging)), 0, 0);
        // Item frames keep the shown stack only when there is one. Canvases always store their
        // title and artist. Other hanging kinds get no blob.
        if (hanging instanceof EntityItemFrame) {
            ItemStack shown = ((EntityItemFrame) hanging).func_82335_i();
            if (shown != null) {
                record.blob = itemBlob(shown);
            }
        } else if (hanging instanceof EntityCanvas) {
            EntityCanvas canvas = (EntityCanvas) hanging;
            NBTTagCompound blob = new NBTTagCompound();
            blob.func_74778_a("Title", canvas.title());
            blob.func_74778_a("Artist", canvas.artistName());
            record.blob = blob;
        }
        store.record(record);
    }

    public static void frameItemChanged(EntityItemFrame frame, Entity who, ItemStack stack, boolean put) {
        World world = frame.field_70170_p;
        HistoryStore store = store(world);
        if (store == null || stack == null) {
            return;
        }
        // The final integer is the stack size, and meta comes from the stack's damage value. The
        // blob with the full stack is only added when the stack carries a tag.
        HistoryRecord record = new HistoryRecord(System.currentTimeMillis(), dimension(world), frame.field_146063_b,
                frame.field_146064_c, frame.field_146062_d,
                put ? HistoryAction.HANGING_PUT : HistoryAction.HANGING_TAKE,
                who == null ? store.dictionary().sourceId("#unknown") : sourceOf(store, who),
                store.dictionary().nameId(itemName(stack.func_77973_b())), stack.func_77960_j(),
                stack.field_77994_a);
        if (stack.func_77942_o()) {
            record.blob = itemBlob(stack);
        }
        store.record(record);
    }

    public static void dropped(EntityPlayer player, ItemStack stack) {
        // A null stack becomes a count of 0, which itemsMoved rejects.
        itemsMoved(player, stack, stack == null ? 0 : stack.field_77994_a, HistoryAction.DROP);
    }

    public static void pickedUp(EntityPlayer player, ItemStack stack, int count) {
        itemsMoved(player, stack, count, HistoryAction.PICKUP);
    }

    private static void itemsMoved(EntityPlayer player, ItemStack stack, int count, HistoryAction action) {
        // Invalid input is rejected before the store lookup, so no world access happens for a null
        // player or a non-positive count.
        if (player == null || stack == null || stack.func_77973_b() == null || count <= 0) {
            return;
        }
        World world = player.field_70170_p;
        HistoryStore store = store(world);
        if (store == null) {
            return;
        }
        HistoryRecord record = new HistoryRecord(System.currentTimeMillis(), dimension(world),
                MathHelper.func_76128_c(player.field_70165_t), MathHelper.func_76128_c(player.field_70163_u),
                MathHelper.func_76128_c(player.field_70161_v), action, userOf(store, player),
                store.dictionary().nameId(itemName(stack.func_77973_b())), stack.func_77960_j(), count)
                .entityPosition();
        if (stack.func_77942_o()) {
            record.blob = itemBlob(stack);
        }
        store.record(record);
    }

    /** Chat lines and commands; the stored text is cut to 1024 characters. */
    public static void said(EntityPlayer player, String text, boolean command) {
        if (player == null || text == null) {
            return;
        }
        World world = player.field_70170_p;
        HistoryStore store = store(world);
        if (store == null) {
            return;
        }
        NBTTagCompound blob = new NBTTagCompound();
        // Text is cut without regard to words: a 1,500-character line keeps its first 1,024
        // characters.
        blob.func_74778_a("Text", text.length() > 1024 ? text.substring(0, 1024) : text);
        // CHAT and COMMAND records have no name, meta or count (all 0). The text exists only in
        // the blob.
        store.record(new HistoryRecord(System.currentTimeMillis(), dimension(world),
                MathHelper.func_76128_c(player.field_70165_t), MathHelper.func_76128_c(player.field_70163_u),
                MathHelper.func_76128_c(player.field_70161_v), command ? HistoryAction.COMMAND : HistoryAction.CHAT,
                userOf(store, player), 0, 0, 0).entityPosition().withBlob(blob));
    }

    // ---- tnt memory -----------------------------------------------------------

    /** Packs dimension (8 bits), x (24), y (8) and z (24) into one key. */
    private static long key(int dimension, int x, int y, int z) {
        // The fields sit in separate bit ranges, so XOR acts as OR. Example: dimension 0, x 10, y
        // 64, z -3 gives 0x0000000A_40FFFFFD, with z masked to 0xFFFFFD. Positions that agree in
        // the low 24 bits of x and z, the low 8 bits of y and the dimension share a key.
        return ((long) (dimension & 0xff) << 56) ^ ((long) (x & 0xffffff) << 32)
                ^ ((long) (y & 0xff) << 24) ^ (z & 0xffffff);
    }

    /**
     * Package-private: fed by blockPlaced here and read back through tntPlacerAt.
     */
    static void tntPlaced(int dimension, int x, int y, int z, int user) {
        synchronized (TNT_PLACERS) {
            TNT_PLACERS.put(key(dimension, x, y, z), user);
        }
    }

    /**
     * Returns null when no placer was stored or the entry has been evicted.
     */
    static Integer tntPlacerAt(int dimension, int x, int y, int z) {
        synchronized (TNT_PLACERS) {
            return TNT_PLACERS.get(key(dimension, x, y, z));
        }
    }

    /**
     * Held weakly, so an entry disappears once the TNT entity is no longer referenced elsewhere;
     * sourceOf reads it when the vanilla placer is unset.
     */
    static void rememberPrimed(EntityTNTPrimed tnt, int user) {
        PRIMED_BY.put(tnt, user);
    }

    /**
     * Clears only the placement memory; primed stamps and hopper sums are left as they are.
     */
    public static void forgetTntForTest() {
        synchronized (TNT_PLACERS) {
            TNT_PLACERS.clear();
        }
    }

    /**
     * Pending hopper sums are discarded here without being emitted, so anything not yet flushed is
     * not recorded.
     */
    public static void resetSession() {
        synchronized (TNT_PLACERS) {
            TNT_PLACERS.clear();
        }
        PRIMED_BY.clear();
        HOPPER_SUMS.clear();
    }

    // ---- hoppers --------------------------------------------------------------

    private static final class HopperSum {
        final int dimension;
        final int[] pos;
        final String containerName;
        final Item item;
        final int meta;
        int delta;
        /**
         * Set when the first transfer for a key creates the sum. The window is measured from that
         * first transfer, and emitted records carry this time rather than the flush time.
         */
        final long started = System.currentTimeMillis();

        HopperSum(int dimension, int[] pos, String containerName, Item item, int meta) {
            this.dimension = dimension;
            // The position array is held as given by positionOf, not copied.
            this.pos = pos;
            this.containerName = containerName;
            this.item = item;
            this.meta = meta;
        }
    }

    /**
     * Insertion-ordered, keyed by dimension, position, item name and meta; filled by hopperMoved
     * and drained by tickAggregates and flushAggregates.
     */
    private static final Map<String, HopperSum> HOPPER_SUMS = new LinkedHashMap<String, HopperSum>();

    /** Sums hopper transfers per container, item and meta until they are flushed. */
    public static void hopperMoved(IInventory container, Item item, int meta, int delta) {
        // The world comes from the resolver, so a container with no known world falls through to
        // the active store as described in store().
        World world = ContainerPositionResolver.worldOf(container);
        HistoryStore store = store(world);
        if (store == null || item == null || delta == 0) {
            return;
        }
        int[] pos = positionOf(container);
        if (pos == null) {
            return;
        }
        // For example dimension 0, position (10, 64, -3), item "minecraft:cobblestone", meta 0
        // yields "0:10:64:-3:minecraft:cobblestone:0". Items with the same name and meta at one
        // spot share a sum.
        String key = dimension(world) + ":" + pos[0] + ":" + pos[1] + ":" + pos[2]
                + ":" + itemName(item) + ":" + meta;
        HopperSum sum = HOPPER_SUMS.get(key);
        if (sum == null) {
            // The container name is captured once, on the first transfer for this key.
            sum = new HopperSum(dimension(world), pos, containerName(container, world, pos), item, meta);
            HOPPER_SUMS.put(key, sum);
        }
        // Opposite transfers cancel: +5 then -5 leaves 0, and emit drops a zero sum.
        sum.delta += delta;
    }

    /** Flushes sums older than the window. */
    public static void tickAggregates() {
        // Returns early when nothing is pending, so the clock is not read on most ticks.
        if (HOPPER_SUMS.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<HopperSum> iterator = HOPPER_SUMS.values().iterator();
        while (iterator.hasNext()) {
            HopperSum sum = iterator.next();
            // A sum started at time 0 is flushed by the first tick at or after 60,000 ms. The
            // entry is removed through the iterator before emitting, so the map is never modified
            // outside the iteration.
            if (now - sum.started >= HOPPER_WINDOW_MILLIS) {
                iterator.remove();
                emit(sum);
            }
        }
    }

    /** Flushes every pending sum. */
    public static void flushAggregates() {
        // The values are copied and the map is cleared before emitting, so emit works on a
        // snapshot rather than the live map.
        List<HopperSum> sums = new ArrayList<HopperSum>(HOPPER_SUMS.values());
        HOPPER_SUMS.clear();
        for (HopperSum sum : sums) {
            emit(sum);
        }
    }

    private static void emit(HopperSum sum) {
        // The store is taken directly rather than through store(world), since a sum keeps only its
        // dimension and no world.
        HistoryStore store = HistoryStore.active();
        if (store == null || sum.delta == 0) {
            return; // no active store or nothing moved: drop
        }
        NBTTagCompound blob = new NBTTagCompound();
        blob.func_74778_a("Container", sum.containerName);
        // Every hopper record uses the "#hopper" source id as its user and the summed delta as its
        // count.
        store.record(new HistoryRecord(sum.started, sum.dimension, sum.pos[0], sum.pos[1], sum.pos[2],
                HistoryAction.HOPPER, store.dictionary().sourceId("#hopper"),
                store.dictionary().nameId(itemName(sum.item)), sum.meta, sum.delta).withBlob(blob));
    }

    // ---- blobs ----------------------------------------------------------------

    /**
     * Snapshot of a tile entity's full NBT, or {@code null} when it cannot be
     * written. Inventories beyond {@value #MAX_CONTAINER_BLOB_ITEMS} items keep
     * only the first ones plus a {@code MoreItems} count of the rest.
     */
    public static NBTTagCompound tileEntityBlob(TileEntity tile) {
        // Any RuntimeException while writing or trimming returns null, so the calling record is
        // kept without contents instead of failing.
        if (tile == null) {
            return null;
        }
        try {
            NBTTagCompound nbt = new NBTTagCompound();
            tile.func_145841_b(nbt);
            // 9 and 10 are the NBT type ids for a list and a compound. Only inventory tiles whose
            // "Items" entry is a list are trimmed; other tiles keep their full NBT.
            if (tile instanceof IInventory && nbt.func_150297_b("Items", 9)) {
                NBTTagList items = nbt.func_150295_c("Items", 10);
                // With 200 items, the first 128 are kept and MoreItems is set to 72. At exactly
                // 128 nothing changes.
                if (items.func_74745_c() > MAX_CONTAINER_BLOB_ITEMS) {
                    NBTTagList fewer = new NBTTagList();
                    for (int i = 0; i < MAX_CONTAINER_BLOB_ITEMS; i++) {
                        fewer.func_74742_a(items.func_150305_b(i));
                    }
                    nbt.func_74782_a("Items", fewer);
                    nbt.func_74768_a("MoreItems", items.func_74745_c() - MAX_CONTAINER_BLOB_ITEMS);
                }
            }
            return nbt;
        } catch (RuntimeException unwritable) {
            return null; // content loss over a crash
        }
    }

    /** Carries exactly the stack just touched &mdash;the full inventory is never dumped. */
    public static NBTTagCompound itemBlob(ItemStack stack) {
        // The stack's NBT is nested under "Item" rather than placed at the blob's top level.
        NBTTagCompound blob = new NBTTagCompound();
        NBTTagCompound item = new NBTTagCompound();
        stack.func_77955_b(item);
        blob.func_74782_a("Item", item);
        return blob;
    }
}
