/*
 * Turns server-side Forge and FML events into calls on HistoryRecorder, dropping client worlds,
 * cancelled events and any moment with no active HistoryStore. Most handlers run at LOWEST
 * priority, so they see the final cancellation state left by other handlers. ModConfig flags
 * decide whether interactions, drops and pickups, chat and commands are logged. Explosions and
 * primed TNT are linked to a responsible user, the latter from memory or through an asynchronous
 * store query. The server tick handler drives aggregate flushing and rollback progress, and logout
 * clears per-player inspector state.
 */
package com.talvatra.mc17101.history;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.handler.admin.CommandLogger;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import net.minecraft.block.Block;
import net.minecraft.block.BlockButton;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockFenceGate;
import net.minecraft.block.BlockLever;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.block.material.Material;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.monster.EntityGolem;
import net.minecraft.entity.passive.EntityAnimal;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.passive.EntityTameable;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.MathHelper;
import net.minecraft.world.ChunkPosition;
import net.minecraft.world.World;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;

/**
 * Taps Forge events and feeds {@link HistoryRecorder}.
 */
public final class HistoryEvents {

    /**
     * The constructor is private, so this is the only instance and the object whose handlers get
     * subscribed.
     */
    public static final HistoryEvents INSTANCE = new HistoryEvents();

    /** Cap on tile-entity snapshots per explosion. */
    private static final int MAX_EXPLOSION_BLOBS = 12;

    private HistoryEvents() {
    }

