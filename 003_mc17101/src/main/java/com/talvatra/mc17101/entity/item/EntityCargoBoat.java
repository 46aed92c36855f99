package com.talvatra.mc17101.entity.item;

import net.minecraft.entity.item.EntityBoat;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.world.World;

/**
 * Shared behaviour of the cargo boats: the rider sits off the boat centre, and
 * breaking the hull drops this boat's own item instead of vanilla's planks,
 * sticks or boat.
 */
public abstract class EntityCargoBoat extends EntityBoat {

    /** Rider offset from the boat centre along the boat's yaw, in blocks. */
    private static final double RIDER_FORWARD = 0.3D;

    /** Height of the hull floor relative to the entity origin. */
    public static final float FLOOR = -0.1875F;

    /** Position of the inside of the stern, in boat-local blocks. */
    public static final float STERN_INSIDE = -0.625F;

    /**
     * Allows at most one replacement drop for the life of this entity.
     */
    private boolean droppedSelf;

    protected EntityCargoBoat(World world) {
        super(world);
    }

    protected EntityCargoBoat(World world, double x, double y, double z) {
        super(world, x, y, z);
    }

    /** The boat to give back when the hull is broken. */
    public abstract Item boatItem();

    @Override
    public void func_70071_h_() {
        // Riderless boats on the client are marked empty so they follow the
        // server position.
        if (field_70170_p.field_72995_K && field_70153_n == null) {
            func_70270_d(true);
        }
        super.func_70071_h_();
    }

    @Override
    public void func_70043_V() {
        if (field_70153_n == null) {
            return;
        }
        // Yaw in radians. The rider sits 0.3 blocks along (-cos, -sin) of it: at yaw 0 that is x -
        // 0.3.
        double across = this.field_70177_z * Math.PI / 180.0D;
        field_70153_n.func_70107_b(field_70165_t - Math.cos(across) * RIDER_FORWARD,
                field_70163_u + func_70042_X() + field_70153_n.func_70033_W(),
                field_70161_v - Math.sin(across) * RIDER_FORWARD);
    }

    @Override
    public EntityItem func_145778_a(Item item, int amount, float heightOffset) {
        // Vanilla's boat, stick and plank drops are replaced by a single drop
        // of this boat's item; any further ones are skipped.
        if (item == Items.field_151124_az || item == Items.field_151055_y
                || item == Item.func_150898_a(Blocks.field_150344_f)) {
            // Whichever of the three vanilla drops arrives first becomes the boat item, and the
            // rest return null.
            if (droppedSelf) {
                return null;
            }
            droppedSelf = true;
            // The amount is always 1, whatever vanilla asked for.
            return super.func_145778_a(boatItem(), 1, heightOffset);
        }
        return super.func_145778_a(item, amount, heightOffset);
    }

    @Override
    public ItemStack getPickedResult(MovingObjectPosition hit) {
        return new ItemStack(boatItem());
    }
}
