package com.talvatra.mc17101.client.gui;

import com.talvatra.mc17101.canvas.CanvasColors;
import com.talvatra.mc17101.canvas.CanvasImage;
import com.talvatra.mc17101.canvas.CanvasOp;
import com.talvatra.mc17101.canvas.CanvasStroke;
import com.talvatra.mc17101.client.canvas.ClientCanvas;
import com.talvatra.mc17101.client.canvas.ClientCanvasManager;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.network.MessageCanvasAction;
import com.talvatra.mc17101.network.MessageCanvasOpen;
import com.talvatra.mc17101.network.MessageCanvasPaint;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiPlayerInfo;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.resources.I18n;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumChatFormatting;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * The canvas painter screen. Ownership decides whether the owner controls
 * (name, lock, sign, clear, invite) are shown.
 */
@SideOnly(Side.CLIENT)
public final class GuiCanvasPainter extends GuiScreen {

	private static final int TOOL_BRUSH = 0;
	private static final int TOOL_PIXEL = 1;
	private static final int TOOL_FILL = 2;
	private static final int TOOL_PICK = 3;
	private static final int TOOL_ERASE = 4;

	/** Shapes a drag can draw. */
	private static final int SHAPE_FREE = 0;
	private static final int SHAPE_LINE = 1;
	private static final int SHAPE_RECT = 2;
	private static final int SHAPE_ELLIPSE = 3;
	private static final String[] SHAPE_KEYS = { "free", "line", "rect", "ellipse" };

	/** Segments for the ellipse outline. */
	private static final int ELLIPSE_SEGMENTS = 48;

	/** Largest free brush. */
	private static final int MAX_BRUSH = 64;

	private static final int[] GRIDS = { 4, 8, 16 };

	/** View scales tried, largest first, when fitting the picture to the area. */
	private static final float[] VIEW_SCALES = { 4f, 3f, 2f, 1.5f, 1f, 0.75f, 0.5f, 0.25f };

	/** Zoom steps, as multiples of {@link #fitScale}. */
	private static final float[] ZOOMS = { 1f, 1.5f, 2f, 3f, 4f, 6f, 8f, 12f, 16f };

	// Panel layout. The panel is fixed; the canvas view takes the rest.
	private static final int PANEL_WIDTH = 128;
	private static final int TOP = 14;
	private static final int BOTTOM = 30;
	private static final int SWATCH = 8;
	private static final int SWATCH_STEP = 9; // 8 px square plus a 1 px gap
	private static final int SWATCH_COLUMNS = 8;

	/** Five shades of every one of the sixteen dyes. */
	private static final int SHADE_SWATCHES = 80;
	/** How many picked colours are remembered. */
	private static final int MAX_PICKED = 8;

	/** How long a destructive action waits for the second click. */
	private static final long CONFIRM_MILLIS = 2500;

	/** Squared distance to the canvas beyond which the screen closes. */
	private static final double MAX_REACH_SQ = 8.0 * 8.0;

	private static final int ID_BRUSH = 1;
	private static final int ID_PIXEL = 2;
	private static final int ID_FILL = 3;
	private static final int ID_PICK = 4;
	private static final int ID_SIZE_SLIDER = 5;
	private static final int ID_OPACITY_SLIDER = 7;
	private static final int ID_GRID = 9;
	private static final int ID_UNDO = 10;
	private static final int ID_REDO = 11;
	/** Toggles the grid lines; ID_GRID cycles the grid size. */
	private static final int ID_GRID_LINES = 12;
	private static final int ID_LOCK = 14;
	private static final int ID_SIGN = 15;
	private static final int ID_CLEAR = 16;
	private static final int ID_ERASE = 17;
	private static final int ID_SHAPE = 18;
	/** Paint a stroke's mirror image as well. */
	private static final int ID_MIRROR = 19;
	private static final int ID_PNG = 20;
	/** Who else may paint. Owner-only, like lock and sign. */
	private static final int ID_INVITE = 21;

	/** Height of one row of the invite list. */
	private static final int INVITE_ROW = 12;

	private final EntityCanvas entity;
	private final ClientCanvas canvas;
	private final boolean owner;
	private final boolean readOnly;

	private int tool = TOOL_BRUSH;
	private int brushSize = 6;
	private int gridIndex = 1;
	/** The shape a bare drag becomes. Static, so it is kept between screens. */
	private static int shape = SHAPE_FREE;
	/** Whether strokes are also drawn mirrored about the vertical centre line. */
	private static boolean mirror = false;
	/** What the stroke in hand is, frozen at press so shift released mid-drag cannot change it. */
	private int strokeShape = SHAPE_FREE;
	/** Paint opacity, 5..100. */
	private int opacityPercent = 100;

	/** Full ARGB. Alpha comes from {@link #opacityPercent}, not from here. */
	private int color = 0xFF000000;
	/** Colours picked off the picture, oldest first. */
	private final java.util.List<Integer> picked = new java.util.ArrayList<Integer>();
	private int scaleFactor = 1;

	// How much of the picture one real pixel covers; where its top-left lands on screen.
	private float viewScale;
	private int viewX, viewY;
	/** An index into {@link #ZOOMS}, so zoom can only ever land on a rung that exists. */
	private int zoomIndex;
	/** Scale that fits the whole picture in the area, before {@link #ZOOMS} is applied. */
	private float fitScale = 1f;
	/** The part of the screen the picture may use, in real pixels. */
	private int areaX, areaY, areaW, areaH;
	private boolean panning;
	private final IdleKeepalive keepalive = new IdleKeepalive();
	/** Dyes unlocked for this player, from the open message. */
	private int unlockedDyes;
	/** Whether the local player is invited to paint. */
	private boolean invited;
	/** Names invited to paint. */
	private final java.util.List<String> invites = new java.util.ArrayList<String>();
	private boolean inviteOpen;
	private GuiButton inviteButton;

	private int panLastX, panLastY;
	private int paletteX, paletteY;
	private int colorBoxX, colorBoxY;
	private int openAllX;

	// The stroke in hand.
	private boolean painting;
	/** Where the drag began; shapes are drawn from it. */
	private int anchorX, anchorY;

	private int lastX = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE;
	private final CanvasOp pendingOp = new CanvasOp();
	private final CanvasOp localOp = new CanvasOp();

	// Widgets.
	private GuiTextField nameField;
	private GuiButton lockButton, signButton, clearButton, undoButton, redoButton, gridButton, gridLinesButton;
	private GuiButton shapeButton, mirrorButton, pngButton;
	private Slider sizeSlider, opacitySlider;
	private final java.util.List<GuiButton> paintButtons = new java.util.ArrayList<GuiButton>();
	/** Whether grid lines are drawn over the picture. */
	private static boolean showGridLines;
	private final java.util.List<GuiButton> toolButtons = new java.util.ArrayList<GuiButton>();
	private long confirmSignUntil;
	private long confirmClearUntil;
	private String lastSentName;

	public GuiCanvasPainter(EntityCanvas entity, ClientCanvas canvas, boolean owner, boolean readOnly, int unlockedDyes) {
		this.entity = entity;
		this.canvas = canvas;
		this.owner = owner;
		this.readOnly = readOnly;
		this.unlockedDyes = unlockedDyes;
		int mask = entity.paletteMask();
		// The lowest dye in the picture's palette mask becomes the starting colour. With an empty
		// mask the colour stays opaque black.
		for (int dye = 0; dye < 16; dye++)
			if (CanvasColors.has(mask, dye)) {
				color = CanvasColors.dye(dye);
				break;
			}
	}

