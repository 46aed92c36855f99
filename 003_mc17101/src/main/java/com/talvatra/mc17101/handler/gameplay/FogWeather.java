package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageSyncFog;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Random;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.CommandWeather;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.world.WorldEvent;

/**
 * Foggy weather that comes and goes on its own timetable in the overworld.
 *
 * <p>{@code /weather fog} starts it on demand, and a plain {@code /weather clear} also
 * ends any fog.</p>
 */
public final class FogWeather {

	public static final FogWeather INSTANCE = new FogWeather();

	/**
	 * Durations are in ticks, at 24000 per day. Clear weather lasts 96000–335999 ticks (4 to 14
	 * days). Fog lasts 4000–11999 ticks.
	 */
	private static final int CLEAR_MIN_TICKS = 24000 * 4;
	private static final int CLEAR_SPREAD_TICKS = 24000 * 10;
	private static final int FOG_MIN_TICKS = 4000;
	private static final int FOG_SPREAD_TICKS = 8000;

	private final Random rand = new Random();
	private FogWeatherData data;
	// The overworld the cached data belongs to.
	private World dataWorld;

	private FogWeather() {}

	@SubscribeEvent
	public void onWorldTick(TickEvent.WorldTickEvent event) {
		// The countdown runs only server-side and only once per tick, in the END phase.
		if (event.phase != TickEvent.Phase.END || event.world.field_72995_K) {
			return;
		}
		// Fog exists only in dimension 0.
		if (event.world.field_73011_w.field_76574_g != 0) {
			return;
		}
		FogWeatherData data = this.data(event.world);
		if (data == null) {
			return;
		}
		// A timer of 0 means no countdown is running: the data is fresh, or set() ran with 0. With
		// fog weather disabled, an expired clear timer comes back here and is simply re-armed.
		if (data.fogTime <= 0) {
			// No timer yet: start one for whatever state is active.
			data.fogTime = data.fogging ? this.fogDuration() : this.clearDuration();
		} else if (--data.fogTime <= 0 && (data.fogging || ModConfig.fogWeatherEnabled)) {
			// With fog weather disabled a running fog still ends, but no new one starts.
			this.set(data, !data.fogging, 0);
		}
		// The countdown changes every tick, so the data is marked dirty every tick.
		data.func_76185_a();
	}

	@SubscribeEvent
	public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		this.sync(event.player);
	}

	@SubscribeEvent
	public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		this.sync(event.player);
	}

	/** Resends the fog state after a respawn. */
	@SubscribeEvent
	public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		this.sync(event.player);
	}

	/** Adds {@code /weather fog [seconds]} and makes {@code /weather clear} end fog too. */
	@SubscribeEvent
	public void onCommand(CommandEvent event) {
		// Only /weather calls that have at least one argument are touched.
		if (!(event.command instanceof CommandWeather) || event.parameters.length == 0) {
			return;
		}
		String mode = event.parameters[0];
		if ("clear".equalsIgnoreCase(mode)) {
			// The stock command still runs as well.
			this.clearFog();
		} else if ("fog".equalsIgnoreCase(mode)) {
			// Cancelling keeps the stock command from running on "fog", a mode it does not know.
			event.setCanceled(true);
			try {
				int duration;
				if (event.parameters.length > 2) {
					throw new WrongUsageException("commands.weather.usage");
				} else if (event.parameters.length == 2) {
					// The argument is in seconds, 1–1000000, times 20 ticks. The maximum,
					// 20,000,000, fits in an int.
					duration = CommandBase.func_71532_a(event.sender, event.parameters[1], 1, 1000000) * 20;
				} else {
					duration = this.fogDuration();
				}
				this.startFog(duration);
				CommandBase.func_152373_a(event.sender, event.command, "commands.weather.fog");
			} catch (CommandException e) {
				// The usage or number error goes back through the event instead of being thrown
				// here.
				event.exception = e;
			}
		}
	}

	@SubscribeEvent
	public void onWorldUnload(WorldEvent.Unload event) {
		// Only unloading the cached overworld drops the cache. Other worlds leave it alone.
		if (event.world == this.dataWorld) {
			this.data = null;
			this.dataWorld = null;
		}
	}

	public boolean isFogging() {
		FogWeatherData data = this.data();
		return data != null && data.fogging;
	}

	/** Starts foggy weather for {@code ticks}, no matter what the timetable has in mind. */
	public void startFog(int ticks) {
		FogWeatherData data = this.data();
		if (data != null) {
			this.set(data, true, ticks);
		}
	}

	/** Dissipates any fog right away. */
	public void clearFog() {
		FogWeatherData data = this.data();
		if (data != null) {
			this.set(data, false, 0);
		}
	}

	/**
	 * The timer is always reset, but clients are told only when fog actually starts or stops.
	 */
	private void set(FogWeatherData data, boolean fogging, int fogTime) {
		boolean changed = data.fogging != fogging;
		data.fogging = fogging;
		data.fogTime = fogTime;
		data.func_76185_a();
		if (changed) {
			NetworkHandler.sendToAll(new MessageSyncFog(fogging, false));
		}
	}

	private void sync(EntityPlayer player) {
		if (!(player instanceof EntityPlayerMP)) {
			return;
		}
		// Players joining, changing dimension or respawning get the current state, because
		// broadcasts only go out on change.
		NetworkHandler.sendTo(new MessageSyncFog(this.isFogging(), true), (EntityPlayerMP) player);
	}

	private int clearDuration() {
		return CLEAR_MIN_TICKS + this.rand.nextInt(CLEAR_SPREAD_TICKS);
	}

	private int fogDuration() {
		return FOG_MIN_TICKS + this.rand.nextInt(FOG_SPREAD_TICKS);
	}

	/**
	 * Returns null until the server and its overworld exist.
	 */
	private FogWeatherData data() {
		MinecraftServer server = MinecraftServer.func_71276_C();
		WorldServer overworld = server == null ? null : server.func_71218_a(0);
		return overworld == null ? null : this.data(overworld);
	}

	private FogWeatherData data(World world) {
		// The cache is tied to the world instance, so a new overworld loads its own data.
		if (world == this.dataWorld && this.data != null) {
			return this.data;
		}
		if (world.field_72988_C == null) {
			return null;
		}
		FogWeatherData data = (FogWeatherData) world.field_72988_C.func_75742_a(FogWeatherData.class, "btb_fog_weather");
		if (data == null) {
			data = new FogWeatherData("btb_fog_weather");
			world.field_72988_C.func_75745_a("btb_fog_weather", data);
		}
		this.data = data;
		this.dataWorld = world;
		return data;
	}
}