    /**
     * LOWEST priority means a break cancelled by any earlier handler is never logged.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || event.world.field_72995_K || !HistoryStore.isActive()) return;
        EntityPlayer player = event.getPlayer();
        // Breaks with no player, such as those caused by the world itself, are not recorded here.
        if (player == null) return;
        HistoryRecorder.blockBroken(player, event.world, event.x, event.y, event.z, event.block, event.blockMetadata);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onPlace(BlockEvent.PlaceEvent event) {
        if (event.isCanceled() || event.world.field_72995_K || event.player == null || !HistoryStore.isActive()) return;
        // MultiPlaceEvent carries several blocks; record every replaced snapshot.
        if (event instanceof BlockEvent.MultiPlaceEvent) {
            // Each replaced position gets its own placement record, so a two-block placement
            // produces two entries.
            for (BlockSnapshot snapshot : ((BlockEvent.MultiPlaceEvent) (Object) event).getReplacedBlockSnapshots()) {
                placed(event.player, event.world, snapshot);
            }
        } else {
            placed(event.player, event.world, event.blockSnapshot);
        }
    }

    /**
     * Null snapshots are ignored, so a place event without a snapshot records nothing.
     */
    private static void placed(EntityPlayer player, World world, BlockSnapshot snapshot) {
        if (snapshot == null) return;
        // The placed block comes from the live world, the replaced one from the snapshot.
        Block placed = world.func_147439_a(snapshot.x, snapshot.y, snapshot.z);
        int placedMeta = world.func_72805_g(snapshot.x, snapshot.y, snapshot.z);
        HistoryRecorder.blockPlaced(player, world, snapshot.x, snapshot.y, snapshot.z,
                placed, placedMeta,
                snapshot.getReplacedBlock(), snapshot.meta);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onExplosion(ExplosionEvent.Detonate event) {
        // Only explosions whose field_82755_b flag is set are logged; others leave no record.
        if (event.isCanceled() || event.world.field_72995_K || !event.explosion.field_82755_b) return;
        HistoryStore store = HistoryStore.active();
        if (store == null) return;
        // The responsible user is resolved once and shared by every affected block of this
        // explosion.
        int user = HistoryRecorder.sourceOf(store, event.explosion);
        int blobs = 0;
        for (Object o : event.getAffectedBlocks()) {
            ChunkPosition pos = (ChunkPosition) o;
            int x = pos.field_151329_a;
            int y = pos.field_151327_b;
            int z = pos.field_151328_c;
            Block block = event.world.func_147439_a(x, y, z);
            // Air positions are skipped, so only blocks that actually existed are recorded.
            if (block.func_149688_o() == Material.field_151579_a) continue;
            NBTTagCompound blob = null;
            // Only non-null blobs count toward the cap; with 20 chests in range, the first 12
            // snapshotted keep their contents and the other 8 are recorded with a null blob.
            if (blobs < MAX_EXPLOSION_BLOBS) {
                TileEntity tile = event.world.func_147438_o(x, y, z);
                if (tile instanceof IInventory || tile instanceof TileEntitySign) {
                    blob = HistoryRecorder.tileEntityBlob(tile);
                    if (blob != null) blobs++;
                }
            }
            // Block and metadata are read from the live world, which depends on Detonate firing
            // before the affected blocks are removed.
            HistoryRecorder.exploded(event.world, x, y, z, block,
                    event.world.func_72805_g(x, y, z), user, blob);
        }
    }

    @SubscribeEvent
    public void onEntityJoin(EntityJoinWorldEvent event) {
        // Runs at default priority and only for primed TNT entering a server world.
        if (event.world.field_72995_K) return;
        if (!(event.entity instanceof EntityTNTPrimed)) return;
        HistoryStore store = HistoryStore.active();
        if (store == null) return;
        EntityTNTPrimed tnt = (EntityTNTPrimed) event.entity;
        // TNT lit by a player already knows its igniter.
        if (tnt.func_94083_c() instanceof EntityPlayer) return;
        // The dimension and floored coordinates form the key used for both the in-memory lookup
        // and the query.
        int dimension = event.world.field_73011_w.field_76574_g;
        // Flooring maps the entity position to its block, so x = -0.5 gives -1 where a cast would
        // give 0.
        int x = MathHelper.func_76128_c(tnt.field_70165_t);
        int y = MathHelper.func_76128_c(tnt.field_70163_u);
        int z = MathHelper.func_76128_c(tnt.field_70161_v);
        // A placer remembered for this position wins over a log lookup.
        Integer remembered = HistoryRecorder.tntPlacerAt(dimension, x, y, z);
        // A remembered placer is attached at once and the slower store query is skipped.
        if (remembered != null) {
            HistoryRecorder.rememberPrimed(tnt, remembered);
            return;
        }
        // Otherwise look up a TNT placement at this position in the log, asynchronously.
        HistoryQuery query = HistoryQuery.at(dimension, x, y, z)
                .only(HistoryAction.PLACE).since(TNT_LOOKUP_MILLIS);
        // The query is narrowed to placements of the TNT block, by its dictionary name id, within
        // the last seven days.
        query.objects = Collections.singleton(store.dictionary()
                .nameId(HistoryRecorder.blockName(Blocks.field_150335_W)));
        // Only the first matching placement is needed to name the placer.
        query.limit = 1;
        store.query(query, result -> {
            // The callback can run after the TNT is gone, so a dead entity is not given a placer.
            if (!result.records.isEmpty() && !tnt.field_70128_L) {
                HistoryRecorder.rememberPrimed(tnt, result.records.get(0).user);
            }
        });
    }

    /** How far back the TNT placer lookup reaches. */
    private static final long TNT_LOOKUP_MILLIS = TimeUnit.DAYS.toMillis(7);

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) {
        // The config gate comes first, so nothing else is checked when interaction logging is off.
        if (!ModConfig.historyLogInteractions || event.isCanceled() || event.world.field_72995_K) return;
        if (event.action != PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK) return;
        // A DENY on useBlock means the block will not be activated, so there is nothing to log.
        if (event.useBlock == Event.Result.DENY) return;
        if (!HistoryStore.isActive() || event.entityPlayer == null) return;
        Block block = event.world.func_147439_a(event.x, event.y, event.z);
        // Only doors, fence gates, trapdoors, levers and buttons are logged; other right-clicked
        // blocks are ignored.
        if (block instanceof BlockDoor || block instanceof BlockFenceGate
                || block instanceof BlockTrapDoor || block instanceof BlockLever
                || block instanceof BlockButton) {
            HistoryRecorder.interacted(event.entityPlayer, event.world, event.x, event.y, event.z,
                    block, event.world.func_72805_g(event.x, event.y, event.z));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !HistoryStore.isActive()) return;
        EntityLivingBase victim = event.entityLiving;
        if (victim == null || victim.field_70170_p == null || victim.field_70170_p.field_72995_K) return;
        boolean named = victim instanceof EntityLiving && ((EntityLiving) victim).func_94056_bM();
        boolean tamed = (victim instanceof EntityTameable && ((EntityTameable) victim).func_70909_n())
                || (victim instanceof EntityHorse && ((EntityHorse) victim).func_110248_bS());
        // Notable victims are named or tamed entities, villagers, golems, horses and players.
        boolean notable = named || tamed || victim instanceof EntityVillager
                || victim instanceof EntityGolem || victim instanceof EntityHorse
                || victim instanceof EntityPlayer;
        // The killer is the source's entity, or null when there is no source.
        Entity killer = event.source == null ? null : event.source.func_76346_g();
        boolean byPlayer = killer instanceof EntityPlayer;
        // Other deaths are only recorded for animals killed by a player.
        if (!notable && !(victim instanceof EntityAnimal && byPlayer)) return;
        // The third argument is true only for notable victims that are not players, so a player's
        // death passes false.
        HistoryRecorder.killed(victim, event.source, notable && !(victim instanceof EntityPlayer));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onToss(ItemTossEvent event) {
        if (!ModConfig.historyLogDropsAndPickups || event.isCanceled()) return;
        // The player's world decides the side here, since the toss event carries no world of its
        // own.
        if (event.player == null || event.player.field_70170_p.field_72995_K || event.entityItem == null) return;
        HistoryRecorder.dropped(event.player, event.entityItem.func_92059_d());
    }

    /**
     * Static entry for pickups that applies the same config gate as onToss before recording the
     * count.
     */
    public static void pickedUp(EntityPlayer player, ItemStack stack, int count) {
        if (!ModConfig.historyLogDropsAndPickups) return;
        HistoryRecorder.pickedUp(player, stack, count);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onChat(ServerChatEvent event) {
        if (!ModConfig.historyLogChat || event.isCanceled() || event.player == null) return;
        // Chat is recorded with false, which sets it apart from the commands that onCommand
        // records with true.
        HistoryRecorder.said(event.player, event.message, false);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onCommand(CommandEvent event) {
        if (!ModConfig.historyLogCommands || event.isCanceled()) return;
        // Only commands sent by server-side players are logged; console and command-block senders
        // are skipped.
        if (!(event.sender instanceof EntityPlayerMP)) return;
        EntityPlayerMP player = (EntityPlayerMP) event.sender;
        if (player.field_70170_p.field_72995_K || event.command == null) return;
        String name = event.command.func_71517_b();
        // For sensitive commands every argument is masked but the count kept, so "/x a b" is
        // logged as "/x *** ***".
        boolean sensitive = CommandLogger.isSensitiveCommand(name);
        StringBuilder text = new StringBuilder("/").append(name);
        if (event.parameters != null) {
            for (String p : event.parameters) {
                text.append(' ').append(sensitive ? "***" : p);
            }
        }
        HistoryRecorder.said(player, text.toString(), true);
    }

    /** Flush aggregation buckets and advance rollbacks at the end of each server tick. */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Acting only in the END phase makes this run once per tick, flushing aggregates before
        // the rollback step.
        if (event.phase != TickEvent.Phase.END) return;
        HistoryRecorder.tickAggregates();
        HistoryRollback.tick();
    }

    /** Forget the player's inspector state on logout. */
    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Inspector state is keyed by the player's UUID, so it is dropped by that id on logout.
        if (event.player != null) {
            HistoryInspector.forget(event.player.func_110124_au());
        }
    }
}