	@Override
	public void func_73866_w_() {
		Keyboard.enableRepeatEvents(true);
		field_146292_n.clear();
		toolButtons.clear();

		ScaledResolution resolution = new ScaledResolution(field_146297_k, field_146297_k.field_71443_c,
				field_146297_k.field_71440_d);
		scaleFactor = resolution.func_78325_e();

		// Real pixels, not scaled ones: that is what GL is addressed in.
		int availableW = (field_146294_l - PANEL_WIDTH - 16) * scaleFactor;
		int availableH = (field_146295_m - TOP - BOTTOM) * scaleFactor;
		// Largest scale at which the whole picture fits; the smallest if none does.
		fitScale = VIEW_SCALES[VIEW_SCALES.length - 1];
		for (float candidate : VIEW_SCALES)
			if (canvas.width * candidate <= availableW && canvas.height * candidate <= availableH) {
				fitScale = candidate;
				break;
			}

		areaX = 8 * scaleFactor;
		areaY = TOP * scaleFactor;
		areaW = availableW;
		areaH = availableH;

		// When zoomed, keep the same canvas point in the centre across a resize;
		// otherwise centre the picture.
		float centreX = viewScale > 0f && zoomIndex > 0 ? (areaX + areaW / 2f - viewX) / viewScale : (float)canvas.width / 2f;
		float centreY = viewScale > 0f && zoomIndex > 0 ? (areaY + areaH / 2f - viewY) / viewScale : (float)canvas.height / 2f;
		viewScale = fitScale * ZOOMS[zoomIndex];
		// Puts canvas point (centreX, centreY) at the middle of the area. clampView then pulls it
		// back if that would leave part of the area uncovered.
		viewX = Math.round(areaX + areaW / 2f - centreX * viewScale);
		viewY = Math.round(areaY + areaH / 2f - centreY * viewScale);
		clampView();

		int px = field_146294_l - PANEL_WIDTH + 4;
		int y = TOP;

		paintButtons.clear();
		toolButtons.add(new GuiButton(ID_BRUSH, px, y, 40, 20, I18n.func_135052_a("btb.canvas.gui.brush")));
		toolButtons.add(new GuiButton(ID_PIXEL, px + 40, y, 40, 20, I18n.func_135052_a("btb.canvas.gui.pixel")));
		toolButtons.add(new GuiButton(ID_FILL, px + 80, y, 40, 20, I18n.func_135052_a("btb.canvas.gui.fill")));
		y += 20;
		toolButtons.add(new GuiButton(ID_PICK, px, y, 40, 20, I18n.func_135052_a("btb.canvas.gui.pick")));
		toolButtons.add(new GuiButton(ID_ERASE, px + 40, y, 40, 20, I18n.func_135052_a("btb.canvas.gui.erase")));
		field_146292_n.addAll(toolButtons);
		// Same row as pick and erase.
		shapeButton = new GuiButton(ID_SHAPE, px + 80, y, 40, 20, "");
		y += 22;

		sizeSlider = new Slider(ID_SIZE_SLIDER, px, y, 120);
		y += 20;
		opacitySlider = new Slider(ID_OPACITY_SLIDER, px, y, 120);
		y += 20;

		gridButton = new GuiButton(ID_GRID, px, y, 50, 20, "");
		gridLinesButton = new GuiButton(ID_GRID_LINES, px + 50, y, 35, 20, "");
		mirrorButton = new GuiButton(ID_MIRROR, px + 85, y, 35, 20, "");
		y += 20;

		undoButton = new GuiButton(ID_UNDO, px, y, 38, 20, I18n.func_135052_a("btb.canvas.gui.undo"));
		redoButton = new GuiButton(ID_REDO, px + 38, y, 38, 20,
				I18n.func_135052_a("btb.canvas.gui.redo"));
		pngButton = new GuiButton(ID_PNG, px + 76, y, 26, 20, I18n.func_135052_a("btb.canvas.gui.png"));

		field_146292_n.add(shapeButton);
		field_146292_n.add(sizeSlider);
		field_146292_n.add(opacitySlider);
		field_146292_n.add(gridButton);
		field_146292_n.add(gridLinesButton);
		field_146292_n.add(mirrorButton);
		field_146292_n.add(undoButton);
		field_146292_n.add(redoButton);
		field_146292_n.add(pngButton);
		paintButtons.add(shapeButton);
		paintButtons.add(sizeSlider);
		paintButtons.add(opacitySlider);
		paintButtons.add(gridButton);
		paintButtons.add(gridLinesButton);
		paintButtons.add(mirrorButton);
		paintButtons.add(undoButton);
		paintButtons.add(redoButton);

		// The colour in hand, beside undo, redo and PNG.
		colorBoxX = px + 104;
		colorBoxY = y + 2;
		y += 22;

		paletteX = px + 24;
		paletteY = y;

		// Bottom strip: the name and the owner controls.
		int by = field_146295_m - BOTTOM + 5;
		// Keep the typed name across a resize.
		String typed = nameField == null ? entity.title() : nameField.func_146179_b();

		// The name field should grow with the panel instead of leaving a needless gap.
		// Compute a width that stays within the panel and the action buttons.
		int right = field_146294_l - PANEL_WIDTH - 4;
		int minName = 60;
		int actionW = 70;
		// On a screen 480 wide, right is 348 and 348 - 276 = 72, which stays inside 60..150. The
		// 276 is the margins, lock (70) and three 60 wide buttons with 4 pixel gaps.
		int fieldW = Math.max(minName, Math.min(150, right - 8 - 6 - actionW - 4 - 60 - 4 - 60 - 4 - 60));

		int lockX = 8 + fieldW + 6;
		// The "open to all" note goes after the buttons.
		openAllX = lockX + actionW + 4 + 60 + 4 + 60 + 4 + 60 + 6;
		nameField = new GuiTextField(field_146289_q, 8, by + 1, fieldW, 18);
		nameField.func_146203_f(32);
		nameField.func_146180_a(typed);
		// Set only once, so a resize does not forget what was last sent.
		if (lastSentName == null) lastSentName = entity.title();

		lockButton = new GuiButton(ID_LOCK, lockX, by, 70, 20, "");
		signButton = new GuiButton(ID_SIGN, lockX + 74, by, 60, 20,
				I18n.func_135052_a("btb.canvas.gui.sign"));
		clearButton = new GuiButton(ID_CLEAR, lockX + 138, by, 60, 20,
				I18n.func_135052_a("btb.canvas.gui.clear"));
		// Offsets 74, 138 and 202 follow from widths 70, 60 and 60 with 4 pixel gaps, the same
		// sums the field width was taken from.
		inviteButton = new GuiButton(ID_INVITE, lockX + 202, by, 60, 20,
				I18n.func_135052_a("btb.canvas.gui.invite"));
		field_146292_n.add(lockButton);
		field_146292_n.add(signButton);
		field_146292_n.add(clearButton);
		field_146292_n.add(inviteButton);

		refreshWidgets();
	}

	/** Centre the picture where it fits the area; elsewhere keep the area covered. */
	private void clampView() {
		int viewW = Math.round(canvas.width * viewScale);
		int viewH = Math.round(canvas.height * viewScale);
		// Once the picture is too big for the area, viewX is held between areaX + areaW - viewW
		// and areaX, so no gap opens at either side. With areaX 16, areaW 400 and viewW 600, viewX
		// stays within -184..16.
		if (viewW <= areaW) viewX = areaX + (areaW - viewW) / 2;
		else viewX = Math.max(areaX + areaW - viewW, Math.min(areaX, viewX));
		if (viewH <= areaH) viewY = areaY + (areaH - viewH) / 2;
		else viewY = Math.max(areaY + areaH - viewH, Math.min(areaY, viewY));
	}

	/** Zoom about one screen point, so the canvas point under it stays put. */
	private void zoomTo(int index, int realX, int realY) {
		index = Math.max(0, Math.min(ZOOMS.length - 1, index));
		// At the clamped end nothing changes, so repeated presses do not re-round the view.
		if (index == zoomIndex) return;
		// This is the canvas point under (realX, realY) before the scale changes. With realX 200,
		// viewX 100 and viewScale 2 it is 50. At scale 4 viewX becomes 200 - 200 = 0, so 50 stays
		// under the cursor unless clampView moves it.
		float pointX = (realX - viewX) / viewScale;
		float pointY = (realY - viewY) / viewScale;
		zoomIndex = index;
		viewScale = fitScale * ZOOMS[index];
		viewX = Math.round(realX - pointX * viewScale);
		viewY = Math.round(realY - pointY * viewScale);
		clampView();
	}

	private void zoomAtCentre(int index) {
		zoomTo(index, areaX + areaW / 2, areaY + areaH / 2);
	}

	private void pan(int dx, int dy) {
		viewX += dx;
		viewY += dy;
		clampView();
	}

	/** Whether a real-pixel point is over the part of the screen the picture lives in. */
	private boolean insideArea(int realX, int realY) {
		return realX >= areaX && realX < areaX + areaW && realY >= areaY && realY < areaY + areaH;
	}

	/** Clips drawing to the picture area, widened by a margin in real pixels. */
	private void beginAreaClip(int margin) {
		// The rectangle is in real pixels. With field_71440_d at 480, areaY 28, areaH 400 and no
		// margin, the scissor's bottom edge is at 480 - 428 = 52.
		GL11.glEnable(GL11.GL_SCISSOR_TEST);
		// GL's origin is the bottom-left; everything here is top-left.
		GL11.glScissor(areaX - margin, field_146297_k.field_71440_d - (areaY + areaH + margin),
				areaW + 2 * margin, areaH + 2 * margin);
	}

	/** May the local player put a pixel down right now. Read-only overrides all else. */
	private boolean canPaint() {
		if (readOnly || entity.isSigned() || !pictureShown()) return false;
		// An invitation lets a player paint past the lock.
		return owner || invited || !entity.isLocked();
	}

