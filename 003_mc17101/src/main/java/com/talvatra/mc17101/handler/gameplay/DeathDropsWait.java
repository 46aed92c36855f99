package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldSavedData;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.MapStorage;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.player.PlayerDropsEvent;

/**
 * Keeps a player's death drops from despawning until they respawn, up to one week.
 *
 * <p>The wait caps at seven days ({@link #MAX_WAIT_MS}); after that normal drop
 * behaviour resumes. The items themselves are never moved anywhere.</p>
 *
 * <p>Individual items are tagged with who dropped them at death, so only that player's
 * death drops are held while they are away.</p>
 */
public final class DeathDropsWait {

	public static final DeathDropsWait INSTANCE = new DeathDropsWait();

	/** The NBT flag naming whose death an item drop belongs to. */
	public static final String OWNER_TAG = "btbDeathOwner";

	/** One week in milliseconds. */
	static final long MAX_WAIT_MS = 7L * 24 * 60 * 60 * 1000;

	private DeathDropsWait() {}

	/** Lowest priority: only tag drops that will actually reach the world. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void onDrops(PlayerDropsEvent event) {
		// A cancelled drop event spawns no items, so neither the tag nor a death record is
		// written. The lowest priority lets every other handler cancel first.
		if (!ModConfig.deathDropsWaitEnabled || event.isCanceled()) {
			return;
		}
		EntityPlayer player = event.entityPlayer;
		if (player == null || player.field_70170_p.field_72995_K || event.drops == null || event.drops.isEmpty()) {
			return;
		}
		// The owner string must match the form compared in onRespawn, waiting and online.
		String owner = player.func_110124_au().toString();
		for (EntityItem drop : event.drops) {
			if (drop != null) {
				// The tag is stored in the item's own entity data, so it stays with that item
				// entity.
				drop.getEntityData().func_74778_a(OWNER_TAG, owner);
			}
		}
		Data data = data();
		if (data != null) {
			// A second death overwrites the timestamp, so the one-week limit restarts from the
			// latest death.
			data.died(owner, System.currentTimeMillis());
		}
	}

	/** Keeps tagged death drops alive while their owner is still waiting to respawn. */
	@SubscribeEvent
	public void onExpire(ItemExpireEvent event) {
		if (!ModConfig.deathDropsWaitEnabled) {
			return;
		}
		EntityItem item = event.entityItem;
		if (item == null || item.field_70170_p == null || item.field_70170_p.field_72995_K) {
			return;
		}
		String owner = item.getEntityData().func_74779_i(OWNER_TAG);
		// Untagged drops, and drops whose owner is no longer waiting, expire normally.
		if (owner.isEmpty() || !waiting(owner)) {
			return;
		}
		// Restart the despawn clock and keep the item.
		item.field_70292_b = 0;
		// The cancelled expiry plus the age reset grant one more full lifespan. The hold is then
		// checked again when that lifespan ends, not every tick.
		event.extraLife = 0;
		event.setCanceled(true);
	}

	/** Releases the respawned player's held drops. */
	@SubscribeEvent
	public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		// Only server-side players carry the state that matters here.
		if (!(event.player instanceof EntityPlayerMP)) {
			return;
		}
		String owner = event.player.func_110124_au().toString();
		Data data = data();
		if (data != null) {
			// The record is cleared first. Tagged items the loop below never reaches still expire
			// normally, because waiting() is now false for them.
			data.respawned(owner);
		}

