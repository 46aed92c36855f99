// Stand-in for Minecraft 1.7.10: net.minecraft.world.EnumDifficulty (no registry serves it); only what this mod uses.
package net.minecraft.world;

public enum EnumDifficulty {
    PEACEFUL("options.difficulty.peaceful"),
    EASY("options.difficulty.easy"),
    NORMAL("options.difficulty.normal"),
    HARD("options.difficulty.hard");

    private final String resourceKey;

    EnumDifficulty(String resourceKey) {
        this.resourceKey = resourceKey;
    }

    public int func_151525_a() {
        return ordinal();
    }

    public String func_151526_b() {
        return resourceKey;
    }
}