	/**
	 * Players in the player list plus anyone already invited, so an invited
	 * player can still be removed after leaving. Sorted by name.
	 */
	private java.util.List<String> inviteCandidates() {
		java.util.List<String> names = new java.util.ArrayList<String>();
		String self = field_146297_k.field_71439_g == null ? "" : field_146297_k.field_71439_g.func_70005_c_();
		if (field_146297_k.func_147114_u() != null)
			for (Object entry : field_146297_k.func_147114_u().field_147303_b) {
				if (!(entry instanceof GuiPlayerInfo))
					continue;
				String name = ((GuiPlayerInfo) entry).field_78831_a;
				// Compared case-insensitively: the local player is left out, and a name listed
				// twice in any case appears once.
				if (name != null && !name.equalsIgnoreCase(self) && indexOfName(names, name) < 0)
					names.add(name);
			}
		// Invited names no longer in the player list are kept, so they can still be removed.
		for (String gone : invites)
			if (indexOfName(names, gone) < 0)
				names.add(gone);
		java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	/** Case-insensitive, as is everything else about usernames. */
	private static int indexOfName(java.util.List<String> names, String name) {
		for (int i = 0; i < names.size(); i++)
			if (names.get(i).equalsIgnoreCase(name))
				return i;
		return -1;
	}

	/** Left edge of the open invite list. */
	private int inviteX() {
		return areaX / scaleFactor + 8;
	}

	private int inviteW() {
		return Math.min(200, areaW / scaleFactor - 16);
	}

	/** The explanation above the names, wrapped to the list's width. */
	private java.util.List<String> inviteHint() {
		return field_146289_q.func_78271_c(I18n.func_135052_a("btb.canvas.gui.invite_hint"),
				inviteW() - 12);
	}

	/** First row of names, below the title and the explanation. */
	private int inviteRowsTop() {
		return areaY / scaleFactor + 8 + 18 + inviteHint().size() * 9 + 4;
	}

	private int inviteRowsShown(int names) {
		// Capped by how many rows fit above the bottom of the picture area.
		int room = ((areaY + areaH) / scaleFactor - 8 - 4 - inviteRowsTop()) / INVITE_ROW;
		// room goes negative on a short area, and the list then shows no rows.
		return Math.max(0, Math.min(names, room));
	}

	private void drawInvites(int mouseX, int mouseY) {
		java.util.List<String> names = inviteCandidates();
		int x0 = inviteX(), w = inviteW(), top = inviteRowsTop();
		int shown = inviteRowsShown(names.size());
		// At least one row of height, to hold the "none" line when nobody is listed.
		int bottom = top + Math.max(1, shown) * INVITE_ROW + 4;
		func_73734_a(x0, areaY / scaleFactor + 8, x0 + w, bottom, 0xE8101010);
		func_73731_b(field_146289_q, I18n.func_135052_a("btb.canvas.gui.invite_title"),
				x0 + 6, areaY / scaleFactor + 13, 0xFFFFFF);
		int y = areaY / scaleFactor + 8 + 18;
		for (String line : inviteHint()) {
			func_73731_b(field_146289_q, line, x0 + 6, y, 0xAAAAAA);
			y += 9;
		}
		if (names.isEmpty()) {
			func_73731_b(field_146289_q, I18n.func_135052_a("btb.canvas.gui.invite_none"),
					x0 + 6, top + 2, 0x888888);
			return;
		}
		for (int i = 0; i < shown; i++) {
			String name = names.get(i);
			boolean on = indexOfName(invites, name) >= 0;
			int rowY = top + i * INVITE_ROW;
			if (mouseX >= x0 && mouseX < x0 + w && mouseY >= rowY && mouseY < rowY + INVITE_ROW)
				func_73734_a(x0 + 2, rowY, x0 + w - 2, rowY + INVITE_ROW, 0x40FFFFFF);
			func_73734_a(x0 + 6, rowY + 2, x0 + 6 + 8, rowY + 10, 0xFF808080);
			func_73734_a(x0 + 6 + 1, rowY + 3, x0 + 6 + 7, rowY + 9, 0xFF202020);
			if (on)
				func_73734_a(x0 + 8, rowY + 4, x0 + 12, rowY + 8, 0xFF55FF55);
			func_73731_b(field_146289_q, name, x0 + 18, rowY + 2, on ? 0x55FF55 : 0xFFFFFF);
		}
	}

	/** A click while the list is open: true if it landed on the panel at all. */
	private boolean clickInvite(int mouseX, int mouseY) {
		int x0 = inviteX(), w = inviteW();
		if (mouseX < x0 || mouseX >= x0 + w || mouseY < areaY / scaleFactor + 8)
			return false;
		java.util.List<String> names = inviteCandidates();
		int top = inviteRowsTop();
		int shown = inviteRowsShown(names.size());
		if (mouseY >= top + Math.max(1, shown) * INVITE_ROW + 4)
			return false;
		// On the panel but off the names: taken anyway, so it does not reach the picture.
		int row = mouseY < top ? -1 : (mouseY - top) / INVITE_ROW;
		if (row < 0 || row >= shown)
			return true;
		String name = names.get(row);
		int at = indexOfName(invites, name);
		// The list changes here at once so the row's mark flips on the click. The next refresh
		// replaces it with the server's list.
		if (at >= 0) {
			invites.remove(at);
			action(10, name); // uninvite
		} else {
			invites.add(name);
			action(9, name); // invite
		}
		return true;
	}

	/** Takes the dye unlocks and invitations from the server's latest message. */
	public void refresh(MessageCanvasOpen message) {
		unlockedDyes = message.unlockedDyes;
		invited = message.invited;
		invites.clear();
		// Replaced wholesale, so local changes made in clickInvite last only until the next
		// message.
		invites.addAll(message.invites);
	}

	/** True once we hold the picture itself. */
	private boolean pictureShown() {
		return canvas.isReady() || canvas.everReady();
	}

	public boolean isFor(int entityId) {
		return entity.func_145782_y() == entityId;
	}

	private void refreshWidgets() {
		// This runs every frame, so visibility follows lock, sign and arrival as they change, and
		// the confirm labels revert once their time has passed.
		boolean paint = canPaint();
		for (GuiButton button : toolButtons) {
			button.field_146125_m = paint;
			// The active tool is shown by its button being disabled.
			button.field_146124_l = toolOf(button.field_146127_k) != tool;
		}
		for (GuiButton button : paintButtons) button.field_146125_m = paint;
		pngButton.field_146125_m = pictureShown();

		gridButton.field_146126_j = I18n.func_135052_a("btb.canvas.gui.grid", GRIDS[gridIndex]);

		gridLinesButton.field_146126_j = I18n.func_135052_a(
				showGridLines ? "btb.canvas.gui.grid_hide" : "btb.canvas.gui.grid_show");

		// Yellow while mirroring, like the axis drawn on the picture.
		mirrorButton.field_146126_j = (mirror ? EnumChatFormatting.YELLOW : "")
				+ I18n.func_135052_a("btb.canvas.gui.mirror");

		shapeButton.field_146126_j =
				I18n.func_135052_a("btb.canvas.gui.shape." + SHAPE_KEYS[shape]);

		sizeSlider.field_146126_j = I18n.func_135052_a("btb.canvas.gui.size", brushSize);
		opacitySlider.field_146126_j = I18n.func_135052_a("btb.canvas.gui.opacity", opacityPercent);
		// Left alone while dragging, so the knob follows the mouse rather than snapping to the
		// rounded size.
		if (!sizeSlider.dragging) sizeSlider.value = sizeToSlider(brushSize);
		if (!opacitySlider.dragging) opacitySlider.value = (opacityPercent - 5f) / 95f;

		// Owner controls, while the picture is unsigned.
		boolean ownerControls = owner && !entity.isSigned();
		lockButton.field_146125_m = ownerControls;
		inviteButton.field_146125_m = ownerControls;
		// The list closes along with its button, so it cannot stay open with no button to close
		// it.
		if (!ownerControls)
			inviteOpen = false;
		// Sign and clear only once the picture has arrived.
		signButton.field_146125_m = ownerControls && pictureShown() && !readOnly;
		clearButton.field_146125_m = ownerControls && pictureShown() && !readOnly;
		lockButton.field_146126_j = I18n.func_135052_a(
				entity.isLocked() ? "btb.canvas.gui.unlock" : "btb.canvas.gui.lock");

		// A second click within CONFIRM_MILLIS confirms.
		long now = System.currentTimeMillis();
		signButton.field_146126_j = I18n.func_135052_a(
				now < confirmSignUntil ? "btb.canvas.gui.sign_confirm" : "btb.canvas.gui.sign");
		clearButton.field_146126_j = I18n.func_135052_a(
				now < confirmClearUntil ? "btb.canvas.gui.clear_confirm" : "btb.canvas.gui.clear");

		nameField.func_146184_c(ownerControls);
	}

	@Override
	public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
		ClientCanvasManager.canvasFor(entity);

		// Follow the mouse while painting, clamped to the picture.
		if (painting && canPaint())
			continueStroke();

		refreshWidgets();
		func_146276_q_();

		// Panel.
		func_73734_a(field_146294_l - PANEL_WIDTH, 0, field_146294_l, field_146295_m, 0xA0000000);
		func_73734_a(0, field_146295_m - BOTTOM, field_146294_l - PANEL_WIDTH, field_146295_m, 0xA0000000);

		drawPicture();
		drawOtherBrushes();
		drawCursor();

		String title = entity.title();
		if (title.isEmpty()) title = I18n.func_135052_a("btb.canvas.untitled");
		func_73732_a(field_146289_q, title, (field_146294_l - PANEL_WIDTH) / 2, 3, 0xFFFFFF);

		// Only worth saying once you have zoomed at all.
		if (zoomIndex > 0)
			func_73731_b(field_146289_q, I18n.func_135052_a("btb.canvas.gui.zoom",
					Math.round(ZOOMS[zoomIndex] * 100)), 8, 3, 0xAAAAAA);

		if (!pictureShown())
			func_73732_a(field_146289_q, I18n.func_135052_a("btb.canvas.gui.loading"),
					(field_146294_l - PANEL_WIDTH) / 2, field_146295_m / 2, 0xFFFFFF);

		int px = field_146294_l - PANEL_WIDTH + 4;
		if (canPaint()) {
			drawPalette(mouseX, mouseY);
		} else {
			String why;
			if (readOnly)
				why = I18n.func_135052_a("btb.canvas.gui.read_only");
			else if (entity.isSigned())
				why = I18n.func_135052_a("btb.canvas.gui.signed_by", entity.artistName());
			else if (entity.isLocked())
				why = I18n.func_135052_a("btb.canvas.gui.locked_by", entity.artistName());
			else
				why = I18n.func_135052_a("btb.canvas.gui.loading");
			field_146289_q.func_78279_b(why, px, TOP, 120, 0xFFFFFF);

			// Say that the picture can be looked at but not painted.
			if (!readOnly && !entity.isSigned() && pictureShown())
				field_146289_q.func_78279_b(I18n.func_135052_a("btb.canvas.gui.view_only"), px, TOP + 24, 120, 0xAAAAAA);
		}

		// Only the owner can name an unsigned picture; everyone else sees who holds it.
		if (owner && !entity.isSigned()) {
			nameField.func_146194_f();
		} else {
			String signature;
			if (entity.isSigned())
				signature = I18n.func_135052_a("btb.canvas.gui.signed_by", entity.artistName());
			else if (entity.isLocked())
				signature = I18n.func_135052_a("btb.canvas.gui.locked_by", entity.artistName());
			else
				signature = I18n.func_135052_a("btb.canvas.gui.open_all");
			func_73731_b(field_146289_q, signature, 8, field_146295_m - BOTTOM + 11, 0xCCCCCC);
		}
		String openAll = I18n.func_135052_a("btb.canvas.gui.open_all");
		if (owner && !entity.isSigned() && !entity.isLocked()
				&& openAllX + field_146289_q.func_78256_a(openAll) <= field_146294_l - PANEL_WIDTH - 2)
			func_73731_b(field_146289_q, openAll, openAllX, field_146295_m - BOTTOM + 11, 0xAAAAAA);

		super.func_73863_a(mouseX, mouseY, partialTicks);

		// Above the buttons, which would otherwise be drawn across the names.
		if (inviteOpen)
			drawInvites(mouseX, mouseY);
		// Above the buttons too, or the tooltip is hidden behind them.
		if (canPaint())
			drawPaletteTooltip(mouseX, mouseY);
	}