		// Re-arm this player's held items: reset their age and drop the tag, so they
		// expire on their own clock from now on.
		MinecraftServer server = MinecraftServer.func_71276_C();
		if (server == null || server.field_71305_c == null) {
			return;
		}
		for (WorldServer world : server.field_71305_c) {
			if (world == null) {
				continue;
			}
			for (Object entry : world.field_72996_f) {
				if (!(entry instanceof EntityItem)) {
					continue;
				}
				EntityItem item = (EntityItem) entry;
				NBTTagCompound nbt = item.getEntityData();
				if (!owner.equals(nbt.func_74779_i(OWNER_TAG))) {
					continue;
				}
				// The age reset gives the drops a full lifespan counted from the respawn, not from
				// the death.
				item.field_70292_b = 0;
				nbt.func_82580_o(OWNER_TAG);
			}
		}
	}

	/** True while {@code uuid} has a death behind them that nothing has undone. */
	public static boolean waiting(String uuid) {
		Data data = data();
		if (data == null) {
			return false;
		}
		Long diedAt = data.deaths.get(uuid);
		if (diedAt == null) {
			return false;
		}
		// Week-old records are removed only when checked here. Example: died at 0 ms, checked at
		// 604,800,001 ms, the record is released.
		if (System.currentTimeMillis() - diedAt > MAX_WAIT_MS) {
			data.respawned(uuid);
			return false;
		}
		// They may be back without our respawn event reaching us: an online player with
		// this uuid and a live body cancels the wait.
		EntityPlayerMP player = online(uuid);
		if (player != null && !player.field_70128_L && player.func_110143_aJ() > 0.0F) {
			data.respawned(uuid);
			return false;
		}
		return true;
	}

	private static EntityPlayerMP online(String uuid) {
		MinecraftServer server = MinecraftServer.func_71276_C();
		if (server == null || server.func_71203_ab() == null) {
			return null;
		}
		for (Object entry : server.func_71203_ab().field_72404_b) {
			// The cast assumes every entry in the player list is an EntityPlayerMP.
			EntityPlayerMP player = (EntityPlayerMP) entry;
			if (uuid.equals(player.func_110124_au().toString())) {
				return player;
			}
		}
		return null;
	}

	/** The single world-data blob; null until a server world is actually loaded. */
	public static Data data() {
		MinecraftServer server = MinecraftServer.func_71276_C();
		if (server == null) {
			return null;
		}
		// The data is stored only in dimension 0, so drops in every dimension share one record.
		WorldServer overworld = server.func_71218_a(0);
		if (overworld == null) {
			return null;
		}
		MapStorage storage = overworld.field_72988_C;
		if (storage == null) {
			return null;
		}
		// The data is loaded, or created and registered, so it is saved with the world.
		Data data = (Data) storage.func_75742_a(Data.class, Data.NAME);
		if (data == null) {
			data = new Data(Data.NAME);
			storage.func_75745_a(Data.NAME, data);
		}
		return data;
	}

	/** Player uuid to death timestamp (system millis). */
	public static final class Data extends WorldSavedData {

		public static final String NAME = "btb_death_wait";

		final Map<String, Long> deaths = new HashMap<String, Long>();

		public Data(String name) {
			super(name);
		}

		void died(String uuid, long now) {
			this.deaths.put(uuid, now);
			// Marked dirty so the new death is written on the next save.
			this.func_76185_a();
		}

		void respawned(String uuid) {
			// The data is marked dirty only when a record was actually removed.
			if (this.deaths.remove(uuid) != null) {
				this.func_76185_a();
			}
		}

		public boolean isWaiting(String uuid) {
			return this.deaths.containsKey(uuid);
		}

		/**
		 * These test hooks go through the same paths, so they also mark the data dirty.
		 */
		public void putForTest(String uuid, long diedAtMillis) {
			this.died(uuid, diedAtMillis);
		}

		public void removeForTest(String uuid) {
			this.respawned(uuid);
		}

		@Override
		public void func_76184_a(NBTTagCompound nbt) {
			// Clearing first makes a reload replace the map rather than merge into it.
			this.deaths.clear();
			NBTTagList list = nbt.func_150295_c("deaths", 10);
			for (int i = 0; i < list.func_74745_c(); i++) {
				NBTTagCompound entry = list.func_150305_b(i);
				// An entry missing "since" reads as 0 ms, so the first waiting() check treats it
				// as over a week old and releases it.
				this.deaths.put(entry.func_74779_i("owner"), entry.func_74763_f("since"));
			}
		}

		@Override
		public void func_76187_b(NBTTagCompound nbt) {
			NBTTagList list = new NBTTagList();
			for (Map.Entry<String, Long> entry : this.deaths.entrySet()) {
				NBTTagCompound tag = new NBTTagCompound();
				tag.func_74778_a("owner", entry.getKey());
				tag.func_74772_a("since", entry.getValue());
				list.func_74742_a(tag);
			}
			nbt.func_74782_a("deaths", list);
		}
	}
}
