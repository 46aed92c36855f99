// Stand-in for Minecraft 1.7.10: net.minecraft.potion.PotionEffect (no registry serves it); only what this mod uses.
package net.minecraft.potion;

public class PotionEffect {
    private final int field_76462_a;
    private int field_76460_b;
    private int field_76461_c;

    public PotionEffect(int id, int duration) {
        this(id, duration, 0);
    }

    public PotionEffect(int id, int duration, int amplifier) {
        this(id, duration, amplifier, false);
    }

    /**
     * The ambient argument is ignored here, unlike Minecraft's PotionEffect, which keeps and
     * reports it.
     */
    public PotionEffect(int id, int duration, int amplifier, boolean ambient) {
        this.field_76462_a = id;
        this.field_76460_b = duration;
        this.field_76461_c = amplifier;
    }

    public int func_76456_a() {
        return field_76462_a;
    }

    public int func_76459_b() {
        return field_76460_b;
    }

    public int func_76458_c() {
        return field_76461_c;
    }
}