	private void drawPicture() {
		int viewW = Math.round(canvas.width * viewScale);
		int viewH = Math.round(canvas.height * viewScale);

		GL11.glPushMatrix();
		// View coordinates are real pixels, so the matrix undoes the GUI scale for all drawing
		// here.
		GL11.glScalef(1.0f / scaleFactor, 1.0f / scaleFactor, 1.0f);

		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glColor4f(0.25f, 0.25f, 0.25f, 1.0f);
		Tessellator tessellator = Tessellator.field_78398_a;
		// A grey border around the picture.
		int border = 2 * scaleFactor;
		// The clip is widened by the border so the border survives while the picture fits. Once
		// the picture overflows the area, the border is cut off with it.
		beginAreaClip(border);
		tessellator.func_78382_b();
		tessellator.func_78377_a(viewX - border, viewY + viewH + border, field_73735_i);
		tessellator.func_78377_a(viewX + viewW + border, viewY + viewH + border, field_73735_i);
		tessellator.func_78377_a(viewX + viewW + border, viewY - border, field_73735_i);
		tessellator.func_78377_a(viewX - border, viewY - border, field_73735_i);
		tessellator.func_78381_a();
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		ClientCanvasManager.bind(canvas);

		tessellator.func_78382_b();
		tessellator.func_78374_a(viewX, viewY + viewH, field_73735_i, 0.0, 1.0);
		tessellator.func_78374_a(viewX + viewW, viewY + viewH, field_73735_i, 1.0, 1.0);
		tessellator.func_78374_a(viewX + viewW, viewY, field_73735_i, 1.0, 0.0);
		tessellator.func_78374_a(viewX, viewY, field_73735_i, 0.0, 0.0);
		tessellator.func_78381_a();

		if (showGridLines)
			drawGridLines(viewW, viewH);

		// The axis strokes are reflected about.
		if (mirror && canPaint()) {
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			GL11.glEnable(GL11.GL_BLEND);
			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
			GL11.glColor4f(1.0f, 0.85f, 0.2f, 0.6f);
			GL11.glLineWidth(1.0f);
			// The axis lies between pixels width / 2 - 1 and width / 2, matching the cx to width -
			// 1 - cx reflection.
			float axis = viewX + canvas.width / 2f * viewScale;
			GL11.glBegin(GL11.GL_LINES);
			GL11.glVertex2f(axis, viewY);
			GL11.glVertex2f(axis, viewY + viewH);
			GL11.glEnd();
			GL11.glDisable(GL11.GL_BLEND);
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}

		GL11.glDisable(GL11.GL_SCISSOR_TEST);
		GL11.glPopMatrix();
	}

	/**
	 * Lines along the current pixel grid, in faint black, every fourth one
	 * stronger.
	 */
	private void drawGridLines(int viewW, int viewH) {
		int cell = GRIDS[gridIndex];
		// A 4 grid at view scale 0.75 is 3 real pixels apart, so it is skipped.
		float step = cell * viewScale;
		// Skipped when the lines would be less than four real pixels apart.
		if (step < 4f)
			return;
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glLineWidth(1.0f);
		GL11.glBegin(GL11.GL_LINES);
		// Every fourth line stronger, so the cells can still be counted.
		int verticals = canvas.width / cell;
		for (int i = 1; i < verticals; i++) {
			GL11.glColor4f(0f, 0f, 0f, i % 4 == 0 ? 0.45f : 0.25f);
			// The half pixel puts each one-pixel line on a pixel's centre rather than on its edge.
			float x = viewX + i * step + 0.5f;
			GL11.glVertex2f(x, viewY);
			GL11.glVertex2f(x, viewY + viewH);
		}
		int horizontals = canvas.height / cell;
		for (int i = 1; i < horizontals; i++) {
			GL11.glColor4f(0f, 0f, 0f, i % 4 == 0 ? 0.45f : 0.25f);
			float y = viewY + i * step + 0.5f;
			GL11.glVertex2f(viewX, y);
			GL11.glVertex2f(viewX + viewW, y);
		}
		GL11.glEnd();
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}

	/**
	 * Shows what the next click will paint before painting it: the cell of the
	 * pixel tool, the pixel of the fill, the circle of the brush.
	 */
	private void drawCursor() {
		if (!canPaint() || tool == TOOL_PICK) return;

		int mx = realMouseX();
		int my = realMouseY();
		int cx = canvasX(mx);
		int cy = canvasY(my);
		if (!canvas.image.contains(cx, cy) || !insideArea(mx, my)) return;

		GL11.glPushMatrix();
		GL11.glScalef(1.0f / scaleFactor, 1.0f / scaleFactor, 1.0f);
		// Clipped to the picture area.
		beginAreaClip(0);

		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glColor4f(1.0f, 1.0f, 1.0f, 0.85f);
		GL11.glLineWidth(1.0f);

		int kind = tool == TOOL_PIXEL ? 1 : (tool == TOOL_FILL ? 2 : 0);
		outline(kind, strokeSize(), cx, cy);
		// The mirrored position, dimmer.
		if (mirror && tool != TOOL_PICK) {
			GL11.glColor4f(1f, 1f, 1f, 0.45f);
			// Reflected about the axis drawn in drawPicture: cx 0 on a picture 64 wide goes to 63.
			outline(kind, strokeSize(), canvas.width - 1 - cx, cy);
		}

		GL11.glDisable(GL11.GL_SCISSOR_TEST);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		GL11.glPopMatrix();
	}

	/** The outline a paint would leave at a point: the pixel tool's cell, a single pixel, or the brush's circle. */
	private void outline(int kind, int size, int cx, int cy) {
		GL11.glBegin(GL11.GL_LINE_LOOP);
		if (kind == 1) {
			int g = Math.max(1, size);
			// floorDiv snaps to the grid cell holding the pixel. cx 13 on an 8 grid outlines the
			// cell from 8 to 16, and negative cx still lands in the right cell.
			float x0 = viewX + Math.floorDiv(cx, g) * g * viewScale;
			float y0 = viewY + Math.floorDiv(cy, g) * g * viewScale;
			float s = g * viewScale;
			GL11.glVertex2f(x0, y0);
			GL11.glVertex2f(x0 + s, y0);
			GL11.glVertex2f(x0 + s, y0 + s);
			GL11.glVertex2f(x0, y0 + s);
		} else if (kind == 2) {
			// At least two real pixels, so it stays visible when zoomed out.
			float x0 = viewX + cx * viewScale;
			float y0 = viewY + cy * viewScale;
			float s = Math.max(2f, viewScale);
			GL11.glVertex2f(x0, y0);
			GL11.glVertex2f(x0 + s, y0);
			GL11.glVertex2f(x0 + s, y0 + s);
			GL11.glVertex2f(x0, y0 + s);
		} else {
			// At least 1.5 real pixels, so a size 1 brush stays visible when zoomed out.
			float radius = Math.max(size * viewScale / 2f, 1.5f);
			float centreX = viewX + (cx + 0.5f) * viewScale;
			float centreY = viewY + (cy + 0.5f) * viewScale;
			for (int i = 0; i < 32; i++) {
				double angle = i * Math.PI * 2 / 32;
				GL11.glVertex2f(centreX + (float) Math.cos(angle) * radius,
						centreY + (float) Math.sin(angle) * radius);
			}
		}
		GL11.glEnd();
	}

	/** How long another player's brush stays shown after it was last reported. */
	private static final long OTHER_BRUSH_NANOS = 1500000000L;

	/** Other players' brushes, fading out, with their names above them. */
	private void drawOtherBrushes() {
		if (canvas.brushes.isEmpty() || field_146297_k.field_71441_e == null) return;
		long now = System.nanoTime();
		int self = field_146297_k.field_71439_g == null ? -1 : field_146297_k.field_71439_g.func_145782_y();

		// Collected so the names are drawn after the scaled matrix is popped.
		java.util.List<int[]> labels = new java.util.ArrayList<int[]>();
		java.util.List<String> names = new java.util.ArrayList<String>();

		GL11.glPushMatrix();
		GL11.glScalef(1.0f / scaleFactor, 1.0f / scaleFactor, 1.0f);
		beginAreaClip(0);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glLineWidth(2.0f);

		java.util.Iterator<java.util.Map.Entry<Integer, ClientCanvas.Brush>> it =
				canvas.brushes.entrySet().iterator();
		while (it.hasNext()) {
			java.util.Map.Entry<Integer, ClientCanvas.Brush> entry = it.next();
			ClientCanvas.Brush brush = entry.getValue();
			long age = now - brush.nanos;
			// Expired brushes are removed from canvas.brushes itself, through the iterator, while
			// being drawn.
			if (age > OTHER_BRUSH_NANOS) {
				it.remove();
				continue;
			}
			if (entry.getKey() == self) continue; // we have one of our own, drawn live
			// The fade is linear: 750 ms after the last report the alpha is 0.5.
			float alpha = 1f - (float) age / OTHER_BRUSH_NANOS;
			GL11.glColor4f(
					((brush.color >> 16) & 0xFF) / 255f,
					((brush.color >> 8) & 0xFF) / 255f,
					(brush.color & 0xFF) / 255f,
					alpha);
			outline(brush.type, brush.size, brush.x, brush.y);
			// The mirrored brush.
			if (brush.mirror)
				outline(brush.type, brush.size, canvas.width - 1 - brush.x, brush.y);
			net.minecraft.entity.Entity body = field_146297_k.field_71441_e.func_73045_a(entry.getKey());
			if (body != null) {
				// Name position in GUI pixels, above the brush.
				labels.add(new int[] {
						Math.round((viewX + (brush.x + 0.5f) * viewScale) / scaleFactor),
						Math.round((viewY + brush.y * viewScale) / scaleFactor - 12),
						Math.round(alpha * 255)});
				names.add(body.func_70005_c_());
			}
		}
		GL11.glLineWidth(1.0f);
		GL11.glDisable(GL11.GL_SCISSOR_TEST);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		GL11.glPopMatrix();

		// Names in white, faded with the brush; nearly invisible ones are skipped.
		for (int i = 0; i < labels.size(); i++) {
			int[] at = labels.get(i);
			// Alpha under 8 of 255 is skipped, which is roughly the last 47 ms of the fade.
			if (at[2] < 8) continue;
			String text = names.get(i);
			func_73731_b(field_146289_q, text, at[0] - field_146289_q.func_78256_a(text) / 2, at[1],
					(at[2] << 24) | 0xFFFFFF);
		}
	}

