package com.talvatra.mc17101.handler.entity;

import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.EntityChicken;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;
import net.minecraftforge.common.IExtendedEntityProperties;

/**
 * Persists a chicken's egg-laying countdown in the entity's NBT so it can be
 * restored when the chicken joins a world again.
 */
public final class ChickenEggTimer implements IExtendedEntityProperties {

    /**
     * Key under which register and get both look up the timer; changing it orphans timers already
     * attached under the old key.
     */
    public static final String IDENTIFIER = "mc17101_chickenTimer";
    private static final String NBT_KEY_EGG_TIMER = "mc17101_EggTimer";

    /** Older key, read only when the namespaced key is missing. */
    private static final String LEGACY_NBT_KEY_EGG_TIMER = "EggTimer";

    /** Sentinel meaning "no timer was loaded from NBT". */
    private static final int TIMER_UNINITIALIZED = -1;

    /**
     * Egg timer read from NBT. Stays at the sentinel until a saved value is
     * loaded, so a chicken without one keeps its own random delay.
     */
    private int timeUntilNextEgg = TIMER_UNINITIALIZED;

    /**
     * Owning chicken, captured in {@link #init} so that {@link #saveNBTData}
     * can write the chicken's live countdown.
     */
    private EntityChicken chicken;

    /** Attaches a fresh timer to {@code chicken} unless one is already present. */
    public static void register(EntityChicken chicken) {
        // Only attaches when absent, so a second call (on world join) keeps the instance and any
        // value NBT has already loaded into it.
        if (chicken.getExtendedProperties(IDENTIFIER) == null) {
            chicken.registerExtendedProperties(IDENTIFIER, new ChickenEggTimer());
        }
    }

    /** Returns the timer attached to {@code chicken}, or null if none is present. */
    public static ChickenEggTimer get(EntityChicken chicken) {
        return (ChickenEggTimer) chicken.getExtendedProperties(IDENTIFIER);
    }

    @Override
    public void saveNBTData(NBTTagCompound compound) {
        // Read the live value on every save so the chicken's current countdown
        // is what gets written to disk.
        int value = (chicken == null) ? timeUntilNextEgg : chicken.field_70887_j;
        // Without init the loaded value is written back, or -1 if nothing was loaded; the join
        // handler skips a saved -1.
        compound.func_74768_a(NBT_KEY_EGG_TIMER, value);
    }

    @Override
    public void loadNBTData(NBTTagCompound compound) {
        // The namespaced key wins over the legacy one; with neither present the field keeps its
        // current value.
        if (compound.func_74764_b(NBT_KEY_EGG_TIMER)) {
            timeUntilNextEgg = compound.func_74762_e(NBT_KEY_EGG_TIMER);
        } else if (compound.func_74764_b(LEGACY_NBT_KEY_EGG_TIMER)) {
            timeUntilNextEgg = compound.func_74762_e(LEGACY_NBT_KEY_EGG_TIMER);
        }
    }

    @Override
    public void init(Entity entity, World world) {
        // Any other entity leaves chicken null, so saves fall back to the stored value.
        if (entity instanceof EntityChicken) {
            this.chicken = (EntityChicken) entity;
        }
    }

    /**
     * Returns the value loaded from NBT, not the live countdown; -1 when nothing was loaded.
     */
    public int getTimer() {
        return timeUntilNextEgg;
    }
}
