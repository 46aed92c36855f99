package com.talvatra.mc17101.world.loot;

import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;

/**
 * The attribution record travelling with a generated container: which
 * fill-table category generated it, the content hash it had after that
 * generation/reroll, the {@link LootTableVersions table version} that
 * generation saw, and who (if anyone) has opened it since. Written to the
 * container's own tag under {@link #TAG}.
 */
public final class LootMark {

    /**
     * Marks already saved are found only under this key, so changing it makes them unreadable.
     */
    static final String TAG = "BTBLoot";

    final String category;
    long hash;
    int version;
    final long generatedAt;
    int rerolls;

    UUID openedBy;
    String openedName;      // for the command's display: the opener may be gone
    long openedAt;

    LootMark(String category, long hash, int version, long generatedAt) {
        this.category = category;
        this.hash = hash;
        this.version = version;
        this.generatedAt = generatedAt;
    }

    public String category()    { return category; }
    public int version()        { return version; }
    public int rerolls()        { return rerolls; }
    public UUID openedBy()      { return openedBy; }
    public String openedName()  { return openedName; }
    public long openedAt()      { return openedAt; }
    public long hash()          { return hash; }

    public void writeTo(NBTTagCompound parent) {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("Cat", category);
        tag.func_74772_a("Hash", hash);
        tag.func_74768_a("Ver", version);
        tag.func_74772_a("Gen", generatedAt);
        // Rerolls is written only when nonzero; a missing key reads back as 0.
        if (rerolls > 0) tag.func_74768_a("Rerolls", rerolls);
        // The opener fields are written only once the container is opened. readFrom uses the
        // presence of "By" to restore that state.
        if (openedBy != null) {
            tag.func_74778_a("By", openedBy.toString());
            tag.func_74778_a("ByName", openedName == null ? "" : openedName);
            tag.func_74772_a("At", openedAt);
        }
        parent.func_74782_a(TAG, tag);
    }

    /** @return {@code null} when the container carries no mark. */
    public static LootMark readFrom(NBTTagCompound parent) {
        // Type 10 is a compound tag; anything else stored under TAG means the container has no
        // mark.
        if (!parent.func_150297_b(TAG, 10)) return null;
        NBTTagCompound tag = parent.func_74775_l(TAG);
        String category = tag.func_74779_i("Cat");
        if (category.isEmpty()) return null;

        // Missing Hash, Ver or Gen keys read as 0.
        LootMark mark = new LootMark(category, tag.func_74763_f("Hash"),
                tag.func_74762_e("Ver"), tag.func_74763_f("Gen"));
        mark.rerolls = tag.func_74762_e("Rerolls");
        // Type 8 is a string tag.
        if (tag.func_150297_b("By", 8)) {
            try {
                mark.openedBy = UUID.fromString(tag.func_74779_i("By"));
                mark.openedName = tag.func_74779_i("ByName");
                mark.openedAt = tag.func_74763_f("At");
            } catch (IllegalArgumentException malformed) {
                // Unreadable opener id: still counts as opened, by an unknown player.
                mark.openedBy = new UUID(0L, 0L);
                mark.openedName = "?";
            }
        }
        return mark;
    }
}
