/*
 * Represents a wall-hung canvas of 1 to 4 blocks each way whose pixels are kept elsewhere under
 * canvasId. Title, artist, flags, palette mask and save sequence live in the data watcher slots
 * registered in func_70088_a, so their getters and setters read and write those slots; size,
 * owner, bottom colour and the invite map are plain fields. Size, hang position and bottom colour
 * reach clients through writeSpawnData and readSpawnData, which must agree on field order.
 * func_70014_b and func_70037_a save everything under fixed NBT keys, clamping size and reparsing
 * UUIDs on load. Interaction, breaking and removal hand off to ServerCanvasManager, CanvasUnlocks
 * and HistoryRecorder, on the server only.
 */
package com.talvatra.mc17101.entity.item;

import com.talvatra.mc17101.canvas.CanvasItem;

import cpw.mods.fml.common.registry.IEntityAdditionalSpawnData;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

/**
 * A hanging canvas that players can paint on. The entity holds no pixels; it
 * carries a canvas id plus its title, artist, flags and access list.
 */
public class EntityCanvas extends EntityHanging implements IEntityAdditionalSpawnData {

    /**
     * Flags are bits of one byte watcher value and combine by OR, so a locked, signed canvas holds
     * 3.
     */
    public static final int FLAG_LOCKED = 1;
    public static final int FLAG_SIGNED = 2; // signed canvases can no longer be painted
    public static final int FLAG_PAINTED = 4;

    /**
     * Each id names one watcher slot registered in func_70088_a, read back with the matching type:
     * int for sequence and palette, byte for flags, String for title and artist.
     */
    private static final int WATCHER_SEQ    = 10;
    private static final int WATCHER_FLAGS  = 11;
    private static final int WATCHER_PALETTE = 12;
    private static final int WATCHER_TITLE  = 13;
    private static final int WATCHER_ARTIST  = 14;
    /**
     * setTitle cuts longer titles to this many characters, so a 40-character title keeps its first
     * 32.
     */
    public  static final int MAX_TITLE_LENGTH = 32;

    private long canvasId;
    /** Footprint on the wall in blocks, 1 to 4 each way. */
    private int blocksWide = 1;
    private int blocksHigh = 1;
    /**
     * Stays null for a canvas with no owner; isOwner is then false for everyone and the "Owner"
     * key is left out of the save.
     */
    private UUID owner;
    /** Bottom colour, always opaque 0xAARRGGBB; new canvases start light grey. */
    private int bottomColor = 0xFFF0F0F0;

    /** Players invited by the owner, UUID to name; at most MAX_INVITED. */
    private final java.util.Map<UUID, String> invited = new java.util.LinkedHashMap<UUID, String>();
    public static final int MAX_INVITED = 16;

    /**
     * Leaves the size at 1 by 1 until func_70037_a or readSpawnData fills it in.
     */
    public EntityCanvas(World world) {
        super(world);
    }

    /**
     * The superclass constructor runs before these size fields are assigned, so any size it works
     * from is not the real one; the later func_82328_a call redoes the placement with the assigned
     * size.
     */
    public EntityCanvas(World world, int x, int y, int z, int dir, int blocksWide, int blocksHigh) {
        super(world, x, y, z, dir);
        this.blocksWide = blocksWide;
        this.blocksHigh = blocksHigh;
        // Recompute position and bounding box for the real size.
        func_82328_a(dir);
    }

    /**
     * Flags start as FLAG_LOCKED, so a new canvas only lets its owner and invited players paint
     * until it is unlocked.
     */
    @Override
    protected void func_70088_a() {
        this.field_70180_af.func_75682_a(WATCHER_SEQ, 0); // save sequence
        this.field_70180_af.func_75682_a(WATCHER_FLAGS, (byte) FLAG_LOCKED); // locked by default
        this.field_70180_af.func_75682_a(WATCHER_PALETTE, 0); // custom-color slots in use, bits 0..15
        this.field_70180_af.func_75682_a(WATCHER_TITLE, "");
        this.field_70180_af.func_75682_a(WATCHER_ARTIST, "");
    }

    /**
     * Sixteen units per block, so a 3-wide canvas reports 48.
     */
    @Override
    public int func_82329_d() {
        return this.blocksWide * 16; // what EntityHanging surface-origin and AABB math use
    }

    @Override
    public int func_82330_g() {
        return this.blocksHigh * 16;
    }

    public int blocksWide() { return this.blocksWide; }

    public int blocksHigh() { return this.blocksHigh; }

