package com.talvatra.mc17101.canvas;

import com.talvatra.mc17101.entity.item.EntityCanvas;

import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.StatCollector;

/**
 * Reading and writing the canvas data carried by a canvas item stack.
 */
public final class CanvasItem {

	/** Name of the compound holding the canvas data on the stack. */
	public static final String TAG = "BtbCanvas";

	private CanvasItem() {
	}

	/** {@code true} for a stack carrying canvas data. */
	public static boolean isCanvas(ItemStack stack) {
		// Type 10 is the NBT compound type; a TAG of any other type is not a canvas.
		return stack != null
				&& stack.func_77973_b() == Items.field_151159_an
				&& stack.func_77942_o()
				&& stack.func_77978_p().func_150297_b(TAG, 10);
	}

	/** The canvas tag, or {@code null} when the stack isn't a canvas. */
	public static NBTTagCompound tag(ItemStack stack) {
		return isCanvas(stack) ? stack.func_77978_p().func_74775_l(TAG) : null;
	}

	/** The item form of a placed canvas. */
	public static ItemStack of(EntityCanvas canvas) {
		ItemStack stack = new ItemStack(Items.field_151159_an);
		NBTTagCompound tag = new NBTTagCompound();
		tag.func_74772_a("Id", canvas.canvasId());
		// Stored as a byte and clamped to 1..4 on read, so an out-of-range size, even one that
		// wraps negative, reads back as 1 or 4.
		tag.func_74774_a("Wide", (byte) canvas.blocksWide());
		tag.func_74774_a("High", (byte) canvas.blocksHigh());
		// Owner is omitted when there is none.
		if (canvas.owner() != null) tag.func_74778_a("Owner", canvas.owner().toString());
		tag.func_74778_a("Artist", canvas.artistName());
		tag.func_74778_a("Title", canvas.title());
		tag.func_74774_a("Flags", (byte) canvas.flags());
		tag.func_74768_a("Palette", canvas.paletteMask());
		tag.func_74768_a("Bottom", canvas.bottomColor());
		tag.func_74768_a("Seq", canvas.savedSeq());
		// Invited is written only when non-empty; applyTo reads it as a compound list either way.
		if (!canvas.invitedNames().isEmpty()) tag.func_74782_a("Invited", canvas.invitedTag());
		stack.func_77983_a(TAG, tag);
		return stack;
	}

	public static long id(NBTTagCompound tag) {
		return tag.func_74763_f("Id");
	}

	public static int wide(NBTTagCompound tag) {
		// Clamped to 1..4: a missing or zero value gives 1, and 9 gives 4.
		return Math.max(1, Math.min(4, tag.func_74771_c("Wide")));
	}

	public static int high(NBTTagCompound tag) {
		return Math.max(1, Math.min(4, tag.func_74771_c("High")));
	}

	public static boolean isSigned(NBTTagCompound tag) {
		// Bit value 2 of Flags marks a signed canvas.
		return (tag.func_74771_c("Flags") & 2) != 0;
	}

	/** Applies everything the item form carries onto a freshly placed canvas. */
	public static void applyTo(EntityCanvas canvas, NBTTagCompound tag, long id) {
		canvas.setCanvasId(id);
		canvas.setOwner(EntityCanvas.parseUuid(tag.func_74779_i("Owner")), tag.func_74779_i("Artist"));
		canvas.setTitle(tag.func_74779_i("Title"));
		canvas.setFlags(tag.func_74771_c("Flags"));
		canvas.setPaletteMask(tag.func_74762_e("Palette"));
		canvas.setBottomColor(tag.func_74762_e("Bottom"));
		// A negative Seq is raised to 0.
		canvas.setSavedSeq(Math.max(0, tag.func_74762_e("Seq")));
		canvas.readInvited(tag.func_150295_c("Invited", 10));
	}

	/**
	 * Signed-stack name: title and artist.
	 * {@code null} for stacks that aren't signed canvases.
	 */
	public static String signedName(ItemStack stack) {
		NBTTagCompound tag = tag(stack);
		if (tag == null || !isSigned(tag)) return null;
		String title = tag.func_74779_i("Title");
		// An empty title shows the localized untitled text.
		if (title.isEmpty()) title = StatCollector.func_74838_a("btb.canvas.untitled");
		return StatCollector.func_74837_a(
				"btb.canvas.item.signed", new Object[]{title, tag.func_74779_i("Artist")});
	}
}
