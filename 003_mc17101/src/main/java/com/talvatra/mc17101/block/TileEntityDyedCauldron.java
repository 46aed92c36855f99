/*
 * Keeps the dye state of a cauldron: a colour from 0 to 15, how many of its water levels are dyed,
 * and how many items the active level has already used. Each dyed level serves ITEMS_PER_DYE
 * items. Callers pass the current water level, and sanitize clamps the state to it before each
 * query or change. Every change ends in sync. The same three byte fields are used for saving and
 * for the client update packet.
 */
package com.talvatra.mc17101.block;

import net.minecraft.block.BlockColored;
import net.minecraft.item.ItemDye;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.MathHelper;

public final class TileEntityDyedCauldron extends TileEntity {

    public static final int ITEMS_PER_DYE = 16;

    private int colorMeta;
    /**
     * Starts at one level, so a new cauldron counts as dyed until sanitize clamps it against the
     * water level.
     */
    private int dyedLevels = 1;
    private int usedInActiveLevel;

    @Override
    public boolean canUpdate() {
        return false;
    }

    public void initialize(final int newColorMeta) {
        this.colorMeta = newColorMeta & 0xF;
        this.dyedLevels = 1;
        this.usedInActiveLevel = 0;
        sync();
    }

    /**
     * Color is a Minecraft wool damage value: 0=white ... 15=black.
     */
    public int getColorMeta() {
        return this.colorMeta & 0xF;
    }

    public int getLiquidColor() {
        final int dyeDamage = BlockColored.func_150031_c(getColorMeta());
        return ItemDye.field_150922_c[dyeDamage];
    }

    public int getDyedLevels(final int waterLevel) {
        sanitize(waterLevel);
        return this.dyedLevels;
    }

    public int getRemainingCapacity(final int waterLevel) {
        sanitize(waterLevel);
        // Two dyed levels with 5 items used leave 2*16-5 = 27 items.
        return this.dyedLevels * ITEMS_PER_DYE - this.usedInActiveLevel;
    }

    public boolean addDye(final int newColorMeta, final int waterLevel) {
        sanitize(waterLevel);
        final int clean = newColorMeta & 0xF;

        // A different colour replaces the old dye outright. It drops back to one level with no
        // use, and this counts as success.
        if (clean != this.colorMeta) {
            this.colorMeta = clean;
            this.dyedLevels = 1;
            this.usedInActiveLevel = 0;
            sync();
            return true;
        }

        // The same colour adds a level only while dyed levels stay below the water level.
        if (this.dyedLevels >= waterLevel) {
            return false;
        }

        this.dyedLevels++;
        sync();
        return true;
    }

    public int consumeItems(final int count, final int waterLevel) {
        sanitize(waterLevel);
        // The request is clamped to 0..remaining capacity, so overdrawing is impossible.
        final int consume = MathHelper.func_76125_a(count, 0, getRemainingCapacity(waterLevel));

        final int totalUsed = this.usedInActiveLevel + consume;
        // For example, 10 used plus 20 consumed gives 30. One level is exhausted and 14 items are
        // carried into the next level.
        final int exhaustedLevels = totalUsed / ITEMS_PER_DYE;
        this.usedInActiveLevel = totalUsed % ITEMS_PER_DYE;
        this.dyedLevels -= exhaustedLevels;

        // Once no dyed level remains, partial use is cleared so an empty cauldron keeps no
        // leftover progress.
        if (this.dyedLevels <= 0) {
            this.dyedLevels = 0;
            this.usedInActiveLevel = 0;
        }

        sync();
        return exhaustedLevels;
    }

    /**
     * Drops dyed levels together with removed water levels.
     */
    public void discardWaterLevels(final int levels, final int remainingWaterLevel) {
        // Negative counts are treated as zero. Removing any level also clears the active level's
        // progress.
        final int discarded = Math.max(0, levels);
        if (discarded > 0) {
            this.dyedLevels = Math.max(0, this.dyedLevels - discarded);
            this.usedInActiveLevel = 0;
        }
        sanitize(remainingWaterLevel);
        sync();
    }

    public boolean hasDyedWater(final int waterLevel) {
        sanitize(waterLevel);
        return this.dyedLevels > 0;
    }

    private void sanitize(final int waterLevel) {
        // Water is treated as 0..3. Dyed levels never exceed it, and used items stay within 0..15.
        final int clampedWater = MathHelper.func_76125_a(waterLevel, 0, 3);
        this.colorMeta &= 0xF;
        this.dyedLevels = MathHelper.func_76125_a(this.dyedLevels, 0, clampedWater);
        this.usedInActiveLevel = MathHelper.func_76125_a(this.usedInActiveLevel, 0, ITEMS_PER_DYE - 1);
        if (this.dyedLevels == 0) {
            this.usedInActiveLevel = 0;
        }
    }

    private void sync() {
        func_70296_d();
        // The notify step is skipped while field_145850_b is null.
        if (this.field_145850_b != null) {
            this.field_145850_b.func_147471_g(this.field_145851_c, this.field_145848_d, this.field_145849_e);
        }
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        // Every field is already within 0..15, so the byte casts lose nothing.
        tag.func_74774_a("Color", (byte) this.colorMeta);
        tag.func_74774_a("DyedLevels", (byte) this.dyedLevels);
        tag.func_74774_a("Used", (byte) this.usedInActiveLevel);
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        this.colorMeta = tag.func_74771_c("Color") & 0xF;
        // Applies the same ranges as sanitize, but dyed levels are capped at 3 because no water
        // level is known here.
        this.dyedLevels = MathHelper.func_76125_a(tag.func_74771_c("DyedLevels"), 0, 3);
        this.usedInActiveLevel = MathHelper.func_76125_a(tag.func_74771_c("Used"), 0, ITEMS_PER_DYE - 1);
        if (this.dyedLevels == 0) {
            this.usedInActiveLevel = 0;
        }
    }

    @Override
    public Packet func_145844_m() {
        final NBTTagCompound tag = new NBTTagCompound();
        // The packet carries the full saved tag, so the client receives all three fields.
        func_145841_b(tag);
        return new S35PacketUpdateTileEntity(this.field_145851_c, this.field_145848_d, this.field_145849_e, 1, tag);
    }

    @Override
    public void onDataPacket(final NetworkManager network, final S35PacketUpdateTileEntity packet) {
        // The client applies the tag, then re-notifies its own position.
        func_145839_a(packet.func_148857_g());
        if (this.field_145850_b != null) {
            this.field_145850_b.func_147471_g(this.field_145851_c, this.field_145848_d, this.field_145849_e);
        }
    }
}
