/*
 * Extends EntityCargoBoat with 27 item slots, the IInventory calls a chest container uses, and a
 * lid driven by how many players have it open. On the server, func_70295_k_ and func_70305_f keep
 * an opener count, play the open sound on the first open and the close sound on the last close,
 * and copy the count into a watcher byte. On the client, func_70071_h_ eases lidAngle toward open
 * or closed each tick and lidAngle(partialTicks) blends it for rendering. Contents save under
 * "Items" with slot indices and spill as item entities when the boat is removed, unless a
 * dimension change cleared dropContentsWhenDead first.
 */
package com.talvatra.mc17101.entity.item;

import com.talvatra.mc17101.item.ModItems;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;

/** A boat carrying a chest: the same carrier with a fixed 27-slot cargo. */
public class EntityChestBoat extends EntityCargoBoat implements IInventory {

    private static final int SLOTS = 27;
    /**
     * Registered after the parent's watcher slots in func_70088_a.
     */
    private static final int WATCHER_OPENERS = 21;
    /**
     * At 0.1 per tick the lid goes fully open or shut in 10 ticks.
     */
    private static final float LID_STEP = 0.1F;

    private final ItemStack[] items = new ItemStack[SLOTS];
    private boolean dropContentsWhenDead = true;
    /**
     * Server-side count of players with the chest open; clients only see the watcher copy.
     */
    private int openers;
    private float lidAngle;
    private float prevLidAngle;

    public EntityChestBoat(World world) {
        super(world);
    }

    public EntityChestBoat(World world, double x, double y, double z) {
        super(world, x, y, z);
    }

    @Override
    public Item boatItem() {
        return ModItems.CHEST_BOAT;
    }

    @Override
    protected void func_70088_a() {
        super.func_70088_a();
        this.field_70180_af.func_75682_a(WATCHER_OPENERS, (byte) 0);
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // The server returns here, so lid fields only change on the client.
        if (!this.field_70170_p.field_72995_K) {
            return;
        }
        // Client-only lid easing.
        this.prevLidAngle = this.lidAngle;
        boolean open = this.field_70180_af.func_75683_a(WATCHER_OPENERS) > 0;
        // Steps are clamped at the ends: from 0.95 an opening lid goes to 1.0, not 1.05.
        if (open && this.lidAngle < 1.0F) {
            this.lidAngle = Math.min(1.0F, this.lidAngle + LID_STEP);
        } else if (!open && this.lidAngle > 0.0F) {
            this.lidAngle = Math.max(0.0F, this.lidAngle - LID_STEP);
        }
    }

    /** Eased 0..1 lid angle for the renderer. */
    public float lidAngle(float partialTicks) {
        // With prev 0.3, current 0.4 and partialTicks 0.5 the renderer gets 0.35.
        return this.prevLidAngle + (this.lidAngle - this.prevLidAngle) * partialTicks;
    }

    @Override
    public boolean func_130002_c(EntityPlayer player) {
        // Sneak-interact by a player not riding this boat opens the cargo;
        // anything else goes to the boat's own interaction. The lid follows the
        // server's open/close callbacks (func_70295_k_/func_70305_f).
        if (player.func_70093_af() && player.field_70154_o != this) {
            // Only the server opens the container; the client still returns true so the click is
            // not passed on to the boat's own interaction.
            if (!this.field_70170_p.field_72995_K) {
                player.func_71007_a(this);
            }
            return true;
        }
        return super.func_130002_c(player);
    }

    // --- contents ---

    // Contents drop when the boat dies, except when it leaves for another dimension.
    @Override
    public void func_70106_y() {
        if (this.dropContentsWhenDead && !this.field_70170_p.field_72995_K) {
            // Each slot is emptied before its item entity spawns, so the stack never sits in both
            // places; drops land within 0.4 blocks sideways, 0.3 up, with a small random push and
            // an upward bias of 0.2.
            for (int i = 0; i < SLOTS; i++) {
                ItemStack stack = this.items[i];
                if (stack != null) {
                    this.items[i] = null;
                    EntityItem drop = new EntityItem(this.field_70170_p,
                            this.field_70165_t + this.field_70146_Z.nextFloat() * 0.8F - 0.4F,
                            this.field_70163_u + 0.3D,
                            this.field_70161_v + this.field_70146_Z.nextFloat() * 0.8F - 0.4F,
                            stack);
                    drop.field_70159_w = this.field_70146_Z.nextGaussian() * 0.05D;
                    drop.field_70181_x = this.field_70146_Z.nextGaussian() * 0.05D + 0.2D;
                    drop.field_70179_y = this.field_70146_Z.nextGaussian() * 0.05D;
                    this.field_70170_p.func_72838_d(drop);
                }
            }
        }
        super.func_70106_y();
    }

