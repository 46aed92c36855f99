// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.MusicTicker (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public class MusicTicker {
    /**
     * Lacks the real CREDITS and END entries, and its ordinals differ from the real enum's.
     */
    public static enum MusicType {
        MENU(new ResourceLocation("minecraft:music.menu"), 20, 600),
        GAME(new ResourceLocation("minecraft:music.game"), 12000, 24000),
        CREATIVE(new ResourceLocation("minecraft:music.game.creative"), 1200, 3600),
        END_BOSS(new ResourceLocation("minecraft:music.game.end.dragon"), 0, 0),
        NETHER(new ResourceLocation("minecraft:music.game.nether"), 1200, 3600);

        private final ResourceLocation field_148645_h;
        private final int field_148646_i;
        private final int field_148643_j;

        private MusicType(ResourceLocation location, int minDelay, int maxDelay) {
            this.field_148645_h = location;
            this.field_148646_i = minDelay;
            this.field_148643_j = maxDelay;
        }

        public ResourceLocation func_148635_a() { return field_148645_h; }
        public int func_148634_b() { return field_148646_i; }
        public int func_148633_c() { return field_148643_j; }
    }

}