	/** How many swatches there are right now. Picked colours come and go. */
	private int swatchCount() {
		return SHADE_SWATCHES + picked.size();
	}

	/** What swatch {@code i} paints with. */
	private int swatchColor(int i) {
		return i >= SHADE_SWATCHES ? picked.get(i - SHADE_SWATCHES) : CanvasColors.shade(swatchDye(i), i % 40 / SWATCH_COLUMNS);
	}

	/** The dye behind swatch {@code i}, or -1 for a picked colour. */
	private static int swatchDye(int i) {
		if (i >= SHADE_SWATCHES) return -1;
		// Two blocks of five rows: each column is one dye, each row one shade.
		return i / 40 * SWATCH_COLUMNS + i % SWATCH_COLUMNS;
	}

	/** The swatch of a dye's middle shade. */
	private static int dyeSwatch(int dye) {
		// This is the inverse of swatchDye at shade 2: dye 13 gives 1 * 40 + 16 + 5 = 61.
		return dye / SWATCH_COLUMNS * SWATCH_COLUMNS * 5 + 2 * SWATCH_COLUMNS + dye % SWATCH_COLUMNS;
	}

	private int swatchX(int i) {
		int column = i < SHADE_SWATCHES ? i % SWATCH_COLUMNS : (i - SHADE_SWATCHES) % SWATCH_COLUMNS;
		return paletteX + column * SWATCH_STEP;
	}

	private int swatchY(int i) {
		// Shade rows 0..9 come first, and picked colours start on row 10. MAX_PICKED equals
		// SWATCH_COLUMNS, so they fill one row at most. Row 10 lands at paletteY + 90 + 2.
		int row = i < SHADE_SWATCHES ? i / SWATCH_COLUMNS : 10 + (i - SHADE_SWATCHES) / SWATCH_COLUMNS;
		// A pixel's gap after each block of five rows.
		return paletteY + row * SWATCH_STEP + Math.min(2, row / 5);
	}

	/** Whether swatch {@code i} is a dye the player may not paint with yet. */
	private boolean locked(int i) {
		int dye = swatchDye(i);
		// A dye counts as unlocked if either the player's unlocks or the picture's own palette has
		// it.
		return dye >= 0 && !CanvasColors.has(unlockedDyes | entity.paletteMask(), dye);
	}

	/** A small padlock drawn over the swatch's colour. */
	private static void drawLock(int x, int y) {
		func_73734_a(x, y, x + SWATCH, y + SWATCH, 0xB0181818);
		int lx = x + 2, ly = y + 1;
		func_73734_a(lx + 1, ly, lx + 3, ly + 1, 0xFFC8C8C8);     // shackle top
		func_73734_a(lx, ly + 1, lx + 1, ly + 3, 0xFFC8C8C8);     // shackle left
		func_73734_a(lx + 3, ly + 1, lx + 4, ly + 3, 0xFFC8C8C8); // shackle right
		func_73734_a(lx, ly + 3, lx + 4, ly + 6, 0xFFC8C8C8);     // body
	}

	/** The swatch under the mouse, or -1. One test, shared by clicks and the tooltip. */
	private int swatchAt(int mouseX, int mouseY) {
		for (int i = 0; i < swatchCount(); i++) {
			int x = swatchX(i);
			int y = swatchY(i);
			if (mouseX >= x && mouseX < x + SWATCH && mouseY >= y && mouseY < y + SWATCH) return i;
		}
		return -1;
	}

	private void drawPalette(int mouseX, int mouseY) {
		int hover = swatchAt(mouseX, mouseY);
		for (int i = 0; i < swatchCount(); i++) {
			int x = swatchX(i);
			int y = swatchY(i);
			int swatch = swatchColor(i);
			boolean selected = swatch == color;
			func_73734_a(x - 1, y - 1, x + SWATCH + 1, y + SWATCH + 1,
					selected ? -1 : (hover == i ? 0xFFAAAAAA : 0xFF000000));
			func_73734_a(x, y, x + SWATCH, y + SWATCH, swatch);
			if (locked(i)) drawLock(x, y);
		}

		// The colour currently in hand, and the opacity that goes with it.
		func_73734_a(colorBoxX - 1, colorBoxY - 1, colorBoxX + 17, colorBoxY + 17, 0xFFFFFFFF);
		drawChecker(colorBoxX, colorBoxY, colorBoxX + 16, colorBoxY + 16);
		func_73734_a(colorBoxX, colorBoxY, colorBoxX + 16, colorBoxY + 16,
				(opacity() << 24) | (color & 0xFFFFFF));

		drawPreview();
	}

	/** A checkerboard, so opacity reads as transparency rather than as darkness. */
	private static void drawChecker(int x0, int y0, int x1, int y1) {
		for (int y = y0; y < y1; y += 4)
			for (int x = x0; x < x1; x += 4)
				func_73734_a(x, y, Math.min(x + 4, x1), Math.min(y + 4, y1),
						((x - x0) / 4 + (y - y0) / 4) % 2 == 0 ? 0xFFC8C8C8 : 0xFF7C7C7C);
	}

	/**
	 * What the next stroke will look like: the brush at its size and opacity,
	 * below the palette.
	 */
	private void drawPreview() {
		int x0 = field_146294_l - PANEL_WIDTH + 4;
		// This sits below eleven swatch rows, the ten shade rows plus the one of picked colours:
		// 11 * 9 = 99. The 2 is the block gaps and the 4 a margin.
		int y0 = paletteY + (SHADE_SWATCHES / SWATCH_COLUMNS + 1) * SWATCH_STEP + 2 + 4;
		int x1 = x0 + PANEL_WIDTH - 8;
		int y1 = Math.min(field_146295_m - 4, y0 + 48);
		// When the bottom buttons reach into the panel, stay above the bottom strip;
		// with no room left there is no preview.
		if (inviteButton.field_146128_h + inviteButton.field_146120_f > field_146294_l - PANEL_WIDTH)
			y1 = Math.min(y1, field_146295_m - BOTTOM);
		if (y1 - y0 < 10) return;

		func_73734_a(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFFFFFFFF);
		drawChecker(x0, y0, x1, y1);

		int s = scaleFactor;
		float left = x0 * s, top = y0 * s, right = x1 * s, bottom = y1 * s;
		float centreX = (left + right) / 2f;
		float centreY = (top + bottom) / 2f;
		GL11.glPushMatrix();
		GL11.glScalef(1.0f / s, 1.0f / s, 1.0f);
		// Culling off so the winding of the shapes does not matter; restored afterwards.
		boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		GL11.glDisable(GL11.GL_CULL_FACE);
		GL11.glEnable(GL11.GL_SCISSOR_TEST);
		GL11.glScissor(x0 * s, field_146297_k.field_71440_d - y1 * s, (x1 - x0) * s, (y1 - y0) * s);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

		// What will actually be laid down; the eraser shows the background colour.
		int paint = strokeColor();
		GL11.glColor4f(((paint >> 16) & 0xFF) / 255f, ((paint >> 8) & 0xFF) / 255f,
				(paint & 0xFF) / 255f, strokeOpacity() / 255f);

		if (tool == TOOL_BRUSH || tool == TOOL_ERASE) {
			// Never under 0.75 real pixels of radius, so a tiny brush still shows.
			float radius = Math.max(0.75f, brushSize * viewScale / 2f);
			GL11.glBegin(GL11.GL_TRIANGLE_FAN);
			GL11.glVertex2f(centreX, centreY);
			for (int i = 0; i <= 32; i++) {
				double angle = -i * Math.PI * 2 / 32;
				GL11.glVertex2f(centreX + (float) Math.cos(angle) * radius,
						centreY + (float) Math.sin(angle) * radius);
			}
			GL11.glEnd();
		} else {
			// Fill and the picker get an unbounded half size, so once clamped their preview fills
			// the whole box. The pixel tool shows one grid cell at the current view scale.
			float half = tool == TOOL_PIXEL ? Math.max(0.5f, GRIDS[gridIndex] * viewScale / 2f) : Float.MAX_VALUE;
			float qx0 = Math.max(left, centreX - half);
			float qx1 = Math.min(right, centreX + half);
			float qy0 = Math.max(top, centreY - half);
			float qy1 = Math.min(bottom, centreY + half);
			GL11.glBegin(GL11.GL_QUADS);
			GL11.glVertex2f(qx0, qy1);
			GL11.glVertex2f(qx1, qy1);
			GL11.glVertex2f(qx1, qy0);
			GL11.glVertex2f(qx0, qy0);
			GL11.glEnd();
		}

		GL11.glDisable(GL11.GL_BLEND);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glDisable(GL11.GL_SCISSOR_TEST);
		if (cull) GL11.glEnable(GL11.GL_CULL_FACE);
		GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		GL11.glPopMatrix();
	}

	private void drawPaletteTooltip(int mouseX, int mouseY) {
		int i = swatchAt(mouseX, mouseY);
		int dye = i < 0 ? -1 : swatchDye(i);
		if (dye < 0) return;
		java.util.List<String> lines = new java.util.ArrayList<String>();
		lines.add(new ItemStack(Items.field_151100_aR, 1, dye).func_82833_r());
		if (locked(i))
			for (Object line : field_146289_q.func_78271_c(
					I18n.func_135052_a("btb.canvas.gui.no_colours"), 160))
				lines.add(EnumChatFormatting.GRAY + String.valueOf(line));
		drawHoveringText(lines, mouseX, mouseY, field_146289_q);
		// Turn standard item lighting back off after the tooltip.
		RenderHelper.func_74518_a();
	}