    @Override
    public void func_71027_c(int dimension) {
        // A dimension transfer is a relocation, not a pop: the chest rides along.
        this.dropContentsWhenDead = false;
        super.func_71027_c(dimension);
    }

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        // Only filled slots are written, each tagged with its index so gaps survive a reload.
        NBTTagList list = new NBTTagList();
        for (int i = 0; i < SLOTS; i++) {
            if (this.items[i] != null) {
                NBTTagCompound slot = new NBTTagCompound();
                slot.func_74774_a("Slot", (byte) i);
                this.items[i].func_77955_b(slot);
                list.func_74742_a(slot);
            }
        }
        tag.func_74782_a("Items", list);
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        NBTTagList list = tag.func_150295_c("Items", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound slot = list.func_150305_b(i);
            // The mask reads the byte as 0 to 255; indices of 27 or more are ignored, and slots
            // missing from the list keep their current contents.
            int index = slot.func_74771_c("Slot") & 255;
            if (index < SLOTS) {
                this.items[index] = ItemStack.func_77949_a(slot);
            }
        }
    }

    // --- IInventory ---

    @Override
    public int func_70302_i_() {
        return SLOTS;
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        return this.items[slot];
    }

    @Override
    public ItemStack func_70298_a(int slot, int amount) {
        // A request covering the whole stack hands back that stack and empties the slot; otherwise
        // it splits, so 10 items with 4 asked returns 4 and leaves 6.
        ItemStack stack = this.items[slot];
        if (stack == null) {
            return null;
        }
        if (stack.field_77994_a <= amount) {
            this.items[slot] = null;
            return stack;
        }
        ItemStack taken = stack.func_77979_a(amount);
        // Clears the slot if the split left an empty stack behind.
        if (stack.field_77994_a == 0) {
            this.items[slot] = null;
        }
        return taken;
    }

    @Override
    public ItemStack func_70304_b(int slot) {
        // Empties the slot and returns whatever was there, possibly null.
        ItemStack stack = this.items[slot];
        this.items[slot] = null;
        return stack;
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        this.items[slot] = stack;
        // Oversized stacks are cut to the 64-item limit in place.
        if (stack != null && stack.field_77994_a > func_70297_j_()) {
            stack.field_77994_a = func_70297_j_();
        }
    }

    // Translation key for the chest GUI title; the boat has no custom name.
    @Override
    public String func_145825_b() {
        return "container.mc17101.chest_boat";
    }

    @Override
    public boolean func_145818_k_() {
        return false;
    }

    @Override
    public int func_70297_j_() {
        return 64;
    }

    @Override
    public void func_70296_d() {
    }

    @Override
    public boolean func_70300_a(EntityPlayer player) {
        // 64.0 is a squared distance, so players must stay within 8 blocks and the boat must not
        // be dead.
        return !this.field_70128_L && player.func_70068_e(this) <= 64.0D;
    }

    @Override
    public void func_70295_k_() {
        if (!this.field_70170_p.field_72995_K) {
            // Post-increment means the sound plays only when the count moves from 0 to 1.
            if (this.openers++ == 0) {
                this.field_70170_p.func_72956_a(this, "random.chestopen", 0.5F, this.field_70146_Z.nextFloat() * 0.1F + 0.9F);
            }
            // Capped at 127 so the count fits the signed watcher byte.
            this.field_70180_af.func_75692_b(WATCHER_OPENERS, (byte) Math.min(127, this.openers));
        }
    }

    @Override
    public void func_70305_f() {
        if (!this.field_70170_p.field_72995_K) {
            // Never drops below 0, even if closes outnumber opens.
            this.openers = Math.max(0, this.openers - 1);
            if (this.openers == 0) {
                this.field_70170_p.func_72956_a(this, "random.chestclosed", 0.5F, this.field_70146_Z.nextFloat() * 0.1F + 0.9F);
            }
            this.field_70180_af.func_75692_b(WATCHER_OPENERS, (byte) Math.min(127, this.openers));
        }
    }

    @Override
    public boolean func_94041_b(int slot, ItemStack stack) {
        // Every slot accepts any item.
        return true;
    }
}
