// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityPainting (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.entity.EntityHanging;
import net.minecraft.world.World;

public class EntityPainting extends EntityHanging {
    public EnumArt field_70522_e;

    public EntityPainting(World world) {
        super(world);
    }

    /**
     * Leaves the art null; the game picks one that fits.
     */
    public EntityPainting(World world, int x, int y, int z, int direction) {
        super(world, x, y, z, direction);
    }

    /**
     * Only seven of the game's twenty-six paintings.
     */
    public static enum EnumArt {
        Kebab("Kebab", 16, 16, 0, 0),
        Pool("Pool", 32, 16, 0, 32),
        Wanderer("Wanderer", 16, 32, 0, 64),
        Fighters("Fighters", 64, 32, 0, 96),
        Bust("Bust", 32, 32, 32, 128),
        Skeleton("Skeleton", 64, 48, 192, 64),
        Pointer("Pointer", 64, 64, 0, 192);

        public final String field_75702_A;
        public final int field_75703_B;
        public final int field_75704_C;
        public final int field_75699_D;
        public final int field_75700_E;

        private EnumArt(String title, int width, int height, int offsetX, int offsetY) {
            this.field_75702_A = title;
            this.field_75703_B = width;
            this.field_75704_C = height;
            this.field_75699_D = offsetX;
            this.field_75700_E = offsetY;
        }
    }
}
