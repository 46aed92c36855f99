/*
 * A per-chicken extended property holds a saved egg countdown, where -1 means unset. register
 * attaches one instance under IDENTIFIER, and get reads it back. The value is written to NBT under
 * "EggTimer" only when it is not negative.
 */
package com.talvatra.mc17101;

import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.EntityChicken;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;
import net.minecraftforge.common.IExtendedEntityProperties;

/**
 * Przechowuje licznik czasu do następnego jajka dla kurczaka.
 */
public class ChickenEggTimer implements IExtendedEntityProperties {

    public static final String IDENTIFIER = "mc17101_chickenTimer";
    /**
     * saveNBTData skips writing -1, and loadNBTData leaves it in place when the key is absent.
     */
    private int timeUntilNextEgg = -1; // -1 = nie zainicjalizowany

    public static void register(EntityChicken chicken) {
        // Zapobiegaj podwójnej rejestracji
        if (chicken.getExtendedProperties(IDENTIFIER) == null) {
            chicken.registerExtendedProperties(IDENTIFIER, new ChickenEggTimer());
        }
    }

    public static ChickenEggTimer get(EntityChicken chicken) {
        // Returns null if register never ran for this chicken, and the cast throws if another type
        // is stored under the same key.
        return (ChickenEggTimer) chicken.getExtendedProperties(IDENTIFIER);
    }

    @Override
    public void saveNBTData(NBTTagCompound compound) {
        // Zapisuj tylko jesli faktycznie odliczamy czas (nie jest to -1)
        if (this.timeUntilNextEgg >= 0) {
            // A value of 0 is still written, because the check is >= 0.
            compound.func_74768_a("EggTimer", this.timeUntilNextEgg);
        }
    }

    @Override
    public void loadNBTData(NBTTagCompound compound) {
        // Wczytaj czas, jesli istnieje. W innym przypadku pozostaw -1.
        if (compound.func_74764_b("EggTimer")) {
            // Loading 0 from the key replaces the -1 default.
            this.timeUntilNextEgg = compound.func_74762_e("EggTimer");
        }
    }

    @Override
    public void init(Entity entity, World world) {}

    /**
     * Accepts any int, and a negative value set here is then not saved.
     */
    public void setTimer(int t) {
        this.timeUntilNextEgg = t;
    }

    public int getTimer() {
        return this.timeUntilNextEgg;
    }
}