	private int realMouseX() {
		return Mouse.getX();
	}

	private int realMouseY() {
		// Mouse y counts up from the bottom, and the -1 makes the top row 0. With field_71440_d at
		// 480, a Mouse.getY() of 479 gives 0.
		return field_146297_k.field_71440_d - Mouse.getY() - 1;
	}

	private int canvasX(int realX) {
		// floor rather than a cast, so a point just left of the picture gives -1, not 0, and fails
		// contains.
		return (int) Math.floor((realX - viewX) / viewScale);
	}

	private int canvasY(int realY) {
		return (int) Math.floor((realY - viewY) / viewScale);
	}

	@Override
	protected void func_73864_a(int mouseX, int mouseY, int button) {
		keepalive.input();

		// An open list is on top of the picture, so it takes the click first.
		if (inviteOpen && button == 0 && clickInvite(mouseX, mouseY))
			return;

		super.func_73864_a(mouseX, mouseY, button);
		// While the invitations are open, a click does nothing else.
		if (inviteOpen)
			return;
		// Focus or unfocus the name field.
		if (owner && !entity.isSigned())
			nameField.func_146192_a(mouseX, mouseY, button);

		// A click on a swatch takes its colour.
		if (canPaint() && button == 0 && clickSwatch(mouseX, mouseY))
			return;

		// Only clicks over the picture area go further.
		if (!insideArea(realMouseX(), realMouseY())) return;

		// The middle button is the grabbing hand. Left belongs to painting.
		if (button == 2) {
			// Panning starts only inside the area. It ends on release of button 2 wherever the
			// mouse is.
			panning = true;
			panLastX = realMouseX();
			panLastY = realMouseY();
			return;
		}

		int cx = canvasX(realMouseX());
		int cy = canvasY(realMouseY());
		if (!canvas.image.contains(cx, cy) || mouseX >= field_146294_l - PANEL_WIDTH
				|| mouseY >= field_146295_m - BOTTOM) return;

		// Right-click picking comes before the permission check, so it works without paint
		// permission.
		if (button == 1) { // right click picks the colour under the cursor.
			pick(cx, cy);
			return;
		}
		if (button != 0 || !canPaint()) return;

		switch (tool) {
			case TOOL_FILL: fillAt(cx, cy); break;
			case TOOL_PICK: pick(cx, cy); break;
			default: beginStroke(cx, cy);
		}
	}

	/** Fills from a point; shown locally at once, then sent. */
	private void fillAt(int cx, int cy) {
		CanvasOp fill = new CanvasOp();
		// One op holds the whole fill, flagged begin and end, type 2 and size 1 whatever the
		// brush. Mirror goes with it.
		fill.reset(2, color, 1, opacity());
		fill.mirror = mirror;
		fill.begin = true;
		fill.end = true;
		fill.addPoint(cx, cy);
		// Applied locally before sending, so the fill shows at once.
		canvas.localStroke().apply(fill);
		send(fill);
	}

	/**
	 * A click on the palette. A locked swatch takes the click without changing
	 * the colour.
	 *
	 * @return true if it was a swatch.
	 */
	private boolean clickSwatch(int mouseX, int mouseY) {
		int i = swatchAt(mouseX, mouseY);
		if (i < 0) return false;
		if (locked(i)) return true; // the hover-tooltip says why

		color = swatchColor(i);
		// Taking a colour switches the eraser and the picker back to the brush.
		if (tool == TOOL_ERASE || tool == TOOL_PICK) tool = TOOL_BRUSH;
		return true;
	}

	private void pick(int cx, int cy) {
		// Picked colours are always opaque.
		int colour = canvas.image.get(cx, cy) | 0xFF000000;
		// A colour already on any swatch, picked ones included, is not added again. Beyond
		// MAX_PICKED the oldest go first.
		if (!onSwatch(colour)) {
			picked.add(colour);
			while (picked.size() > MAX_PICKED)
				picked.remove(0);
		}
		color = colour;
		if (tool == TOOL_PICK) tool = TOOL_BRUSH;
	}

	/** So repicking something already in reach does not fill the palette with itself. */
	private boolean onSwatch(int color) {
		for (int i = 0; i < swatchCount(); i++)
			if (swatchColor(i) == color) return true;
		return false;
	}

	@Override
	protected void func_146273_a(int mouseX, int mouseY, int button, long held) {
		keepalive.input();
		if (panning) {
			// The view moves by exactly the mouse delta in real pixels, then is clamped.
			int x = realMouseX(), y = realMouseY();
			pan(x - panLastX, y - panLastY);
			panLastX = x;
			panLastY = y;
		} else if (painting) {
			continueStroke();
		}
	}

	@Override
	protected void func_146286_b(int mouseX, int mouseY, int button) {
		super.func_146286_b(mouseX, mouseY, button);
		if (button == 2) panning = false;
		if (button == 0 && painting) endStroke();
	}

	@Override
	public void func_146274_d() {
		super.func_146274_d();
		int wheel = Mouse.getEventDWheel();
		if (wheel == 0) return;
		keepalive.input();
		if (func_146271_m()) {
			// Zoom about the cursor, so what you are pointing at stays pointed at.
			int x = realMouseX(), y = realMouseY();
			// When the cursor is off the picture area, zoom anchors at the area's centre.
			if (!insideArea(x, y)) {
				x = areaX + areaW / 2;
				y = areaY + areaH / 2;
			}
			zoomTo(zoomIndex + (wheel > 0 ? 1 : -1), x, y);
			return;
		}
		// The plain wheel changes size only when painting is allowed. Ctrl with the wheel zooms
		// regardless.
		if (!canPaint()) return;
		stepSize(wheel > 0 ? 1 : -1);
	}

	private int opacity() {
		// 5% is round(12.75) = 13 of 255, and 100% is 255. The floor of 1 keeps the alpha from
		// ever reaching 0.
		return Math.max(1, Math.min(255, Math.round(opacityPercent * 255 / 100f)));
	}

	/** The type of the stroke that will be drawn if a click happens now: 1 for the pixel tool, else 0. */
	private int strokeType() {
		// The eraser is a brush stroke too; only strokeColor and strokeOpacity set it apart.
		return tool == TOOL_PIXEL ? 1 : 0;
	}

	private int strokeSize() {
		return tool == TOOL_PIXEL ? GRIDS[gridIndex] : brushSize;
	}

	/** The eraser paints the background colour at full opacity. */
	private int strokeColor() {
		return tool == TOOL_ERASE ? entity.bottomColor() : color;
	}

	private int strokeOpacity() {
		return tool == TOOL_ERASE ? 255 : opacity();
	}

	private void prepare(CanvasOp op) {
		op.reset(strokeType(), strokeColor(), strokeSize(), strokeOpacity());
		op.mirror = mirror;
	}

	private void beginStroke(int cx, int cy) {
		painting = true;
		// Held shift makes a line; releasing it mid-drag does not reshape the stroke.
		strokeShape = func_146272_n() ? SHAPE_LINE : shape;
		anchorX = cx;
		anchorY = cy;
		lastX = cx;
		lastY = cy;
		prepare(pendingOp);
		pendingOp.begin = true;
		// A free stroke paints its first point at once. A shape shows only a preview until
		// release.
		if (strokeShape == SHAPE_FREE) {
			pendingOp.addPoint(cx, cy);
			applyLocal(cx, cy, true);
		} else {
			previewShape(cx, cy);
		}
	}

	/** The outline from the anchor to (cx, cy), as points for a polyline. */
	private void addShapePath(CanvasOp op, int kind, int cx, int cy) {
		int x0 = anchorX, y0 = anchorY;
		if (kind == SHAPE_RECT) {
			op.addPoint(x0, y0);
			op.addPoint(cx, y0);
			op.addPoint(cx, cy);
			op.addPoint(x0, cy);
			op.addPoint(x0, y0);
		} else if (kind == SHAPE_ELLIPSE) {
			float midX = (x0 + cx) / 2f;
			float midY = (y0 + cy) / 2f;
			float rx = Math.abs(cx - x0) / 2f;
			float ry = Math.abs(cy - y0) / 2f;
			for (int i = 0; i <= ELLIPSE_SEGMENTS; i++) {
				double angle = i * Math.PI * 2 / ELLIPSE_SEGMENTS;
				op.addPoint(Math.round(midX + (float) Math.cos(angle) * rx),
						Math.round(midY + (float) Math.sin(angle) * ry));
			}
		} else {
			op.addPoint(x0, y0);
			op.addPoint(cx, cy);
		}
	}

	private void continueStroke() {
		// Clamped, not rejected: a drag that leaves the picture keeps painting along its nearest
		// edge.
		int cx = Math.max(0, Math.min(canvas.width - 1, canvasX(realMouseX())));
		int cy = Math.max(0, Math.min(canvas.height - 1, canvasY(realMouseY())));
		continueStrokeAt(cx, cy);
	}

	private void continueStrokeAt(int cx, int cy) {
		if (cx == lastX && cy == lastY) return;
		lastX = cx;
		lastY = cy;

		if (strokeShape != SHAPE_FREE) {
			// Shapes are only previewed until the stroke ends.
			previewShape(cx, cy);
			return;
		}

		// When addPoint refuses the point, what is pending is sent first and the point is retried
		// in the emptied op, so it is not dropped at the seam.
		if (!pendingOp.addPoint(cx, cy)) {
			flush(false);
			pendingOp.addPoint(cx, cy);
		}
		applyLocal(cx, cy, false);
	}