    /**
     * Painting resolution is 128 pixels per block, separate from the 16 per block used for the
     * hanging size; a 2 by 3 canvas is 256 by 384 pixels.
     */
    public int pixelWidth() { return this.blocksWide * 128; }

    public int pixelHeight() { return this.blocksHigh * 128; }

    // Ignore position interpolation updates; the canvas stays where it was placed.
    @Override
    @SideOnly(Side.CLIENT)
    public void func_70056_a(double x, double y, double z, float yaw, float pitch, int n) {
    }

    public long canvasId() { return this.canvasId; }

    public void setCanvasId(long id) { this.canvasId = id; }

    public UUID owner() { return this.owner; }

    /**
     * The owner UUID stays a server-side field while the artist name goes into a watcher slot; a
     * null name is stored as an empty string.
     */
    public void setOwner(UUID owner, String artistName) {
        this.owner = owner;
        this.field_70180_af.func_75692_b(WATCHER_ARTIST, artistName == null ? "" : artistName);
    }

    /** True only when the player's UUID matches the stored owner. */
    public boolean isOwner(net.minecraft.entity.player.EntityPlayer player) {
        return this.owner != null && player != null && this.owner.equals(player.func_110124_au());
    }

    public boolean isInvited(net.minecraft.entity.player.EntityPlayer player) {
        // Keyed by UUID, so a player still counts as invited after a rename.
        return player != null && this.invited.containsKey(player.func_110124_au());
    }

    /** Caps at MAX_INVITED; already-invited players count as success and get their name updated. */
    public boolean invite(java.util.UUID uuid, String name) {
        // Null and the owner's own UUID are refused, so the owner never occupies a slot in the
        // invite list.
        if (uuid == null || uuid.equals(this.owner)) {
            return false;
        }
        // The cap only blocks new entries: with 16 invited, re-inviting one of them updates the
        // name, while a seventeenth player is refused.
        if (!this.invited.containsKey(uuid) && this.invited.size() >= MAX_INVITED) {
            return false;
        }
        this.invited.put(uuid, name);
        return true;
    }

