package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.client.ClientPhotoManager;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.entity.passive.EntityCamera;
import com.talvatra.mc17101.network.MessageUploadPhotoChunk;
import com.talvatra.mc17101.util.ScreenshotMemoryHelper;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;

/**
 * Client-only driver for the camera first-person perspective and photo capture.
 *
 * Each screenshot request is queued and taken a few ticks later, then the GL framebuffer is
 * grabbed on the next rendered frame, delivered to {@link ClientPhotoManager} and uploaded to
 * the server in chunks.
 */
@SideOnly(Side.CLIENT)
public final class CameraClient
{
	public static final CameraClient INSTANCE = new CameraClient();

	/**
	 * Each upload message carries at most this many PNG bytes. A 100,000-byte PNG becomes
	 * ceil(100000 / 24000) = 5 chunks, and the last one holds 4,000 bytes.
	 */
	private static final int PHOTO_UPLOAD_CHUNK_SIZE = 24_000;
	private static final long PHOTO_UPLOAD_INTER_CHUNK_DELAY_MS = 60L;
	private static final int MAX_QUEUED_PHOTO_UPLOADS = 8;
	private static final int MAX_PENDING_SNAP_REQUESTS = 8;
	/**
	 * One worker thread with at most 8 waiting uploads. When the worker is busy and 8 are waiting,
	 * execute throws RejectedExecutionException and the capture is dropped. The thread is a daemon
	 * so it never keeps the game process alive.
	 */
	private static final ThreadPoolExecutor UPLOAD_SCHEDULER = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<>(MAX_QUEUED_PHOTO_UPLOADS),
			runnable ->
			{
				Thread thread = new Thread(runnable, "mc17101-photo-upload");
				thread.setDaemon(true);
				return thread;
			});
	/**
	 * Bumped by invalidateSession. An upload keeps the value it saw at capture time and stops
	 * sending once the counter has moved on.
	 */
	private static final AtomicInteger PHOTO_SESSION_GENERATION = new AtomicInteger();
	/**
	 * Time of the last queue-full warning, so the log gets at most one warning per 10 seconds.
	 */
	private static final AtomicLong LAST_UPLOAD_QUEUE_WARNING = new AtomicLong();

	private static class SnapRequest
	{
		int entityId;
		long photoId;
		SnapRequest(int id, long pid) { this.entityId = id; this.photoId = pid; }
	}

	/**
	 * The head of this queue is the snap in progress. It stays queued until finishSnap or a skip
	 * polls it, so the 8-slot limit includes the active snap.
	 */
	private static final Queue<SnapRequest> snapQueue = new ArrayBlockingQueue<>(MAX_PENDING_SNAP_REQUESTS);

	// Delay (ticks) between re-centering on the camera and capturing the frame.
	// -1 means no snap is counting down; at 0 the next tick starts awaiting the frame.
	private static int snapDelayTicks = -1;
	private static long snapPhotoId = 0L;
	private static int snapEntityId = -1;
	private static boolean snapAwaitingFrame = false;
	private static int snapAwaitTicks = 0;
	// Give up on a frame that never renders after this many ticks.
	private static final int SNAP_FRAME_WAIT_TICKS = 20;
	// Viewpoint/GUI state saved for each snap and restored when it finishes.
	private static EntityLivingBase prevRenderViewEntity = null;
	private static boolean prevHideGUI = false;
	private static int prevThirdPerson = 0;

	// Freecam held after a photo is taken. prevRenderViewEntity is independently
	// saved/restored around each snap so a freecam-held viewpoint never clobbers it.
	private static int freecamEntityId = -1;
	private static Entity freecamPlayer = null;
	private static EntityLivingBase freecamPrevViewEntity = null;
	private static int freecamPrevThirdPerson = 0;
	private static boolean freecamPrevHideGUI = false;
	private static boolean freecamIgnoreInitialSneak = false;

	private static final AtomicInteger STAT_CAPTURES = new AtomicInteger();
	private static final AtomicLong STAT_CAPTURE_NANOS = new AtomicLong();
	private static final AtomicInteger STAT_UPLOAD_DROPS = new AtomicInteger();

	private CameraClient() {}

	/** Entity id the player is viewing through after snapping, or -1. */
	public static int freecamEntityId() { return freecamEntityId; }

	/** Whether the player is currently held in the camera freecam view. */
	public static boolean isFreecamActive() { return freecamEntityId != -1; }

	/**
	 * Enter freecam at a camera. Saves the real viewpoint the first time, so repeated calls never
	 * clobber it.
	 */
	public static void startFreecam(int entityId)
	{
		Minecraft mc = Minecraft.func_71410_x();
		if (freecamEntityId == -1)
		{
			freecamPrevViewEntity = mc.field_71451_h;
			freecamPrevThirdPerson = mc.field_71474_y.field_74320_O;
			freecamPrevHideGUI = mc.field_71474_y.field_74319_N;
		}
		freecamEntityId = entityId;
		freecamPlayer = mc.field_71439_g;
		freecamIgnoreInitialSneak = true;
		if (mc.field_71441_e != null)
		{
			Entity cam = mc.field_71441_e.func_73045_a(entityId);
			if (cam instanceof EntityCamera) CameraController.onEnterFreecam((EntityCamera) cam);
		}
	}

	/** Leave freecam, restoring the real viewpoint. */
	public static void stopFreecam()
	{
		Minecraft mc = Minecraft.func_71410_x();
		if (freecamPrevViewEntity != null && !freecamPrevViewEntity.field_70128_L
				&& freecamPrevViewEntity.field_70170_p == mc.field_71441_e)
			mc.field_71451_h = freecamPrevViewEntity;
		else
			mc.field_71451_h = mc.field_71439_g;
		mc.field_71474_y.field_74320_O = freecamPrevThirdPerson;
		mc.field_71474_y.field_74319_N = freecamPrevHideGUI;
		if (prevRenderViewEntity != null)
		{
			// A snap in progress restores these values when it finishes.
			prevRenderViewEntity = mc.field_71451_h;
			prevThirdPerson = freecamPrevThirdPerson;
			prevHideGUI = freecamPrevHideGUI;
		}
		freecamPrevViewEntity = null;
		freecamEntityId = -1;
		freecamPlayer = null;
		freecamIgnoreInitialSneak = false;
		CameraController.onExitFreecam();
	}

	/**
	 * Request a screenshot of the given camera to be delivered to the photo at {@code photoId}.
	 * If a capture is already queued, this one slots in behind it; a full queue drops the request.
	 * The player is re-centered on the camera a few ticks later.
	 */
	public static void scheduleSnap(int entityId, long photoId)
	{
		// A full queue makes offer return false, and the request is dropped without notice.
		if (!snapQueue.offer(new SnapRequest(entityId, photoId))) return;
		if (snapDelayTicks < 0) startNextSnap();
	}

	/** Whether a queued camera snapshot is still being captured. */
	public static boolean isSnapCapturePending() { return snapDelayTicks >= 0 || snapAwaitingFrame; }

	private static void startNextSnap()
	{
		// peek, not poll: the request must stay at the head while it is being captured.
		SnapRequest req = snapQueue.peek();
		if (req != null)
		{
			snapPhotoId = req.photoId;
			snapEntityId = req.entityId;
			// With 3, two END ticks bring the count to 1. The next START switches the view to the
			// camera, and two more END ticks start the frame wait. The camera view is therefore in
			// place for at least one full tick before a frame is grabbed.
			snapDelayTicks = 3;
		}
	}

	@SubscribeEvent
	public void onClientTick(TickEvent.ClientTickEvent event)
	{
		Minecraft mc = Minecraft.func_71410_x();

		if (event.phase == TickEvent.Phase.START)
		{
			// --- Camera snap ---
			if (snapDelayTicks == 1)
			{
				if (mc.field_71441_e != null)
				{
					Entity camEntity = mc.field_71441_e.func_73045_a(snapEntityId);
					if (camEntity instanceof EntityCamera)
					{
						// Save what the snap overrides so finishSnap can put it back. The view is
						// forced to first person with the GUI hidden, so the grab shows only the
						// camera's world view.
						prevRenderViewEntity = mc.field_71451_h;
						mc.field_71451_h = (EntityLivingBase) camEntity;
						prevThirdPerson = mc.field_71474_y.field_74320_O;
						mc.field_71474_y.field_74320_O = 0;
						prevHideGUI = mc.field_71474_y.field_74319_N;
						mc.field_71474_y.field_74319_N = true;
					}
					else
					{
						// Camera no longer exists — skip this snap.
						snapDelayTicks = -1;
						// Without the poll, startNextSnap would pick the same dead request again
						// and retry it forever.
						snapQueue.poll();
						startNextSnap();
					}
				}
				else
				{
					// Left the world before the camera could be viewed.
					snapDelayTicks = -1;
					snapQueue.poll();
					startNextSnap();
				}
			}

			// --- Freecam: re-center on the camera every tick it is held ---
			if (freecamEntityId != -1 && mc.field_71441_e != null && mc.field_71439_g != null)
			{
				Entity camEntity = mc.field_71441_e.func_73045_a(freecamEntityId);
				// Freecam ends when the camera is gone or dead, when the player instance changed
				// since freecam began, or when the player's health is 0 or less.
				if (!(camEntity instanceof EntityCamera) || camEntity.field_70128_L
						|| mc.field_71439_g != freecamPlayer || mc.field_71439_g.func_110143_aJ() <= 0.0F)
				{
					stopFreecam();
				}
				else
				{
					// Stay centered on the camera unless a queued snap is using the
					// render-view viewpoint.
					if (mc.field_71451_h != camEntity && !isSnapCapturePending())
					{
						mc.field_71451_h = (EntityLivingBase) camEntity;
						mc.field_71474_y.field_74320_O = 0;
						mc.field_71474_y.field_74319_N = true;
					}

					// Ignore the sneak key that may still be down when freecam starts;
					// once it is released, one real press ends freecam.
					if (!mc.field_71439_g.func_70093_af())
					{
						freecamIgnoreInitialSneak = false;
					}
					else if (!freecamIgnoreInitialSneak)
					{
						stopFreecam();
					}
				}
			}
		}

		if (event.phase == TickEvent.Phase.END)
		{
			// START runs before END in a tick, so the == 1 check above sees the value before this
			// decrement.
			if (snapDelayTicks > 0)
			{
				snapDelayTicks--;
			}
			else if (snapDelayTicks == 0)
			{
				// Defer the actual framebuffer grab to the next rendered frame so this camera's
				// viewpoint has been drawn.
				snapDelayTicks = -1;
				snapAwaitingFrame = true;
				snapAwaitTicks = 0;
			}
			else if (snapAwaitingFrame)
			{
				// After more than 20 END ticks without a matching frame, the snap finishes without
				// a capture so the queue cannot stall.
				if (++snapAwaitTicks > SNAP_FRAME_WAIT_TICKS) finishSnap(false); // frame never came
			}
		}
	}

	@SubscribeEvent
	public void onRenderTick(TickEvent.RenderTickEvent event)
	{
		// Only the END of a render tick is used, after the frame has been drawn into the
		// framebuffer.
		if (event.phase != TickEvent.Phase.END || !snapAwaitingFrame) return;
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71441_e == null || mc.field_71439_g == null) { finishSnap(false); return; }
		Entity camEntity = mc.field_71441_e.func_73045_a(snapEntityId);
		// Keep waiting while the camera is missing or not yet the viewpoint. The client tick
		// timeout ends the wait.
		if (camEntity == null || camEntity.field_70128_L || mc.field_71451_h != camEntity) return;
		finishSnap(true);
	}

	/**
	 * Grab the finished frame, deliver it to the photo, then restore the real viewpoint and
	 * start the next queued snap. {@code capture} is false when we bailed without a clean frame.
	 */
	private static void finishSnap(boolean capture)
	{
		snapAwaitingFrame = false;
		snapAwaitTicks = 0;
		// Capture happens before the view is restored, while the framebuffer still holds the
		// camera's frame.
		if (capture) capturePhoto(snapPhotoId);

		Minecraft mc = Minecraft.func_71410_x();
		// During freecam the camera stays the viewpoint; only the GUI state is handed back.
		// Otherwise restore the pre-snap real viewpoint.
		if (freecamEntityId == -1)
		{
			if (prevRenderViewEntity != null)
			{
				// The saved view is used only if it is still alive and in the current world.
				// Otherwise the view falls back to the player.
				if (!prevRenderViewEntity.field_70128_L && prevRenderViewEntity.field_70170_p == mc.field_71441_e)
					mc.field_71451_h = prevRenderViewEntity;
				else
					mc.field_71451_h = mc.field_71439_g;
				mc.field_71474_y.field_74319_N = prevHideGUI;
				mc.field_71474_y.field_74320_O = prevThirdPerson;
				prevRenderViewEntity = null;
			}
		}
		else
		{
			// In freecam the third-person setting stays at the freecam value, and the saved
			// viewpoint is simply discarded.
			mc.field_71474_y.field_74319_N = prevHideGUI;
			prevRenderViewEntity = null;
		}

		// The head is removed whatever the outcome, so each request is attempted once.
		snapQueue.poll();
		startNextSnap();
	}

	/**
	 * Capture the current GL framebuffer, deliver it to the photo at {@code photoId} and queue
	 * its PNG upload to the server.
	 */
	private static void capturePhoto(long photoId)
	{
		try
		{
			long captureStartedAt = System.nanoTime();
			Minecraft mc = Minecraft.func_71410_x();
			Framebuffer fbo = mc.func_147110_a();

			BufferedImage img = ScreenshotMemoryHelper.capture(mc.field_71443_c, mc.field_71440_d, fbo);
			// A null image means no delivery and no upload. The caller still finishes the snap.
			if (img == null) return;

			CameraController.applyFilter(img);
			ClientPhotoManager.registerCapturedPhoto(photoId, img);
			STAT_CAPTURES.incrementAndGet();
			STAT_CAPTURE_NANOS.addAndGet(System.nanoTime() - captureStartedAt);

			// The generation is read on the capturing thread, before the upload is queued.
			int generation = PHOTO_SESSION_GENERATION.get();
			Runnable upload = () ->
			{
				try
				{
					if (generation != PHOTO_SESSION_GENERATION.get()) return;
					ByteArrayOutputStream encoded = new ByteArrayOutputStream(65536);
					// PNG encoding runs on the upload thread, not the render thread.
					if (!ImageIO.write(img, "PNG", encoded)) throw new IOException("No PNG ImageIO writer available");
					byte[] data = encoded.toByteArray();
					if (generation != PHOTO_SESSION_GENERATION.get()) return;
					int totalChunks = (int) Math.ceil((double) data.length / PHOTO_UPLOAD_CHUNK_SIZE);
					for (int i = 0; i < totalChunks; i++)
					{
						if (generation != PHOTO_SESSION_GENERATION.get()) return;
						final int chunkIndex = i;
						final int start = i * PHOTO_UPLOAD_CHUNK_SIZE;
						final int length = Math.min(PHOTO_UPLOAD_CHUNK_SIZE, data.length - start);
						final byte[] chunkData = new byte[length];
						System.arraycopy(data, start, chunkData, 0, length);
						final long id = photoId;
						final int total = totalChunks;
						// The generation is checked again when the queued send runs, because the
						// session may change between queuing and running.
						Minecraft.func_71410_x().func_152344_a(() ->
						{
							if (generation == PHOTO_SESSION_GENERATION.get())
								NetworkHandler.sendToServer(
										new MessageUploadPhotoChunk(id, chunkIndex, total, chunkData));
						});
						// Sleeping paces the chunks. An interrupt here ends the upload without
						// sending the rest.
						Thread.sleep(PHOTO_UPLOAD_INTER_CHUNK_DELAY_MS);
					}
				}
				catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
				}
				catch (Exception ex)
				{
					OnePointSevenMod.LOG.warn("Photo upload failed", ex);
				}
			};
			try
			{
				UPLOAD_SCHEDULER.execute(upload);
			}
			catch (RejectedExecutionException queueFull)
			{
				STAT_UPLOAD_DROPS.incrementAndGet();
				long now = System.currentTimeMillis();
				long previousWarning = LAST_UPLOAD_QUEUE_WARNING.get();
				// compareAndSet lets only one caller log per 10-second window. The first warning
				// is immediate because the stored time starts at 0.
				if (now - previousWarning >= 10_000L
						&& LAST_UPLOAD_QUEUE_WARNING.compareAndSet(previousWarning, now))
					OnePointSevenMod.LOG.warn("Photo upload queue is full; dropping a camera capture");
			}
		}
		catch (Exception e)
		{
			OnePointSevenMod.LOG.warn("Camera snap failed", e);
		}
	}

	/** All queued screenshots belong to the old world session and must not contact the new server. */
	public static void invalidateSession()
	{
		// Incrementing first makes a running upload stop at its next check. Clearing removes
		// uploads not yet started.
		PHOTO_SESSION_GENERATION.incrementAndGet();
		UPLOAD_SCHEDULER.getQueue().clear();
	}

	/** Drop every client-side photo/camera transient on leaving a world. */
	public static void clearAfterDisconnect()
	{
		Minecraft mc = Minecraft.func_71410_x();
		// Freecam's saved settings take priority. A snap taken during freecam saved the freecam
		// values, not the player's originals.
		boolean hadFreecam = freecamEntityId != -1 || freecamPrevViewEntity != null;
		if (hadFreecam)
		{
			mc.field_71474_y.field_74320_O = freecamPrevThirdPerson;
			mc.field_71474_y.field_74319_N = freecamPrevHideGUI;
		}
		else if (prevRenderViewEntity != null)
		{
			mc.field_71474_y.field_74320_O = prevThirdPerson;
			mc.field_71474_y.field_74319_N = prevHideGUI;
		}
		mc.field_71451_h = mc.field_71439_g;

		snapQueue.clear();
		snapDelayTicks = -1;
		snapAwaitingFrame = false;
		snapAwaitTicks = 0;
		snapPhotoId = 0L;
		snapEntityId = -1;
		prevRenderViewEntity = null;

		freecamEntityId = -1;
		freecamPrevViewEntity = null;
		freecamIgnoreInitialSneak = false;
		CameraController.onExitFreecam();
		CameraController.resetTransientEffects();
	}

	public static String photoStatsForTest()
	{
		int captures = STAT_CAPTURES.get();
		// Average in whole milliseconds; 3 captures totalling 45,000,000 ns give 15. The zero
		// check avoids dividing by zero.
		return "captures " + captures + " (avg "
				+ (captures == 0 ? 0L : STAT_CAPTURE_NANOS.get() / captures / 1_000_000L)
				+ " ms on the render thread), upload queue " + UPLOAD_SCHEDULER.getQueue().size()
				+ ", captures dropped " + STAT_UPLOAD_DROPS.get() + ", snaps queued " + snapQueue.size();
	}
}