	private void endStroke() {
		painting = false;
		if (strokeShape != SHAPE_FREE) {
			CanvasStroke stroke = canvas.localStroke();
			stroke.revert(); // take out the preview before putting the real thing in
			// prepare resets pendingOp, so the whole shape goes out as one op flagged both begin
			// and end. Nothing left from the drag is kept.
			prepare(pendingOp);
			pendingOp.begin = true;
			pendingOp.end = true;
			addShapePath(pendingOp, strokeShape, lastX, lastY);
			stroke.apply(pendingOp);
			send(pendingOp);
			// pendingOp is reused by the next stroke, so its points are cleared once the shape is
			// sent.
			pendingOp.count = 0;
			strokeShape = SHAPE_FREE;
			return;
		}
		if (pendingOp.count == 0) pendingOp.addPoint(lastX, lastY); // a single click
		flush(true);
		// The local stroke is ended only after its last op has been sent.
		canvas.localStroke().end();
	}

	private void abandonStroke() {
		painting = false;
		strokeShape = SHAPE_FREE;
		pendingOp.count = 0;
		pendingOp.begin = false;
		pendingOp.end = false;
	}

	/** Paint our own stroke immediately; everyone else learns of it on the network. */
	private void applyLocal(int cx, int cy, boolean begin) {
		prepare(localOp);
		localOp.begin = begin;
		// prepare resets localOp on every call, so it holds just this one point, and begin is true
		// only for the press.
		localOp.addPoint(cx, cy);
		canvas.localStroke().apply(localOp);
	}

	/** Redraw the preview from scratch: wipe what it touched, paint the outline as it is now. */
	private void previewShape(int cx, int cy) {
		CanvasStroke stroke = canvas.localStroke();
		// Each call first undoes the previous preview through the local stroke, so moving the
		// mouse replaces the outline instead of piling outlines up.
		stroke.revert();
		prepare(localOp);
		localOp.begin = true;
		addShapePath(localOp, strokeShape, cx, cy);
		stroke.apply(localOp);
	}

	/** Send what is pending; {@code end} marks the last op of the stroke. */
	private void flush(boolean end) {
		if (pendingOp.count == 0) {
			if (!end) return;
			pendingOp.addPoint(lastX, lastY);
		}
		pendingOp.end = end;
		send(pendingOp);
		// Only the first op of a stroke carries begin; every later flush goes out with it cleared,
		// and only the last has end set.
		pendingOp.begin = false;
		pendingOp.end = false;
		pendingOp.count = 0;
	}

	private void send(CanvasOp op) {
		// pendingOp is cleared straight after sending, so the message is given op.copy() rather
		// than the live op.
		NetworkHandler.sendToServer(new MessageCanvasPaint(entity.func_145782_y(), op.copy(),
				ClientCanvasManager.nextTag(canvas)));
	}

	private void action(int action, String name) {
		NetworkHandler.sendToServer(new MessageCanvasAction(entity.func_145782_y(), action, name));
	}

	@Override
	protected void func_146284_a(GuiButton button) {
		long now = System.currentTimeMillis();
		switch (button.field_146127_k) {
			case ID_BRUSH:
			case ID_PIXEL:
			case ID_FILL:
			case ID_PICK:
			case ID_ERASE: tool = toolOf(button.field_146127_k); break;
			// Cycles 4, 8, 16 and back to 4.
			case ID_GRID: gridIndex = (gridIndex + 1) % GRIDS.length; break;
			case ID_GRID_LINES: showGridLines = !showGridLines; break;
			// shape is static, so the choice lasts past this screen.
			case ID_SHAPE: shape = (shape + 1) % SHAPE_KEYS.length; break;
			case ID_MIRROR: mirror = !mirror; break;
			case ID_PNG: savePng(); break;
			case ID_INVITE: inviteOpen = !inviteOpen; break;
			case ID_UNDO: undo(); break;
			case ID_REDO: redo(); break;
			case ID_LOCK:
				action(entity.isLocked() ? 5 : 4, ""); // unlock : lock
				break;
			case ID_CLEAR:
				// A second click within CONFIRM_MILLIS sends the action. Any other click only arms
				// the window for 2.5 s.
				if (now < confirmClearUntil) {
					confirmClearUntil = 0;
					// Finish the stroke in hand first.
					if (painting) endStroke();
					action(3, "");
				} else {
					confirmClearUntil = now + CONFIRM_MILLIS;
				}
				break;
			case ID_SIGN:
				if (now < confirmSignUntil) {
					confirmSignUntil = 0;
					if (painting) endStroke();
					action(7, nameField.func_146179_b());
					lastSentName = nameField.func_146179_b();
				} else {
					confirmSignUntil = now + CONFIRM_MILLIS;
				}
				break;
		}
	}

	/** Steps the brush size, or the grid size for the pixel tool. */
	private void stepSize(int direction) {
		if (tool == TOOL_PIXEL) {
			gridIndex = Math.max(0, Math.min(GRIDS.length - 1, gridIndex + direction));
			return;
		}
		// Multiplicative, but always at least one step.
		int size = direction > 0 ? Math.max(brushSize + 1, Math.round(brushSize * 1.25f)) :
				Math.min(brushSize - 1, Math.round(brushSize / 1.25f));
		// From 6, stepping up gives max(7, round(7.5)) = 8 and stepping down gives min(5,
		// round(4.8)) = 5. Stepping down from 1 gives 0, which is raised back to 1.
		brushSize = Math.max(1, Math.min(MAX_BRUSH, size));
	}

	private static int toolOf(int buttonId) {
		switch (buttonId) {
			case ID_PIXEL: return TOOL_PIXEL;
			case ID_FILL: return TOOL_FILL;
			case ID_PICK: return TOOL_PICK;
			case ID_ERASE: return TOOL_ERASE;
			default: return TOOL_BRUSH;
		}
	}

	/** Free brush sizes are spaced logarithmically across the slider. */
	private static float sizeToSlider(int size) {
		// Size 1 sits at 0, 8 at 0.5 and 64 at 1. sliderToSize is the inverse, rounded and clamped
		// to 1..MAX_BRUSH.
		return (float) (Math.log(Math.max(1, size)) / Math.log(MAX_BRUSH));
	}

	private static int sliderToSize(float value) {
		return Math.max(1, Math.min(MAX_BRUSH, Math.round((float) Math.pow(MAX_BRUSH, value))));
	}

	/** A slider drawn on a button: the brush size or the opacity. */
	private final class Slider extends GuiButton {
		float value;
		boolean dragging;

		Slider(int id, int x, int y, int width) {
			super(id, x, y, width, 20, "");
		}

		@Override
		public int func_146114_a(boolean mouseOver) {
			return 0;
		}

		private void slideTo(int mouseX) {
			// There is a 4 pixel inset at each end. On a slider 120 wide at x 100, mouseX 104
			// gives 0 and 216 gives 1.
			value = Math.max(0f, Math.min(1f, (mouseX - (field_146128_h + 4)) / (float) (field_146120_f - 8)));
			// Opacity maps 0..1 to 5..100. This is the inverse of the (percent - 5) / 95 in
			// refreshWidgets.
			if (field_146127_k == ID_SIZE_SLIDER)
				brushSize = sliderToSize(value);
			else
				// Never below 5%.
				opacityPercent = Math.max(5, Math.min(100, Math.round(5 + value * 95)));
		}

		@Override
		protected void func_146119_b(Minecraft mc, int mouseX, int mouseY) {
			if (!field_146125_m) return;
			if (dragging) slideTo(mouseX);
			GL11.glColor4f(1f, 1f, 1f, 1f);
			// The knob is 8 wide, drawn as two 4 pixel halves, so at value 1 its right edge meets
			// the slider's right edge.
			int knob = field_146128_h + (int) (value * (field_146120_f - 8));
			func_73729_b(knob, field_146129_i, 0, 66, 4, 20);
			func_73729_b(knob + 4, field_146129_i, 196, 66, 4, 20);
		}

		@Override
		public boolean func_146116_c(Minecraft mc, int mouseX, int mouseY) {
			// A press on the slider jumps the knob to the mouse and starts a drag that lasts until
			// func_146118_a.
			if (!super.func_146116_c(mc, mouseX, mouseY)) return false;
			slideTo(mouseX);
			dragging = true;
			return true;
		}

		@Override
		public void func_146118_a(int mouseX, int mouseY) {
			dragging = false;
		}
	}