    /** Returns the removed uuid, or null. */
    public java.util.UUID uninvite(String name) {
        // Matches names case-insensitively and takes the first hit in invite order; it returns
        // right after the remove, so the loop never continues on the changed map.
        for (java.util.Map.Entry<java.util.UUID, String> e : this.invited.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) {
                java.util.UUID id = e.getKey();
                this.invited.remove(id);
                return id;
            }
        }
        return null;
    }

    public java.util.List<String> invitedNames() {
        // A copy, so callers cannot change the invite map through it.
        return new java.util.ArrayList<String>(this.invited.values());
    }

    /**
     * Each entry becomes a compound with string "Id" and "Name", the layout readInvited expects.
     */
    public net.minecraft.nbt.NBTTagList invitedTag() {
        net.minecraft.nbt.NBTTagList list = new net.minecraft.nbt.NBTTagList();
        for (java.util.Map.Entry<java.util.UUID, String> e : this.invited.entrySet()) {
            net.minecraft.nbt.NBTTagCompound t = new net.minecraft.nbt.NBTTagCompound();
            t.func_74778_a("Id", e.getKey().toString());
            t.func_74778_a("Name", e.getValue());
            list.func_74742_a(t);
        }
        return list;
    }

    public void readInvited(net.minecraft.nbt.NBTTagList list) {
        this.invited.clear();
        // Reading stops once MAX_INVITED entries are kept, even if the saved list is longer;
        // entries whose Id fails to parse are skipped and do not count toward the cap.
        for (int i = 0; i < list.func_74745_c() && this.invited.size() < MAX_INVITED; i++) {
            net.minecraft.nbt.NBTTagCompound t = list.func_150305_b(i);
            java.util.UUID id = parseUuid(t.func_74779_i("Id"));
            if (id != null) {
                this.invited.put(id, t.func_74779_i("Name"));
            }
        }
    }

    public String artistName() { return this.field_70180_af.func_75681_e(WATCHER_ARTIST); }

    public String title() { return this.field_70180_af.func_75681_e(WATCHER_TITLE); }

    public void setTitle(String title) {
        if (title == null) title = "";
        if (title.length() > MAX_TITLE_LENGTH) title = title.substring(0, MAX_TITLE_LENGTH);
        this.field_70180_af.func_75692_b(WATCHER_TITLE, title);
    }

    public int flags() { return this.field_70180_af.func_75683_a(WATCHER_FLAGS); }

    /**
     * The byte cast keeps only the low 8 bits of the value passed in.
     */
    public void setFlags(int flags) { this.field_70180_af.func_75692_b(WATCHER_FLAGS, (byte) flags); }

    /**
     * Read-modify-write on the watcher byte: with flags 3, clearing FLAG_LOCKED leaves 2.
     */
    private void setCanvasFlag(int flag, boolean on) {
        int flags = flags();
        setFlags(on ? (flags | flag) : (flags & ~flag));
    }

    public boolean isLocked() { return (flags() & FLAG_LOCKED) != 0; }

    public void setLocked(boolean locked) { setCanvasFlag(FLAG_LOCKED, locked); }

    public boolean isSigned() { return (flags() & FLAG_SIGNED) != 0; }

    public void setSigned(boolean signed) { setCanvasFlag(FLAG_SIGNED, signed); }

    public boolean isPainted() { return (flags() & FLAG_PAINTED) != 0; }

    public void setPainted(boolean painted) { setCanvasFlag(FLAG_PAINTED, painted); }

    /** Bit mask of the 16 custom palette slots in use. */
    public int paletteMask() { return this.field_70180_af.func_75679_c(WATCHER_PALETTE); }

    /**
     * Masked to 16 bits, one per custom slot, so 0x1FFFF is stored as 0xFFFF.
     */
    public void setPaletteMask(int mask) { this.field_70180_af.func_75692_b(WATCHER_PALETTE, mask & 0xFFFF); }

    /** Save sequence number, mirrored to clients. */
    public int savedSeq() { return this.field_70180_af.func_75679_c(WATCHER_SEQ); }

    public void setSavedSeq(int seq) { this.field_70180_af.func_75692_b(WATCHER_SEQ, seq); }

    public int bottomColor() { return this.bottomColor; }

    /**
     * Forces alpha to full: 0x00123456 becomes 0xFF123456, and a saved value of 0 loads as opaque
     * black.
     */
    public void setBottomColor(int argb) { this.bottomColor = argb | 0xFF000000; }

    /** May this player paint on / title this canvas? Never once signed; locked = owner and invited only. */
    public boolean mayPaint(net.minecraft.entity.player.EntityPlayer player) {
        // Signed wins over everything; otherwise owner, invited players, or anyone while unlocked
        // may paint.
        return !isSigned() && (isOwner(player) || isInvited(player) || !isLocked());
    }

    @Override
    public boolean func_130002_c(net.minecraft.entity.player.EntityPlayer player) {
        // The client reports the click as handled but does nothing; all effects run on the server.
        if (this.field_70170_p.field_72995_K) {
            return true;
        }
        if (!(player instanceof EntityPlayerMP)) {
            return true;
        }
        // Dye in hand goes to the palette unlocks, a photo in hand is applied to
        // the canvas; the canvas opens either way.
        net.minecraft.item.ItemStack held = player.func_71045_bC();
        // Dye and photo are checked separately, and the canvas view is opened after either or
        // neither.
        if (held != null && held.func_77973_b() == net.minecraft.init.Items.field_151100_aR) {
            com.talvatra.mc17101.canvas.CanvasUnlocks.useDye(
                    (EntityPlayerMP) player, held, this);
        }
        if (held != null && held.func_77973_b() instanceof com.talvatra.mc17101.item.ItemPhoto) {
            com.talvatra.mc17101.core.ServerCanvasManager.applyPhoto(
                    (EntityPlayerMP) player, this, held);
        }
        com.talvatra.mc17101.core.ServerCanvasManager.open((EntityPlayerMP) player, this);
        return true;
    }

    @Override
    public boolean func_70097_a(net.minecraft.util.DamageSource src, float dmg) {
        // only players can damage a canvas, and never through explosions
        if (src.func_94541_c() || !(src.func_76346_g() instanceof net.minecraft.entity.player.EntityPlayer)) {
            return false;
        }
        return super.func_70097_a(src, dmg);
    }

    @Override
    public void func_110128_b(Entity attacker) {
        if (this.field_70170_p.field_72995_K) {
            return;
        }
        // History is recorded before the drop decision, for every break on the server.
        com.talvatra.mc17101.history.HistoryRecorder.hangingBroken(this, attacker);
        boolean creative = attacker instanceof net.minecraft.entity.player.EntityPlayer
                && ((net.minecraft.entity.player.EntityPlayer) attacker).field_71075_bZ.field_75098_d;
        // Painted canvases always drop; an unpainted one drops only when the breaker is not in
        // creative mode.
        if (isPainted()) {
            func_70099_a(CanvasItem.of(this), 0.0F); // painted canvases drop even in creative
        } else if (!creative) {
            func_70099_a(CanvasItem.of(this), 0.0F);
        }
    }

    @Override
    public void func_70106_y() {
        // ServerCanvasManager is told on the server before the superclass handles removal, and not
        // when field_70128_L is already set.
        if (!this.field_70128_L && !this.field_70170_p.field_72995_K) {
            com.talvatra.mc17101.core.ServerCanvasManager.onCanvasRemoved(this);
        }
        super.func_70106_y();
    }

    // pick-block yields the canvas item for this entity
    @Override
    public net.minecraft.item.ItemStack getPickedResult(net.minecraft.util.MovingObjectPosition target) {
        return CanvasItem.of(this);
    }

    @Override
    public void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag); // writes hangTileX/Y + direction
        tag.func_74772_a("CanvasId", this.canvasId);
        // Sizes are 1 to 4, so a byte holds them.
        tag.func_74774_a("Wide", (byte) this.blocksWide);
        tag.func_74774_a("High", (byte) this.blocksHigh);
        if (this.owner != null) {
            tag.func_74778_a("Owner", this.owner.toString());
        }
        tag.func_74778_a("Artist", artistName());
        tag.func_74778_a("Title", title());
        tag.func_74774_a("Flags", (byte) flags());
        tag.func_74768_a("Palette", paletteMask());
        tag.func_74768_a("Bottom", this.bottomColor);
        tag.func_74768_a("Seq", savedSeq());
        if (!this.invited.isEmpty()) {
            tag.func_74782_a("Invited", invitedTag());
        }
    }

    @Override
    public void func_70037_a(NBTTagCompound tag) {
        this.canvasId = tag.func_74763_f("CanvasId");
        // A missing or out-of-range size is clamped: 0 becomes 1, 7 becomes 4.
        this.blocksWide = clampBlocks(tag.func_74771_c("Wide")); // missing → 1
        this.blocksHigh = clampBlocks(tag.func_74771_c("High"));
        this.owner = parseUuid(tag.func_74779_i("Owner"));
        this.field_70180_af.func_75692_b(WATCHER_ARTIST, tag.func_74779_i("Artist"));
        // Going through setTitle re-applies the 32-character cut to saved titles.
        setTitle(tag.func_74779_i("Title"));
        setFlags(tag.func_74771_c("Flags"));
        setPaletteMask(tag.func_74762_e("Palette"));
        setBottomColor(tag.func_74762_e("Bottom"));
        // A negative saved sequence loads as 0.
        setSavedSeq(Math.max(0, tag.func_74762_e("Seq")));
        // Type 10 asks for a list of compounds, the form invitedTag writes.
        readInvited(tag.func_150295_c("Invited", 10));
        // Runs after the size fields are restored, so anything the superclass computes from
        // func_82329_d or func_82330_g while loading sees the saved size.
        super.func_70037_a(tag);
    }

    /**
     * Writes a long, two bytes, three ints, a byte and an int, 27 bytes in all; readSpawnData must
     * read them back in this exact order.
     */
    @Override
    public void writeSpawnData(ByteBuf buffer) {
        buffer.writeLong(this.canvasId);
        buffer.writeByte(this.blocksWide);
        buffer.writeByte(this.blocksHigh);
        buffer.writeInt(this.field_146063_b);
        buffer.writeInt(this.field_146064_c);
        buffer.writeInt(this.field_146062_d);
        buffer.writeByte(this.field_82332_a);
        buffer.writeInt(this.bottomColor);
    }

    @Override
    public void readSpawnData(ByteBuf buffer) {
        this.canvasId = buffer.readLong();
        // Sizes are clamped again on the client, in case the bytes hold something outside 1 to 4.
        this.blocksWide = clampBlocks(buffer.readByte());
        this.blocksHigh = clampBlocks(buffer.readByte());
        this.field_146063_b = buffer.readInt();
        this.field_146064_c = buffer.readInt();
        this.field_146062_d = buffer.readInt();
        // The direction goes to a local and is applied through func_82328_a, which also redoes
        // placement with the received size.
        int dir = buffer.readByte();
        this.bottomColor = buffer.readInt();
        // Recompute position and bounding box now that the size is known.
        func_82328_a(dir);
    }

    /**
     * Clamps into 1 to 4: -3 gives 1, 9 gives 4.
     */
    private static int clampBlocks(int n) {
        return Math.max(1, Math.min(4, n));
    }

    public static UUID parseUuid(String s) {
        // Null or empty text gives null rather than an exception.
        if (s == null || s.isEmpty()) return null;
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException ignored) {
            return null; // never crash on odd save data
        }
    }
}