	/**
	 * Writes the picture as a PNG to the client's screenshots folder, named after
	 * its title and the time, and links the file in chat.
	 *
	 * @return the file, or null if writing it failed (see the chat line for why).
	 */
	private File savePng() {
		try {
			File directory = new File(field_146297_k.field_71412_D, "screenshots");
			// mkdirs runs only when the folder is missing, and its failure is raised as an
			// IOException naming the path.
			if (!directory.isDirectory() && !directory.mkdirs())
				throw new java.io.IOException(directory.getPath());

			// Keeps letters, digits, spaces, underscores and hyphens, then turns spaces into
			// underscores, so "My: Art!" becomes "My_Art". An empty result falls back to "canvas".
			String title = entity.title().replaceAll("[^\\p{L}\\p{N} _-]", "").trim().replace(' ', '_');
			if (title.isEmpty()) title = "canvas";
			String stamp = new java.text.SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new java.util.Date());
			File file = new File(directory, "canvas_" + title + "_" + stamp + ".png");

			// From the local image, not the GL texture.
			byte[] png = CanvasImage.encodePng(canvas.width, canvas.height, canvas.image.pixels);
			java.nio.file.Files.write(file.toPath(), png);

			net.minecraft.util.ChatComponentText link = new net.minecraft.util.ChatComponentText(file.getName());
			link.func_150256_b().func_150241_a(new net.minecraft.event.ClickEvent(
					net.minecraft.event.ClickEvent.Action.OPEN_FILE, file.getAbsolutePath()));
			link.func_150256_b().func_150228_d(Boolean.TRUE);
			field_146297_k.field_71439_g.func_145747_a(
					new net.minecraft.util.ChatComponentTranslation("btb.canvas.png_saved", link));
			return file;
		} catch (Exception failure) {
			field_146297_k.field_71439_g.func_145747_a(new net.minecraft.util.ChatComponentTranslation(
					"btb.canvas.png_failed", String.valueOf(failure)));
			return null;
		}
	}

	public void setMirrorForTest(boolean on) { mirror = on; }

	public void eraseForTest(int size, int fromX, int fromY, int toX, int toY) {
		if (!canPaint()) return;
		tool = TOOL_ERASE;
		brushSize = size;
		beginStroke(fromX, fromY);
		// Steps run along the longer axis, so (0,0) to (10,4) reaches (5,2) on step 5. Equal ends
		// give no steps, and only the press is painted.
		int steps = Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY));
		for (int step = 1; step <= steps; step++)
			continueStrokeAt(fromX + (toX - fromX) * step / steps,
					fromY + (toY - fromY) * step / steps);
		endStroke();
		tool = TOOL_BRUSH;
	}

	public void shapeForTest(int kind, int color, int size, int fromX, int fromY, int toX, int toY) {
		if (!canPaint()) return;
		int was = shape;
		shape = kind;
		tool = TOOL_BRUSH;
		this.color = color | 0xFF000000;
		opacityPercent = 100;
		brushSize = size;
		beginStroke(fromX, fromY);
		continueStrokeAt(toX, toY);
		endStroke();
		// The static shape is put back, so later screens keep the user's choice.
		shape = was;
	}

	public String slidersForTest() {
		return sliderToSize(0f) + "," + sliderToSize(0.5f) + "," + sliderToSize(1f) + " " + Math.round(5f) + ","
				+ Math.round(100f);
	}

	public File savePngForTest() {
		return savePng();
	}

	public boolean showsBrushForTest(int entityId) {
		return canvas.brushes.containsKey(entityId);
	}

	/** Ownership, paint permission, picture state, view and palette, in one line. */
	public String describeForTest() {
		return "owner " + owner + ", canPaint " + canPaint() + ", ready " + canvas.isReady()
				+ ", seq " + canvas.seq() + ", view " + viewX + "," + viewY + " x" + viewScale
				+ ", swatches " + paletteForTest();
	}

	/**
	 * Zooms to a step about the area's centre and reports which canvas pixel
	 * was there before and after.
	 */
	public String zoomForTest(int index, boolean gridLines) {
		showGridLines = gridLines;
		int x = areaX + areaW / 2;
		int y = areaY + areaH / 2;
		String before = canvasX(x) + "," + canvasY(y);
		zoomTo(index, x, y);
		return "zoom " + Math.round(ZOOMS[zoomIndex] * 100) + "%, " + before
				+ " -> " + canvasX(x) + "," + canvasY(y);
	}

	/** Swatch and picked colour counts. */
	public String paletteForTest() {
		return swatchCount() + " swatches, " + picked.size() + " picked";
	}

	/** Selects a dye the way a click on its middle shade does. */
	public int clickDyeForTest(int dye) {
		return clickSwatchForTest(dyeSwatch(dye));
	}

	/** A dye's five shades, as RRGGBB. */
	public String shadesForTest(int dye) {
		StringBuilder text = new StringBuilder();
		for (int shade = 0; shade < 5; shade++) {
			if (shade > 0) text.append(' ');
			text.append(String.format("%06X", CanvasColors.shade(dye, shade) & 0xFFFFFF));
		}
		return text.toString();
	}

	/** Feeds a key to the key handler. */
	public void keyForTest(char character, int key) {
		func_73869_a(character, key);
	}

	public long keepalivePingForTest() {
		return keepalive.lastPingMillisForTest();
	}

	public String pickForTest(int cx, int cy) {
		int before = swatchCount();
		pick(cx, cy);
		return before + " -> " + swatchCount() + ", colour " + String.format("%06X", color & 0xFFFFFF);
	}

	/** The names the list would show, with the real sort and the real merge. */
	public java.util.List<String> invitesListForTest(boolean open) {
		inviteOpen = open;
		return inviteCandidates();
	}

	/** Whether the invite button is visible. */
	public boolean inviteButtonShownForTest() {
		return inviteButton != null && inviteButton.field_146125_m;
	}

	/** The dyes this screen lets the player paint with. */
	public int unlockedDyesForTest() {
		return unlockedDyes | entity.paletteMask();
	}

	public int clickSwatchForTest(int i) {
		clickSwatch(swatchX(i) + SWATCH / 2, swatchY(i) + SWATCH / 2);
		return color;
	}

	public void strokeForTest(boolean pixelTool, int color, int size, int opacityPercent, int fromX, int fromY, int toX, int toY) {
		if (!canPaint()) return;
		tool = pixelTool ? TOOL_PIXEL : TOOL_BRUSH;
		this.color = color | 0xFF000000;
		// Clamped to 10..100, not the slider's 5..100.
		this.opacityPercent = Math.max(10, Math.min(100, opacityPercent));
		if (pixelTool) {
			for (int i = 0; i < GRIDS.length; i++)
				if (GRIDS[i] == size) gridIndex = i;
		} else {
			brushSize = Math.max(1, Math.min(MAX_BRUSH, size));
		}
		beginStroke(fromX, fromY);
		// A step per pixel along the longer axis.
		int steps = Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY));
		for (int step = 1; step <= steps; step++)
			continueStrokeAt(fromX + (toX - fromX) * step / steps,
					fromY + (toY - fromY) * step / steps);
		endStroke();
	}

	public void fillForTest(int color, int cx, int cy) {
		if (!canPaint()) return;
		this.color = color | 0xFF000000;
		fillAt(cx, cy);
	}

	public void actionForTest(int action, String text) {
		if (painting) endStroke();
		action(action, text);
	}

	public void nameForTest(String name) {
		if (nameField == null) return;
		nameField.func_146180_a(name);
		commitName();
	}

	private void undo() {
		if (painting) endStroke();
		action(2, "");
	}

	private void redo() {
		if (painting) endStroke();
		action(8, "");
	}

	@Override
	protected void func_73869_a(char character, int key) {
		keepalive.input();
		// Escape closes the invite list before it closes the screen.
		if (key == Keyboard.KEY_ESCAPE && inviteOpen) {
			inviteOpen = false;
			return;
		}
		if (key == Keyboard.KEY_ESCAPE) {
			super.func_73869_a(character, key);
			return;
		}
		// While the name field has focus, every key but escape goes to it, so tool letters type
		// instead of switching tools.
		if (nameField.func_146206_l() && owner && !entity.isSigned()) {
			if (key == Keyboard.KEY_RETURN) {
				commitName();
				nameField.func_146195_b(false);
			} else nameField.func_146201_a(character, key);
			return;
		}

		// Arrow keys pan; +, - and 0 zoom about the centre.
		int step = 32 * scaleFactor;
		// Arrows move the view the opposite way. Left shifts the picture right by 32 GUI pixels,
		// times the scale factor, to show more of its left side.
		if (key == Keyboard.KEY_LEFT) pan(step, 0);
		else if (key == Keyboard.KEY_RIGHT) pan(-step, 0);
		else if (key == Keyboard.KEY_UP) pan(0, step);
		else if (key == Keyboard.KEY_DOWN) pan(0, -step);
		else if (key == Keyboard.KEY_EQUALS || key == Keyboard.KEY_ADD) zoomAtCentre(zoomIndex + 1);
		else if (key == Keyboard.KEY_MINUS || key == Keyboard.KEY_SUBTRACT) zoomAtCentre(zoomIndex - 1);
		else if (key == Keyboard.KEY_0 || key == Keyboard.KEY_NUMPAD0) zoomAtCentre(0);
		else {
			if (!canPaint()) return;
			// Ctrl+Shift+Z or Ctrl+Y redo; Ctrl+Z undoes.
			if ((key == Keyboard.KEY_Z && func_146271_m() && func_146272_n()) || (key == Keyboard.KEY_Y && func_146271_m())) redo();
			else if (key == Keyboard.KEY_Z && func_146271_m()) undo();
			// [ and ] step the brush size.
			else if (key == Keyboard.KEY_LBRACKET) stepSize(-1);
			else if (key == Keyboard.KEY_RBRACKET) stepSize(1);
			else if (key == Keyboard.KEY_B) tool = TOOL_BRUSH;
			else if (key == Keyboard.KEY_P) tool = TOOL_PIXEL;
			else if (key == Keyboard.KEY_F) tool = TOOL_FILL;
			else if (key == Keyboard.KEY_I) tool = TOOL_PICK;
			else if (key == Keyboard.KEY_E) tool = TOOL_ERASE;
			else if (key == Keyboard.KEY_M) mirror = !mirror;
		}
	}

	private void commitName() {
		String name = nameField.func_146179_b().trim();
		if (name.equals(lastSentName)) return;
		lastSentName = name;
		action(6, name);
	}

	@Override
	public void func_73876_c() {
		nameField.func_146178_a();
		keepalive.tick(field_146297_k);
		// Once painting is no longer allowed, the stroke in hand is dropped, not ended. Nothing
		// further is sent for it.
		if (painting && !canPaint()) abandonStroke();
		// The button is the truth; an event sequence is only a hint about it.
		if (painting && !Mouse.isButtonDown(0)) endStroke();

		// Send the free stroke in hand every tick.
		if (painting && strokeShape == SHAPE_FREE) flush(false);

		// Closes on a dead entity or a missing local player. It also closes beyond a distance of
		// 8, compared squared against MAX_REACH_SQ of 64.
		if (entity.field_70128_L || field_146297_k.field_71439_g == null
				|| field_146297_k.field_71439_g.func_70068_e(entity) > MAX_REACH_SQ) {
			field_146297_k.func_147108_a(null);
		}
	}

	@Override
	public void func_146281_b() {
		Keyboard.enableRepeatEvents(false);
		// The stroke in hand and any typed name are sent before the local stroke is released and
		// action 1 goes out.
		if (painting) endStroke();
		// Send a typed name that has not been committed yet.
		if (owner && !entity.isSigned()) commitName();

		canvas.releaseLocalStroke();
		action(1, "");
	}

	@Override
	public boolean func_73868_f() {
		return false;
	}
}
